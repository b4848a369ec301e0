/*
 * Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components), which Maven Central
 * doesn't serve.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
