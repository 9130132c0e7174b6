/*
 * Runs the card-capture screen. It binds the scan layout, switches between a live scan state and a
 * preview state, and turns detection feedback into hint text and frame colours. The camera side
 * reports through onCardStateChanged, showCardStatus and onImagesCaptured. Those route through
 * showCardHint, setHintText and setResultColors, which post view work to the UI thread. A captured
 * pair is kept as the fragment's own copies and shown for review. The capture button then hands
 * the images, cropped by CardWrapper.e when AppConfig.cropCardImages is set, to cardImageListener.
 * Detection is re-enabled on the activity's ocrController or captureModule, whichever exists. The
 * static fields of AppConfig hold the shared flow state.
 */
package app.camera;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import config.AppConfig;
import config.ButtonPosition;
import config.Dialogs;
import config.DocumentType;
import config.FlipMode;
import config.ProcessStatus;
import config.ResultStep;
import config.ScreenType;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.telviren.idg.sdk.activity.BaseIdgActivity;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.activity.VnptOcrActivity;
import com.telviren.idg.sdk.widget.BasicGuideText;
import res.Bools;
import res.Colors;
import res.Dimens;
import res.Ids;
import res.Integers;
import res.Layouts;
import res.Strings;
import util.StringUtils;

/**
 * Relies on inherited members it does not declare: getCaptureActivity, isDoubleClick, logClick,
 * currentStep and the start and stop of the background thread.
 */
public class CardScanFragment extends BaseCaptureFragment {
    /**
     * View references are bound in onCreateView, and most are set back to null in onDestroyView.
     * Code that can run after the view is gone has to expect null here.
     */
    public ConstraintLayout rootLayout;
    public View overlayView;
    public LinearLayout touchArea;
    public TextView instructionText;
    public TextView backInstructionText;
    public LinearLayout guideLayout;
    public TextView statusText;
    public LinearLayout captureButton;
    public ImageView previewImage;
    public LinearLayout cardBox;
    public ImageView iconTopLeft;
    public ImageView iconTopRight;
    public ImageView iconBottomLeft;
    public ImageView iconBottomRight;
    public FrameLayout progressLayout;
    public TextView hintText;
    public TextView titleText;
    public TextView tipText;
    public ConstraintLayout cardContainer;
    public LinearLayout frontCardFrame;
    public LinearLayout frontTipContainer;
    public RelativeLayout previewContainer;
    public TextView helpText;
    public TextView helpLinkText;
    public LinearLayout backTipContainer;
    public LottieAnimationView scanAnimation;
    public LottieAnimationView resultAnimation;
    public BasicGuideText guideTextFront;
    public BasicGuideText guideTextBack;
    public ImageView cameraIcon;
    public ImageView frontIndicator;
    public ImageView backIndicator;
    public LinearLayout previewFrame;
    public View guideRectView;
    public ImageView cardPreviewView;
    /**
     * These are ARGB_8888 copies that the fragment owns, made in onImagesCaptured. recycleBitmaps
     * frees them on a retake and after cropping.
     */
    public Bitmap lastFrontBitmap;
    public Bitmap lastBackBitmap;
    public LinearLayout previewLayout;
    /**
     * Set only on the cropping path of the capture button. The .a() value of each result is turned
     * into the cropped bitmap, and the front .b() value may fill AppConfig.cardInfo.
     */
    public CardWrapper.a_2 frontCardResult;
    public CardWrapper.a_2 backCardResult;
    /**
     * Becomes true at the first status other than NO_CARD and is not reset anywhere in this class.
     * Until then onCardStateChanged drops NO_CARD statuses without showing anything.
     */
    public boolean cardReady = false;
    /**
     * Set by showCardStatus on CARD_FLIPPING_DONE. In Advance and MediumFlip modes,
     * setScreenState(1) then shows the flip tip and the camera icon instead of hiding the icon.
     */
    public boolean flipDone = false;

    /**
     * Receives the final front and back pair when the capture button is pressed. With cropping on,
     * it is called only when both crop results are non-null.
     */
    public interface CardImageListener {
        void onCardImages(Bitmap frontImage, Bitmap backImage);
    }

    /**
     * Optional. When it is null, cropping still runs and fills cardInfo, but nobody receives the
     * images.
     */
    public CardImageListener cardImageListener;

