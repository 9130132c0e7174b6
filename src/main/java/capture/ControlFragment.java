/*
 * An intro fragment. onCreateView picks the title and guide text from AppConfig.documentType and
 * wires the start button. After dropping repeated clicks, the button logs the click and tells
 * listener that the intro is done.
 */
package capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.camera.BaseCaptureFragment;
import config.AppConfig;
import config.DocumentType;
import res.Ids;
import res.Layouts;
import res.Strings;

/**
 * Intro screen shown before the document capture: names the document of AppConfig.documentType,
 * tells how to hold it and waits for the start button.
 */
public class ControlFragment extends BaseCaptureFragment {
    /**
     * The host sets this; while it is null, pressing start only logs the click.
     */
    public ControlListener listener;
    public TextView titleText;
    public TextView guideText;
    public Button startButton;

    /**
     * The arguments bundle is empty; the texts come from AppConfig when the view is created.
     */
    public static ControlFragment newInstance() {
        Bundle args = new Bundle();
        ControlFragment fragment = new ControlFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.document_intro, container, false);
        titleText = rootView.findViewById(Ids.introTitle);
        guideText = rootView.findViewById(Ids.introGuide);
        startButton = rootView.findViewById(Ids.introStartButton);

        // The type is read once, when the view is made, so a later change shows only after the
        // view is created again.
        int documentType = AppConfig.documentType.intValue();
        // Unknown values get the identity card texts.
        if (documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()) {
            titleText.setText(Strings.introTitleChipCard);
        } else if (documentType == DocumentType.MILITARY_CARD.getValue()) {
            titleText.setText(Strings.introTitleMilitaryCard);
        } else if (documentType == DocumentType.PASSPORT.getValue()) {
            titleText.setText(Strings.introTitlePassport);
        } else if (documentType == DocumentType.DRIVER_LICENSE.getValue()) {
            titleText.setText(Strings.introTitleDriverLicense);
        } else {
            titleText.setText(Strings.introTitleIdentityCard);
        }
        // Only a passport gets its own guide; every card type, unknown ones included, gets the
        // card guide.
        guideText.setText(documentType == DocumentType.PASSPORT.getValue() ? Strings.introGuidePassport : Strings.introGuideCard);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks within a second of the last one are dropped, so the next screen is
                // shown once.
                if (isDoubleClick()) {
                    return;
                }
                // Only accepted clicks are logged, so the log has one entry per real start.
                logClick(v);
                if (listener != null) {
                    listener.onGuideCompleted();
                }
            }
        });
        return rootView;
    }

    /**
     * Receives the end of the intro.
     */
    public interface ControlListener {
        /**
         * The user pressed start; the document capture (or the QR screen of a chip card) comes
         * next.
         */
        void onGuideCompleted();
    }
}
