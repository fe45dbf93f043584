// Replaces the TodayStepCounter library (not served by any registry here): the foreground service that
// counts today's steps from the phone's step counter sensor and answers them to whoever binds it.
package com.today.step.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;

public class TodayStepService extends Service {

    // settings of the next start, written by the page's initStep
    public static boolean sEnableStepCount = true;
    public static String sChannelName;
    public static String sContentTitle;
    public static String sContentText;
    public static String sTicker;
    public static Bitmap sLargeIconBitmap;

    private static final String CHANNEL_ID = "today_step_channel";
    private static final int NOTIFICATION_ID = 1;

    private final TodayStepCounter mStepCounter = new TodayStepCounter();
    private SensorManager mSensorManager;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, sChannelName, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(sContentTitle)
                .setContentText(sContentText)
                .setTicker(sTicker)
                .setLargeIcon(sLargeIconBitmap)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        mSensorManager = getSystemService(SensorManager.class);
        if (sEnableStepCount) {
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            mSensorManager.registerListener(mStepCounter, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ISportStepInterface.Stub() {
            @Override
            public int getCurrentTimeSportStep() {
                return mStepCounter.getCurrentStep();
            }
        };
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(mStepCounter);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
