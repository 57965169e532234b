/*
 * Holds one measurement's mode, its point data and a float array.
 */
package org.opencv.android;

import android.graphics.PointF;

class MeasureObject {
    MeasureType measureType;
    PointF measurePoints;
    float[] measureByUser;
}
