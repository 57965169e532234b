/*
 * Wraps a native tracker held as a long handle and draws its markers and measurements onto an
 * Android Canvas. Each public method passes mNativeObj to a static JNI function, so the handle is
 * shared state that release() ends. detectMarker sends a frame and stores its size, which the
 * drawing helpers use to scale frame coordinates to the canvas. renderDetectResult and
 * renderObject fetch objects by index through nativeGetObjects until it returns -1, then draw each
 * edge with drawEndpointDistLine, labelling distances in centimetres as 100 times the native
 * value.
 */
package org.bravelin.robot.rulercamera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.util.Vector;

import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

/**
 * 本地接口类
 */
public class DetectionBasedTracker
{

    /**
     * Marker kind codes 0 to 8. This class only passes integers through, so the values must match
     * what the native side expects.
     */
    public static final int   MARKER_Aruco25    = 0;
    public static final int   MARKER_A4         = 1;
    public static final int   MARKER_A3         = 2;
    public static final int   MARKER_CreditCard = 3;
    public static final int   MARKER_Block15    = 4;
    public static final int   MARKER_Block20    = 5;
    public static final int   MARKER_Block25    = 6;
    public static final int   MARKER_Block30    = 7;
    public static final int   MARKER_Block50    = 8;

    /**
     * Object categories requested through nativeGetObjects.
     */
    public static final int   AR_OBJECT_MARKER  = 0;
    public static final int   AR_OBJECT_MEASURE = 1;
    /**
     * renderDetectResult queries AR_DETECT_MARKER and AR_MEASURE_OBJECT, while renderObject
     * queries AR_OBJECT_MARKER and AR_OBJECT_MEASURE.
     */
    public static final int   AR_DETECT_MARKER  = 2;
    public static final int   AR_MEASURE_OBJECT = 3;

    /**
     * Shape codes that nativeGetObjects returns for measure objects. drawContour and renderObject
     * draw AR_LINE and AR_OPEN_CURVE open, and AR_RECT and AR_CLOSE_CURVE closed.
     */
    public static final int   AR_LINE           = 0;
    public static final int   AR_RECT           = 1;
    public static final int   AR_CLOSE_CURVE    = 2;
    public static final int   AR_OPEN_CURVE     = 3;

    /**
     * State codes sent by setState and read by getState. renderObject labels the selected marker
     * only in AR_FIND_MARKER, AR_CONFIRM_MARKER and AR_MODIFY_POSITION.
     */
    public static final int   AR_FIND_MARKER          = 0;
    public static final int   AR_ADD_MARKER_MANUAL    = 1;
    public static final int   AR_MODIFY_POSITION      = 2;
    public static final int   AR_DETECT_MEASURE       = 3;
    public static final int   AR_CONFIRM_MARKER       = 4;
    public static final int   AR_AUTO_STATE_DECISION  = 5;


    /**
     * Frame size in pixels, 1920 by 1080 until detectMarker replaces it. Drawing helpers scale by
     * canvas size over these values, so a 960-pixel-wide canvas gives scaleX 0.5.
     */
    public float              mFrameWidth             = 1920;
    public float              mFrameHeight            = 1080;
    /**
     * Opaque native handle, 0 before construction and after release. Every wrapper passes it
     * unchanged as the first JNI argument.
     */
    private long              mNativeObj              = 0;

    /**
     * Red draws marker outlines and green draws measurements. Both are set up identically apart
     * from colour.
     */
    Paint                     mPaintRed = null;
    Paint                     mPaintGreen = null;

    public DetectionBasedTracker( String cascadeName, int minFaceSize )
    {
        // Both constructor arguments go straight to the native constructor, and the handle it
        // returns backs every later call.
        mNativeObj = nativeCreateObject( cascadeName, minFaceSize );

        if ( mPaintRed == null)
        {
            mPaintRed = new Paint();
            mPaintRed.setColor(Color.RED);
            // One paint draws both lines and labels, so the 50-pixel text size and 4-pixel stroke
            // apply to both.
            mPaintRed.setTextSize(50.0f);
            mPaintRed.setStrokeWidth(4.0f);
            mPaintRed.setAntiAlias(true);
            mPaintRed.setTypeface(Typeface.create((String)null, Typeface.BOLD));
        }
        if ( mPaintGreen == null)
        {
            mPaintGreen = new Paint();
            mPaintGreen.setColor(Color.GREEN);
            mPaintGreen.setTextSize(50.0f);
            mPaintGreen.setStrokeWidth(4.0f);
            mPaintGreen.setAntiAlias(true);
            mPaintGreen.setTypeface(Typeface.create((String)null, Typeface.BOLD));
        }

    }

