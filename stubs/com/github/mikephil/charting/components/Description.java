/*
 * Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components), which Maven
 * Central doesn't serve. The stand-in chart draws no description text.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
