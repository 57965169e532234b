/*
 * Runs the whole app under Robolectric from FdActivity's own setup. Frames from Frames go in
 * through the camera's preview callback, buttons and popup menu items are clicked, and touches are
 * given in frame pixels. Results are checked on the activity's own tracker, read from its
 * mNativeDetector field, and on dialogs, toasts and saved files. A capture without an ArUco marker
 * leads to state 4, where a touch starts a background worker under a progress dialog. The tests
 * wait for that worker with Frames.nextDialog before going on.
 */
package org.bravelin.robot.rulercamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint2f;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the app does, each from FdActivity's own start. */
@RunWith(RobolectricTestRunner.class)
public class FdActivityTest {
    /**
     * Kept so a test can drive the activity's lifecycle after setup.
     */
    ActivityController<FdActivity> controller;
    FdActivity activity;
    DetectionBasedTracker tracker;

    @Before
    public void start() {
        // setup runs create, start and resume, so the camera is open before the first test step.
        controller = Robolectric.buildActivity(FdActivity.class).setup();
        activity = controller.get();
        tracker = Frames.tracker(activity);
    }

    static void clickMenu(int id) {
        // Only the popup shown last is reachable, so the button that opens it must be clicked just
        // before.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item found by id, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    void mainMenu(int id) {
        activity.btnMainMenu.performClick();
        clickMenu(id);
    }

    void captureSheet() {
        // The sheet has no ArUco, so capture freezes this frame and leaves the tracker waiting in
        // state 4 for the marker to be shown.
        Frames.push(activity, Frames.sheet());
        activity.btnCapture.performClick();
    }

    /** The captured sheet tapped and confirmed as A4 from the marker list. */
    void confirmSheet() throws InterruptedException {
        // Remembered so nextDialog can tell the marker list apart from this notice.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The touch inside the sheet hands the pick to the worker, which shows a progress dialog
        // first.
        Frames.touch(activity, MotionEvent.ACTION_DOWN, 300, 300);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        AlertDialog list = Frames.nextDialog(notice);
        assertEquals(activity.getString(R.string.markerSelect), shadowOf(list).getTitle());
        // Item 0 of the marker list gives A4, as the later checks for "A4 Paper" show.
        shadowOf(list).clickOnItem(0);
        // Runs what the click posted to the main thread before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void addLine(double x1, double y1, double x2, double y2) {
        activity.btnAddMeasureObject.performClick();
        clickMenu(R.id.line);
        Frames.tap(activity, x1, y1);
        Frames.tap(activity, x2, y2);
    }

    static double cm(String info) {
        return Double.parseDouble(info.replaceAll(".* ([0-9.]+)cm$", "$1"));
    }

    @Test
    public void startShowsCameraAndCaptureOnly() {
        // A live start opens the camera at 640 px wide; only capture is offered, and the tracker
        // is in state 0.
        assertNotNull(ReflectionHelpers.getField(Frames.cameraView(activity), "mCamera"));
        assertEquals(640, Frames.cameraView(activity).mFrameWidth);
        assertEquals(View.VISIBLE, activity.btnCapture.getVisibility());
        assertEquals(View.INVISIBLE, activity.btnAddMeasureObject.getVisibility());
        assertEquals(View.INVISIBLE, activity.btnConfirm.getVisibility());
        assertEquals(0, tracker.getState());
    }

    @Test
    public void liveFrameOutlinesArucoElseCandidates() {
        Mat aruco = Frames.aruco();
        Frames.push(activity, aruco);
        // These are the activity's own mats: gray is the pushed Y plane, unchanged.
        Mat gray = ReflectionHelpers.getField(activity, "mGray"), rgba = ReflectionHelpers.getField(activity, "mRgba");
        assertEquals(640, rgba.cols());
        assertEquals(480, rgba.rows());
        assertEquals(0, org.opencv.core.Core.norm(gray, aruco, org.opencv.core.Core.NORM_INF), 0);
        // Video-range Y 60 is RGB 51.
        assertArrayEquals(new double[]{51, 51, 51, 255}, rgba.get(5, 5), 0);
        // Red at row 170, column 140 is the ArUco outline along the marker's top edge.
        assertArrayEquals(new double[]{255, 0, 0, 255}, rgba.get(170, 140), 0);
        assertArrayEquals(new double[]{255, 255, 255, 255}, rgba.get(200, 400), 0);

        Frames.push(activity, Frames.sheet());
        rgba = ReflectionHelpers.getField(activity, "mRgba");
        // Without an ArUco, the sheet is outlined as a candidate, in green along its left edge at
        // x 100.
        assertArrayEquals(new double[]{0, 255, 0, 255}, rgba.get(200, 100), 0);
    }

