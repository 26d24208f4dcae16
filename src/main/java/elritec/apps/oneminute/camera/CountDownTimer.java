/*
 * Counts down from a whole number of seconds on the thread whose Looper the Handler is bound to,
 * reporting the remaining seconds to a listener about every 50 ms. start posts a message that
 * records the start time and begins a chain of self-rescheduling update messages; stop only sets a
 * flag that the next update sees, ending the chain. Remaining time is always computed from the
 * wall clock against the recorded start, so late messages do not add up drift.
 */
package elritec.apps.oneminute.camera;

import android.os.Handler;
import android.os.Message;

/**
 * Restart-able count down timer. Can be started/stopped repeatedly
 */
public class CountDownTimer {
    private static final int MSG_START_TIMER = 0;
    private static final int MSG_RESTART_TIMER = 1;
    private static final int MSG_UPDATE_TIMER = 2;

    private static final int REFRESH_TIME_MILLIS = 50;

    private double initialSec;
    private long timerStartedMillis;
    private boolean stopRequested;
    private boolean isRunning;
    private TimerUpdateListener mTimerUpdateListener;
    /**
     * Created on the thread that constructs the timer, so that thread needs a Looper and all
     * updates run on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_START_TIMER:
                    // Falls through into MSG_RESTART_TIMER: a start resets the clock and then does
                    // a restart's work, whereas MSG_RESTART_TIMER alone resumes without resetting
                    // the start time.
                    timerStartedMillis = System.currentTimeMillis();
                case MSG_RESTART_TIMER:
                    isRunning = true;
                    stopRequested = false;
                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    break;
                case MSG_UPDATE_TIMER:
                    // stopRequested is true separately from isRUnning, just in case we call stop while stopping
                    if (!stopRequested && isRunning) {
                        long timePassedMillis = System.currentTimeMillis() - timerStartedMillis;
                        // Example: initialSec 60 with 1250 ms passed gives (60000 - 1250) / 1000 =
                        // 58.75.
                        double remainingSec = (initialSec * 1000L - timePassedMillis) / 1000.0;

                        if (mTimerUpdateListener != null) {
                            mTimerUpdateListener.onTimerUpdate(remainingSec);
                        }

                        // The listener gets one last value at or below zero before the chain
                        // stops.
                        if (remainingSec > 0) {
                            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_TIME_MILLIS);
                        } else {
                            isRunning = false;
                        }
                    } else {
                        // A stop consumes the flag and ends the chain without a final listener
                        // call.
                        stopRequested = false;
                        isRunning = false;
                    }
                    break;
            }
        }
    };

    public CountDownTimer(int initialSec) {
        this.initialSec = initialSec;
    }

    public void start() {
        mHandler.sendEmptyMessage(MSG_START_TIMER);
    }

    public void stop() {
        if (isRunning) {
            stopRequested = true;
        }
    }

    /**
     * Reads the wall clock, not the message state, so it turns true once the time has elapsed even
     * after stop; before any start, timerStartedMillis is 0 and the result is true.
     */
    public boolean isOver() {
        long timePassedMillis = System.currentTimeMillis() - timerStartedMillis;
        return initialSec * 1000L < timePassedMillis;
    }

    public double getRemainingSec() {
        long timePassedMillis = System.currentTimeMillis() - timerStartedMillis;
        return (initialSec * 1000L - timePassedMillis) / 1000.0;
    }

    public void setTimerUpdateListener(TimerUpdateListener timerUpdateListener) {
        this.mTimerUpdateListener = timerUpdateListener;
    }

    public interface TimerUpdateListener {
        void onTimerUpdate(double updatedSec);
    }
}
