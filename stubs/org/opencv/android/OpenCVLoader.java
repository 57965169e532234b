// Stand-in for OpenCV's Android OpenCVLoader: loads Debian's OpenCV 4.6 Java library; there is no OpenCV Manager.
package org.opencv.android;

import android.content.Context;

import org.opencv.core.Core;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /** No OpenCV Manager here: the callback hears a failure. */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        // Fails at once; OpenCV binds the OpenCV Manager service and answers later.
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
