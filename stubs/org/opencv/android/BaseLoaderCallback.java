// Stand-in for OpenCV's Android BaseLoaderCallback (outside code, not served in a form that runs here).
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    /** Anything but SUCCESS means OpenCV is missing: the activity cannot work and is finished. */
    @Override
    public void onManagerConnected(int status) {
        // Logs and finishes at once, where OpenCV shows an error dialog before finishing.
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV initialization failed: " + status);
            if (mAppContext instanceof Activity)
                ((Activity) mAppContext).finish();
        }
    }
}
