/*
 * Tests FindObject from inside its package, calling TouchAction, AddMarkerObject, AddMeasureObject
 * and RenderObject directly and reading the point vectors. A touch less than ten pixels from an
 * existing point grabs that point, and later moves drag it by the touch's offset. Otherwise a
 * touch adds a point until the object is full.
 */
package org.opencv.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

/** FindObject through its package callers: touches place and drag points, RenderObject draws markers. */
@RunWith(RobolectricTestRunner.class)
public class FindObjectTest {
    FindObject find = new FindObject();

    void touch(int x, int y, FindObject.MotionEventType action) {
        find.TouchAction(x, y, action);
    }

    @Test
    public void markerTakesFourCornersThenDragsTheNearestAndIsDrawn() {
        find.AddMarkerObject(find.markerSizePaperA4);
        // Four touches place the corners; the fifth, at (85, 55), is near corner (90, 60) and
        // grabs it.
        for (int[] p : new int[][]{{10, 10}, {90, 10}, {90, 60}, {10, 60}, {85, 55}})
            touch(p[0], p[1], FindObject.MotionEventType.ACTION_DOWN);
        // Moves follow the offset from the grab point: (85, 55) to (92, 62) is (7, 7), so the
        // corner goes to (97, 67).
        touch(87, 60, FindObject.MotionEventType.ACTION_MOVE);
        touch(92, 62, FindObject.MotionEventType.ACTION_MOVE);
        Vector<Point> corners = find.m_vMarkerObject.get(0).markerPoints;
        assertEquals(4, corners.size());
        assertEquals(new Point(97, 67), corners.get(2));
        find.AddMarkerObject(find.markerSizePaperA4);
        // The new marker has only one corner, and a move does not drag it.
        touch(10, 10, FindObject.MotionEventType.ACTION_DOWN);
        touch(20, 20, FindObject.MotionEventType.ACTION_MOVE);
        assertEquals(new Point(10, 10), find.m_vMarkerObject.get(1).markerPoints.get(0));

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        find.RenderObject(new Canvas(bitmap));
        // Red marks the first marker's top and left edges; the inside stays transparent.
        assertEquals(0xffff0000, bitmap.getPixel(50, 10));
        assertEquals(0xffff0000, bitmap.getPixel(10, 35));
        assertEquals(0, bitmap.getPixel(50, 35));
    }

    @Test
    public void lineTakesTwoPointsAndCurvesSnapWithinTenPixels() {
        find.AddMeasureObject(FindObject.MeasureType.AR_LINE);
        // (45, 3) is about 5.8 px from (50, 0), so it grabs that end instead of adding a third
        // point.
        for (int[] p : new int[][]{{0, 0}, {50, 0}, {45, 3}})
            touch(p[0], p[1], FindObject.MotionEventType.ACTION_DOWN);
        // The 10 px move from (45, 3) shifts the end to (60, 0).
        touch(55, 3, FindObject.MotionEventType.ACTION_MOVE);
        Vector<Point> line = find.m_vMeasureObject.get(0).measurePoints;
        assertEquals(2, line.size());
        assertEquals(new Point(60, 0), line.get(1));

        find.AddMeasureObject(FindObject.MeasureType.AR_OPEN_CURVE);
        // (9, 0) is 9 px from (0, 0), so it moves that point. (19, 0) is exactly 10 px from (9,
        // 0), which is out of reach, so it is added.
        for (int[] p : new int[][]{{0, 0}, {9, 0}, {19, 0}})
            touch(p[0], p[1], FindObject.MotionEventType.ACTION_DOWN);
        Vector<Point> curve = find.m_vMeasureObject.get(1).measurePoints;
        assertEquals(2, curve.size());
        assertEquals(new Point(9, 0), curve.get(0));
        assertEquals(new Point(19, 0), curve.get(1));
    }

    @Test
    public void findMarkerOpensItsFirstMeasureObjectInTheCurrentMode() {
        FindMarker marker = new FindMarker();
        marker.NewMeasureObject();
        marker.NewMeasureObject();
        // The second NewMeasureObject call adds no second target, and the one target is a rect.
        assertEquals(1, marker.m_ptMeasureTarget.size());
        assertEquals(MeasureType.AR_RECT, marker.m_ptMeasureTarget.get(0).measureType);
    }
}
