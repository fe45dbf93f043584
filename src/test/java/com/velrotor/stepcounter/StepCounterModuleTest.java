/*
 * Checks StepCounterModule under Robolectric, with the step library and uni-app host classes taken
 * from stubs. setUp resets the static state those classes keep between tests, adds a step counter
 * sensor and gives the module an instance. The helpers do Android's part. initStep creates the
 * service and hands its binder to the bound connections. walk feeds running sensor totals with
 * main-looper time after each. Recorder collects callback answers, kept apart as one-shot and
 * kept-alive calls.
 */
package com.velrotor.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.today.step.lib.TodayStepCounter;
import com.today.step.lib.TodayStepService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class StepCounterModuleTest {

    // a 3 x 2 PNG
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR42mP4z8AAQQxwFgBB0gX7b/EWxwAAAABJRU5ErkJggg==";

    /**
     * Casts every answer to JSONObject, so an answer of any other type fails the test with
     * ClassCastException.
     */
    private static class Recorder implements UniJSCallback {
        final List<JSONObject> invoked = new ArrayList<>();
        final List<JSONObject> keptAlive = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            invoked.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            keptAlive.add((JSONObject) data);
        }
    }

    private Application app;
    private SensorManager sensorManager;
    private StepCounterModule module;
    /**
     * JUnit 4 builds a new test object for each test, so these lists start empty every time.
     */
    private final Recorder steps = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a single test, so each is put back here; the private singleton is
        // reached by reflection and nulled so the module builds a fresh manager.
        Field instance = StepCounterManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StepCounterManager.sApplication = null;
        TodayStepCounter.sClearStep = false;
        // Earlier tests may have turned counting off or set a large icon through initStep's
        // options, so both go back to their defaults.
        TodayStepService.sEnableStepCount = true;
        TodayStepService.sLargeIconBitmap = null;

        app = RuntimeEnvironment.getApplication();
        sensorManager = app.getSystemService(SensorManager.class);
        // The sensor must exist before the service registers its listener, since the shadow sensor
        // manager starts with none.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        module = new StepCounterModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(app);
    }

    // initStep as the page calls it, then Android's part: the service is created and its binder handed on
    private TodayStepService initStep(JSONObject options) {
        module.initStep(options);
        // Idles the main looper so work that initStep posted runs before the service is built.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService, so the service is created here; its onCreate
        // builds the foreground notification and sensor listener from the statics initStep wrote.
        TodayStepService service = Robolectric.buildService(TodayStepService.class).create().get();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // onBind is called once per connection, and each call in the stub returns a new
            // binder.
            connection.onServiceConnected(new ComponentName(app, TodayStepService.class), service.onBind(null));
        }
        return service;
    }

    /**
     * Each value is the sensor's running total, not a step count: walk(1000, 1012) gives 12 steps
     * because the first total becomes the day's start.
     */
    private void walk(int... totals) {
        for (int total : totals) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER))
                    .setValues(new float[]{total}).build());
            // The 600 ms of main-looper time after each event lets delayed work run before the
            // next total; the step callback tests depend on it.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Reads the first one-shot answer of a fresh Recorder; an answer without numberOfSteps gives 0
     * from getIntValue.
     */
    private int queriedSteps() {
        Recorder query = new Recorder();
        module.queryStepCounter(query);
        return query.invoked.get(0).getIntValue("numberOfSteps");
    }

    private void startStepCounting() {
        initStep(null);
        module.setStepCallback(steps);
        module.startStepCounter();
    }

    /**
     * Every text option must reach the foreground notification, and the channel name is looked up
     * through the channel id the notification carries.
     */
    @Test
    public void initStepPutsOptionsOnTheForegroundNotificationAndStartsAndBindsTheService() {
        JSONObject options = new JSONObject();
        options.put("channelName", "Steps");
        options.put("contentTitle", "Today");
        options.put("contentText", "Walking");
        options.put("ticker", "Counting");
        Notification notification = shadowOf(initStep(options)).getLastForegroundNotification();

        assertEquals("Today", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Walking", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Counting", notification.tickerText.toString());
        assertEquals("Steps", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName().toString());
        assertEquals(new ComponentName(app, TodayStepService.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * Null and empty options must not throw, and after two initStep calls there is still one bound
     * connection with counting left on.
     */
    @Test
    public void initStepAcceptsNullOptionsAndMissingKeys() {
        module.initStep(null);
        module.initStep(new JSONObject());
        assertTrue(TodayStepService.sEnableStepCount);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * With enable false the service registers no sensor listener, so the totals never reach the
     * counter and the query answers 0.
     */
    @Test
    public void disabledStepCountCountsNothing() {
        JSONObject options = new JSONObject();
        options.put("enable", false);
        initStep(options);
        walk(1000, 1012);
        assertEquals(0, queriedSteps());
    }

    /**
     * The check runs once with a data-URI prefix and once without. The decoded 3 x 2 bitmap must
     * become the service's static icon and match the notification's large icon pixel for pixel.
     */
    @Test
    public void largeIconBecomesTheNotificationsLargeIconWithOrWithoutPrefix() {
        for (String prefix : new String[]{"data:image/png;base64,", ""}) {
            JSONObject options = new JSONObject();
            options.put("largeIcon", prefix + PNG);
            Bitmap largeIcon = shadowOf(initStep(options)).getLastForegroundNotification().getLargeIcon().getBitmap();

            assertEquals(3, TodayStepService.sLargeIconBitmap.getWidth());
            assertEquals(2, TodayStepService.sLargeIconBitmap.getHeight());
            assertTrue(largeIcon.sameAs(TodayStepService.sLargeIconBitmap));
        }
    }

    /**
     * Totals 1000, 1012 and 1012 give 0, 12 and 12 steps, so the number changes once and one
     * kept-alive answer comes. It is expected to carry 7.2 distance and 447.552 calorie, which
     * works out to 0.6 and 37.296 per step.
     */
    @Test
    public void stepCallbackGetsStepsDistanceAndCalorieOnlyWhenTheNumberChanges() {
        startStepCounting();
        walk(1000, 1012, 1012);

        assertEquals(1, steps.keptAlive.size());
        JSONObject result = steps.keptAlive.get(0);
        assertEquals(12, result.getIntValue("numberOfSteps"));
        assertEquals(7.2, result.getDoubleValue("distance"), 1e-4);
        assertEquals(447.552, result.getDoubleValue("calorie"), 1e-3);
    }

    /**
     * The 1030 total after stopStepCounter brings no answer, so the only one is still the answer
     * for 12 steps.
     */
    @Test
    public void stopStepCounterEndsTheCallbacks() {
        startStepCounting();
        walk(1000, 1012);
        module.stopStepCounter();
        walk(1030);
        assertEquals(1, steps.keptAlive.size());
    }

    /**
     * Before initStep the query answers an empty object. After 12 steps, a query with a callback
     * and a query with null each also answer the step callback. That gives two kept-alive answers,
     * and the first equals the query's own.
     */
    @Test
    public void queryStepCounterAnswersTheCallbackAndTheStepCallback() {
        Recorder query = new Recorder();
        module.queryStepCounter(query);
        assertTrue(query.invoked.get(0).isEmpty());

        initStep(null);
        module.setStepCallback(steps);
        walk(1000, 1012);
        module.queryStepCounter(query);
        module.queryStepCounter(null);

        assertEquals(12, query.invoked.get(1).getIntValue("numberOfSteps"));
        assertEquals(query.invoked.get(1), steps.keptAlive.get(0));
        assertEquals(2, steps.keptAlive.size());
    }

    /**
     * Clearing after 12 steps answers 0 at once. The next total, 1030, only becomes the new start,
     * so the count stays 0. Then 1035 gives 1035 - 1030 = 5.
     */
    @Test
    public void clearStepNumberStartsTheCountAgainAtTheNextTotal() {
        initStep(null);
        walk(1000, 1012);
        module.clearStepNumber();
        assertEquals(0, queriedSteps());
        walk(1030);
        assertEquals(0, queriedSteps());
        walk(1035);
        assertEquals(5, queriedSteps());
    }

    /**
     * The 1030 total after destroyStep brings no answer, the service is recorded as stopped and
     * its connection as unbound.
     */
    @Test
    public void destroyStepStopsRefreshingAndStopsAndUnbindsTheService() {
        startStepCounting();
        walk(1000, 1012);
        module.destroyStep();
        walk(1030);

        assertEquals(1, steps.keptAlive.size());
        assertEquals(new ComponentName(app, TodayStepService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * clearStartedServices drops the first start, so getNextStartedService can only show the
     * second. Totals 2000 and 2005 then give 5 steps, and that answer reaches the step callback
     * set before destroyStep.
     */
    @Test
    public void initStepAfterDestroyStepStartsAndBindsTheServiceAgain() {
        startStepCounting();
        walk(1000, 1012);
        module.destroyStep();
        shadowOf(app).clearStartedServices();

        initStep(null);
        module.startStepCounter();
        walk(2000, 2005);

        assertEquals(new ComponentName(app, TodayStepService.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(5, steps.keptAlive.get(steps.keptAlive.size() - 1).getIntValue("numberOfSteps"));
    }

    @Test
    public void areNotificationsEnabledAnswersAsTheSystemSays() {
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(module.areNotificationsEnabled());
        shadowOf(notificationManager).setNotificationsEnabled(true);
        assertTrue(module.areNotificationsEnabled());
    }

    /**
     * The shadow answers per package, so this also checks that the module asks about the app's own
     * package name.
     */
    @Test
    public void isIgnoringBatteryOptimizationsAnswersAsTheSystemSaysForTheAppsPackage() {
        PowerManager powerManager = app.getSystemService(PowerManager.class);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(module.isIgnoringBatteryOptimizations());
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertFalse(module.isIgnoringBatteryOptimizations());
    }

    /**
     * Both settings actions must target the app's own "package:" Uri and carry
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void assertStartedForOwnPackage(String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openSettingStartsTheAppsOwnSettingsPage() {
        module.openSetting();
        assertStartedForOwnPackage(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    @Test
    public void requestIgnoreBatteryOptimizationsAsksForTheAppsPackage() {
        module.requestIgnoreBatteryOptimizations();
        assertStartedForOwnPackage(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }
}
