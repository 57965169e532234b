/*
 * Pairs a marker type with its corner points as float screen positions.
 */
package org.opencv.android;

import android.graphics.PointF;

class MarkerObject {
    MarkerType markerType;
    PointF[] markerPoints;
}
