/*
 * Shows a compass calibration dialog at most once per instance, the first time a reported accuracy
 * is below high, then keeps an accuracy chip inside it current with each later report.
 * updateAccuracy is the single entry point: the shown flag blocks repeat dialogs, and the chip
 * reference, cleared on dismiss, gates chip updates.
 */
package com.syrovik.sunnytrack.dialog;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.syrovik.sunnytrack.R;

public class CalibrationDialog {

  private final Context context;
  /**
   * Set when the dialog is built and never cleared, so this instance does not show it again after
   * dismissal.
   */
  private boolean shown = false;

  private Chip accuracyChip = null;

  public CalibrationDialog(Context context) {
    this.context = context;
  }

  /**
   * Returns whether the dialog has been shown. A first call with HIGH shows nothing and returns
   * false; a first call with MEDIUM shows the dialog, sets the chip to the medium text and returns
   * true, as does every later call.
   */
  public boolean updateAccuracy(int accuracy) {
    if (!shown && accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
      final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

      final View view = LayoutInflater.from(builder.getContext())
          .inflate(R.layout.dialog_view_calibration, null);
      accuracyChip = (Chip) view.findViewById(R.id.chAccuracy);
      builder.setView(view);
      builder.setTitle(R.string.calibrate_your_compass_anytime);
      builder.setPositiveButton(R.string.done, (dialog, which) -> dialog.dismiss());
      // Clearing the chip on dismiss makes later calls skip the chip update.
      builder.setOnDismissListener(dialog -> accuracyChip = null);
      shown = true;
      builder.show();
    }
    if (accuracyChip != null) {
      switch (accuracy) {
        case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
        {
          accuracyChip.setChipIconResource(R.drawable.ic_done_green);
          accuracyChip.setText(R.string.compass_accuracy_high);
          accuracyChip.setTextColor(ContextCompat.getColor(context, R.color.green));
          break;
        }
        case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
        {
          accuracyChip.setChipIcon(null);
          accuracyChip.setText(R.string.compass_accuracy_medium);
          accuracyChip.setTextColor(ContextCompat.getColor(context, R.color.sunset));
          break;
        }
        default:
        {
          accuracyChip.setChipIcon(null);
          accuracyChip.setText(R.string.compass_accuracy_low);
          accuracyChip.setTextColor(ContextCompat.getColor(context, R.color.compass_north_red));
        }
      }
    }
    return shown;
  }

}