    @Test
    public void captureOfArucoMeasuresAtOnce() {
        Frames.push(activity, Frames.aruco());
        // An ArUco in the frame gives a scale at once. Capture goes straight to state 3, ready to
        // measure, with no dialog.
        activity.btnCapture.performClick();
        assertEquals(3, tracker.getState());
        assertTrue(tracker.IsMeasureReady());
        assertEquals(View.INVISIBLE, activity.btnCapture.getVisibility());
        assertEquals(View.VISIBLE, activity.btnAddMeasureObject.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Next selects marker 0, whose name carries the ArUco side length.
        activity.btnNext.performClick();
        assertEquals("ArUco 25mm", activity.btnObjectName.getText().toString());
    }

    @Test
    public void captureWithoutArucoAsksForTheMarker() throws InterruptedException {
        Frames.push(activity, Frames.sheet());
        activity.btnCapture.performClick();
        // Without an ArUco, capture stops in state 4 and shows the MSG1 notice.
        assertEquals(4, tracker.getState());
        assertEquals(activity.getString(R.string.MSG1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.INVISIBLE, activity.btnCapture.getVisibility());

        confirmSheet();
        assertEquals("A4 Paper", activity.btnObjectName.getText().toString());
        assertTrue(tracker.IsMeasureReady());
        MatOfPoint2f contour = new MatOfPoint2f();
        MatOfFloat lengths = new MatOfFloat();
        // The confirmed marker is a rect with A4 edges whose first corner sits on the sheet's
        // top-left corner at x 100.
        assertEquals(DetectionBasedTracker.AR_RECT, Frames.objects(tracker, 0, 0, contour, lengths));
        assertArrayEquals(new float[]{0.297f, 0.21f, 0.297f, 0.21f}, lengths.toArray(), 1e-6f);
        assertEquals(100, contour.toArray()[0].x, 1);
    }

    @Test
    public void theUiLeavesTheTrackerAloneWhileTheWorkerRuns() throws InterruptedException {
        captureSheet();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger uiCalls = new AtomicInteger();
        // Wraps the same native tracker. Touches on any thread but the main one block until the
        // latch is released, and every read of the marker selection is counted.
        DetectionBasedTracker held = new DetectionBasedTracker(DetectionBasedTrackerTest.CASCADE, 0) {
            @Override public void touchAction(float x, float y, int action) {
                if (Looper.myLooper() != Looper.getMainLooper())
                    try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                super.touchAction(x, y, action);
            }
            @Override public int GetSelectedMarkerObject() {
                uiCalls.incrementAndGet();
                return super.GetSelectedMarkerObject();
            }
        };
        // Copying mNativeObj makes both wrappers act on one native tracker, so the original
        // tracker still sees what the worker does.
        ReflectionHelpers.setField(held, "mNativeObj", ReflectionHelpers.getField(tracker, "mNativeObj"));
        ReflectionHelpers.setField(activity, "mNativeDetector", held);
        // The first touch starts the worker, which blocks inside touchAction; the second touch
        // comes while the worker is still running.
        Frames.touch(activity, MotionEvent.ACTION_DOWN, 300, 300);
        Frames.touch(activity, MotionEvent.ACTION_DOWN, 20, 20);
        // No thread may read the selection before the worker is let go.
        assertEquals(0, uiCalls.get());
        release.countDown();
        // Once released, the worker finishes its pick and the next dialog shows. The one marker
        // lands in the shared native tracker.
        Frames.nextDialog(notice);
        assertEquals(1, tracker.GetMarkerObjectSize());
    }

    @Test
    public void handPlacedMarkerTakesFourCornersThenDrags() throws InterruptedException {
        Frames.push(activity, Frames.sheet());
        activity.btnCapture.performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The touch at (20, 20) is on the table, outside the sheet candidate.
        Frames.touch(activity, MotionEvent.ACTION_DOWN, 20, 20);
        // Item 1 leads to hand placement in state 1. The (20, 20) touch is already the first
        // corner, so three taps complete the four.
        shadowOf(Frames.nextDialog(notice)).clickOnItem(1);
        assertEquals(1, tracker.getState());
        Frames.tap(activity, 600, 20);
        Frames.tap(activity, 600, 400);
        assertEquals(1, tracker.getState());
        Frames.tap(activity, 20, 400);
        // The fourth corner ends placement in state 2, and the marker reads as A3.
        assertEquals(2, tracker.getState());
        assertTrue(tracker.IsMeasureReady());
        assertEquals("A3 Paper", tracker.GetActiveObjectInfo());
        // Drags the corner at (600, 400) by (-10, -10), which leaves the top edge untouched.
        Frames.touch(activity, MotionEvent.ACTION_DOWN, 590, 390);
        Frames.touch(activity, MotionEvent.ACTION_MOVE, 580, 380);
        Frames.touch(activity, MotionEvent.ACTION_UP, 580, 380);
        activity.btnConfirm.performClick();
        // The line spans corners (20, 20) and (600, 20), the A3 long side, so it reads about 42
        // cm.
        addLine(20, 20, 600, 20);
        assertEquals(42.0, cm(tracker.GetActiveObjectInfo()), 0.5);
    }

    @Test
    public void addMeasureNeedsCaptureAndMarker() throws InterruptedException {
        // Before a capture, and again before a marker is set, add only shows a toast.
        activity.btnAddMeasureObject.performClick();
        assertEquals(activity.getString(R.string.MSG_MUST_CAPTURE), ShadowToast.getTextOfLatestToast());
        captureSheet();
        activity.btnAddMeasureObject.performClick();
        assertEquals(activity.getString(R.string.MSG_SET_MARKER), ShadowToast.getTextOfLatestToast());

        confirmSheet();
        // Confirm closes the marker step, so measures can be added.
        activity.btnConfirm.performClick();
        activity.btnAddMeasureObject.performClick();
        clickMenu(R.id.rect);
        assertEquals(1, tracker.GetMeasrueObjectSize());
        assertEquals(3, tracker.getState());
        assertEquals("Rect", activity.btnObjectName.getText().toString());
    }

    @Test
    public void pointsPlacedAndDraggedReadCentimetres() throws InterruptedException {
        captureSheet();
        confirmSheet();
        activity.btnConfirm.performClick();
        // The bar is 144 px long at 1.2 px/mm, which is 120 mm, read as 12 cm within 5 percent.
        addLine(150, 206, 294, 206);
        assertEquals(12.0, cm(tracker.GetActiveObjectInfo()), 0.6);
        Frames.touch(activity, MotionEvent.ACTION_DOWN, 294, 206);
        Frames.touch(activity, MotionEvent.ACTION_MOVE, 330, 206);
        assertEquals(15.0, cm(tracker.GetActiveObjectInfo()), 0.75);

        Bitmap saved = saveAndRead();
        // The line's label is drawn in green above the bar (y 206 at 1080/480) in the saved picture.
        int green = 0;
        // Covers frame x 150..333 and the rows just above the bar, scaled by 3 across and by
        // 1080/480 = 2.25 down.
        for (int x = 450; x < 1000; x += 2)
            for (int y = 380; y < 455; y += 2)
                if (Math.abs(saved.getPixel(x, y) - 0xff00ff00) < 0x303030 && (saved.getPixel(x, y) & 0xff0000) < 0x400000) green++;
        assertTrue("label pixels " + green, green > 50);
    }

    Bitmap saveAndRead() {
        // The folder the save writes to; the newest file there is taken as the one just written.
        File dir = new File("/storage/emulated/0/DCIM/Camera/");
        mainMenu(R.id.save);
        // listFiles returns null when the folder is missing; an empty folder makes files[0] throw.
        File[] files = dir.listFiles();
        assertNotNull(files);
        File newest = files[0];
        for (File f : files) if (f.lastModified() >= newest.lastModified()) newest = f;
        // The name is a date and time stamp: eight digits, an underscore, then six digits.
        assertTrue(newest.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(activity.getString(R.string.MSG_Save) + newest.getName(), ShadowToast.getTextOfLatestToast());
        Bitmap bitmap = BitmapFactory.decodeFile(newest.getPath());
        // Deleting the file keeps a later run from picking up an old one.
        newest.delete();
        return bitmap;
    }

    @Test
    public void saveWritesTheFrozenFrame() {
        // With no captured frame, save only shows a toast.
        mainMenu(R.id.save);
        assertEquals(activity.getString(R.string.MSG_MUST_CAPTURE), ShadowToast.getTextOfLatestToast());
        captureSheet();
        Bitmap saved = saveAndRead();
        // The frozen 640x480 frame is saved at 1920x1080.
        assertEquals(1920, saved.getWidth());
        assertEquals(1080, saved.getHeight());
        // Table at the corner, sheet inside it (frame 640x480 stretched to 1920x1080).
        assertEquals(51, saved.getPixel(10, 10) & 0xff, 4);
        assertEquals(255, saved.getPixel(3 * 300, 300 * 1080 / 480) & 0xff, 4);
        // Runs what the save posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prevNextWalkMarkersThenMeasures() throws InterruptedException {
        captureSheet();
        confirmSheet();
        activity.btnConfirm.performClick();
        addLine(150, 206, 294, 206);
        addLine(150, 150, 150, 300);
        // Confirm clears the selection, so Next starts from the first marker.
        activity.btnConfirm.performClick();
        String[] forward = {"A4 Paper", "Line", "Line", "Line"};
        // Next walks marker 0, then measures 0 and 1, and stays on the last measure instead of
        // wrapping.
        int[][] selections = {{0, -1}, {-1, 0}, {-1, 1}, {-1, 1}};
        for (int i = 0; i < forward.length; i++) {
            activity.btnNext.performClick();
            assertTrue(activity.btnObjectName.getText().toString().startsWith(forward[i]));
            assertEquals(selections[i][0], tracker.GetSelectedMarkerObject());
            assertEquals(selections[i][1], tracker.GetSelectedMeasrueObject());
        }
        // Prev walks back through measure 0 to marker 0 and stays there.
        int[][] back = {{-1, 0}, {0, -1}, {0, -1}};
        for (int[] expected : back) {
            activity.btnPrev.performClick();
            assertEquals(expected[0], tracker.GetSelectedMarkerObject());
            assertEquals(expected[1], tracker.GetSelectedMeasrueObject());
        }
        activity.btnConfirm.performClick();
        // With nothing selected, Prev starts from the last measure.
        activity.btnPrev.performClick();
        assertEquals(1, tracker.GetSelectedMeasrueObject());
    }

    @Test
    public void confirmClearsBothSelections() throws InterruptedException {
        captureSheet();
        confirmSheet();
        assertEquals(0, tracker.GetSelectedMarkerObject());
        activity.btnConfirm.performClick();
        // Both selections go to -1, the name is blank, and the buttons switch to adding measures.
        assertEquals(-1, tracker.GetSelectedMarkerObject());
        assertEquals(-1, tracker.GetSelectedMeasrueObject());
        assertEquals("", activity.btnObjectName.getText().toString());
        assertEquals(View.INVISIBLE, activity.btnConfirm.getVisibility());
        assertEquals(View.VISIBLE, activity.btnAddMeasureObject.getVisibility());
    }

    @Test
    public void nameButtonSetsMarkerTypeOrDeletesMeasure() throws InterruptedException {
        captureSheet();
        confirmSheet();
        // With a marker selected, the name button offers marker types; picking credit card renames
        // the marker.
        activity.btnObjectName.performClick();
        clickMenu(R.id.credit_card);
        assertEquals("Credit card", activity.btnObjectName.getText().toString());

        activity.btnConfirm.performClick();
        addLine(150, 206, 294, 206);
        addLine(150, 150, 150, 300);
        // With a measure selected (the line added last), the same button offers delete.
        activity.btnObjectName.performClick();
        clickMenu(R.id.delete);
        assertEquals(1, tracker.GetMeasrueObjectSize());
        assertEquals("", activity.btnObjectName.getText().toString());
    }

    @Test
    public void aboutOpensInfoScreenAndTheCaptureSurvivesTheReturn() {
        Frames.push(activity, Frames.aruco());
        activity.btnCapture.performClick();
        // Captures first, so the return from About can be checked against a captured state.
        mainMenu(R.id.about_ruler_camera);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RulerCameraInfoActivity.class.getName(), intent.getComponent().getClassName());
        RulerCameraInfoActivity info = Robolectric.buildActivity(RulerCameraInfoActivity.class, intent).setup().get();
        android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains(info.getString(R.string.about_text)));
        // Takes the activity through leaving and coming back. The tracker must stay the same
        // object, in state 3 and with one marker.
        controller.pause().stop().restart().start().resume();
        assertSame(tracker, Frames.tracker(activity));
        assertEquals(3, tracker.getState());
        assertEquals(1, tracker.GetMarkerObjectSize());
    }

    @Test
    public void liveResetsTrackerAndRestartsCamera() {
        Frames.push(activity, Frames.aruco());
        activity.btnCapture.performClick();
        // Capture releases the camera.
        assertNull(ReflectionHelpers.getField(Frames.cameraView(activity), "mCamera"));
        // Live clears the tracker to state 0 with no markers and reopens the camera.
        mainMenu(R.id.live);
        assertEquals(0, tracker.getState());
        assertEquals(0, tracker.GetMarkerObjectSize());
        assertNotNull(ReflectionHelpers.getField(Frames.cameraView(activity), "mCamera"));
        assertEquals(View.VISIBLE, activity.btnCapture.getVisibility());
    }

    @Test
    public void exitFinishesAndKillsProcess() {
        // Exit both finishes the activity and kills the process.
        mainMenu(R.id.exit);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