    public void start()
    {
        nativeStart( mNativeObj );
    }
    public void stop()
    {
        nativeStop( mNativeObj );
    }
    public void setMinFaceSize( int size )
    {
        nativeSetFaceSize( mNativeObj, size );
    }
    public void detect(Mat imageGray, MatOfRect faces)
    {
        // Only native addresses cross JNI, so both Mats must stay unreleased for the whole call.
        nativeDetect(mNativeObj, imageGray.getNativeObjAddr(), faces.getNativeObjAddr() );
    }

    public boolean detectMarker( Mat imageGray, Mat output )
    {
        // The size is taken from the input before detection, so later rendering scales coordinates
        // from this frame's space.
        mFrameWidth = imageGray.width();
        mFrameHeight = imageGray.height();
        return nativeDetectMarker(mNativeObj, imageGray.getNativeObjAddr(), output.getNativeObjAddr() );
    }

    public void drawCandidate( Mat outputRGBA )
    {
        nativeDrawCandidate(mNativeObj, outputRGBA.getNativeObjAddr());
    }
    public void onRender( Mat outputRGBA )
    {
        nativeOnRender(mNativeObj, outputRGBA.getNativeObjAddr());
    }

    public void setState( int state )
    {
        nativeSetState(mNativeObj, state);
    }

    public int getState()
    {
        return nativeGetState(mNativeObj);
    }


    public void touchAction( float fx, float fy, int action )
    {
        // Only down, up and move reach native code, as 0, 1 and 2. Any other action, such as
        // cancel, returns before the native call.
        int act = 0;
        if ( action == MotionEvent.ACTION_DOWN )
            act = 0;
        else if ( action == MotionEvent.ACTION_UP )
            act = 1;
        else if ( action == MotionEvent.ACTION_MOVE )
            act = 2;
        else
            return;

        // The float coordinates are truncated toward zero, so 12.7 becomes 12. They are passed on
        // without scaling.
        nativeTouchAction(mNativeObj, (int)fx, (int)fy, act);
    }

    public void selectTarget( int objectType, int objectIndex )
    {
        nativeSelectTarget(mNativeObj, objectType, objectIndex );
    }

    public void addMeasureObject( int objectType )
    {
        nativeAddMeasureObject(mNativeObj, objectType );
    }

    /**
     * Draws at raw coordinates without the frame-to-canvas scaling the other helpers apply. With
     * fewer than two points it draws nothing.
     */
    void drawContour( Canvas canvas, Paint paint, Vector<Point> contour, int objectType )
    {
        if ( contour.size() > 1 )
        {
            // Index i runs to size inclusive so that i % size wraps the last edge back to point 0.
            // For AR_LINE only odd i below size draw, giving disjoint pairs. Four points draw 0-1
            // and 2-3 for AR_LINE, and 0-1, 1-2, 2-3, 3-0 for any other type.
            for ( int i = 1; i <= contour.size(); i++ )
            if ( ( objectType != AR_LINE ) || ( ( i % 2 != 0 ) && ( i != contour.size() ) ) )
            {
                canvas.drawLine( (float)contour.get( i-1 ).x, (float)contour.get( i-1 ).y, (float)contour.get( i % contour.size() ).x, (float)contour.get( i % contour.size() ).y, paint );
            }
        }
    }

    private void drawEndpoint( Paint paint, Canvas canvas, float x1, float y1  )
    {
        // Maps a frame point to canvas space and draws a 16-pixel square centred on it. With a
        // 1920 by 1080 frame on a 960 by 540 canvas, (100, 200) becomes (50, 100) and the square
        // spans 42 to 58 across and 92 to 108 down.
        float scaleX = (float)canvas.getWidth() / mFrameWidth;
        float scaleY = (float)canvas.getHeight() / mFrameHeight;
        x1 *= scaleX;
        y1 *= scaleY;
        float rectLen = 8;

        {
            RectF rect = new RectF(x1 - rectLen, y1 - rectLen, x1 + rectLen, y1 + rectLen );
            canvas.drawRect(rect, paint );
        }

    }

