/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1.x API), which no
 * registry here serves. Only the members the app calls.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    String getLabel();

    int getColor();

    float getLineWidth();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    boolean addEntry(Entry entry);
}
