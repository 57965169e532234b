// Stand-in for OpenCV's Android JavaCameraView on android.hardware.Camera (under Robolectric, its camera shadow).
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
    private final int mCameraIndex;
    private Camera mCamera;
    private Bitmap mCacheBitmap;

    public JavaCameraView(Context context, int cameraId) {
        super(context);
        mCameraIndex = cameraId;
    }

    @Override
    protected void connectCamera() {
        mCamera = mCameraIndex < 0 ? Camera.open() : Camera.open(mCameraIndex);
        Camera.Parameters params = mCamera.getParameters();
        params.setPreviewFormat(ImageFormat.NV21);
        // Fixed at 640x480, where OpenCV picks the largest preview size that fits the view.
        params.setPreviewSize(640, 480);
        mCamera.setParameters(params);
        mFrameWidth = params.getPreviewSize().width;
        mFrameHeight = params.getPreviewSize().height;
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    protected void disconnectCamera() {
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    /** An NV21 frame: gray and RGBA Mats to the listener, its result kept and drawn. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Converts and draws right in the camera callback, where OpenCV hands frames to a worker
        // thread.
        Mat yuv = new Mat(mFrameHeight * 3 / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        final Mat gray = yuv.submat(0, mFrameHeight, 0, mFrameWidth);
        final Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        Mat out = mListener == null ? rgba : mListener.onCameraFrame(new CvCameraViewFrame() {
            public Mat rgba() { return rgba; }
            public Mat gray() { return gray; }
        });
        if (out != null) {
            mCacheBitmap = toBitmap(out);
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                renderFrame(canvas);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    private static Bitmap toBitmap(Mat rgba) {
        byte[] bytes = new byte[(int) (rgba.total() * 4)];
        rgba.get(0, 0, bytes);
        int[] pixels = new int[bytes.length / 4];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000 | (bytes[4 * i] & 0xff) << 16 | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff);
        return Bitmap.createBitmap(pixels, rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
    }

    /** Draws the last processed frame stretched over the canvas. */
    public void renderFrame(Canvas canvas) {
        // Stretches to the whole canvas, where OpenCV keeps the aspect ratio and centres the
        // frame.
        if (mCacheBitmap != null)
            canvas.drawBitmap(mCacheBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }
}
