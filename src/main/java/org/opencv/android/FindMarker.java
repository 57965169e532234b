package org.opencv.android;

import java.util.ArrayList;

/**
 * Keeps a list of measure objects and which one is selected; new objects take the current mode.
 */
public class FindMarker {
    ArrayList<MeasureObject> m_ptMeasureTarget;

    int m_selMeasureTarget = 0;
    MeasureType m_MeasureMode = MeasureType.AR_RECT;

    void NewMeasureObject() {
        // A new object is only opened once the selected one has at least two points; it then
        // becomes selected.
        if (m_ptMeasureTarget.get(m_selMeasureTarget).measurePoints.length() >= 2) {
            MeasureObject target = new MeasureObject();
            m_ptMeasureTarget.add(target);
            m_selMeasureTarget = m_ptMeasureTarget.size() - 1;
            m_ptMeasureTarget.get(m_selMeasureTarget).measureType = m_MeasureMode;
        }
    }


}
