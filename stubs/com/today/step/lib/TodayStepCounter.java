// Replaces the TodayStepCounter library (not served by any registry here): turns the step counter sensor's
// running total since the phone started into today's steps.
package com.today.step.lib;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.time.LocalDate;

public class TodayStepCounter implements SensorEventListener {

    // set to start today's count again from the next total the sensor reports
    public static boolean sClearStep = false;

    private int mStartTotal = -1;
    private int mLastTotal = 0;
    private LocalDate mDay;
    private int mTodayStep = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        int total = (int) event.values[0];
        LocalDate today = LocalDate.now();
        // first total, a new day, a restarted phone or a clear: today's count starts from this total
        if (mStartTotal < 0 || !today.equals(mDay) || total < mLastTotal || sClearStep) {
            mStartTotal = total;
            mDay = today;
            sClearStep = false;
        }
        mLastTotal = total;
        mTodayStep = total - mStartTotal;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public int getCurrentStep() {
        return mTodayStep;
    }
}
