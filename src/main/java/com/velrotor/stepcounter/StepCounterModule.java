/*
 * Exposes the step counter to uni-app script. The permission and battery-optimization methods
 * delegate to AppCheckerUtil. initStep copies the notification options into static fields of
 * TodayStepService before asking the manager to start the service. The other methods forward to
 * the StepCounterManager singleton. The clear flag set here is read by both the manager's poll
 * loop and its query.
 */
package com.velrotor.stepcounter;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.today.step.lib.TodayStepCounter;
import com.today.step.lib.TodayStepService;
import com.velrotor.stepcounter.util.AppCheckerUtil;
import com.velrotor.stepcounter.util.ConvertUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class StepCounterModule extends UniModule {

    @UniJSMethod(uiThread = false)
    public boolean areNotificationsEnabled() {
        return AppCheckerUtil.areNotificationsEnabled(mWXSDKInstance.getContext());
    }

    @UniJSMethod
    public void openSetting() {
        AppCheckerUtil.goSelfSetting(mWXSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public boolean isIgnoringBatteryOptimizations() {
        // Devices below Android 6.0 (M) report true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppCheckerUtil.isIgnoringBatteryOptimizations(mWXSDKInstance.getContext());
        }
        return true;
    }

    @UniJSMethod
    public void requestIgnoreBatteryOptimizations() {
        // Below Android 6.0 (M) this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppCheckerUtil.requestIgnoreBatteryOptimizations(mWXSDKInstance.getContext());
        }
    }

    @UniJSMethod
    public void initStep(JSONObject options) {
        // With null options, or with a key left out, the service's current static values stay as
        // they are.
        if (null != options) {
            if (options.containsKey("enable")) {
                TodayStepService.sEnableStepCount = options.getBooleanValue("enable");
            }
            if (options.containsKey("channelName")) {
                TodayStepService.sChannelName = options.getString("channelName");
            }
            if (options.containsKey("contentTitle")) {
                TodayStepService.sContentTitle = options.getString("contentTitle");
            }
            if (options.containsKey("contentText")) {
                TodayStepService.sContentText = options.getString("contentText");
            }
            if (options.containsKey("ticker")) {
                TodayStepService.sTicker = options.getString("ticker");
            }

            if (options.containsKey("largeIcon")) {
                String largeIcon = options.getString("largeIcon");
                TodayStepService.sLargeIconBitmap = ConvertUtil.convertToBitmap(largeIcon);
            }
        }
        // The manager's initStep returns early once the service is started, so options passed on a
        // later call do not restart it.
        StepCounterManager.getInstance(mUniSDKInstance.getContext()).initStep(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void setStepCallback(UniJSCallback callback) {
        StepCounterManager.getInstance(mUniSDKInstance.getContext()).setStepCounterCallback(callback);
    }

    @UniJSMethod
    public void startStepCounter() {
        StepCounterManager.getInstance(mUniSDKInstance.getContext()).startStepCounter();
    }

    @UniJSMethod
    public void stopStepCounter() {
        StepCounterManager.getInstance(mUniSDKInstance.getContext()).stopStepCounter();
    }

    @UniJSMethod
    public void queryStepCounter(UniJSCallback callback) {
        // The manager's query also notifies the stored step callback, if one is set, so both
        // callbacks may get the same result; this one is invoked a single time.
        JSONObject result = StepCounterManager.getInstance(mUniSDKInstance.getContext()).queryStepCounter();
        if (null != callback) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void clearStepNumber() {
        // Only sets the flag; while it is set, both polling and queries report 0 steps.
        TodayStepCounter.sClearStep = true;
    }

    @UniJSMethod
    public void destroyStep() {
        // Stops polling, then stops and unbinds the service; the singleton remains, so a later
        // initStep starts the service again.
        StepCounterManager.getInstance(mUniSDKInstance.getContext()).destroyStep(mUniSDKInstance.getContext());
    }
}
