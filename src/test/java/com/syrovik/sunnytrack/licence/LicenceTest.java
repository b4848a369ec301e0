/*
 * Drives the licence flow under Robolectric against StandInServer. Starting MainActivity sends a
 * usage report on a background thread, and the server's answer decides whether
 * UnlicensedErrorActivity is started over a cleared task. Without the server, ph_old is set and
 * the main screen goes on. Background work is awaited by polling a condition and then idling the
 * main looper so that what was posted runs. startedFor gathers started intents from the
 * application's shadow into a newest-first list, and the server is stopped and its records cleared
 * after every test.
 */
package com.syrovik.sunnytrack.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.syrovik.sunnytrack.MainDrawer;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.main.MainActivity;
import com.syrovik.sunnytrack.ui.main.UnlicensedErrorActivity;
import com.syrovik.sunnytrack.ui.sundata.SunDataActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Licence check, usage report, unlicensed screen and feedback form, against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every intent taken from the application shadow, newest first; it is kept between calls
     * because getNextStartedActivity hands out each intent only once.
     */
    private final List<Intent> started = new ArrayList<>();

    @After
    public void stopServer() {
        // Stopping the server and clearing its lists after each test keeps one test's reports and
        // feedback out of the next test's size checks.
        StandInServer.stop();
        StandInServer.reports.clear();
        StandInServer.feedback.clear();
    }

    /** Waits (up to 10 s) for what a background thread does, then runs what it posted to the main thread. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The check runs before each sleep, so a condition that never holds fails with its
            // label after about 10 s instead of hanging.
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Idling only after the condition holds lets main-thread work posted by the background
        // thread run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the main screen (the location permission request of its start is left unanswered). */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity's setup posted to the main looper.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The intent of the app's latest start (from any thread) of the given screen, or null. */
    private Intent startedFor(Class<?> screen) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Inserting at index 0 keeps the newest intent first, so the loop below returns the
            // latest start of the screen.
            started.add(0, intent);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Taps a drawer row and finishes the drawer's close by hand (Robolectric draws no frames). */
    private static void tapDrawerRow(MainActivity main, int row) {
        MainDrawer.tap(main, row);
    }

    @Test
    public void refusedCheckReportsDaAndItsAnswerOpensTheUnlicensedScreenOverAClearedTask() throws Exception {
        StandInServer.start();
        String id = null;
        // Two starts: the id stored under ph_stuid is made on the first start and must be the same
        // on the second.
        for (int start = 1; start <= 2; start++) {
            started.clear();
            startMain();
            // Waits for one report per start; removing it below brings the count back to zero for
            // the next round.
            await("DA report " + start, () -> StandInServer.reports.size() == 1);
            await("unlicensed screen", () -> startedFor(UnlicensedErrorActivity.class) != null);
            Map<String, String> report = StandInServer.reports.remove(0);
            String stored = prefs.getString("ph_stuid", "");
            // The id must be 32 lowercase hex characters, and the report carries only its first
            // 12.
            assertTrue(stored, stored.matches("[0-9a-f]{32}"));
            assertTrue("made once", id == null || id.equals(stored));
            id = stored;
            assertEquals(stored.substring(0, 12), report.get("stuid"));
            assertEquals(String.valueOf(Build.VERSION.SDK_INT), report.get("ov"));
            assertEquals("DA", report.get("s"));

            Intent intent = startedFor(UnlicensedErrorActivity.class);
            // The flags must be exactly these two, so the unlicensed screen replaces the whole
            // task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
            // The default of true makes a missing extra_r fail this check.
            assertFalse(intent.getBooleanExtra("extra_r", true));
            assertFalse(prefs.getBoolean("ph_old", false));
            assertNotNull(Robolectric.buildActivity(UnlicensedErrorActivity.class, intent).setup().get().findViewById(R.id.btGetApp));
        }
    }

    @Test
    public void withoutTheServerTheReportFailsQuietlySetsPhOldAndTheMainScreenGoesOn() throws Exception {
        // The server is not started here, so the report has nowhere to go.
        MainActivity main = startMain();
        await("ph_old", () -> prefs.getBoolean("ph_old", false));
        assertNull(startedFor(UnlicensedErrorActivity.class));
        assertFalse(main.isFinishing());

        // Drawer row 2 starts SunDataActivity, which shows that the main screen still works.
        tapDrawerRow(main, 2);
        assertNotNull(startedFor(SunDataActivity.class));
    }

    @Test
    public void unlicensedScreenRetriesOrOpensTheStoreAndMailsSupport() {
        // With extra_r true, btRetry starts MainActivity again and finishes this screen.
        UnlicensedErrorActivity retry = Robolectric.buildActivity(UnlicensedErrorActivity.class,
                new Intent(app, UnlicensedErrorActivity.class).putExtra("extra_r", true)).setup().get();
        retry.findViewById(R.id.btRetry).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(retry.isFinishing());

        UnlicensedErrorActivity error = Robolectric.buildActivity(UnlicensedErrorActivity.class,
                new Intent(app, UnlicensedErrorActivity.class).putExtra("extra_r", false)).setup().get();
        error.findViewById(R.id.btGetApp).performClick();
        // With extra_r false, btGetApp opens the app's store page through ACTION_VIEW.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.syrovik.sunnytrack", store.getDataString());

        error.findViewById(R.id.btContactSupport).performClick();
        // Contact support goes through IntentUtils.contactSupport, so the mail intent is the
        // chooser's EXTRA_INTENT, with the unlicensed string as its subject.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.support_email), mail.getDataString());
        assertEquals(app.getString(R.string.unlicensed), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Mailing support leaves the unlicensed screen open.
        assertFalse(error.isFinishing());
    }

    @Test
    public void feedbackFormSendsMessageAndAddressAndCancelSendsNothing() throws Exception {
        StandInServer.start();
        MainActivity main = startMain();
        // Lets the start's report finish before the feedback form is used.
        await("DA report", () -> StandInServer.reports.size() == 1);

        String[] typed = {"Cancelled words", "Shadows look great", "me@example.org"};
        // Drawer row 11 opens the same form each round: first it is cancelled, then sent.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            tapDrawerRow(main, 11);
            AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(form.isShowing());
            List<EditText> fields = new ArrayList<>();
            // collect returns the fields in layout order, message first and then e-mail, as the
            // hint checks confirm.
            collect(form.getWindow().getDecorView(), fields);
            assertEquals(app.getString(R.string.feedback_msg_hint), fields.get(0).getHint().toString());
            assertEquals(app.getString(R.string.feedback_email_hint), fields.get(1).getHint().toString());
            assertEquals("Send", form.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", form.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

            // Each round types a different message, so the recorded feedback shows which button
            // sent it.
            fields.get(0).setText(button == DialogInterface.BUTTON_NEGATIVE ? typed[0] : typed[1]);
            fields.get(1).setText(typed[2]);
            form.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(form.isShowing());
        }
        await("feedback", () -> StandInServer.feedback.size() > 0);
        // The extra 300 ms leaves time for any feedback from the cancelled form to arrive; exactly
        // one message must be recorded.
        Thread.sleep(300);
        assertEquals(1, StandInServer.feedback.size());
        assertEquals(typed[1], StandInServer.feedback.get(0).get("message"));
        assertEquals(typed[2], StandInServer.feedback.get(0).get("email"));
    }

    /**
     * Depth-first walk that gathers EditTexts in child order and does not look inside an EditText.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
