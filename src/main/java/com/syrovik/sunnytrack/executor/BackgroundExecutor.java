/*
 * Runs sun calculations on one dedicated worker thread and hands each result back on the main
 * thread. Callers signal work with wakeUp, and the worker then pulls the request from the
 * callback. Several wake-ups that arrive before the worker runs collapse into one calculation of
 * whatever request is current at that moment.
 */
package com.syrovik.sunnytrack.executor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.model.SunCalcResult;

public class BackgroundExecutor implements Runnable {

  private static final String TAG = BackgroundExecutor.class.getSimpleName();

  private final SunCalculator processor = new SunCalculator();

  private final Thread thread = new Thread(this);
  private final Callback callback;

  private final Handler handler = new Handler(Looper.getMainLooper());

  public BackgroundExecutor(Callback callback) {
    this.callback = callback;
    // Starting the thread here works because every field initializer, including the lock declared
    // further down, has already run before the constructor body.
    thread.start();
  }

  private void processRequest() {
    final SunCalcResult.CalcParams request = callback.nextRequest();
    if (request == null) {
      Log.d(TAG, "executor: request is null");
      return;
    }
    final SunCalcResult result = processor.calculate(request);
    if (result == null) {
      Log.e(TAG, "executor: result is null");
      return;
    }
    // send and consume the result
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {
              // Exceptions from the consumer are caught and printed, so a delivery failure does
              // not escape into the main thread's message loop.
              callback.deliverResult(result);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
  }

  public void destroy() {
    Log.d(TAG, "destroy()");
    // A waiting worker returns from the InterruptedException; a calculating worker sees the
    // interrupt at the next loop check.
    thread.interrupt();
  }

  public void wakeUp() {
    synchronized (lock) {
      hasPending = true;
      lock.notify();
    }
  }

  private final Object lock = new Object();

  private boolean hasPending = false;

  @Override
  public void run() {
    Log.d(TAG, "Thread starting");
    while (!Thread.interrupted()) {
      synchronized (lock) {
        while (!hasPending)
          try {
            lock.wait();
          } catch (InterruptedException e) {
            Log.d(TAG, "Thread interrupted (A)");
            return;
          }
        hasPending = false;
      }
      processRequest();
    }
    Log.d(TAG, "Thread interrupted (B)");
  }

  public interface Callback {
    SunCalcResult.CalcParams nextRequest();

    void deliverResult(SunCalcResult result);
  }
}
