/*
 * Runs the step counter module once through its whole life under Robolectric and prints every
 * answer its callbacks get. It adds a step counter sensor, runs initStep, then creates
 * TodayStepService by hand and hands its binder to each connection the module bound. Sensor totals
 * from the steps property are then fed in. After that come the query, clear, stop, settings and
 * destroy calls, with the recorded activities and stopped service printed.
 */
package com.velrotor.stepcounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.today.step.lib.TodayStepService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The start: does the uni-app host's and Android's part around StepCounterModule under Robolectric and prints
 * what a page's script would get. mvn -q test -Dtest=StepCounterExample [-Doptions='{...}'] [-Dsteps=1000,1012]
 */
@RunWith(RobolectricTestRunner.class)
public class StepCounterExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // Robolectric's sensor manager lists no step counter until one is added, and
        // getDefaultSensor gives null for a missing type.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        StepCounterModule module = new StepCounterModule();
        // Both instance fields point at one instance, so the module has a context whichever one it
        // reads.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(app);
        String options = System.getProperty("options");
        module.initStep(null == options ? null : JSON.parseObject(options));
        // Idles the main looper so work that initStep posted runs before the service is built.
        shadowOf(Looper.getMainLooper()).idle();
        // Creating the service runs its onCreate, which reads the settings initStep left in its
        // statics; passing the binder to each connection does Android's part of binding.
        IBinder binder = Robolectric.buildService(TodayStepService.class).create().get().onBind(null);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, TodayStepService.class), binder);
        }

        UniJSCallback printer = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("step callback: " + data);
            }
        };
        module.setStepCallback(printer);
        module.startStepCounter();
        // An unset property splits into one empty string, which the isEmpty check skips; each
        // value is a running sensor total, so 1000,1012 counts 12 steps.
        for (String total : System.getProperty("steps", "").split(",")) {
            if (!total.isEmpty()) {
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(new float[]{Float.parseFloat(total)}).build());
                // Advances main-looper time after each event so that delayed work from the module
                // runs before the next total.
                ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            }
        }

        System.out.println("queryStepCounter:");
        module.queryStepCounter(printer);
        module.clearStepNumber();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("queryStepCounter after clearStepNumber:");
        module.queryStepCounter(printer);
        module.stopStepCounter();

        System.out.println("areNotificationsEnabled: " + module.areNotificationsEnabled());
        System.out.println("isIgnoringBatteryOptimizations: " + module.isIgnoringBatteryOptimizations());
        module.requestIgnoreBatteryOptimizations();
        // getNextStartedActivity removes the intent it returns, so each print shows the activity
        // just started.
        System.out.println("requestIgnoreBatteryOptimizations started: " + shadowOf(app).getNextStartedActivity());
        module.openSetting();
        System.out.println("openSetting started: " + shadowOf(app).getNextStartedActivity());

        module.destroyStep();
        System.out.println("destroyStep stopped: " + shadowOf(app).getNextStoppedService());
    }
}
