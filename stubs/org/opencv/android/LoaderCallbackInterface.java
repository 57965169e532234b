// Stand-in for OpenCV's Android LoaderCallbackInterface (outside code, not served in a form that runs here).
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    /** No OpenCV Manager could be reached. */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
