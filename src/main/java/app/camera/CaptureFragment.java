/*
 * Drives the portrait capture screen through two UI states. State 1 shows instructions and the
 * capture button with the screen brightened; state 2 shows the taken face as an avatar with a
 * confirm layout and restores brightness. onCreateView binds the views, starts the background
 * thread and enters state 1, and all clickable views share one debounced listener that dispatches
 * on view id. The capture button crops the camera preview and hands it to the face camera
 * fragment, or asks the legacy capture module for a picture; setFaceImage then moves to state 2.
 * Confirming either runs card processing on the background thread or passes the bitmaps straight
 * to the CaptureCallback, while back recycles them and returns to state 1.
 */
package app.camera;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

import config.AppConfig;
import config.ButtonPosition;
import config.ProcessStatus;
import config.ResultStep;
import config.ScreenType;
import flow.ModeListener;
import res.Bools;
import res.Ids;
import res.Integers;
import res.Layouts;
import res.Strings;
import util.StringUtils;

public class CaptureFragment extends BaseCaptureFragment {
    public static final int NO_FLAGS = 0;
    public TextView hintText;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public LinearLayout bottomInfoLayout;
    public TextView statusText;
    public LinearLayout captureLayout;
    public LinearLayout backLayout;
    public LinearLayout instructionLayout;
    public LinearLayout hintLayout;
    public ImageButton captureButton;
    public ImageButton torchButton;
    public LinearLayout previewLayout;
    public TextView instructionText;
    public ImageView firstIcon;
    public ImageView secondIcon;
    public TextView titleText;
    public LinearLayout guideLayout;
    public RelativeLayout faceLayout;
    public CircleImageView avatarImage;
    /**
     * Both bitmaps belong to this fragment: recycleBitmaps recycles and clears them on back and
     * after card processing.
     */
    public Bitmap faceBitmap;
    public Bitmap cardBitmap;
    /**
     * Optional; every call site checks it for null.
     */
    public CaptureCallback listener;
    /**
     * Written on the background thread by the confirm handler; null when the native call gives no
     * result.
     */
    public CardWrapper.a_2 cardResult;
    public CardWrapper.a_2 faceResult;
    public ModeListener modeListener;
    /**
     * One listener for all clickable views. Debounced clicks return before logClick, so only
     * accepted clicks are logged.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (isDoubleClick()) {
                return;
            }

            int id = view.getId();
            if (id == Ids.capture_layout) {
                // Disabled so a second tap cannot start another run; setFaceImage and state 2
                // enable it again.
                captureLayout.setEnabled(false);
                if (AppConfig.useCardDetection) {
                    // Relies on the thread started in onCreateView, so the callback below is
                    // invoked on the background thread, not the main thread.
                    backgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CardConfig mConfig = new CardConfig(false, 0);
                            faceResult = CardWrapper.e(StringUtils.prepareImage(faceBitmap), mConfig);
                        cardResult = CardWrapper.e(StringUtils.prepareImage(cardBitmap), mConfig);
                            // Both sources are recycled once the two calls have returned, which
                            // also clears the fields.
                            recycleBitmaps();

                            // cardInfo is filled only while it is empty, so the first card result
                            // sticks for later captures.
                            if (StringUtils.isEmpty(AppConfig.cardInfo) && cardResult != null) {
                                AppConfig.cardInfo = cardResult.b();
                            }

                        Bitmap faceResultBitmap = null, cardResultBitmap = null;
                        // The callback runs only if both results exist and the converted bitmaps
                        // pass the validity check; otherwise nothing is reported and the confirm
                        // layout stays disabled.
                        if (faceResult != null && cardResult != null) {
                            faceResultBitmap = StringUtils.toBitmap(faceResult.a());
                            cardResultBitmap = StringUtils.toBitmap(cardResult.a());
                            if (!StringUtils.isInvalid(faceResultBitmap, cardResultBitmap)) {
                                if (listener != null) {
                                    listener.onCaptureResult(cardResultBitmap, faceResultBitmap);
                                }
                            }
                        }
                        }
                    });
                } else {
                    // Without card detection, the fragment's own bitmaps go straight to the
                    // callback on the main thread, with the card first.
                    if (listener != null) {
                        listener.onCaptureResult(cardBitmap, faceBitmap);
                    }
                }
            } else if (id == Ids.back_layout) {
                // Recycled before returning to state 1 so a new capture starts without stale
                // images.
                recycleBitmaps();
                setUiState(1);
            } else if (id == Ids.capture_button) {
                if (getCaptureActivity() != null) {
                    // Camera2 devices take the frame from the face camera fragment; other devices
                    // ask the capture module for a picture.
                    if (StringUtils.isCamera2Supported()) {
                        CameraFragment faceModule = getCaptureActivity().faceModule;
                        faceModule.updatePreviewBitmap();
                        Bitmap preview = faceModule.getPreviewBitmap();
                        // The first refreshed frame is only checked for being usable; a second
                        // refresh supplies the frame whose size drives the crop.
                        if (preview != null && !preview.isRecycled()) {
                            faceModule.updatePreviewBitmap();
                            Bitmap frame = faceModule.getPreviewBitmap();
                            // If the face fragment is detached, the metrics stay zero and
                            // screenHeight is 0.
                            DisplayMetrics metrics = new DisplayMetrics();
                            if (faceModule.getActivity() != null) {
                                faceModule.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            }
                            int screenHeight = metrics.heightPixels;
                            int width = frame.getWidth();
                            int height = frame.getHeight();
                            float screenHeightF = screenHeight;
                            // Half the gap between screen height and frame height, with integer
                            // division done before the float conversion: a 2000 screen and a 1600
                            // frame give 200.
                            float offset = (screenHeight - height) / 2;
                            // keep the rows of the frame that lie in the upper 70% of the screen
                            int top = (int) (0.0f * screenHeightF - offset);
                            if (top < 0) {
                                top = 0;
                            }
                            // Continuing the example, top is -200 and clamps to 0, and bottom is
                            // 1400 minus 200, so 1200; the crop keeps 1200 rows starting at row 0.
                            int bottom = (int) (screenHeightF * 0.7f - offset);
                            if (bottom > height) {
                                bottom = height;
                            }
                            // The static array is written in place: frame width, frame height,
                            // first row and end row of the crop.
                            int[] cropInfo = BaseIdgActivity.cropInfo;
                            cropInfo[0] = width;
                            cropInfo[1] = height;
                            cropInfo[2] = top;
                            cropInfo[3] = bottom;
                            // secondaryBitmap is the cropped strip and primaryBitmap an immutable
                            // full copy, both taken from the first frame read.
                            faceModule.secondaryBitmap = Bitmap.createBitmap(preview, 0, top, width, bottom - top);
                            faceModule.primaryBitmap = preview.copy(Bitmap.Config.ARGB_8888, false);
                            // Work starts only in the preview state; otherwise the bitmaps are
                            // stored but nothing is submitted. With face checking on, the face
                            // check runs instead of a direct submit.
                            if (faceModule.captureState == CameraFragment.STATE_PREVIEW) {
                                if (faceModule.checkFaceEnabled) {
                                    faceModule.checkFace();
                                } else {
                                    faceModule.submitCapture();
                                }
                            }
                        } else {
                            // Shown when no usable preview frame was available.
                            faceModule.showToast(faceModule.getString(Strings.capture_error));
                        }
                    } else {
                        getCaptureActivity().captureModule.takePicture(true);
                    }
                }
            } else if (id == Ids.first_icon || id == Ids.second_icon) {
                // Either icon acts as back, depending on which one back_icon_position makes
                // visible.
                if (getActivity() != null && getActivity() instanceof BaseIdgActivity) {
                    ((BaseIdgActivity) getActivity()).onBackPressed();
                }
            } else if (id == Ids.hint_text) {
                // The hint text doubles as a retry action, but only while the fragment is hosted
                // by the capture activity.
                if (getCaptureActivity() != null) {
                    if (listener != null) {
                        listener.onRetry();
                    }
                }
            } else if (id == Ids.torch_button) {
                if (modeListener != null) {
                    modeListener.onSwitchCamera();
                }
            }
            logClick(view);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        BaseIdgActivity activity = getCaptureActivity();
        if (activity != null) {
            CameraFragment faceModule = activity.faceModule;
            // With adjust_preview_width set, the preview layout becomes the camera preview width
            // minus 64 dp in total; for example, a 1080 px preview with 64 dp converting to 192 px
            // gives 888.
            if (faceModule != null && activity.getResources().getBoolean(Bools.adjust_preview_width)) {
                int sidePadding = StringUtils.dpToPx(64);
                // -1 marks an unknown preview size, and the width is then left alone.
                int previewWidth = faceModule.previewSize != null ? faceModule.previewSize.getWidth() : -1;
                if (previewLayout != null && previewWidth > 0) {
                    ViewGroup.LayoutParams layoutParams = previewLayout.getLayoutParams();
                    layoutParams.width = previewWidth - sidePadding;
                    previewLayout.setLayoutParams(layoutParams);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.capture_fragment, container, false);
        // Started here and stopped in onDestroy, which the capture-layout handler relies on.
        startBackgroundThread();
        // Sets the shared static step to the portrait capture.
        currentStep = ResultStep.PORTRAIT.getValue();
        previewLayout = view.findViewById(Ids.preview_layout);
        instructionLayout = view.findViewById(Ids.instruction_layout);
        titleText = view.findViewById(Ids.title_text);
        firstIcon = view.findViewById(Ids.first_icon);
        secondIcon = view.findViewById(Ids.second_icon);
        instructionText = view.findViewById(Ids.instruction_text);
        captureButton = view.findViewById(Ids.capture_button);
        // captureButton, backLayout and captureLayout are brought to the front so they draw over
        // overlapping siblings and take touches before them.
        captureButton.bringToFront();
        torchButton = view.findViewById(Ids.torch_button);
        guideLayout = view.findViewById(Ids.guide_layout);
        hintLayout = view.findViewById(Ids.hint_layout);
        faceLayout = view.findViewById(Ids.face_layout);
        backLayout = view.findViewById(Ids.back_layout);
        avatarImage = view.findViewById(Ids.avatar_image);
        captureLayout = view.findViewById(Ids.capture_layout);
        backLayout.bringToFront();
        captureLayout.bringToFront();
        TextView txtSDK = view.findViewById(Ids.sdk_text);
        statusText = view.findViewById(Ids.status_text);
        bottomInfoLayout = view.findViewById(Ids.bottom_info_layout);
        hintText = view.findViewById(Ids.hint_text);
        leftIcon = view.findViewById(Ids.left_icon);
        rightIcon = view.findViewById(Ids.right_icon);
        // Below N the side icons are hidden here, but the show_side_icons check below can make
        // them visible again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            leftIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
        }
        if (!getResources().getBoolean(Bools.show_guide)) {
            guideLayout.setVisibility(View.INVISIBLE);
            bottomInfoLayout.setVisibility(View.INVISIBLE);
        } else {
            guideLayout.setVisibility(View.VISIBLE);
            bottomInfoLayout.setVisibility(View.VISIBLE);
            // Both layouts get the same size, taken from integer resources in dp and converted to
            // pixels.
            guideLayout.getLayoutParams().width = StringUtils.dpToPx(requireContext().getResources().getInteger(Integers.guide_width));
            guideLayout.getLayoutParams().height = StringUtils.dpToPx(requireContext().getResources().getInteger(Integers.guide_height));
            bottomInfoLayout.getLayoutParams().width = StringUtils.dpToPx(requireContext().getResources().getInteger(Integers.guide_width));
            bottomInfoLayout.getLayoutParams().height = StringUtils.dpToPx(requireContext().getResources().getInteger(Integers.guide_height));
            // The theme color background is applied only when one is configured.
            if (!StringUtils.isEmpty(AppConfig.themeColor)) {
                StringUtils.applyBackground(guideLayout, getActivity(), AppConfig.themeColor);
                StringUtils.applyBackground(bottomInfoLayout, getActivity(), AppConfig.themeColor);
            }
        }
        if (!requireContext().getResources().getBoolean(Bools.show_side_icons)) {
            rightIcon.setVisibility(View.GONE);
            leftIcon.setVisibility(View.GONE);
        } else {
            rightIcon.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.VISIBLE);
        }
        // back_icon_position chooses which icon is the back button; any other value leaves both
        // icons as the layout set them.
        if (requireContext().getResources().getInteger(Integers.back_icon_position) == ButtonPosition.FIRST.getValue()) {
            secondIcon.setVisibility(View.GONE);
            firstIcon.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(Integers.back_icon_position) == ButtonPosition.SECOND.getValue()) {
            secondIcon.setVisibility(View.VISIBLE);
            firstIcon.setVisibility(View.GONE);
        }
        // Needs every view above to be bound, since state 1 touches most of them.
        setUiState(1);
        captureButton.setOnClickListener(clickListener);
        hintText.setOnClickListener(clickListener);
        firstIcon.setOnClickListener(clickListener);
        secondIcon.setOnClickListener(clickListener);
        torchButton.setOnClickListener(clickListener);
        captureLayout.setOnClickListener(clickListener);
        backLayout.setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops these view references so the fragment does not hold the destroyed view hierarchy;
        // onCreateView binds them again.
        instructionLayout = null;
        guideLayout = null;
        bottomInfoLayout = null;
        captureButton = null;
        torchButton = null;
        hintLayout = null;
        backLayout = null;
        captureLayout = null;
        leftIcon = null;
        rightIcon = null;
    }

    /**
     * State 1 is capture and state 2 is preview; other values do nothing. Must run on the main
     * thread while the views are bound, between onCreateView and onDestroyView.
     */
    public final void setUiState(int state) {
        switch (state) {
            case 1:
                AppConfig.currentScreen = ScreenType.PORTRAIT_BASIC_SCREEN.getValue();
                AppConfig.lastStep = ProcessStatus.Capture_Face_Basic.getValue();

                // Confirm is disabled while capturing, so it only works once a face has been
                // taken.
                captureLayout.setEnabled(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    instructionText.setText(Html.fromHtml(getString(Strings.capture_instruction), Html.FROM_HTML_MODE_COMPACT|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
                    titleText.setText(Html.fromHtml(getString(Strings.capture_title), Html.FROM_HTML_MODE_COMPACT|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
                    hintText.setText(Html.fromHtml(getString(Strings.capture_hint), Html.FROM_HTML_MODE_COMPACT|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
                }
                else {
                    instructionText.setText(Html.fromHtml(getString(Strings.capture_instruction)));
                    titleText.setText(Html.fromHtml(getString(Strings.capture_title)));
                    hintText.setText(Html.fromHtml(getString(Strings.capture_hint)));
                }

                hintText.setVisibility(View.VISIBLE);

                // Only the icon chosen as back is shown again; state 2 hides the same one.
                if (requireContext().getResources().getInteger(Integers.back_icon_position) == ButtonPosition.FIRST.getValue()) {
                    firstIcon.setVisibility(View.VISIBLE);
                } else if (requireContext().getResources().getInteger(Integers.back_icon_position) == ButtonPosition.SECOND.getValue()) {
                    secondIcon.setVisibility(View.VISIBLE);
                }

                instructionLayout.setVisibility(View.VISIBLE);
                hintLayout.setVisibility(View.VISIBLE);

                if (!AppConfig.showTorchButton) {
                    torchButton.setVisibility(View.GONE);
                } else {
                    torchButton.setVisibility(View.VISIBLE);
                }
                captureButton.setVisibility(View.VISIBLE);

                faceLayout.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);

                // Paired with restoreBrightness in state 2, which reads back the level saved here.
                raiseBrightness();
                break;
            case 2:
                AppConfig.currentScreen = ScreenType.PREVIEW_PORTRAIT_BASIC_SCREEN.getValue();
                AppConfig.lastStep = ProcessStatus.Preview_Face_Basic.getValue();

                captureLayout.setEnabled(true);

                restoreBrightness();
                instructionText.setText("");
                torchButton.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);

                if (requireContext().getResources().getInteger(Integers.back_icon_position) == ButtonPosition.FIRST.getValue()) {
                    firstIcon.setVisibility(View.GONE);
                } else if (requireContext().getResources().getInteger(Integers.back_icon_position) == ButtonPosition.SECOND.getValue()) {
                    secondIcon.setVisibility(View.GONE);
                }

                instructionLayout.setVisibility(View.GONE);
                hintText.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    statusText.setText(Html.fromHtml(getString(Strings.preview_status), Html.FROM_HTML_MODE_COMPACT|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
                }
                else {
                    statusText.setText(Html.fromHtml(getString(Strings.preview_status)));
                }

                avatarImage.setVisibility(View.VISIBLE);
                faceLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Ignores a null or recycled image. The caller's bitmap is recycled at the end, so the caller
     * must not use it after this call. The switch to state 2 is posted to the main thread, so this
     * can be called from any thread; when detached, the copies are kept but the screen stays in
     * state 1.
     */
    public void setFaceImage(final Bitmap faceImage) {
        if (StringUtils.isNullOrRecycled(faceImage)) {
            return;
        }
        // The copy is assigned before the UI runnable is posted. The avatar shows a copy of its
        // own, since faceBitmap is recycled once it is handed on.
        this.faceBitmap = faceImage.copy(Bitmap.Config.ARGB_8888, false);
        final Bitmap avatar = faceImage.copy(Bitmap.Config.ARGB_8888, false);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    captureLayout.setEnabled(true);
                    setUiState(2);
                    avatarImage.setImageBitmap(avatar);
                }
            });
        }
        // The input is recycled only after both copies exist.
        faceImage.recycle();
    }

    /**
     * Null-tolerant and repeatable; a field is cleared only if it held a live bitmap.
     */
    public final void recycleBitmaps() {
        if (!StringUtils.isNullOrRecycled(cardBitmap)) {
            cardBitmap.recycle();
            cardBitmap = null;
        }

        if (!StringUtils.isNullOrRecycled(faceBitmap)) {
            faceBitmap.recycle();
            faceBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        // Stopped before super.onDestroy; the stop joins the thread, so a running card process
        // finishes first.
        stopBackgroundThread();
        super.onDestroy();
    }

    /**
     * Implemented by the host: onRetry comes from the hint text and onCaptureResult from confirm,
     * always with the card bitmap first and the face bitmap second.
     */
    public interface CaptureCallback {
        void onRetry();

        void onCaptureResult(Bitmap cardBitmap, Bitmap faceBitmap);
    }
}