    /**
     * Expects canvas-space coordinates, since the caller has already scaled them. It draws the
     * shaft and then a triangular head at each end.
     */
    private void drawArrow( Paint paint, Canvas canvas, float x1, float y1, float x2, float y2 )
    {
        float lineLen = 25;
        // The head opens 40 degrees, so each side sits 20 degrees off the shaft and is 25 pixels
        // long.
        float arrowAngle = (float)(40.0f*Math.PI/180);

        float dy = y2 - y1;
        float dx = x2 - x1;
        float angle = (float)Math.atan2(dy, dx);

        // The shaft is pulled in 2 pixels at each end along its unit direction. For dx 3 and dy 4,
        // length is 5 and the offsets are 1.2 and 1.6. A zero length takes the else branch, which
        // avoids dividing by zero.
        float length = (float)Math.sqrt(dx * dx + dy * dy);
        if ( length > 0 )
        {
            float sx = 2*(dx / length);
            float sy = 2*(dy / length);

            canvas.drawLine( x1+sx, y1+sy, x2-sx, y2-sy, paint);
        }
        else
        {
            canvas.drawLine( x1, y1, x2, y2, paint);
        }

        // both arrow heads share one path, so the second draw repeats the first head
        Path path = new Path();

        {
            float x3 = x2;
            float y3 = y2;
            float y4;
            float x4;
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(x3, y3);
            // Subtracting the direction vector places both sides behind the tip at x2. For a
            // horizontal line (angle 0), the first side ends near x2 minus 23.5 and y2 plus 8.6.
            x4 = (float)(x3 - lineLen * Math.cos(angle - (arrowAngle / 2.0) ) );
            y4 = (float)(y3 - lineLen * Math.sin(angle - (arrowAngle / 2.0) ) );
            path.lineTo(x4, y4);

            x4 = (float)(x3 - lineLen * Math.cos(angle + (arrowAngle / 2.0)));
            y4 = (float)(y3 - lineLen * Math.sin(angle + (arrowAngle / 2.0)));
            path.lineTo(x4, y4);
            path.close();

            canvas.drawPath(path, paint);

        }

        {
            float x3 = x1;
            float y3 = y1;
            float y4;
            float x4;
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(x3, y3);
            // Adding pi reverses the direction, so the head at x1 points outward, away from x2.
            x4 = (float)(x3 - lineLen * Math.cos( (float)(angle + Math.PI) - (arrowAngle / 2.0) ) );
            y4 = (float)(y3 - lineLen * Math.sin( (float)(angle + Math.PI) - (arrowAngle / 2.0) ) );
            path.lineTo(x4, y4);

            x4 = (float)(x3 - lineLen * Math.cos( (float)(angle + Math.PI) + (arrowAngle / 2.0) ) );
            y4 = (float)(y3 - lineLen * Math.sin( (float)(angle + Math.PI) + (arrowAngle / 2.0) ) );
            path.lineTo(x4, y4);
            path.close();

            canvas.drawPath(path, paint);
        }
    }

    /**
     * Scales both ends to canvas space, then draws an arrow or a plain line, corner squares when
     * selected, and a rotated label when distance is positive. Callers pass -1 to suppress the
     * label.
     */
    private void drawEndpointDistLine( Paint paint, Canvas canvas, float x1, float y1, float x2, float y2, float distance, boolean bSelected, boolean bArrow )
    {
        float scaleX = (float)canvas.getWidth() / mFrameWidth;
        float scaleY = (float)canvas.getHeight() / mFrameHeight;
        x1 *= scaleX;
        y1 *= scaleY;
        x2 *= scaleX;
        y2 *= scaleY;
        float rectLen = 8;

        if ( bArrow )
        {
            drawArrow( paint, canvas, x1, y1, x2, y2 );
        }
        else
        {
            canvas.drawLine( x1, y1, x2, y2, paint);
        }

        if ( bSelected )
        {
            {
                RectF rect = new RectF(x1 - rectLen, y1 - rectLen, x1 + rectLen, y1 + rectLen );
                canvas.drawRect(rect, paint );
            }
            {
                RectF rect = new RectF(x2 - rectLen, y2 - rectLen, x2 + rectLen, y2 + rectLen );
                canvas.drawRect(rect, paint );
            }
        }

        if ( distance > 0 )
        {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float length = (float)Math.sqrt(dx * dx + dy * dy);

            Rect bounds = new Rect();
            String text;
            // Compares truncated centimetres times ten with truncated millimetres to pick a
            // format. For 0.5 both give 500 and the label is 50cm. For 0.125 they give 120 and
            // 125, so the label is 12.5cm.
            if ( (int)(100.0f*distance) * 10 == (int)(1000.0f*distance) )
                text = String.format("%.0fcm", ( 100* distance ) );
            else
                text = String.format("%.1fcm", ( 100* distance ) );

            paint.getTextBounds(text, 0, text.length(), bounds);
            // The text is centred along the line by (length - width) / 2 and raised by half its
            // height above the line.
            int textDy = bounds.height()*5/10;
            int textDx = bounds.width();

            double angle = Math.atan2(dy, dx) * 180 / Math.PI;
            // The layer and the rotation about (x1, y1) by the line's angle in degrees make the
            // text run along the line. restore undoes both before the next edge.
            canvas.saveLayer(0,0,canvas.getWidth(),canvas.getHeight(),null);
            canvas.rotate((float)angle,x1,y1);
            canvas.drawText(text, x1+(length-textDx)/2, y1 - textDy, paint);

            canvas.restore();
        }



    }

