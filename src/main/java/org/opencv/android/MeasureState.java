/*
 * Lists the two touch phases: marker placement, then object measurement.
 */
package org.opencv.android;

enum MeasureState {
    AR_FIND_MARKER,
    AR_MEASURE_OBJECT
}
