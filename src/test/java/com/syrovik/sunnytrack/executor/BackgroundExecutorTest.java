/*
 * Tests how BackgroundExecutor runs its worker passes. A fake Callback blocks each pass inside
 * nextRequest until the test puts an answer in a queue, so the test decides when a pass gets its
 * request and can wake the executor in between. Results must arrive on the main thread, so the
 * test idles the main looper while it polls for them. The cases cover wake-ups that collapse into
 * one extra pass, a null request, and destroy.
 */
package com.syrovik.sunnytrack.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.syrovik.sunnytrack.model.SunCalcResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundExecutorTest {
    /**
     * Sentinel answer that makes nextRequest return null, because a LinkedBlockingQueue cannot
     * hold null.
     */
    private static final Object NO_REQUEST = new Object();
    /**
     * Released once each time a pass asks for its request, so acquiring a permit counts one
     * started pass.
     */
    private final Semaphore passStarted = new Semaphore(0);
    /** The host's answers, one per pass, given when the pass asks for its request. */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /**
     * Written only on the main thread, as deliverResult asserts, and read after the main looper
     * has been idled.
     */
    private final List<SunCalcResult> delivered = new ArrayList<>();

    private final BackgroundExecutor executor = new BackgroundExecutor(new BackgroundExecutor.Callback() {
        @Override
        public SunCalcResult.CalcParams nextRequest() {
            passStarted.release();
            try {
                // The worker's pass blocks here until the test answers; an interrupt while it
                // waits returns null, the same as NO_REQUEST.
                Object answer = answers.take();
                return answer == NO_REQUEST ? null : (SunCalcResult.CalcParams) answer;
            } catch (InterruptedException e) {
                return null;
            }
        }

        @Override
        public void deliverResult(SunCalcResult result) {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            delivered.add(result);
        }
    });

    /**
     * Fixed place, date and UTC zone, with only the hour varying, so the hour of a result shows
     * which request its pass used.
     */
    private static SunCalcResult.CalcParams at(int hour) {
        return new SunCalcResult.CalcParams(51.5, -0.1, 2024, 2, 20, hour, 0, TimeZone.getTimeZone("UTC"), false);
    }

    /**
     * If a pass were due, it would start within this 300 ms window; false means none did.
     */
    private boolean passStarts() throws InterruptedException {
        return passStarted.tryAcquire(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and idles the main looper each round so posted
     * deliveries run; then it requires exactly count results.
     */
    private void awaitDeliveries(int count) throws InterruptedException {
        for (int i = 0; i < 500 && delivered.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, delivered.size());
    }

    @Test
    public void wakeUpsDuringAPassCollapseIntoOneMorePassThatTakesTheNewestRequest() throws Exception {
        executor.wakeUp();
        assertTrue(passStarted.tryAcquire(10, TimeUnit.SECONDS));
        // While the first pass waits for its request, the host is woken three more times.
        executor.wakeUp();
        executor.wakeUp();
        executor.wakeUp();
        answers.put(at(10));
        assertTrue("one more pass", passStarted.tryAcquire(10, TimeUnit.SECONDS));
        answers.put(at(11));
        // Once the follow-up pass has its answer, no pending wake-up is left, so no third pass may
        // start.
        assertFalse("no third pass", passStarts());

        // Each pass computed what the host gave when the pass asked; results come on the main thread.
        awaitDeliveries(2);
        assertEquals(10, delivered.get(0).getParams().hour);
        assertEquals(11, delivered.get(1).getParams().hour);
        // The sun position must be the same object found at index 10 × 60 = 600 in the day's
        // points, the minute of the day for 10:00.
        assertEquals(10 * 60, delivered.get(0).getDayTimes().getPoints().indexOf(delivered.get(0).getSunPosition()));
        executor.destroy();
    }

    @Test
    public void noRequestGivesNoResultAndDestroyEndsTheWorker() throws Exception {
        executor.wakeUp();
        assertTrue(passStarted.tryAcquire(10, TimeUnit.SECONDS));
        // This pass gets no request and must deliver nothing; the next wakeUp must still start a
        // pass.
        answers.put(NO_REQUEST);
        executor.wakeUp();
        assertTrue("the worker goes on after an empty request", passStarted.tryAcquire(10, TimeUnit.SECONDS));
        answers.put(at(12));
        awaitDeliveries(1);
        assertEquals(12, delivered.get(0).getParams().hour);

        // The waiting worker ends; a wake-up after that starts nothing.
        executor.destroy();
        // Gives the destroyed worker time to end before the last wakeUp, which must then start no
        // pass.
        Thread.sleep(100);
        executor.wakeUp();
        assertFalse("a destroyed executor does no more passes", passStarts());
    }
}
