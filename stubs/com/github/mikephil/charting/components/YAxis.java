/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components), which Maven Central
 * doesn't serve.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
