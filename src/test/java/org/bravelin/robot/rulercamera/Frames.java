/*
 * Builds test frames with known geometry and feeds them to FdActivity the way the camera would. A
 * gray picture becomes an NV21 preview buffer, which is passed to the shadow camera's preview
 * callback. Private fields and the tracker's private native method are reached by reflection.
 * Frame pixels are mapped to screen touches, and the state-4 worker's dialogs are awaited by
 * idling the main looper.
 */
package org.bravelin.robot.rulercamera;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.opencv.android.JavaCameraView;
import org.opencv.aruco.Aruco;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: pictures with known sizes, pushed as camera frames, and touches in frame pixels. */
class Frames {
    /** A 297x210 mm sheet at 1.2 px/mm on a dark table, a 120 mm black bar on it at y 206, x 150..294. */
    static Mat sheet() {
        // 297 x 1.2 = 356.4 px and 210 x 1.2 = 252 px give sheet corners (100, 100) and (455,
        // 351).
        Mat m = new Mat(480, 640, CvType.CV_8UC1, new Scalar(60));
        Imgproc.rectangle(m, new Point(100, 100), new Point(455, 351), new Scalar(240), -1);
        // 120 x 1.2 = 144 px, so the bar runs x 150..293 over rows 200..211.
        Imgproc.rectangle(m, new Point(150, 200), new Point(293, 211), new Scalar(0), -1);
        return m;
    }

    /** A 25 mm ArUco marker at 4 px/mm (x 90..189, y 170..269) on a white sheet, and a 50x30 mm card. */
    static Mat aruco() {
        Mat m = new Mat(480, 640, CvType.CV_8UC1, new Scalar(60));
        // The white sheet that holds the marker, x 40..279.
        Imgproc.rectangle(m, new Point(40, 120), new Point(279, 359), new Scalar(240), -1);
        // The card: 50 x 4 = 200 px by 30 x 4 = 120 px, at x 360..559, y 180..299.
        Imgproc.rectangle(m, new Point(360, 180), new Point(559, 299), new Scalar(240), -1);
        Mat marker = new Mat();
        // Marker id 7 of the 4x4 dictionary, drawn 100 px wide, which is 25 mm at 4 px/mm.
        Aruco.drawMarker(Aruco.getPredefinedDictionary(Aruco.DICT_4X4_50), 7, 100, marker);
        // submat takes rows first: rows 170..269, columns 90..189.
        marker.copyTo(m.submat(170, 270, 90, 190));
        return m;
    }

    static JavaCameraView cameraView(FdActivity activity) {
        // The camera view is the first child of the layout set as content.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (JavaCameraView) layout.getChildAt(0);
    }

    /** A gray picture as the 640x480 NV21 preview frame the camera gives: Y is the picture, chroma neutral. */
    static byte[] nv21(Mat gray) {
        // 640 x 480 luma bytes followed by half as many chroma bytes: 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is zero for both chroma channels, so the converted colour comes out gray.
        java.util.Arrays.fill(frame, (byte) 128);
        // Copies the picture's bytes into the front. The Mat must be 640x480, 8-bit and single
        // channel to fill exactly the Y plane.
        gray.get(0, 0, frame);
        return frame;
    }

    static void push(FdActivity activity, Mat gray) {
        Camera camera = ReflectionHelpers.getField(cameraView(activity), "mCamera");
        // Delivers the buffer as one frame through the preview callback the camera view
        // registered.
        Shadows.shadowOf(camera).invokePreviewCallback(nv21(gray));
    }

    static DetectionBasedTracker tracker(FdActivity activity) {
        return ReflectionHelpers.getField(activity, "mNativeDetector");
    }

    /** The tracker's nativeGetObjects, which only its render methods call. */
    static int objects(DetectionBasedTracker tracker, int category, int index, MatOfPoint2f contour, MatOfFloat lengths) {
        // Returns -1 for a missing object, otherwise the object's type. contour and lengths are
        // filled in place.
        return ReflectionHelpers.callStaticMethod(DetectionBasedTracker.class, "nativeGetObjects",
                ClassParameter.from(long.class, ReflectionHelpers.getField(tracker, "mNativeObj")),
                ClassParameter.from(int.class, category), ClassParameter.from(int.class, index),
                ClassParameter.from(long.class, contour.getNativeObjAddr()),
                ClassParameter.from(long.class, lengths.getNativeObjAddr()));
    }

    /** A touch at frame pixel x, y, given to the activity at the screen point that maps to it. */
    static void touch(FdActivity activity, int action, double x, double y) {
        Rect screen = new Rect();
        // The screen size sets the scale: each frame pixel covers screen width / 640 by screen
        // height / 480.
        activity.getWindowManager().getDefaultDisplay().getRectSize(screen);
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, action,
                (float) ((x + 0.5) * screen.width() / 640), (float) ((y + 0.5) * screen.height() / 480), 0));
    }

    static void tap(FdActivity activity, double x, double y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    /** Waits for the state-4 worker: its progress dialog goes, the next dialog shows. */
    static AlertDialog nextDialog(AlertDialog before) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds. Each idle runs whatever the worker
        // posted to the main thread.
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Returns the first dialog that is neither the one given nor a progress dialog.
            if (latest != before && !(latest instanceof ProgressDialog)) return latest;
            Thread.sleep(10);
        }
        assertTrue("no dialog after the worker", false);
        // Never reached, because the assert above has already failed.
        return null;
    }
}
