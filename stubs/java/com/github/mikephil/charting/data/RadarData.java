// Stands in for MPAndroidChart's (2.x) com.github.mikephil.charting.data.RadarData.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class RadarData extends ChartData<RadarDataSet> {
    public RadarData(List<String> xVals, RadarDataSet dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }
}
