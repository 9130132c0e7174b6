/*
 * Each constant is an id, not the text: the words come from Context.getString, which picks the
 * translation for the current locale, and any format arguments a string takes are passed through
 * getString(id, args).
 */
package res;

import resources.R;

/**
 * Resource ids by name; each constant is the generated R value.
 */
public final class Strings {
    public static final int cameraError = R.string.cameraError;
    public static final int cameraPermissionRationale = R.string.cameraPermissionRationale;
    /**
     * These four are spelt with underscores while most others are camelCase; the spelling must
     * match the resource name exactly, because each constant reads a field of R by that name.
     */
    public static final int capture_error = R.string.capture_error;
    public static final int capture_hint = R.string.capture_hint;
    public static final int capture_instruction = R.string.capture_instruction;
    public static final int capture_title = R.string.capture_title;
    public static final int cardGuideFront = R.string.cardGuideFront;
    public static final int cardPreviewTitle = R.string.cardPreviewTitle;
    public static final int cardTitle = R.string.cardTitle;
    public static final int chipCardGuide = R.string.chipCardGuide;
    public static final int dialogAllow = R.string.dialogAllow;
    public static final int dialogCancel = R.string.dialogCancel;
    public static final int dialogClose = R.string.dialogClose;
    public static final int dialogContinue = R.string.dialogContinue;
    public static final int documentGuideFront = R.string.documentGuideFront;
    public static final int documentPreviewTitle = R.string.documentPreviewTitle;
    public static final int driverLicenseGuide = R.string.driverLicenseGuide;
    public static final int driverLicensePreviewStatus = R.string.driverLicensePreviewStatus;
    public static final int driverLicenseTitle = R.string.driverLicenseTitle;
    public static final int emulatorMessage = R.string.emulatorMessage;
    public static final int emulatorTitle = R.string.emulatorTitle;
    public static final int exitConfirm = R.string.exitConfirm;
    public static final int exitMessage = R.string.exitMessage;
    public static final int exitStay = R.string.exitStay;
    public static final int exitTitle = R.string.exitTitle;
    public static final int faceCountdown = R.string.faceCountdown;
    public static final int faceGuideHint = R.string.faceGuideHint;
    /**
     * Each faceHint and hintCard constant is its own string resource; a new hint text is only
     * reachable through this class once a constant for it is added.
     */
    public static final int faceHintBlur = R.string.faceHintBlur;
    public static final int faceHintDark = R.string.faceHintDark;
    public static final int faceHintFar = R.string.faceHintFar;
    public static final int faceHintFit = R.string.faceHintFit;
    public static final int faceHintMove = R.string.faceHintMove;
    public static final int faceHintNear = R.string.faceHintNear;
    public static final int faceHintNoFace = R.string.faceHintNoFace;
    public static final int faceHintTimeout = R.string.faceHintTimeout;
    public static final int flipTip = R.string.flipTip;
    public static final int flowMessage = R.string.flowMessage;
    public static final int flowRetry = R.string.flowRetry;
    public static final int flowTitle = R.string.flowTitle;
    public static final int frontTip = R.string.frontTip;
    public static final int guideBack = R.string.guideBack;
    public static final int helpLink = R.string.helpLink;
    public static final int hintCardBlur = R.string.hintCardBlur;
    public static final int hintCardFar = R.string.hintCardFar;
    public static final int hintCardMove = R.string.hintCardMove;
    public static final int hintCardNear = R.string.hintCardNear;
    public static final int hintCardSuccess = R.string.hintCardSuccess;
    public static final int hintCardTilt = R.string.hintCardTilt;
    public static final int hintNoCard = R.string.hintNoCard;
    public static final int hintWaiting = R.string.hintWaiting;
    public static final int identityCardGuide = R.string.identityCardGuide;
    public static final int introGuideCard = R.string.introGuideCard;
    public static final int introGuidePassport = R.string.introGuidePassport;
    public static final int introTitleChipCard = R.string.introTitleChipCard;
    public static final int introTitleDriverLicense = R.string.introTitleDriverLicense;
    public static final int introTitleIdentityCard = R.string.introTitleIdentityCard;
    public static final int introTitleMilitaryCard = R.string.introTitleMilitaryCard;
    public static final int introTitlePassport = R.string.introTitlePassport;
    public static final int militaryCardGuide = R.string.militaryCardGuide;
    public static final int noCameraFound = R.string.noCameraFound;
    public static final int noFaceFound = R.string.noFaceFound;
    public static final int noFrontCamera = R.string.noFrontCamera;
    public static final int passportGuide = R.string.passportGuide;
    public static final int passportPreviewStatus = R.string.passportPreviewStatus;
    public static final int passportTip = R.string.passportTip;
    public static final int passportTitle = R.string.passportTitle;
    public static final int previewHelp = R.string.previewHelp;
    /**
     * preview_status is a separate resource from driverLicensePreviewStatus and
     * passportPreviewStatus; changing one text leaves the others as they are.
     */
    public static final int preview_status = R.string.preview_status;
    public static final int qrNoCamera = R.string.qrNoCamera;
    /**
     * The last four constants carry names that differ from their resources: they read
     * permissionDeniedMessage, permissionRationale, guideMessage and permissionDeniedTitle, so
     * editing those texts means finding them under the names on the right.
     */
    public static final int vnpt_camera_access_request = R.string.permissionDeniedMessage;
    public static final int vnpt_camera_access_required = R.string.permissionRationale;
    public static final int vnpt_camera_help_request = R.string.guideMessage;
    public static final int vnpt_error = R.string.permissionDeniedTitle;

    /**
     * Private so the class only holds constants and is never created.
     */
    private Strings() {
    }
}
