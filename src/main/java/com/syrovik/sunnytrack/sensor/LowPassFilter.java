/*
 * Exponential smoothing with alpha 0.2; a null state returns the input itself as the first state.
 */
package com.syrovik.sunnytrack.sensor;

public class LowPassFilter {

  static float[] lowPass(float[] input, float[] output) {
    if (output == null) {
      return input;
    }
    for (int i = 0; i < input.length; i++) {
      float alpha = 0.2f;
      output[i] = output[i] + alpha * (input[i] - output[i]);
    }
    return output;
  }
}
