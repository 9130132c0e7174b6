/*
 * Named ids of views declared in layouts, for findViewById and similar lookups. An id only finds a
 * view when the inflated layout declares it; otherwise findViewById returns null. A constant here
 * therefore says nothing about which layout holds the view.
 */
package res;

import resources.R;

/**
 * Resource ids by name; each constant is the generated R value.
 */
public final class Ids {
    public static final int actionButton = R.id.actionButton;
    public static final int avatar_image = R.id.avatar_image;
    public static final int backButton = R.id.backButton;
    public static final int backIndicator = R.id.backIndicator;
    public static final int backInstructionText = R.id.backInstructionText;
    public static final int backTipContainer = R.id.backTipContainer;
    public static final int back_layout = R.id.back_layout;
    public static final int bottom_info_layout = R.id.bottom_info_layout;
    /**
     * The constant is named cameraHolder but reads R.id.cameraContainer: layouts must declare the
     * view under cameraContainer, while Java callers reach it through this constant, so a search
     * for either name alone misses half the uses.
     */
    public static final int cameraHolder = R.id.cameraContainer;
    public static final int cameraIcon = R.id.cameraIcon;
    /**
     * cameraSurfaceView and cameraTextureView are two different ids; looking up the one a layout
     * does not declare returns null.
     */
    public static final int cameraSurfaceView = R.id.cameraSurfaceView;
    public static final int cameraTextureView = R.id.cameraTextureView;
    /**
     * captureButton and capture_button are separate R fields and so separate ids, as are
     * statusText and status_text, titleText and title_text, hintText and hint_text,
     * instructionText and instruction_text, guideLayout and guide_layout, previewLayout and
     * preview_layout; a lookup finds a view only under the exact spelling its layout uses.
     */
    public static final int captureButton = R.id.captureButton;
    public static final int capture_button = R.id.capture_button;
    public static final int capture_layout = R.id.capture_layout;
    public static final int cardBox = R.id.cardBox;
    public static final int cardContainer = R.id.cardContainer;
    public static final int cardPreviewView = R.id.cardPreviewView;
    public static final int error_text = R.id.error_text;
    public static final int faceBottomPanel = R.id.faceBottomPanel;
    public static final int faceBottomView = R.id.faceBottomView;
    public static final int faceCountdownText = R.id.faceCountdownText;
    public static final int faceGuideView = R.id.faceGuideView;
    public static final int faceHelpButton = R.id.faceHelpButton;
    public static final int faceHintView = R.id.faceHintView;
    public static final int faceIntroStartButton = R.id.faceIntroStartButton;
    public static final int facePreviewView = R.id.facePreviewView;
    public static final int faceStatusText = R.id.faceStatusText;
    public static final int faceTopView = R.id.faceTopView;
    public static final int face_layout = R.id.face_layout;
    public static final int first_icon = R.id.first_icon;
    public static final int frontCardFrame = R.id.frontCardFrame;
    public static final int frontIndicator = R.id.frontIndicator;
    public static final int frontTipContainer = R.id.frontTipContainer;
    public static final int guideLayout = R.id.guideLayout;
    public static final int guideRect = R.id.guideRect;
    public static final int guideTextBack = R.id.guideTextBack;
    public static final int guideTextFront = R.id.guideTextFront;
    public static final int guide_layout = R.id.guide_layout;
    public static final int helpLinkText = R.id.helpLinkText;
    public static final int helpText = R.id.helpText;
    public static final int hintText = R.id.hintText;
    public static final int hint_layout = R.id.hint_layout;
    public static final int hint_text = R.id.hint_text;
    public static final int iconBottomLeft = R.id.iconBottomLeft;
    public static final int iconBottomRight = R.id.iconBottomRight;
    public static final int iconTopLeft = R.id.iconTopLeft;
    public static final int iconTopRight = R.id.iconTopRight;
    public static final int instructionText = R.id.instructionText;
    public static final int instruction_layout = R.id.instruction_layout;
    public static final int instruction_text = R.id.instruction_text;
    public static final int introGuide = R.id.introGuide;
    public static final int introStartButton = R.id.introStartButton;
    public static final int introTitle = R.id.introTitle;
    public static final int left_icon = R.id.left_icon;
    public static final int loadingAnimation = R.id.loadingAnimation;
    public static final int ok_button = R.id.ok_button;
    public static final int overlay = R.id.overlay;
    public static final int previewContainer = R.id.previewContainer;
    public static final int previewFrame = R.id.previewFrame;
    public static final int previewImage = R.id.previewImage;
    public static final int previewLayout = R.id.previewLayout;
    public static final int preview_layout = R.id.preview_layout;
    public static final int progressLayout = R.id.progressLayout;
    public static final int qrMessage = R.id.qrMessage;
    public static final int qrPreview = R.id.qrPreview;
    public static final int qrWindow = R.id.qrWindow;
    public static final int resultAnimation = R.id.resultAnimation;
    public static final int retakeButton = R.id.retakeButton;
    public static final int right_icon = R.id.right_icon;
    public static final int rootLayout = R.id.rootLayout;
    public static final int scanAnimation = R.id.scanAnimation;
    public static final int scanFrame = R.id.scanFrame;
    public static final int sdk_text = R.id.sdk_text;
    public static final int second_icon = R.id.second_icon;
    public static final int statusText = R.id.statusText;
    public static final int status_text = R.id.status_text;
    public static final int textureView = R.id.textureView;
    public static final int tipText = R.id.tipText;
    public static final int titleText = R.id.titleText;
    public static final int title_text = R.id.title_text;
    public static final int torch_button = R.id.torch_button;
    public static final int touchArea = R.id.touchArea;
    /**
     * Same kind of mismatch as cameraHolder: uiHolder holds R.id.uiContainer, so searching the
     * layouts for uiHolder finds nothing.
     */
    public static final int uiHolder = R.id.uiContainer;
    public static final int videoBackButton = R.id.videoBackButton;
    public static final int videoCloseButton = R.id.videoCloseButton;
    public static final int videoContainer = R.id.videoContainer;
    public static final int videoContinueButton = R.id.videoContinueButton;
    public static final int videoProgress = R.id.videoProgress;
    public static final int videoSkipText = R.id.videoSkipText;
    public static final int videoView = R.id.videoView;
    public static final int webView = R.id.webView;

    /**
     * Private so the class only holds constants and is never created.
     */
    private Ids() {
    }
}
