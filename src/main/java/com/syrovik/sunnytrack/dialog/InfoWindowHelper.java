/*
 * Builds simple info dialogs. showInfoContent puts a text view with an icon above the text into
 * any AlertDialog builder. showInfoOnce wraps that in a dialog that appears on each call until the
 * user picks the don't-show-again button, which stores false under the given preferences key.
 * shouldShow reads that flag and is also used by RateAppHelper with its own key.
 */
package com.syrovik.sunnytrack.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.syrovik.sunnytrack.R;

public class InfoWindowHelper {

  public static void showInfoContent(
      AlertDialog.Builder builder,
      int drawableTopRes,
      int contentRes) {

    final View contentView =
        LayoutInflater.from(builder.getContext())
            .inflate(R.layout.dialog_view_info_window, null);

    final TextView tvContent = contentView.findViewById(R.id.tvDialogInfoContent);
    tvContent.setText(contentRes);
    tvContent.setCompoundDrawablesWithIntrinsicBounds(0, drawableTopRes, 0, 0);
    builder.setView(contentView);
  }

  static boolean shouldShow(SharedPreferences preferences, final String tagShowAgain) {
    // A missing key counts as true, so the dialog appears until a false value has been stored.
    return preferences.getBoolean(tagShowAgain, true);
  }

  public static void showInfoOnce(
      Context context,
      SharedPreferences preferences,
      final String tagShowAgain,
      int drawableTopRes,
      int contentRes) {

    // With no preferences the choice cannot be recorded, so nothing is shown.
    if (preferences == null) {
      return;
    }
    if (shouldShow(preferences, tagShowAgain)) {
      final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
      showInfoContent(builder, drawableTopRes, contentRes);
      builder.setPositiveButton(R.string.dialog_text_ok, (dialog, which) -> {});
      builder.setNeutralButton(R.string.info_window_dont_show_again, (dialog, which) -> {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(tagShowAgain, false);
            editor.apply();
          });
      builder.show();
    }
  }
}