    /**
     * Draws detected markers as closed red outlines, then measure objects as green arrows taken
     * from groups of four points. The two Mats are reused across every nativeGetObjects call and
     * released once at the end.
     */
    public void renderDetectResult( Canvas canvas )
    {
        MatOfPoint2f contoursMat;
        MatOfFloat attributesMat;
        int index;

        contoursMat = new MatOfPoint2f();
        attributesMat = new MatOfFloat();

        for ( index = 0; true; index++ )
        {
            // The loop ends only when the native side returns -1 for the index.
            int objectType = nativeGetObjects(mNativeObj, AR_DETECT_MARKER, index, contoursMat.getNativeObjAddr(), attributesMat.getNativeObjAddr() );

            if ( objectType == -1 )
                break;

            Point[] points = contoursMat.toArray();
            // Attributes are read but unused for detected markers. Every edge is drawn
            // unlabelled and closed back to point 0.
            float [] attributes = attributesMat.toArray();

            for ( int pointIndex = 0, pointLen = points.length; pointIndex < pointLen; pointIndex++ )
            {
                {
                    drawEndpointDistLine(mPaintRed, canvas,
                            (float)points[pointIndex].x, (float)points[pointIndex].y,
                            (float)points[(pointIndex+1)%pointLen].x, (float)points[(pointIndex+1)%pointLen].y,
                            -1, false, false );
                }
            }
        }

        // Ends on -1 in the same way. The returned shape code is not otherwise used here.
        for ( index = 0; true; index++ )
        {
            int objectType = nativeGetObjects(mNativeObj, AR_MEASURE_OBJECT, index, contoursMat.getNativeObjAddr(), attributesMat.getNativeObjAddr() );

            if ( objectType == -1 )
                break;

            Point[] points = contoursMat.toArray();
            float [] attributes = attributesMat.toArray();

            // Each group of four attributes holds one distance per edge of a quad. If the first
            // exceeds the second, edges 0-1 and 2-3 are drawn, otherwise 1-2 and 3-0. For {0.3,
            // 0.2, 0.3, 0.2}, edges 0-1 and 2-3 are drawn, each labelled 30cm.
            for ( int pointIndex = 0, pointLen = points.length; pointIndex < attributes.length; pointIndex+=4 )
            {
                if ( attributes[pointIndex] > attributes[pointIndex+1] )
                {
                    {
                        drawEndpointDistLine(mPaintGreen, canvas,
                                (float) points[pointIndex].x, (float) points[pointIndex].y,
                                (float) points[pointIndex + 1].x, (float) points[pointIndex + 1].y,
                                attributes[pointIndex], false, true );
                    }
                    {
                        drawEndpointDistLine(mPaintGreen, canvas,
                                (float) points[pointIndex + 2].x, (float) points[pointIndex + 2].y,
                                (float) points[pointIndex + 3].x, (float) points[pointIndex + 3].y,
                                attributes[pointIndex+2], false, true );
                    }
                }
                else
                {
                    {
                        drawEndpointDistLine(mPaintGreen, canvas,
                                (float) points[pointIndex + 1].x, (float) points[pointIndex + 1].y,
                                (float) points[pointIndex + 2].x, (float) points[pointIndex + 2].y,
                                attributes[pointIndex+1], false, true );
                    }
                    {
                        drawEndpointDistLine(mPaintGreen, canvas,
                                (float) points[pointIndex + 3].x, (float) points[pointIndex + 3].y,
                                (float) points[pointIndex].x, (float) points[pointIndex].y,
                                attributes[pointIndex+3], false, true );
                    }
                }
            }

        }
        // Frees the native buffers of the two reused Mats after both loops have finished with
        // them.
        contoursMat.release();
        attributesMat.release();
    }

