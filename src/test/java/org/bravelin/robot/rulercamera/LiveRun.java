/*
 * Starts FdActivity, pushes one picture through Frames as a camera frame and captures it. It then
 * prints the tracker's state, marker count and readiness, saves, and prints the toast the save
 * left.
 */
package org.bravelin.robot.rulercamera;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Not part of the test run: README's start command. FdActivity starts under Robolectric, the
 * camera stand-in gets the picture named by -Dimage as a frame, then capture and save.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRun {
    @Test
    public void run() {
        FdActivity activity = Robolectric.buildActivity(FdActivity.class).setup().get();
        DetectionBasedTracker tracker = Frames.tracker(activity);
        Mat picture = Imgcodecs.imread(System.getProperty("image"), Imgcodecs.IMREAD_GRAYSCALE);
        // Resized to 640x480 because Frames.nv21 needs exactly that size to fill the Y plane.
        Imgproc.resize(picture, picture, new Size(640, 480));
        Frames.push(activity, picture);
        activity.btnCapture.performClick();
        System.out.println("state after capture: " + tracker.getState() + ", markers: " + tracker.GetMarkerObjectSize()
                + ", measure ready: " + tracker.IsMeasureReady());
        // Calls save directly instead of going through the main menu.
        activity.saveObject();
        // Runs the main-thread work the save posted, so its toast can be read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println(ShadowToast.getTextOfLatestToast());
    }
}
