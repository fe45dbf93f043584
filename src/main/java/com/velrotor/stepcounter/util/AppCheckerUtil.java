/*
 * Static helpers that ask the system about the app's own package and open system settings pages
 * for it. They report whether its notifications are on and whether it is exempt from battery
 * optimizations. The two page-opening methods share one private helper that builds the intent.
 */
package com.velrotor.stepcounter.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class AppCheckerUtil {

    public static boolean areNotificationsEnabled(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }

    public static void goSelfSetting(Context context) {
        startForOwnPackage(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        startForOwnPackage(context, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    //打开本应用包名对应的系统设置页
    private static void startForOwnPackage(Context context, String action) {
        // Both settings actions read the app from this "package:" data Uri.
        Intent intent = new Intent(action, Uri.parse("package:" + context.getPackageName()));
        // This flag is needed because the context may be the application rather than an activity,
        // and starting an activity from such a context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