    /**
     * Draws marker outlines in red and measure objects in green by shape, with labels and corner
     * squares only on the selected ones. The Mats are reused for every fetched object and released
     * at the end.
     */
    public void renderObject( Canvas canvas )
    {
        MatOfPoint2f contoursMat;
        MatOfFloat attributesMat;
        int index;

        contoursMat = new MatOfPoint2f();
        attributesMat = new MatOfFloat();

        for ( index = 0; true; index++ )
        {
            // The index is compared with the selected marker below, so it must follow the same
            // numbering.
            int objectType = nativeGetObjects(mNativeObj, AR_OBJECT_MARKER, index, contoursMat.getNativeObjAddr(), attributesMat.getNativeObjAddr() );

            if ( objectType == -1 )
                break;

            Point[] points = contoursMat.toArray();
            float [] attributes = attributesMat.toArray();

            for ( int pointIndex = 0, pointLen = points.length; pointIndex < pointLen; pointIndex++ )
            {
                float distance = -1f;
                boolean bSelected = false;
                // An edge is labelled and squared only when this marker's index equals the native
                // selection and the state is one of the three listed. The edge's distance comes
                // from attributes at the same index as its start point.
                if (( nativeGetSelectedMarkerObject(mNativeObj) == index )
                    && (( getState() == AR_FIND_MARKER  )
                        || ( getState() == AR_CONFIRM_MARKER  )
                        || ( getState() == AR_MODIFY_POSITION  )))
                {
                    distance = attributes[pointIndex];
                    bSelected = true;
                }

                // Only edges starting at points 0 and 1 keep a label, so a quad shows distances on
                // 0-1 and 1-2. Corner squares still appear on every edge of the selected marker.
                if ( pointIndex > 1 )
                    distance = -1f;

                drawEndpointDistLine(mPaintRed, canvas,
                        (float)points[pointIndex].x, (float)points[pointIndex].y,
                        (float)points[(pointIndex+1)%pointLen].x, (float)points[(pointIndex+1)%pointLen].y,
                        distance, bSelected, false );
            }
        }

        for ( index = 0; true; index++ )
        {
            // The returned value is the shape code, one of AR_LINE through AR_OPEN_CURVE.
            int objectType = nativeGetObjects(mNativeObj, AR_OBJECT_MEASURE, index, contoursMat.getNativeObjAddr(), attributesMat.getNativeObjAddr() );

            if ( objectType == -1 )
                break;

            // The selection is matched by position in this loop's index order.
            boolean bSelected = ( nativeGetSelectedMeasrueObject(mNativeObj)  == index );
            // Objects with an empty contour or empty attributes are skipped before toArray, so
            // nothing is drawn for them.
            if ( ( contoursMat.size().width > 0 ) && ( attributesMat.size().width > 0 ) && ( contoursMat.size().height > 0 ) && ( attributesMat.size().height > 0 ) )
            {
                Point[] points = contoursMat.toArray();
                float[] attributes = attributesMat.toArray();


                int pointLen = points.length;

                // A selected one-point object is drawn as a single square. An unselected one-point
                // object falls to the shape branches: AR_LINE draws no segment, while a closed
                // shape draws point 0 to itself.
                if ( bSelected && ( pointLen == 1 ) )
                {
                    drawEndpoint(mPaintGreen, canvas,
                            (float) points[0].x, (float) points[0].y);
                }
                else
                {
                    // Open shapes draw pointLen - 1 segments without wrapping. They show arrows
                    // when not selected and corner squares when selected, each labelled with
                    // attributes at its start index.
                    if ((objectType == AR_LINE) || (objectType == AR_OPEN_CURVE)) {
                        for (int pointIndex = 0; pointIndex < pointLen - 1; pointIndex++) {
                            drawEndpointDistLine(mPaintGreen, canvas,
                                    (float) points[pointIndex].x, (float) points[pointIndex].y,
                                    (float) points[(pointIndex + 1) % pointLen].x, (float) points[(pointIndex + 1) % pointLen].y,
                                    attributes[pointIndex], bSelected, !bSelected);
                        }
                    }
                    // Closed shapes wrap the last point back to point 0, so attributes needs one
                    // entry per point.
                    if ((objectType == AR_RECT) || (objectType == AR_CLOSE_CURVE)) {
                        for (int pointIndex = 0; pointIndex < pointLen; pointIndex++) {
                            drawEndpointDistLine(mPaintGreen, canvas,
                                    (float) points[pointIndex].x, (float) points[pointIndex].y,
                                    (float) points[(pointIndex + 1) % pointLen].x, (float) points[(pointIndex + 1) % pointLen].y,
                                    attributes[pointIndex], bSelected, false);
                        }
                    }
                }
            }
        }
        contoursMat.release();
        attributesMat.release();
    }

