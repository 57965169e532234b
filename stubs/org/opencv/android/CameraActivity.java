// Stand-in for OpenCV's Android CameraActivity: grants the camera permission to its camera views.
package org.opencv.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity {
    protected List<? extends CameraBridgeViewBase> getCameraViewList() {
        return new ArrayList<CameraBridgeViewBase>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Grants without asking; OpenCV first requests the camera permission.
        for (CameraBridgeViewBase view : getCameraViewList())
            if (view != null)
                view.setCameraPermissionGranted();
    }
}
