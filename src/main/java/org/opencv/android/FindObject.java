/*
 * Keeps reference markers and measurement shapes that the user traces by touch on a canvas, along
 * with small point-geometry helpers. AddMarkerObject or AddMeasureObject creates a new entry,
 * selects it and sets m_MeasureState. That state decides whether TouchAction edits the selected
 * marker's corners or the selected measurement's points. A down event either appends a point or
 * grabs the nearest one into m_selectPoint. Later move events shift the grabbed point by the
 * offset from the previous event, and RenderObject draws each marker outline with the shared red
 * paint.
 */
package org.opencv.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class FindObject {


    Mat m_psTargetToWorld;
    Mat m_psWorldToTarget;

    /**
     * The constructor sets this to the A4 sheet, sized 0.297 by 0.21.
     */
    MarkerType markerSizePaperA4; ///マーカーとして設定出来る物品のタイプ
    Vector<MarkerObject> m_vMarkerObject;

    Vector<MeasureObject> m_vMeasureObject;

    /**
     * Snapping radius in touch coordinates, used only for the curve modes through
     * replaceNearPoint.
     */
    double m_fNearDistance = 10;

    public enum MotionEventType {
        ACTION_NONE, ACTION_MOVE, ACTION_DOWN
    }

    public enum MeasureState {
        AR_FIND_MARKER, AR_MEASURE_OBJECT
    }

    int m_prevTouchX;   ///前回のタッチ座標を記憶する
    int m_prevTouchY;

    Paint mPaint;//パネルの中で共通して使う初期データは最初に作る
    int m_selMarker;
    /**
     * Index of the point grabbed by the last down event, or -1 when none is grabbed; move events
     * only drag a point while this is non-negative.
     */
    int m_selectPoint;
    int m_selMeasure;
    MeasureState m_MeasureState;
    MeasureType m_MeasureMode;

    /**
     * Averages the vertices, so (0,0),(4,0),(4,2),(0,2) gives (2,1); an empty vector returns (0,0)
     * and skips the division by zero.
     */
    Point toCenterPoint(Vector<Point> poly)//頂点の重心を求める
    {
        Point center = new Point(0, 0);
        if (poly.size() > 0) {
            for (int i = 0; i < poly.size(); i++) {
                center.x += poly.get(i).x;
                center.y += poly.get(i).y;
            }
            center.x /= poly.size();
            center.y /= poly.size();
        }
        return center;
    }


    double Distance(Point p1, Point p2)
    {
        double dx = (p1.x - p2.x);
        double dy = (p1.y - p2.y);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Each i draws from point i-1 to point i modulo size, so the last step wraps back to the first
     * point and closes the shape. In AR_LINE mode only odd i below size draw, so four points give
     * segments 0-1 and 2-3 and no closing edge. Fewer than two points draw nothing.
     */
    void drawContour(Canvas canvas, Paint pen, Vector<Point> poly, MeasureType type) {
        if (poly.size() > 1) {
            for (int i = 1; i <= poly.size(); i++) {
                    if (type != MeasureType.AR_LINE || i % 2 != 0&&i!= poly.size()) //線のモードでは2点ずつ線を引き、閉じない
                        canvas.drawLine(
                                (float) poly.get(i - 1).x, (float) poly.get(i - 1).y,
                                (float) poly.get(i % poly.size()).x, (float) poly.get(i % poly.size()).y, pen);
            }
        }
    }

    /**
     * Returns true only when (x,y) lies within half of every centroid-to-vertex distance. For a
     * square of side 4 centred at (2,2) each distance is about 2.83, so the touch must fall within
     * about 1.41 of the centre. An empty vector has no vertices to test, so it returns true.
     */
    boolean isConfirmArea(Vector<Point> poly, int x, int y) {
        Point c = toCenterPoint(poly);
        for (int i = 0; i < poly.size(); i++) {
            double r = Distance(c, poly.get(i));
            if (Distance(c, new Point(x, y)) > r / 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares squared distances, so no square root is needed, and it applies no distance limit:
     * -1 comes back only for an empty vector.
     */
    int getNearPoint(Vector<Point> poly, int x, int y) //最も近い点の番号を返す（点が無ければ-1）
    {
        double r2 = Double.MAX_VALUE - 1000;
        int num = -1;
        for (int i = 0; i < poly.size(); i++) {
            double dx = poly.get(i).x - x;
            double dy = poly.get(i).y - y;
            double r = dx * dx + dy * dy;
            if (r < r2) {
                num = i;
                r2 = r;
            }
        }
        return num;
    }

    /**
     * Uses the same nearest search, then moves that point only if its real distance is under
     * nearD. With nearD 10, a point 12 away is left alone and -1 is returned. An empty vector
     * keeps r2 huge, so it also returns -1.
     */
    int replaceNearPoint(Vector<Point> poly, int x, int y, double nearD) { ///選択した点を移動する
        double r2 = Double.MAX_VALUE - 1000;
        int pos = -1;
        for (int i = 0; i < poly.size(); i++) {
            double dx = poly.get(i).x - x;
            double dy = poly.get(i).y - y;
            double r = dx * dx + dy * dy;       /// 距離計測
            if (r < r2) {
                pos = i;
                r2 = r;
            }
        }
        if (Math.sqrt(r2) < nearD) {
            poly.get(pos).x = x;                 ///最も近い点をタッチした座標に置き換える
            poly.get(pos).y = y;
            return pos;
        } else {
            return -1;
        }
    }

    /**
     * Builds an N by 2 double matrix with one row per point: x in column 0 and y in column 1.
     */
    Mat toMat(Vector<Point> poly) {
        Mat M = new Mat(poly.size(), 2, CvType.CV_64F);
        for (int i = 0; i < poly.size(); i++) {
            M.put(i, 0, poly.get(i).x);
            M.put(i, 1, poly.get(i).y);
        }
        return M;
    }

    /**
     * Returns the four corners of the rectangle spanning (x,y) to (sz.width, sz.height) as rows,
     * in the order (x,y), (width,y), (width,height), (x,height).
     */
    Mat toPerspectivePoint(Size sz, float x, float y) {
        Mat randRMat = new Mat(4, 2, CvType.CV_64F);
        randRMat.put(0, 0, x);
        randRMat.put(0, 1, y);
        randRMat.put(1, 0, sz.width);
        randRMat.put(1, 1, y);
        randRMat.put(2, 0, sz.width);
        randRMat.put(2, 1, sz.height);
        randRMat.put(3, 0, x);
        randRMat.put(3, 1, sz.height);
        return randRMat;
    }

    class MarkerObject {
        MarkerType markerType;
        Vector<Point> markerPoints;
    }

    class MarkerType {
        String markerName;
        Size markerSize;
    }

    class MeasureObject {
        Vector<Float> measureByUser;
        Vector<Point> measurePoints;
        MeasureType measureType;
    }

    enum MeasureType {
        AR_LINE, AR_RECT, AR_CLOSE_CURVE, AR_OPEN_CURVE,
    }

    /**
     * mPaint is still null here, so the red stroke paint (width 4, text size 50) is always built.
     */
    public FindObject() {

        markerSizePaperA4 = new MarkerType();
        markerSizePaperA4.markerName = "A4";
        markerSizePaperA4.markerSize = new Size(0.297f, 0.21f);
        m_vMarkerObject = new Vector<MarkerObject>();
        m_vMeasureObject = new Vector<MeasureObject>();

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.RED);
            mPaint.setTextSize(50);
            mPaint.setStrokeWidth(4);
            mPaint.setStyle(Paint.Style.STROKE);
        }
    }

    void FindWorldModel() {
    }

    /**
     * Appends an empty shape of the given type and selects it. It also switches to measuring, so
     * later touches go to the measurement branch of TouchAction.
     */
    void AddMeasureObject(MeasureType type) {
        MeasureObject target = new MeasureObject();
        m_MeasureMode = type;
        target.measureType = m_MeasureMode;
        target.measurePoints = new Vector<Point>();
        m_vMeasureObject.add(target);
        m_selMeasure = m_vMeasureObject.size() - 1;
        m_vMeasureObject.get(m_selMeasure).measureType = m_MeasureMode;
        m_MeasureState = MeasureState.AR_MEASURE_OBJECT;
    }

    /**
     * Appends an empty marker and selects it. It forces the mode to AR_RECT and switches to marker
     * placement.
     */
    void AddMarkerObject(MarkerType markerType) {             ///マーカー設定動作を始める
        MarkerObject target = new MarkerObject();
        target.markerType = markerType;
        target.markerPoints = new Vector<Point>();
        m_vMarkerObject.add(target);
        m_selMarker = m_vMarkerObject.size() - 1;
        m_MeasureMode = MeasureType.AR_RECT;
        m_MeasureState = MeasureState.AR_FIND_MARKER;
    }

    /**
     * Draws every marker with the closing AR_RECT style, whatever its point count.
     */
    void RenderObject(Canvas canvas)///マーカーの輪郭を描画する
    {
        for (int i = 0; i < m_vMarkerObject.size(); i++) {
            drawContour(canvas, mPaint, m_vMarkerObject.get(i).markerPoints, MeasureType.AR_RECT);
        }

        if (m_MeasureState == MeasureState.AR_MEASURE_OBJECT) {
        }
    }

    /**
     * Until one of the Add methods has set m_MeasureState, neither branch runs and a touch only
     * records its position. After that, m_selMarker or m_selMeasure must index an existing entry.
     */
    public void TouchAction(int mx, int my, MotionEventType touchAction) {
        if (touchAction == MotionEventType.ACTION_DOWN) {
            m_prevTouchX = mx;
            m_prevTouchY = my;
            Point centerPoint = new Point(mx, my);
            if (m_MeasureState == MeasureState.AR_FIND_MARKER) {
                // The first four taps each add a corner. From then on a tap grabs the nearest
                // corner for dragging.
                if (m_vMarkerObject.get(m_selMarker).markerPoints.size() < 4)
                {
                    m_selectPoint = -1;
                    m_vMarkerObject.get(m_selMarker).markerPoints.add(centerPoint);  ///4点になるまでは四角形の座標モードなので、移動動作を出来なくする
                    Log.i("FindObject",String.format("add %f,%f",centerPoint.x,centerPoint.y));
                }
                else
                {
                    m_selectPoint = getNearPoint(m_vMarkerObject.get(m_selMarker).markerPoints, mx, my);   ///最も近い点を選択し移動に備える
                    if (m_selectPoint >= 0)
                    {
                        return;
                    }
                }
            } else if (m_MeasureState == MeasureState.AR_MEASURE_OBJECT) {
                boolean isNewarea = false;
                m_selectPoint = -1;
                // The selected shape takes the current mode before its points are examined.
                m_vMeasureObject.get(m_selMeasure).measureType = m_MeasureMode;
                if
                (
                    m_vMeasureObject.get(m_selMeasure).measureType == MeasureType.AR_LINE ||
                    m_vMeasureObject.get(m_selMeasure).measureType == MeasureType.AR_RECT
                ) {

                    // A line is complete at 2 points and a rectangle at 4. Below that count a tap
                    // appends a point; at or above it, the tap grabs the nearest point instead.
                    int checkpoint;
                    if (m_vMeasureObject.get(m_selMeasure).measureType == MeasureType.AR_LINE) ///線のモードのとき
                        checkpoint = 2;
                    else
                        checkpoint = 4;
                    if (m_vMeasureObject.get(m_selMeasure).measurePoints.size() >= checkpoint) {
                        m_selectPoint = getNearPoint(m_vMeasureObject.get(m_selMeasure).measurePoints, mx, my); ///最も近い点を選択し移動に備える
                        isNewarea = m_selectPoint < 0;
                        if (!isNewarea) {
                            centerPoint = new Point(m_vMeasureObject.get(m_selMeasure).measurePoints.get(m_selectPoint).x, m_vMeasureObject.get(m_selMeasure).measurePoints.get(m_selectPoint).y);
                        }
                    } else {
                        m_vMeasureObject.get(m_selMeasure).measurePoints.add(new Point(mx, my));		///2点または4点が揃うまでは点を追加する
                    }
                } else///閉じた線と開いた線
                {
                    // A tap within m_fNearDistance of an existing point moves that point onto the
                    // tap and grabs it. Otherwise the tap becomes a new point.
                    if (m_vMeasureObject.get(m_selMeasure).measureType == MeasureType.AR_OPEN_CURVE || m_vMeasureObject.get(m_selMeasure).measureType == MeasureType.AR_CLOSE_CURVE) {
                        m_selectPoint = replaceNearPoint(m_vMeasureObject.get(m_selMeasure).measurePoints, mx, my, m_fNearDistance);
                        if (m_selectPoint < 0)
                        { ///近くに点が無ければ新しい点を追加する
                            m_vMeasureObject.get(m_selMeasure).measurePoints.add(new Point(centerPoint.x, centerPoint.y));
                        } else {
                            centerPoint = new Point(m_vMeasureObject.get(m_selMeasure).measurePoints.get(m_selectPoint).x, m_vMeasureObject.get(m_selMeasure).measurePoints.get(m_selectPoint).y);
                        }
                    }
                }

                if (isNewarea)///新しい計測対象を作る
                {
                    MeasureObject target = new MeasureObject();
                    m_vMeasureObject.add(target);
                    m_selMeasure = m_vMeasureObject.size() - 1;
                    m_vMeasureObject.get(m_selMeasure).measureType = m_MeasureMode;

                    m_vMeasureObject.get(m_selMeasure).measurePoints.add(new Point(centerPoint.x, centerPoint.y));
                }
            }
        }
        // The shift is measured from the previous event: from (100,50) to (104,47) moves the
        // grabbed point by (4,-3).
        if (touchAction == MotionEventType.ACTION_MOVE) {
            int sx = mx - m_prevTouchX;
            int sy = my - m_prevTouchY;
            if (m_MeasureState == MeasureState.AR_FIND_MARKER) {
                if (m_selMarker >= 0  && m_selectPoint >= 0) {
                    if (m_vMarkerObject.size() > 0) {
                        m_vMarkerObject.get(m_selMarker).markerPoints.get(m_selectPoint).x += sx;
                        m_vMarkerObject.get(m_selMarker).markerPoints.get(m_selectPoint).y += sy;
                    }
                }
            }
            else if (m_MeasureState == MeasureState.AR_MEASURE_OBJECT) {
                if (m_selMeasure >= 0  && m_selectPoint >= 0) {
                    if (m_vMeasureObject.size() > 0) {
                        m_vMeasureObject.get(m_selMeasure).measurePoints.get(m_selectPoint).x += sx;
                        m_vMeasureObject.get(m_selMeasure).measurePoints.get(m_selectPoint).y += sy;
                    }
                }
            }
            // Storing the latest position keeps each move event's shift incremental rather than
            // cumulative from the down event.
            m_prevTouchX = mx;   ///前回のタッチ座標を記憶するの更新
            m_prevTouchY = my;
        }
    }

    void setObject()
    {
    }
}