    public void release()
    {
        // The handle is zeroed after destruction, so any later wrapper call passes 0 to native
        // code.
        nativeDestroyObject(mNativeObj);
        mNativeObj = 0;
    }

    // JNI functions
    private static native long nativeCreateObject(String cascadeName, int minFaceSize);
    /**
     * Each JNI function is static and takes the handle as its first argument, so the native
     * object, not this instance, holds tracker state.
     */
    private static native void nativeDestroyObject(long thiz);
    private static native void nativeStart(long thiz);
    private static native void nativeStop(long thiz);
    private static native void nativeSetFaceSize(long thiz, int size);
    private static native void nativeDetect(long thiz, long inputImage, long faces);
    private static native boolean nativeDetectMarker( long thiz, long inputImage, long output );
    private static native void nativeDrawCandidate( long thiz, long output );
    private static native void nativeOnRender( long thiz, long output );
    private static native void nativeSetState( long thiz, int state );
    private static native int nativeGetState( long thiz );
    private static native void nativeTouchAction( long thiz, int fx, int fy, int action );
    private static native void nativeSelectTarget( long thiz, int objectType, int objectIndex );
    private static native void nativeAddMeasureObject( long thiz, int objectType );
    /**
     * Fills the two Mats through their addresses and returns a type code. Both render methods stop
     * at -1.
     */
    private static native int nativeGetObjects( long thiz, int objectType, int index, long contoursMat, long attributesMat );
    private static native int nativeGetSelectedMeasrueObject( long thiz );
    private static native int nativeGetSelectedMarkerObject( long thiz );

    /**
     * Returns the native index of the selected measure object. renderObject compares this index
     * with its AR_OBJECT_MEASURE loop index.
     */
    public int GetSelectedMeasrueObject()
    {
        return nativeGetSelectedMeasrueObject(mNativeObj );
    }

    /**
     * Returns the selected marker index that renderObject compares with its AR_OBJECT_MARKER loop
     * index.
     */
    public int GetSelectedMarkerObject()
    {
        return nativeGetSelectedMarkerObject(mNativeObj );
    }

    private static native String nativeGetActiveObjectInfo( long thiz );

    public String GetActiveObjectInfo()
    {
        return nativeGetActiveObjectInfo( mNativeObj );
    }

    private static native boolean nativeSetMarker( long thiz, int markerIndex, int markerType );
    /**
     * Both integers go through unchanged, and the success flag comes from native code.
     */
    public boolean SetMarker( int markerIndex, int markerType )
    {
        return nativeSetMarker( mNativeObj, markerIndex, markerType );
    }

    private static native void nativeReset( long thiz );
    public void Reset()
    {
        // Forwards a reset to the native object. The Java-side frame size and paints are left
        // untouched.
        nativeReset( mNativeObj );
    }

    private static native boolean nativeIsMeasureReady( long thiz );
    public boolean IsMeasureReady()
    {
        return nativeIsMeasureReady( mNativeObj );
    }

    private static native int nativeGetMeasrueObjectSize( long thiz );
    /**
     * Returns the native count of measure objects. Rendering does not use this count and instead
     * iterates until -1.
     */
    public int GetMeasrueObjectSize()
    {
        return nativeGetMeasrueObjectSize( mNativeObj);
    }

    private static native int nativeGetMarkerObjectSize( long thiz );
    public int GetMarkerObjectSize()
    {
        return nativeGetMarkerObjectSize( mNativeObj);
    }

    private static native boolean nativeDeleteObject( long thiz, int objectType, int objectIndex );
    /**
     * Forwards the type and index unchanged, and the boolean result comes from the native side.
     */
    public boolean DeleteObject( int objectType, int objectIndex )
    {
        return nativeDeleteObject(mNativeObj,  objectType, objectIndex );
    }
}
