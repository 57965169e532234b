/*
 * Gives a marker kind its name and a size value.
 */
package org.opencv.android;

import android.util.Size;

class MarkerType {
    String markerName;
    Size markerSize;

}
