/*
 * Applies the saved dark-theme setting, then on the first launch deletes three cached data files
 * from the app's files directory. It then writes a marker to private preferences so later launches
 * skip the deletion.
 */
package com.syrovik.sunnytrack;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.syrovik.sunnytrack.util.ViewUtils;

import java.io.File;

public class App extends Application {
    @Override
    public void onCreate() {
        ViewUtils.applyDarkThemeFromPrefs(this);
        super.onCreate();
        // One-time removal of cached map data files
        try {
            final SharedPreferences sharedPreferences = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            // A missing file only makes delete return false. An exception thrown before the marker
            // is written leaves it unset, so the deletion runs again on the next start.
            if( !sharedPreferences.contains("fixed")) {
                File corruptedZoomTablesFile = new File(getFilesDir(), "ZoomTables.data");
                File corruptedCsFile = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File corruptedParamsFile = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                corruptedZoomTablesFile.delete();
                corruptedCsFile.delete();
                corruptedParamsFile.delete();
                sharedPreferences.edit().putBoolean("fixed", true).apply();
            }
        } catch( Exception ignored ) {
        }
    }
}
