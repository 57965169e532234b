/*
 * Drives the native tracker directly through its JNI wrapper, with no activity. Each test gets a
 * fresh tracker built from the LBP face cascade, feeds it frames from Frames or touches in frame
 * pixels, and reads back state, info strings and per-edge lengths. Lengths come from
 * Frames.objects by category and index: the tests use category 0 for markers, 1 for measure
 * objects, 2 for ArUco markers and 3 for found cards. Touch tests first put the tracker into a
 * state with setState, because what a touch does depends on the state.
 */
package org.bravelin.robot.rulercamera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.RobolectricTestRunner;

/** The tracker's own work (faces, live detections) and the rules the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class DetectionBasedTrackerTest {
    /**
     * Shared with FdActivityTest, which builds its own tracker wrapper from the same cascade.
     */
    static final String CASCADE = "/usr/share/opencv4/lbpcascades/lbpcascade_frontalface.xml";
    DetectionBasedTracker tracker;

    @Before
    public void load() {
        // OpenCV's native libraries load first, then the tracker's JNI library, before any tracker
        // is built.
        assertTrue(OpenCVLoader.initDebug());
        System.loadLibrary("detection_based_tracker");
        // A new tracker per test keeps states, markers and measures from carrying over between
        // tests.
        tracker = new DetectionBasedTracker(CASCADE, 0);
    }

    void down(int x, int y) {
        tracker.touchAction(x, y, MotionEvent.ACTION_DOWN);
    }

    /** A4 seen tilted: a trapezoid, clockwise from top-left, placed by hand as marker 0. */
    void tiltedA4() {
        // No frame was detected, so there are no candidates. The first touch in the confirm state
        // switches to hand placement and becomes the first corner, and the fourth corner ends
        // placement.
        tracker.setState(DetectionBasedTracker.AR_CONFIRM_MARKER);
        down(200, 100);
        assertEquals(DetectionBasedTracker.AR_ADD_MARKER_MANUAL, tracker.getState());
        down(440, 100);
        down(520, 380);
        down(120, 380);
        assertEquals(DetectionBasedTracker.AR_MODIFY_POSITION, tracker.getState());
        // Giving index 0 the A4 type is what lets it scale measures.
        assertTrue(tracker.SetMarker(0, DetectionBasedTracker.MARKER_A4));
    }

    float[] lengths(int category, int index) {
        MatOfFloat lengths = new MatOfFloat();
        // -1 means there is no object with that category and index.
        assertNotEquals(-1, Frames.objects(tracker, category, index, new MatOfPoint2f(), lengths));
        return lengths.toArray();
    }

    @Test
    public void detectFindsTheFaceTheCascadeFinds() throws InterruptedException {
        Mat gray = Imgcodecs.imread("/usr/share/doc/opencv-doc/examples/data/messi5.jpg", Imgcodecs.IMREAD_GRAYSCALE);
        MatOfRect expected = new MatOfRect(), faces = new MatOfRect();
        new CascadeClassifier(CASCADE).detectMultiScale(gray, expected);
        tracker.setMinFaceSize(30);
        tracker.start();
        // Polls up to 100 times, 20 ms apart, until detect returns a face; if none ever comes,
        // toArray()[0] below fails the test.
        for (int i = 0; i < 100 && faces.empty(); i++) {
            tracker.detect(gray, faces);
            Thread.sleep(20);
        }
        tracker.stop();
        Rect face = faces.toArray()[0];
        boolean found = false;
        // Passes if the tracker's first face contains the centre of any face the plain cascade
        // found, so the two need not agree on size.
        for (Rect truth : expected.toArray())
            found |= face.contains(new org.opencv.core.Point(truth.x + truth.width / 2, truth.y + truth.height / 2));
        assertTrue(found);
        tracker.release();
    }

    @Test
    public void renderDetectResultOutlinesArucoAndLabelsCardsLongSides() {
        Mat rgba = new Mat(480, 640, CvType.CV_8UC4);
        assertTrue(tracker.detectMarker(Frames.aruco(), rgba));
        // Each side of the 25 mm ArUco marker reads exactly 0.025 m.
        assertArrayEquals(new float[]{0.025f, 0.025f, 0.025f, 0.025f}, lengths(2, 0), 0);
        MatOfPoint2f contour = new MatOfPoint2f();
        int card = 0;
        // Skips found objects whose first corner lies left of x 300, which is the ArUco's sheet,
        // and stops on the card drawn at x 360..559.
        while (Frames.objects(tracker, 3, card, contour, new MatOfFloat()) != -1 && contour.toArray()[0].x < 300)
            card++;
        // The 50 x 30 mm card, with each edge allowed 1.5 mm of error.
        assertArrayEquals(new float[]{0.05f, 0.03f, 0.05f, 0.03f}, lengths(3, card), 0.0015f);

        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        tracker.renderDetectResult(new Canvas(bitmap));
        // Red at column 140, row 170 lies on the ArUco marker's top edge.
        assertEquals(0xffff0000, bitmap.getPixel(140, 170));
        int above = 0, beside = 0;
        for (int x = 300; x < 640; x++)
            for (int y = 0; y < 480; y++)
                if (bitmap.getPixel(x, y) == 0xff00ff00) {
                    // Green label pixels must appear above the card, whose top is row 180, and
                    // none may appear right of its right edge at x 559.
                    if (y < 178 && x > 380 && x < 540) above++;
                    if (x > 562) beside++;
                }
        assertTrue(above > 20);
        assertEquals(0, beside);
    }

    @Test
    public void confirmPicksTheCandidateUnderTheTouchAndDragsCorners() {
        tracker.detectMarker(Frames.sheet(), new Mat(480, 640, CvType.CV_8UC4));
        // With no ArUco in the sheet frame, the automatic decision lands on marker confirmation.
        tracker.setState(DetectionBasedTracker.AR_AUTO_STATE_DECISION);
        assertEquals(DetectionBasedTracker.AR_CONFIRM_MARKER, tracker.getState());
        // A touch inside the sheet candidate picks it as marker 0. It has no size yet, so its
        // lengths are -1 and measuring is not ready.
        down(300, 300);
        assertEquals(DetectionBasedTracker.AR_MODIFY_POSITION, tracker.getState());
        assertEquals("Marker", tracker.GetActiveObjectInfo());
        assertArrayEquals(new float[]{-1, -1, -1, -1}, lengths(0, 0), 0);
        assertFalse(tracker.IsMeasureReady());

        // The drag from (450, 345) to (470, 360) grabs corner (455, 351) and moves it by the same
        // (20, 15), to (475, 366). Corner 0 stays at (100, 100).
        down(450, 345);
        tracker.touchAction(460, 355, MotionEvent.ACTION_MOVE);
        tracker.touchAction(470, 360, MotionEvent.ACTION_MOVE);
        tracker.touchAction(470, 360, MotionEvent.ACTION_UP);
        MatOfPoint2f contour = new MatOfPoint2f();
        Frames.objects(tracker, 0, 0, contour, new MatOfFloat());
        org.opencv.core.Point[] corners = contour.toArray();
        assertEquals(new org.opencv.core.Point(100, 100), corners[0]);
        assertEquals(new org.opencv.core.Point(455 + 20, 351 + 15), corners[2]);
    }

    @Test
    public void setMarkerAndSelectRefuseWhatIsNotThere() {
        tiltedA4();
        // Index 1 and index -1 are out of range, and type 9 is not a marker type. Each call is
        // refused and leaves marker 0 as A4.
        assertFalse(tracker.SetMarker(1, DetectionBasedTracker.MARKER_A3));
        assertFalse(tracker.SetMarker(-1, DetectionBasedTracker.MARKER_A3));
        assertFalse(tracker.SetMarker(0, 9));
        assertEquals("A4 Paper", tracker.GetActiveObjectInfo());
        // Selecting a missing marker index leaves marker 0 selected; selecting a missing measure
        // index gives -1.
        tracker.selectTarget(0, 1);
        assertEquals(0, tracker.GetSelectedMarkerObject());
        tracker.selectTarget(1, 0);
        assertEquals(-1, tracker.GetSelectedMeasrueObject());
        // Index -1 clears the selection and returns the tracker to measuring.
        tracker.selectTarget(0, -1);
        assertEquals(DetectionBasedTracker.AR_DETECT_MEASURE, tracker.getState());
        assertEquals("", tracker.GetActiveObjectInfo());
    }

    @Test
    public void lengthsGoThroughTheTiltedMarker() {
        tiltedA4();
        // Adding a measure drops the marker selection.
        tracker.addMeasureObject(DetectionBasedTracker.AR_LINE);
        assertEquals(-1, tracker.GetSelectedMarkerObject());
        down(200, 100);
        down(320, 205);
        // The diagonals meet at the sheet's centre: half the diagonal of 29.7 x 21 cm.
        assertEquals("Line 18.2cm", tracker.GetActiveObjectInfo());
        // The marker's edges keep their A4 sizes however tilted its picture is.
        assertArrayEquals(new float[]{0.297f, 0.21f, 0.297f, 0.21f}, lengths(0, 0), 1e-6f);
        // Reset empties both lists and goes back to finding a marker.
        tracker.Reset();
        assertEquals(0, tracker.GetMarkerObjectSize() + tracker.GetMeasrueObjectSize());
        assertEquals(DetectionBasedTracker.AR_FIND_MARKER, tracker.getState());
    }

    @Test
    public void openShapesSumOneEdgeLessAndCurvesSnapWithinTenPixels() {
        tiltedA4();
        tracker.addMeasureObject(DetectionBasedTracker.AR_OPEN_CURVE);
        // The touch at 440 is 9 px from the point at 449, so it grabs and moves that point instead
        // of adding one. The curve then runs from 200 to 440, the 29.7 cm top edge.
        down(200, 100);
        down(449, 100);
        down(440, 100);
        assertEquals("Open curve 29.7cm", tracker.GetActiveObjectInfo());
        // Three points give three lengths, but the open curve sums only two: 29.7 + 21 = 50.7 cm.
        down(520, 380);
        assertEquals(3, lengths(1, 0).length);
        assertEquals("Open curve 50.7cm", tracker.GetActiveObjectInfo());
        tracker.addMeasureObject(DetectionBasedTracker.AR_RECT);
        // The fifth touch is within reach of corner (520, 380) and grabs it. The rect's four edges
        // sum to 2 x (29.7 + 21) = 101.4 cm.
        for (int[] p : new int[][]{{200, 100}, {440, 100}, {520, 380}, {120, 380}, {515, 375}})
            down(p[0], p[1]);
        assertEquals(4, lengths(1, 1).length);
        assertEquals("Rect 101.4cm", tracker.GetActiveObjectInfo());
        // A move shifts the grabbed corner by the touch's offset, so moving back to the grab point
        // (515, 375) restores the perimeter.
        tracker.touchAction(505, 365, MotionEvent.ACTION_MOVE);
        assertNotEquals("Rect 101.4cm", tracker.GetActiveObjectInfo());
        tracker.touchAction(515, 375, MotionEvent.ACTION_MOVE);
        assertEquals("Rect 101.4cm", tracker.GetActiveObjectInfo());
    }

    @Test
    public void deleteShiftsTheSelection() {
        for (int i = 0; i < 3; i++)
            tracker.addMeasureObject(DetectionBasedTracker.AR_LINE);
        // Index 3 is past the three lines; the line added last, index 2, is the one selected.
        assertFalse(tracker.DeleteObject(1, 3));
        // Deleting an entry before the selection shifts the selection down from 2 to 1.
        assertTrue(tracker.DeleteObject(1, 0));
        assertEquals(1, tracker.GetSelectedMeasrueObject());
        // Deleting the selected entry clears the selection.
        assertTrue(tracker.DeleteObject(1, 1));
        assertEquals(-1, tracker.GetSelectedMeasrueObject());
        assertEquals(1, tracker.GetMeasrueObjectSize());
    }
}