    /**
     * A single listener serves all six clickable views and branches on the view id. The
     * double-click guard runs before any branch. logClick runs for every click that passes the
     * guard, including ids that match no branch.
     */
    public final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isDoubleClick()) {
                return;
            }
            int id = v.getId();
            if (id == Ids.captureButton) {
                // Disabled at once so a second tap cannot process the same pair again.
                // setScreenState(2) enables it for the next preview.
                captureButton.setEnabled(false);
                if (AppConfig.cropCardImages) {
                    // One config is used for both sides, and the back is processed before the
                    // front.
                    CardConfig config = new CardConfig(false, 0);
                    backCardResult = CardWrapper.e(StringUtils.prepareImage(lastBackBitmap), config);
                    frontCardResult = CardWrapper.e(StringUtils.prepareImage(lastFrontBitmap), config);
                    // The source copies are freed right after cropping, so only the crop results
                    // survive this branch.
                    recycleBitmaps();
                    // cardInfo is filled from the front result only when nothing has set it yet. A
                    // later capture does not overwrite an existing value.
                    if (StringUtils.isEmpty(AppConfig.cardInfo) && frontCardResult != null) {
                        AppConfig.cardInfo = frontCardResult.b();
                    }
                    if (backCardResult != null && frontCardResult != null) {
                        Bitmap backCropped = StringUtils.toBitmap(backCardResult.a());
                        Bitmap frontCropped = StringUtils.toBitmap(frontCardResult.a());
                        if (cardImageListener != null) {
                            cardImageListener.onCardImages(frontCropped, backCropped);
                        }
                    }
                } else if (cardImageListener != null) {
                    // Without cropping, the listener receives the same objects that recycleBitmaps
                    // later frees on a retake or the next capture. A receiver that keeps them must
                    // copy them first.
                    cardImageListener.onCardImages(lastFrontBitmap, lastBackBitmap);
                }

                // Passport and driver licence stop here, and only when finishAfterFront is set.
                // Every other document type re-enables detection and moves the controller to
                // captureStep 1.
                // The Camera1 path has no controller: its module scores frames by the step shown.
                if (AppConfig.documentType == DocumentType.PASSPORT.getValue() || AppConfig.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
                    if (AppConfig.finishAfterFront) {
                        getCaptureActivity().ocrController.finishCapture();
                    }
                } else if (getCaptureActivity().ocrController != null) {
                    getCaptureActivity().ocrController.setDetectionEnabled(true);
                    getCaptureActivity().ocrController.captureStep = 1;
                } else if (getCaptureActivity().captureModule != null) {
                    getCaptureActivity().captureModule.detectionEnabled = true;
                }
            } else if (id == Ids.frontCardFrame) {
                // Retake. The previewed copies are dropped, detection restarts on whichever
                // pipeline exists, and the screen goes back to the scan state.
                recycleBitmaps();
                if (getCaptureActivity().ocrController != null)
                    getCaptureActivity().ocrController.setDetectionEnabled(true);
                else if (getCaptureActivity().captureModule != null)
                    getCaptureActivity().captureModule.detectionEnabled = true;
                setScreenState(1);
            } else if (id == Ids.frontIndicator || id == Ids.backIndicator) {
                // Both indicators act as the back control. Which one is visible is decided by
                // Integers.backButtonPosition.
                if (getActivity() != null && getActivity() instanceof BaseIdgActivity) {
                    ((BaseIdgActivity) getActivity()).onBackPressed();
                }
            } else if (id == Ids.cameraIcon) {
                if (getCaptureActivity() != null) {
                    // With Camera2, the picture is taken by a CaptureTask built around
                    // ocrController, on a new thread. Otherwise the Camera1 module takes it
                    // directly.
                    if (StringUtils.isCamera2Supported()) {
                        new Thread(new CaptureTask(getCaptureActivity().ocrController)).start();
                    } else {
                        getCaptureActivity().captureModule.takePicture(false);
                    }
                }
            } else if (id == Ids.helpLinkText) {
                if (getCaptureActivity() != null) {
                    // Only these two activity types open help. Any other capture activity ignores
                    // the click.
                    if (getCaptureActivity() instanceof VnptOcrActivity) {
                        ((VnptOcrActivity) getCaptureActivity()).openHelp();
                    } else if (getCaptureActivity() instanceof VnptIdentityActivity) {
                        ((VnptIdentityActivity) getCaptureActivity()).openHelp();
                    }
                }
            }
            logClick(v);
        }
    };

    /**
     * Confirm handler for the dialog that onImagesCaptured shows after a back image fails
     * CardWrapper.f.
     */
    public Dialogs.FlowCallback flowCallback = new Dialogs.FlowCallback() {
        @Override
        public void onConfirm() {
            if (getCaptureActivity().ocrController != null) {
                // resumePreview undoes the pausePreview done before the dialog was shown. The
                // Camera1 module was never paused, so only its detection flag is set.
                getCaptureActivity().ocrController.resumePreview();
                getCaptureActivity().ocrController.setDetectionEnabled(true);
            } else if (getCaptureActivity().captureModule != null) {
                getCaptureActivity().captureModule.detectionEnabled = true;
            }
        }
    };

    /**
     * Attaches an empty argument Bundle, and nothing in this class reads it.
     */
    public static CardScanFragment newInstance() {
        Bundle args = new Bundle();
        CardScanFragment fragment = new CardScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        BaseIdgActivity baseIdgActivity = getCaptureActivity();
        if (baseIdgActivity != null) {
            final CameraFragment ocrController = baseIdgActivity.ocrController;
            // On foldable devices the guide views follow the camera preview width
            if (ocrController != null
                    && baseIdgActivity.getResources().getBoolean(Bools.foldableLayout)
                    && baseIdgActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)) {
                // When the preview is not ready yet, the resize is deferred to the listener. The
                // assignment replaces any listener already set on ocrController.
                if (ocrController.previewReady) {
                    adjustLayoutWidths(ocrController);
                } else {
                    ocrController.previewReadyListener = new PreviewReadyListener() {
                        @Override
                        public void onReady() {
                            adjustLayoutWidths(ocrController);
                        }
                    };
                }
            }
        }
    }

    /**
     * Matches the four guide views to the camera preview width. cardPreviewView is 16 px wider,
     * and cardBox is narrower by sidePadding. Example: a 1080 px preview with sidePadding of 128
     * px gives widths of 1080, 1080, 1096 and 952.
     */
    public final void adjustLayoutWidths(CameraFragment ocrController) {
        // This is 32 dp for each side, converted once as 64 dp.
        int sidePadding = StringUtils.dpToPx(32 * 2);
        // Stays -1 when no preview size is known. Layout params read -1 as MATCH_PARENT, and every
        // view then gets it.
        int previewWidth = -1;
        if (ocrController.previewSize != null) {
            previewWidth = ocrController.previewSize.getWidth();
        }
        setViewWidth(previewFrame, previewWidth);
        setViewWidth(cardContainer, previewWidth);
        setViewWidth(cardPreviewView, previewWidth < 0 ? previewWidth : previewWidth + 16);
        setViewWidth(cardBox, previewWidth < 0 ? previewWidth : previewWidth - sidePadding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.card_scan, container, false);
        // Paired with stopBackgroundThread in onDestroy.
        startBackgroundThread();
        // Every new view starts at the front step.
        currentStep = ResultStep.FRONT.getValue();
        cardBox = rootView.findViewById(Ids.cardBox);
        cardContainer = rootView.findViewById(Ids.cardContainer);
        previewFrame = rootView.findViewById(Ids.previewFrame);
        overlayView = rootView.findViewById(Ids.overlay);
        touchArea = rootView.findViewById(Ids.touchArea);
        instructionText = rootView.findViewById(Ids.instructionText);
        guideLayout = rootView.findViewById(Ids.guideLayout);
        backInstructionText = rootView.findViewById(Ids.backInstructionText);
        frontIndicator = rootView.findViewById(Ids.frontIndicator);
        backIndicator = rootView.findViewById(Ids.backIndicator);
        tipText = rootView.findViewById(Ids.tipText);
        cameraIcon = rootView.findViewById(Ids.cameraIcon);
        frontTipContainer = rootView.findViewById(Ids.frontTipContainer);
        previewLayout = rootView.findViewById(Ids.previewLayout);
        rootLayout = rootView.findViewById(Ids.rootLayout);
        scanAnimation = rootView.findViewById(Ids.scanAnimation);
        // Drawn above the camera and guide views.
        scanAnimation.bringToFront();
        // ColorFilterProvider recolours the scan animation. KeyPath "**" matches every layer in
        // it.
        scanAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new ColorFilterProvider(this));
        previewContainer = rootView.findViewById(Ids.previewContainer);
        statusText = rootView.findViewById(Ids.statusText);
        statusText.setVisibility(View.GONE);
        frontCardFrame = rootView.findViewById(Ids.frontCardFrame);
        previewImage = rootView.findViewById(Ids.previewImage);
        captureButton = rootView.findViewById(Ids.captureButton);
        titleText = rootView.findViewById(Ids.titleText);
        helpText = rootView.findViewById(Ids.helpText);
        backTipContainer = rootView.findViewById(Ids.backTipContainer);
        guideTextFront = rootView.findViewById(Ids.guideTextFront);
        guideTextBack = rootView.findViewById(Ids.guideTextBack);
        iconTopLeft = rootView.findViewById(Ids.iconTopLeft);
        iconTopRight = rootView.findViewById(Ids.iconTopRight);
        iconBottomLeft = rootView.findViewById(Ids.iconBottomLeft);
        iconBottomRight = rootView.findViewById(Ids.iconBottomRight);
        progressLayout = rootView.findViewById(Ids.progressLayout);
        hintText = rootView.findViewById(Ids.hintText);
        resultAnimation = rootView.findViewById(Ids.resultAnimation);
        helpLinkText = rootView.findViewById(Ids.helpLinkText);
        hintText.bringToFront();
        tintIcons();
        rootView.findViewById(Ids.scanFrame);
        Context context = requireContext();
        // The card preview is as wide as the screen less the margin. Its height is 0.67 of the
        // width, scaled by how much taller the screen is than 1.78. Example: a 1080x2400 screen
        // with a 64 px margin gives a width of 1016 and a ratio of about 2.222. That is a scale of
        // about 1.248, so the height is about 1016 × 0.67 × 1.248 ≈ 850 px.
        float sidePadding = getResources().getDimensionPixelSize(Dimens.cardHorizontalMargin);
        // The int cast drops the fraction of the width before it is stored as a float.
        float cardWidth = (int) (context.getResources().getDisplayMetrics().widthPixels - sidePadding);
        DisplayMetrics displayMetrics = requireContext().getResources().getDisplayMetrics();
        float screenAspectRatio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
        float referenceAspectRatio = 1.78f;
        float scaledAspectRatio = screenAspectRatio / referenceAspectRatio;
        float cardHeight = (cardWidth * 0.67f) * scaledAspectRatio;
        cardPreviewView = rootView.findViewById(Ids.cardPreviewView);
        if (cardPreviewView != null) {
            ViewGroup.LayoutParams layoutParams = cardPreviewView.getLayoutParams();
            layoutParams.width = (int) cardWidth;
            layoutParams.height = (int) cardHeight;
            cardPreviewView.setLayoutParams(layoutParams);
            cardPreviewView.requestLayout();
        }
        helpLinkText.bringToFront();
        // Html.fromHtml with flags needs API 24, so older devices use the one-argument form. The
        // same split repeats for every HTML string below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            helpLinkText.setText(Html.fromHtml(getString(Strings.helpLink), Html.FROM_HTML_MODE_COMPACT));
        } else {
            helpLinkText.setText(Html.fromHtml(getString(Strings.helpLink)));
        }
        // INVISIBLE rather than GONE keeps the space of the tip containers in the layout.
        boolean showTips = requireContext().getResources().getBoolean(Bools.showTipsFrame);
        if (!showTips) {
            frontTipContainer.setVisibility(View.INVISIBLE);
            backTipContainer.setVisibility(View.INVISIBLE);
        } else {
            frontTipContainer.setVisibility(View.VISIBLE);
            backTipContainer.setVisibility(View.VISIBLE);
            // Tip sizes come from integer resources given in dp.
            frontTipContainer.getLayoutParams().width = StringUtils.dpToPx(requireContext().getResources().getInteger(Integers.tipWidth));
            frontTipContainer.getLayoutParams().height = StringUtils.dpToPx(requireContext().getResources().getInteger(Integers.tipHeight));
            backTipContainer.getLayoutParams().width = StringUtils.dpToPx(requireContext().getResources().getInteger(Integers.tipWidth));
            backTipContainer.getLayoutParams().height = StringUtils.dpToPx(requireContext().getResources().getInteger(Integers.tipHeight));
            // The theme-colour background is applied only when a colour is configured.
            if (!StringUtils.isEmpty(AppConfig.themeColor)) {
                StringUtils.applyBackground(frontTipContainer, getActivity(), AppConfig.themeColor);
                StringUtils.applyBackground(backTipContainer, getActivity(), AppConfig.themeColor);
            }
        }
        // Only one back indicator is shown, chosen by backButtonPosition. Any other value leaves
        // both as the layout set them.
        if (requireContext().getResources().getInteger(Integers.backButtonPosition) == ButtonPosition.FIRST.getValue()) {
            backIndicator.setVisibility(View.GONE);
            frontIndicator.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(Integers.backButtonPosition) == ButtonPosition.SECOND.getValue()) {
            backIndicator.setVisibility(View.VISIBLE);
            frontIndicator.setVisibility(View.GONE);
        }
        // When the flag is off, the root takes the window background colour. When it is on, the
        // layout's own background stays.
        boolean applyRootBackground = requireContext().getResources().getBoolean(Bools.applyRootBackground);
        if (!applyRootBackground) {
            rootLayout.setBackgroundResource(Colors.windowBackground);
        }
        // Called once every view is bound, because setScreenState uses most of them.
        setScreenState(1);
        touchArea.setOnTouchListener(new GuideTouchListener(this));
        cameraIcon.setOnClickListener(cameraClickListener);
        frontIndicator.setOnClickListener(cameraClickListener);
        backIndicator.setOnClickListener(cameraClickListener);
        captureButton.setOnClickListener(cameraClickListener);
        frontCardFrame.setOnClickListener(cameraClickListener);
        helpLinkText.setOnClickListener(cameraClickListener);
        guideRectView = rootView.findViewById(Ids.guideRect);
        // guideRect is optional in the layout, so GuideLayoutListener is attached only when the
        // view exists.
        if (guideRectView != null) {
            guideRectView.getViewTreeObserver().addOnGlobalLayoutListener(new GuideLayoutListener(this));
        }
        return rootView;
    }

    /**
     * Clears the view references listed below. Runnables posted by setResultColors use tipText
     * being null to tell that the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        frontTipContainer = null;
        backTipContainer = null;
        scanAnimation = null;
        captureButton = null;
        rootLayout = null;
        resultAnimation = null;
        guideTextFront = null;
        guideTextBack = null;
        overlayView = null;
        frontCardFrame = null;
        cardBox = null;
        iconBottomLeft = null;
        iconTopLeft = null;
        iconTopRight = null;
        iconBottomRight = null;
        backIndicator = null;
        previewImage = null;
        frontIndicator = null;
        cameraIcon = null;
        tipText = null;
        previewContainer = null;
        progressLayout = null;
    }

    /**
     * Index 1 is the live scan state and index 2 is the preview after a capture; any other index
     * does nothing. Each state records AppConfig.currentScreen and lastStep. Each also flips the
     * capture button, camera icon, indicators, preview views and help link. Views are changed
     * directly, so call it on the UI thread after onCreateView.
     */
    public final void setScreenState(int screenIndex) {
        switch (screenIndex) {
        case 1:
                AppConfig.currentScreen = ScreenType.FRONT_SCREEN.getValue();
                AppConfig.lastStep = ProcessStatus.Capture_Front.getValue();
                captureButton.setEnabled(false);
                // The preview state pauses the scan line, so a retake starts it again.
                scanAnimation.resumeAnimation();
                overlayView.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.VISIBLE);
                // Only the indicator chosen by backButtonPosition is shown again. The other keeps
                // the GONE it got in onCreateView.
                if (requireContext().getResources().getInteger(Integers.backButtonPosition) == ButtonPosition.FIRST.getValue()) {
                    frontIndicator.setVisibility(View.VISIBLE);
                } else if (requireContext().getResources().getInteger(Integers.backButtonPosition) == ButtonPosition.SECOND.getValue()) {
                    backIndicator.setVisibility(View.VISIBLE);
                }
                // The document type picks the title, tip and guide texts. An unlisted type leaves
                // the previous texts in place.
                if (AppConfig.documentType == DocumentType.IDENTITY_CARD.getValue()) {
                    instructionText.setText(getString(Strings.cardTitle));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(Strings.frontTip), Html.FROM_HTML_MODE_COMPACT));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.identityCardGuide), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tipText.setText(Html.fromHtml(getString(Strings.frontTip)));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.identityCardGuide)));
                    }
                    guideTextFront.setText(getString(Strings.cardGuideFront));
                    guideTextBack.setText(getString(Strings.guideBack));
                } else if (AppConfig.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()) {
                    instructionText.setText(getString(Strings.cardTitle));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(Strings.frontTip), Html.FROM_HTML_MODE_COMPACT));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.chipCardGuide), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tipText.setText(Html.fromHtml(getString(Strings.frontTip)));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.chipCardGuide)));
                    }
                    guideTextFront.setText(getString(Strings.cardGuideFront));
                    guideTextBack.setText(getString(Strings.guideBack));
                } else if (AppConfig.documentType == DocumentType.MILITARY_CARD.getValue()) {
                    instructionText.setText(getString(Strings.cardTitle));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(Strings.frontTip), Html.FROM_HTML_MODE_COMPACT));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.militaryCardGuide), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tipText.setText(Html.fromHtml(getString(Strings.frontTip)));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.militaryCardGuide)));
                    }
                    guideTextFront.setText(getString(Strings.cardGuideFront));
                    guideTextBack.setText(getString(Strings.guideBack));
                } else if (AppConfig.documentType == DocumentType.PASSPORT.getValue()) {
                    instructionText.setText(Strings.passportTitle);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(Strings.passportTip), Html.FROM_HTML_MODE_COMPACT));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.passportGuide), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tipText.setText(Html.fromHtml(getString(Strings.passportTip)));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.passportGuide)));
                    }
                    guideTextFront.setText(getString(Strings.documentGuideFront));
                    guideTextBack.setText(getString(Strings.guideBack));
                } else if (AppConfig.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
                    instructionText.setText(Strings.driverLicenseTitle);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(Strings.frontTip), Html.FROM_HTML_MODE_COMPACT));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.driverLicenseGuide), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tipText.setText(Html.fromHtml(getString(Strings.frontTip)));
                        backInstructionText.setText(Html.fromHtml(getString(Strings.driverLicenseGuide)));
                    }
                    guideTextFront.setText(getString(Strings.documentGuideFront));
                    guideTextBack.setText(getString(Strings.guideBack));
                }
                // In Advance and MediumFlip modes, the camera icon and flip tip appear only after
                // showCardStatus has seen CARD_FLIPPING_DONE. Other modes show the icon at once.
                if (AppConfig.flipMode == FlipMode.Advance.getValue() || AppConfig.flipMode == FlipMode.MediumFlip.getValue()) {
                    cameraIcon.setVisibility(View.GONE);
                    if (flipDone) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tipText.setText(Html.fromHtml(getString(Strings.flipTip), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            tipText.setText(Html.fromHtml(getString(Strings.flipTip)));
                        }
                        cameraIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    cameraIcon.setVisibility(View.VISIBLE);
                }
                previewLayout.setVisibility(View.GONE);
                previewContainer.setVisibility(View.GONE);
                helpLinkText.setVisibility(View.VISIBLE);
                break;
        case 2:
            // The AppConfig fields are static, so the rest of the flow can read that the user is
            // reviewing the front capture.
            AppConfig.currentScreen = ScreenType.PREVIEW_FRONT_SCREEN.getValue();
            AppConfig.lastStep = ProcessStatus.Preview_Front.getValue();
            // The capture button is active only in this preview state.
            captureButton.setEnabled(true);
            scanAnimation.pauseAnimation();
            // The scan texts are cleared while the preview is shown. setScreenState(1) writes them
            // again on a retake.
            backInstructionText.setText("");
            tipText.setText("");
            cameraIcon.setVisibility(View.GONE);
            previewLayout.setVisibility(View.VISIBLE);
            if (requireContext().getResources().getInteger(Integers.backButtonPosition) == ButtonPosition.FIRST.getValue()) {
                frontIndicator.setVisibility(View.GONE);
            } else if (requireContext().getResources().getInteger(Integers.backButtonPosition) == ButtonPosition.SECOND.getValue()) {
                backIndicator.setVisibility(View.GONE);
            }
            statusText.setVisibility(View.VISIBLE);
            // Card types set only the title. Passport and driver licence also set statusText, so
            // card types show whatever statusText already holds.
            if (AppConfig.documentType == DocumentType.IDENTITY_CARD.getValue() || AppConfig.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue() || AppConfig.documentType == DocumentType.MILITARY_CARD.getValue()) {
                titleText.setText(getResources().getString(Strings.cardPreviewTitle));
            } else if (AppConfig.documentType == DocumentType.PASSPORT.getValue()) {
                statusText.setText(Strings.passportPreviewStatus);
                titleText.setText(getResources().getString(Strings.documentPreviewTitle));
            } else if (AppConfig.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
                statusText.setText(Strings.driverLicensePreviewStatus);
                titleText.setText(getResources().getString(Strings.documentPreviewTitle));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                helpText.setText(Html.fromHtml(getString(Strings.previewHelp), Html.FROM_HTML_MODE_COMPACT));
            } else {
                helpText.setText(Html.fromHtml(getString(Strings.previewHelp)));
            }
            // previewImage gets its bitmap from onImagesCaptured right after this state is set.
            previewImage.setVisibility(View.VISIBLE);
            previewContainer.setVisibility(View.VISIBLE);
            helpLinkText.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Handles flip feedback. Any status other than NO_CARD and CARD_FLIPPING_DONE shows the flip
     * tip. CARD_FLIPPING_DONE sets flipDone and reveals the camera icon, and NO_CARD changes
     * nothing. Views are changed directly, so the caller must be on the UI thread.
     */
    public void showCardStatus(Utils.a_2 cardStatus) {
        if (cardStatus != Utils.a_2.NO_CARD && cardStatus != Utils.a_2.CARD_FLIPPING_DONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tipText.setText(Html.fromHtml(getString(Strings.flipTip), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tipText.setText(Html.fromHtml(getString(Strings.flipTip)));
            }
        }
        if (cardStatus == Utils.a_2.CARD_FLIPPING_DONE) {
            flipDone = true;
            cameraIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Filters detection statuses before showCardHint. Until cardReady is set, NO_CARD is ignored
     * and the first other status sets it. After that, hasCard false shows the waiting hint, and
     * NO_CARD with a card shows the no-card hint, both in error colours. Example: NO_CARD,true
     * before ready is dropped. CARD_BLUR,false then sets cardReady and shows waiting.
     * CARD_BLUR,true then reaches showCardHint and shows the blur hint.
     */
    public void onCardStateChanged(Utils.a_2 cardStatus, boolean hasCard) {
        // Statuses can arrive after the fragment has left its activity, and nothing is shown then.
        if (getCaptureActivity() == null) { return; }
        if (!cardReady) {
            if (cardStatus != Utils.a_2.NO_CARD) {
                cardReady = true;
            } else {
                return;
            }
            if (!hasCard) {
                setHintText(getCaptureActivity().getResources().getString(Strings.hintWaiting));
                setResultColors(false);
                return;
            }
        } else {
            if (!hasCard) {
                setHintText(getCaptureActivity().getResources().getString(Strings.hintWaiting));
                setResultColors(false);
                return;
            } else {
                if (cardStatus == Utils.a_2.NO_CARD) {
                    setHintText(getCaptureActivity().getResources().getString(Strings.hintNoCard));
                    setResultColors(false);
                    return;
                }
            }
        }
        showCardHint(cardStatus);
    }

    /**
     * Receives a front and back pair from the camera side. When StringUtils.isInvalid rejects the
     * pair, it returns without touching either bitmap. In Basic and MediumFlip modes the back copy
     * must pass CardWrapper.f. On failure everything is freed, the dialog appears, and
     * flowCallback later restarts detection.
     */
    public void onImagesCaptured(Bitmap frontImage, Bitmap backImage) {
        if (StringUtils.isInvalid(frontImage, backImage)) { return; }
        // Both inputs are recycled before this method returns, so the fragment keeps ARGB_8888
        // copies of its own. The UI runnable below reads only the copy.
        lastBackBitmap = backImage.copy(Bitmap.Config.ARGB_8888, false);
        // Other flip modes skip the back check and go straight to the preview.
        if (AppConfig.flipMode == FlipMode.Basic.getValue() || AppConfig.flipMode == FlipMode.MediumFlip.getValue()) {
            CardConfig config = new CardConfig(false, 0);
            if (!CardWrapper.f(lastBackBitmap, config)) {
                // Nothing is kept from a failed capture; the retry brings new images.
                lastBackBitmap.recycle();
                lastBackBitmap = null;
                frontImage.recycle();
                backImage.recycle();
                if (getCaptureActivity() == null) { return; }
                // Called on a camera thread; the dialog belongs on the UI thread.
                getCaptureActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getCaptureActivity() == null) { return; }
                        if (getCaptureActivity().ocrController != null)
                            getCaptureActivity().ocrController.pausePreview();
                        Dialogs.showFlowDialog(getCaptureActivity(), flowCallback);
                    }
                });
                return;
            }
        }
        // The front is copied only after the back check passes, so a failed check never allocates
        // it.
        lastFrontBitmap = frontImage.copy(Bitmap.Config.ARGB_8888, false);
        // Without an activity the preview state is not shown, but both copies are still kept.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setScreenState(2);
                    // The preview shows the back copy, not the front.
                    previewImage.setImageBitmap(lastBackBitmap);
                }
            });
        }
        // The inputs are freed here only after both copies exist.
        frontImage.recycle();
        backImage.recycle();
    }

    /**
     * Null views are skipped, so a layout that lacks one of the guide views still resizes the
     * rest. setLayoutParams is what makes the new width take effect in the next layout pass.
     */
    public final void setViewWidth(View view, int width) {
        if (view == null) { return; }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Shows the progress layout and paints the hint text, corner icons and resultAnimation in
     * success or error colours, on the UI thread. Success restores the frame tint through
     * tintIcons and shows the camera icon. Error hides the camera icon.
     */
    public final void setResultColors(final boolean success) {
        if (getCaptureActivity() == null) { return; }
        getCaptureActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A status that arrives once the view is gone (onDestroyView) has nothing to show.
                if (tipText == null) { return; }
                tipText.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                // Shown again here; a frame colour that matches the background hides it below.
                resultAnimation.setAlpha(1.f);
                if (success) {
                    hintText.setTextColor(getResources().getColor(Colors.successText));
                    tintIcons();
                    cameraIcon.setVisibility(View.VISIBLE);
                    resultAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
                        @Override
                        public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                            int color = ContextCompat.getColor(requireContext(), Colors.successFrame);
                            // SRC_ATOP keeps the animation's own alpha and replaces its colour
                            // with the success frame colour.
                            return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        }
                    });
                } else {
                    hintText.setTextColor(getResources().getColor(Colors.errorText));
                    cameraIcon.setVisibility(View.GONE);
                    // Colours are compared as six-digit RGB hex with alpha masked off. Example:
                    // errorFrame 0x80FFFFFF and windowBackground 0xFFFFFFFF both give #FFFFFF, so
                    // they count as equal.
                    String hexColor = "#" + String.format("%06X", (0xFFFFFF & getResources().getColor(Colors.errorFrame)));
                    String bgColor = "#" + String.format("%06X", (0xFFFFFF & getResources().getColor(Colors.windowBackground)));
                    // An error frame equal to the background could not be seen. In that case the
                    // corners take the error text colour and resultAnimation is hidden.
                    if (hexColor.equals(bgColor)) {
                        iconBottomRight.setColorFilter(getResources().getColor(Colors.errorText));
                        iconTopRight.setColorFilter(getResources().getColor(Colors.errorText));
                        iconTopLeft.setColorFilter(getResources().getColor(Colors.errorText));
                        iconBottomLeft.setColorFilter(getResources().getColor(Colors.errorText));
                        resultAnimation.setAlpha(0.f);
                    } else {
                        iconBottomRight.setColorFilter(getResources().getColor(Colors.errorFrame));
                        iconTopRight.setColorFilter(getResources().getColor(Colors.errorFrame));
                        iconTopLeft.setColorFilter(getResources().getColor(Colors.errorFrame));
                        iconBottomLeft.setColorFilter(getResources().getColor(Colors.errorFrame));
                    }
                    resultAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
                        @Override
                        public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                            int color = ContextCompat.getColor(requireContext(), Colors.errorFrame);
                            return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps each detection status to a hint. CARD_LEFT, CARD_TOP, CARD_RIGHT and CARD_BOTTOM share
     * the move hint. Any status not listed counts as success. It reads resources from the capture
     * activity, so onCardStateChanged checks that the activity exists before calling.
     */
    public final void showCardHint(Utils.a_2 cardStatus) {
        if (cardStatus == Utils.a_2.CARD_BLUR) {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardBlur));
            setResultColors(false);
        } else if (cardStatus == Utils.a_2.CARD_NEAR) {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardNear));
            setResultColors(false);
        } else if (cardStatus == Utils.a_2.CARD_FAR) {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardFar));
            setResultColors(false);
        } else if (cardStatus == Utils.a_2.CARD_TILT) {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardTilt));
            setResultColors(false);
        } else if (cardStatus == Utils.a_2.CARD_LEFT) {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardMove));
            setResultColors(false);
        } else if (cardStatus == Utils.a_2.CARD_TOP) {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardMove));
            setResultColors(false);
        } else if (cardStatus == Utils.a_2.CARD_RIGHT) {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardMove));
            setResultColors(false);
        } else if (cardStatus == Utils.a_2.CARD_BOTTOM) {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardMove));
            setResultColors(false);
        } else {
            setHintText(getCaptureActivity().getResources().getString(Strings.hintCardSuccess));
            setResultColors(true);
        }
    }

    /**
     * Posts the text to the UI thread, so callers on camera threads can use it. It does nothing
     * when the fragment has no capture activity.
     */
    public final void setHintText(final String text) {
        if (getCaptureActivity() == null) { return; }
        getCaptureActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hintText.setText(text);
            }
        });
    }

    /**
     * Same RGB-only comparison as setResultColors. When the success frame matches the background,
     * the success text colour is used and resultAnimation is hidden. This needs the corner icons
     * and resultAnimation already bound, so it must run after they are found in onCreateView.
     */
    public final void tintIcons() {
        String frameColor = "#" + String.format("%06X", (0xFFFFFF & getResources().getColor(Colors.successFrame)));
        String backgroundColor = "#" + String.format("%06X", (0xFFFFFF & getResources().getColor(Colors.windowBackground)));
        if (!frameColor.equals(backgroundColor)) {
            iconBottomRight.setColorFilter(getResources().getColor(Colors.successFrame));
            iconTopRight.setColorFilter(getResources().getColor(Colors.successFrame));
            iconTopLeft.setColorFilter(getResources().getColor(Colors.successFrame));
            iconBottomLeft.setColorFilter(getResources().getColor(Colors.successFrame));
        } else {
            iconBottomRight.setColorFilter(getResources().getColor(Colors.successText));
            iconTopRight.setColorFilter(getResources().getColor(Colors.successText));
            iconTopLeft.setColorFilter(getResources().getColor(Colors.successText));
            iconBottomLeft.setColorFilter(getResources().getColor(Colors.successText));
            // setResultColors sets the alpha back to 1 before each status, so this hiding lasts
            // only until the next result.
            resultAnimation.setAlpha(0.f);
        }
    }

    /**
     * Frees and clears each copy that is still live. isNullOrRecycled skips null or already freed
     * bitmaps, so repeated calls do nothing.
     */
    public final void recycleBitmaps() {
        if (!StringUtils.isNullOrRecycled(lastFrontBitmap)) {
            lastFrontBitmap.recycle();
            lastFrontBitmap = null;
        }
        if (!StringUtils.isNullOrRecycled(lastBackBitmap)) {
            lastBackBitmap.recycle();
            lastBackBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        stopBackgroundThread();
        super.onDestroy();
    }
}
