/*
 * Decides on each app launch whether to ask the user to rate the app, keeping a launch count and
 * the first launch time in a private preferences file. Once both thresholds are met, the prompt
 * appears on each launch until the user answers. Rating or declining stores a flag that stops it,
 * while remind-me-later resets the count and the start time.
 */
package com.syrovik.sunnytrack.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.format.DateUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.util.ViewUtils;

public class RateAppHelper {

  public static void onAppLaunch(final Context context) {

    final SharedPreferences preferences = getPreferences(context);

    // Check if we should still try showing, depending on previous user's actions.
    if (!InfoWindowHelper.shouldShow(preferences, "info_win_app_rating_showagain"))
    {
      return;
    }

    final Editor editor = preferences.edit();

    long launchCount = preferences.getLong("app_launches_count", 0);
    launchCount++;
    editor.putLong("app_launches_count", launchCount);

    // Get date of first launch
    long firstLaunchDate = preferences.getLong("first_launch_date", 0);
    if (firstLaunchDate == 0)
    {
      firstLaunchDate = System.currentTimeMillis();
      editor.putLong("first_launch_date", firstLaunchDate);
    }

    // Both conditions must hold: at least five launches and at least six days since the first
    // recorded launch. For example, a first launch on day 0 and a fifth launch on day 7 shows the
    // prompt, but five launches within two days do not.
    if (launchCount >= 5) {
      if (System.currentTimeMillis() >= firstLaunchDate + 6
          * DateUtils.DAY_IN_MILLIS)
      {
        // Show the dialog window
        showRatePrompt(context, editor);
      }
    }

    // The count and first-launch date are saved here, before any button is pressed; the button
    // handlers reuse the same editor and apply their own changes later.
    editor.apply();
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("rate_app_dlg", Context.MODE_PRIVATE);
  }

  private static void showRatePrompt(final Context context, final Editor editor)
  {
    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
    InfoWindowHelper.showInfoContent(
        builder, R.mipmap.ic_launcher, R.string.dialog_text_suggest_rate_app);

    builder.setPositiveButton(R.string.yes_rate, (dialog, which) -> {
          ViewUtils.openPlayStore(context);
          editor.putBoolean("info_win_app_rating_showagain", false);
          editor.apply();
        });

    builder.setNeutralButton(R.string.remind_me_later, (dialog, which) -> {
          editor.putBoolean("info_win_app_rating_showagain", true);
          editor.putLong("app_launches_count", 0);
          editor.putLong("first_launch_date", System.currentTimeMillis());
          editor.apply();
          dialog.dismiss();
        });

    builder.setNegativeButton(R.string.no_thanks, (dialog, which) -> {
          editor.putBoolean("info_win_app_rating_showagain", false);
          editor.apply();
          dialog.dismiss();
        });

    builder.show();

  }
}
