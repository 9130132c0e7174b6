/*
 * Launches each host-facing activity through its intent under Robolectric with the camera
 * permission granted, then checks which fragments sit under the "UIFragment" and "CameraFragment"
 * tags. launch drives the activity through setup and then drains the main looper, because the
 * fragments are added by work the activity posts. The OCR screen opens on its control fragment
 * with no camera; the card and portrait screens open with a camera fragment beside their own UI
 * fragment.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import app.camera.CameraFragment;
import app.camera.CaptureFragment;
import app.camera.CardScanFragment;
import camera.UiFragment;
import capture.ControlFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each screen a host app can launch starts through its intent and shows its first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLaunchTest {

    /**
     * Grants the camera before every launch so no screen stops at the permission dialog.
     */
    @Before
    public void grantCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private static <T extends FragmentActivity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work queued on the main looper so that posted fragment transactions are done
        // before the test looks up the tags.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private static Fragment slot(FragmentActivity activity, String tag) {
        // Returns null when no fragment was added under the tag; the OCR test relies on that.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void ocrShowsTheIntroFirstWithTheTutorial() {
        VnptOcrActivity activity = launch(VnptOcrActivity.class, intent(VnptOcrActivity.class));
        assertTrue(slot(activity, "UIFragment") instanceof ControlFragment);
        assertNull(slot(activity, "CameraFragment"));
    }

    @Test
    public void identityShowsCameraAndFrontCardWithoutTheTutorial() {
        // IS_SHOW_TUTORIAL false skips the intro, so the identity screen starts on the camera and
        // front-card scan.
        Intent intent = intent(VnptIdentityActivity.class).putExtra("IS_SHOW_TUTORIAL", false);
        VnptIdentityActivity activity = launch(VnptIdentityActivity.class, intent);
        assertTrue(slot(activity, "UIFragment") instanceof CardScanFragment);
        assertTrue(slot(activity, "CameraFragment") instanceof CameraFragment);
    }

    @Test
    public void rearShowsCameraAndRearCard() {
        VnptRearActivity activity = launch(VnptRearActivity.class, intent(VnptRearActivity.class));
        assertTrue(slot(activity, "UIFragment") instanceof UiFragment);
        assertTrue(slot(activity, "CameraFragment") instanceof CameraFragment);
    }

    @Test
    public void frontShowsCameraAndFrontCard() {
        VnptFrontActivity activity = launch(VnptFrontActivity.class, intent(VnptFrontActivity.class));
        assertTrue(slot(activity, "UIFragment") instanceof CardScanFragment);
        assertTrue(slot(activity, "CameraFragment") instanceof CameraFragment);
    }

    @Test
    public void portraitShowsFaceCameraAndPortraitUi() {
        VnptPortraitActivity activity = launch(VnptPortraitActivity.class, intent(VnptPortraitActivity.class));
        assertTrue(slot(activity, "UIFragment") instanceof CaptureFragment);
        assertTrue(slot(activity, "CameraFragment") instanceof CameraFragment);
    }
}
