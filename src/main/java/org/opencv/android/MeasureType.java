/*
 * Lists the four shape kinds a measurement can take.
 */
package org.opencv.android;

enum MeasureType {
    AR_LINE0, AR_RECT, AR_CLOSE_CURVE, AR_OPEN_CURVE,
}
