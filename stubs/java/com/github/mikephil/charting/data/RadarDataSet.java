// Stands in for MPAndroidChart's (2.x) com.github.mikephil.charting.data.RadarDataSet.
package com.github.mikephil.charting.data;

import java.util.List;

public class RadarDataSet extends DataSet<Entry> {
    public RadarDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }
}
