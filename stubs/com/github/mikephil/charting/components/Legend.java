/*
 * Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), which Maven
 * Central doesn't serve: the row of data set labels under the chart.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
