package com.syrovik.sunnytrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovik.sunnytrack.ui.main.UnlicensedErrorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.server.StandInServer;

/**
 * The start: launches the app as Android does, under Robolectric as the host. It takes the
 * launcher activity from the manifest, starts it with App as the application, follows each
 * activity that it starts to resumed, and prints what each screen shows.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String PERMISSIONS_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void start() throws Exception {
        StandInServer.start();   // the telemetry and feedback servers' local stand-in
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        Intent intent = launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        // Each screen that the last one starts is followed to resumed and what it shows is
        // printed (the splash screen shows nothing). The licence check's usage report runs on its own thread: the
        // stand-in's answer (969, not licensed) opens the unlicensed screen over a cleared task,
        // so the start waits a while for it.
        Activity activity = null;
        for (long end = 0; end == 0 || System.currentTimeMillis() < end && !(activity instanceof UnlicensedErrorActivity);
                Thread.sleep(20)) {
            if (intent != null) {
                System.out.println("Starting " + intent.getComponent().getClassName());
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                ShadowLooper.idleMainLooper();
                intent = nextScreen(activity);
                end = System.currentTimeMillis() + 10000;
                System.out.println("Resumed: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
                if (((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0) {
                    print(activity.getWindow().getDecorView(), activity.getResources(), "");
                }
            } else {
                ShadowLooper.idleMainLooper();
                intent = nextScreen(activity);
            }
        }
        StandInServer.stop();
    }

    /**
     * The next screen that the activity starts. A permission request on the way is answered
     * "Allow", as the user would in the system's dialog.
     */
    private static Intent nextScreen(Activity activity) {
        Intent next = null;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (intent.getComponent() != null) {
                next = next == null ? intent : next;
            } else if (PERMISSIONS_REQUEST.equals(intent.getAction()) && request != null && !activity.isFinishing()) {
                System.out.println("It asks for " + String.join(", ", request.requestedPermissions) + ": allowed");
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                ShadowLooper.idleMainLooper();
            }
        }
        return next;
    }

    private static void print(View view, Resources resources, String indent) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getVisibility() == View.INVISIBLE) {
            line.append(" (not shown now)");
        }
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(resources.getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), resources, indent + "  ");
            }
        }
    }
}
