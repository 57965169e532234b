package org.opencv.android;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Keeps a list of measure objects and which one is selected; new objects take the current mode.
 */
public class FindMarker {
    ArrayList<MeasureObject> m_ptMeasureTarget = new ArrayList<MeasureObject>();

    int m_selMeasureTarget = 0;
    MeasureType m_MeasureMode = MeasureType.AR_RECT;

    void NewMeasureObject() {
        // A new object is opened when there is none or once the selected one has at least two
        // points; it then becomes selected.
        if (m_ptMeasureTarget.isEmpty() || m_ptMeasureTarget.get(m_selMeasureTarget).measurePoints.length() >= 2) {
            MeasureObject target = new MeasureObject();
            target.measurePoints = new PointF();
            m_ptMeasureTarget.add(target);
            m_selMeasureTarget = m_ptMeasureTarget.size() - 1;
            m_ptMeasureTarget.get(m_selMeasureTarget).measureType = m_MeasureMode;
        }
    }


}
