/*
 * AppConfig's static fields live as long as the process, so they need this explicit reset.
 */
package startup;

import config.AppConfig;

/**
 * Runs first in every launch (BaseIdgActivity.onCreate), before the launch extras are read.
 */
public class SdkInitializer {

    /**
     * Starts a new click log and clears the results a former launch left behind, which nothing
     * else resets.
     */
    public static void init() {
        // A new builder, so any reference to the former log keeps its text.
        AppConfig.actionLog = new StringBuilder();
        AppConfig.qrCodeResult = null;
        AppConfig.cardInfo = null;
        AppConfig.currentScreen = null;
    }
}
