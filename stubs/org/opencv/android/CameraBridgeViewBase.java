// Stand-in for OpenCV's Android CameraBridgeViewBase: a camera view that hands each frame to its listener.
package org.opencv.android;

import android.content.Context;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {
    public int mFrameWidth;
    public int mFrameHeight;
    protected CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mPermissionGranted;
    private boolean mStarted;

    public CameraBridgeViewBase(Context context) {
        super(context);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
        Mat gray();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);
        void onCameraViewStopped();
        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void setCameraPermissionGranted() {
        mPermissionGranted = true;
        checkCurrentState();
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    /** The camera runs while the view is enabled and the permission granted. */
    private void checkCurrentState() {
        // Starts without waiting for a surface, unlike OpenCV, which also needs the view's surface
        // to exist before it connects the camera.
        boolean run = mEnabled && mPermissionGranted;
        if (run == mStarted)
            return;
        mStarted = run;
        if (run) {
            connectCamera();
            if (mListener != null)
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        } else {
            disconnectCamera();
            if (mListener != null)
                mListener.onCameraViewStopped();
        }
    }

    /**
     * OpenCV's takes the view's size and reports failure; this takes neither.
     */
    protected abstract void connectCamera();

    protected abstract void disconnectCamera();
}
