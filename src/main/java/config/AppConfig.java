/*
 * Holds only public static fields, read and written directly with no getters, so every activity
 * and fragment in the process shares one copy. Most integer settings hold the getValue() code of a
 * config enum, not the constant, so readers compare them with getValue(). The defaults here hold
 * only until a launch or a screen writes the field.
 */
package config;

/**
 * Settings and per-launch state shared by every screen. BaseIdgActivity fills most fields from the
 * launch extras; the values are static, so a field a launch does not set keeps what an earlier
 * launch left in it.
 */
public class AppConfig {
    /**
     * Request credentials and headers. They start as "", because okhttp rejects a null header
     * value; the custom pair may become null (absent extras) and is sent only when both are set.
     */
    public static String authorization = "";
    public static String tokenId = "";
    public static String tokenKey = "";
    public static String macAddress = "";
    public static String customHeaderName = "";
    public static String customHeaderValue = "";
    public static boolean skipTokenHeaders;
    /**
     * These strings start null, unlike the empty-string fields above, so reading one before a
     * launch sets it gives null.
     */
    public static String challengeCode;
    public static String token;
    public static String secretKey;
    public static String thresholdLevel;
    public static int stepId;
    public static String deviceSign = "";
    public static String sessionPrefix = "";
    public static String clientSession = "";

    /**
     * Network behaviour: the timeout (seconds) used for all four okhttp timeouts, the switch that
     * turns every call off, and whether the ApiUrls endpoints replace the default ones.
     */
    public static int timeoutSeconds = 60;
    public static boolean apiDisabled;
    public static boolean useCustomUrls;
    public static boolean isSimulator;

    /**
     * What is captured and how: DocumentType, CaptureMode, FaceMode, HelpVersion, FlipMode,
     * CameraType and Environment values.
     */
    public static Integer documentType = DocumentType.IDENTITY_CARD.getValue();
    public static int captureMode = CaptureMode.STANDARD.getValue();
    public static int faceMode = FaceMode.FACE_FULL.getValue();
    public static int helpVersion = HelpVersion.DEFAULT.getValue();
    public static int flipMode = FlipMode.None.getValue();
    public static int cameraType;
    /**
     * Starts at NONE, so the liveness check is skipped until a launch stores another code.
     */
    public static int livenessType = Environment.NONE.getValue();
    public static int videoResolutionMode;

    /**
     * Flow switches read by the activities and fragments.
     */
    public static boolean showTutorial = true;
    public static boolean scanQrEnabled;
    public static boolean showCameraHelp;
    public static boolean showTorchButton;
    public static boolean showRequiredPermissionDecree;
    public static boolean checkLivenessCard;
    public static boolean checkMaskedFace;
    public static boolean compareFaces;
    public static boolean compareFlow;
    public static boolean useGeneralCompare;
    public static boolean enableAuthenticate;
    public static boolean enableGotIt;
    public static boolean tutorialCardAdvance;
    public static boolean hideDiplomaIbeta;
    public static boolean validatePostcode;
    public static boolean finishAfterFront;
    public static String compareImageHash;

    /**
     * Image handling: which copy is uploaded, card processing through the engine, cropping and
     * compression.
     */
    public static boolean uploadFullImage;
    public static boolean useCardDetection;
    public static boolean cropCardImages;
    public static boolean verifyCardImages;
    public static boolean cropEnabled;
    public static boolean compressLargeImage;
    public static boolean addImageMetadata;

    /**
     * Recording and watermark.
     */
    public static boolean recordVideo;
    public static boolean recordOcr;
    public static boolean enableWatermark;
    public static String watermarkToken;

    /**
     * Appearance and help content.
     */
    public static String language = "vi";
    public static String themeColor;
    public static String logo;
    public static String faceHelpVideoName;
    public static String documentHelpVideoName;
    public static String packageName;

    /**
     * Per-launch state: results and progress of the current run (reset by SdkInitializer.init).
     */
    public static String qrCodeResult;
    public static String cardInfo;
    public static String currentScreen;
    /**
     * Holds a ProcessStatus code and starts at None (0).
     */
    public static int lastStep = ProcessStatus.None.getValue();
    /**
     * A single builder shared by all screens and appended to in place, so it holds every line
     * since it was last reset.
     */
    public static StringBuilder actionLog = new StringBuilder();
}
