/*
 * Process-wide static strings that all start empty and keep the last value assigned for as long as
 * the process lives.
 */
package util;

/**
 * Endpoints that replace the default ones on IdgApi.baseUrl when AppConfig.useCustomUrls is set.
 * An empty value keeps the default endpoint.
 */
public class ApiUrls {
    public static String uploadFileUrl = "";
    public static String ocrUrl = "";
    public static String ocrFrontUrl = "";
    public static String compareUrl = "";
    public static String livenessUrl = "";
    public static String faceMaskUrl = "";
    public static String cardLivenessUrl = "";
}
