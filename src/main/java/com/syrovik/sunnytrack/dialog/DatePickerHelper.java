/*
 * Opens a system date picker preset to a Calendar's date, with an extra neutral Today button that
 * reports the current date through the same listener.
 */
package com.syrovik.sunnytrack.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.syrovik.sunnytrack.R;

import java.util.Calendar;

public class DatePickerHelper {

  public static void showDatePicker(
      Context context, final DatePickerDialog.OnDateSetListener listener, final Calendar calendar) {
    final DatePickerDialog dialog =
        new DatePickerDialog(
            context,
            listener,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
    dialog.setButton(
        DatePickerDialog.BUTTON_NEUTRAL,
        context.getResources().getString(R.string.today),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface _dialog, int which) {
            // Today is taken in the supplied calendar's time zone rather than the device default;
            // the month stays zero-based, as Calendar and DatePickerDialog both use.
            final Calendar c = Calendar.getInstance(calendar.getTimeZone());
            listener.onDateSet(dialog.getDatePicker(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
          }
        });
    dialog.show();
  }
}
