/*
 * Bridges the Flutter UI and a home-screen widget through one method channel. Calls from Dart
 * arrive in handleMethodCall, which can store chart strings in shared preferences, refresh or pin
 * BaziWidgetProvider widgets, or hand an APK to the system installer; each call is answered with
 * success(true), an error code or notImplemented. Calls from native code to Dart go out on the
 * stored channel field, which stays null until configureFlutterEngine runs. Intents with the
 * update action or the widget-click extra trigger those calls 500 ms later. The activity also pins
 * its resources to the device's stable density and draws edge to edge.
 */
package com.tellevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One activity holds both channel sides and the widget-refresh logic; the static helpers take the
 * activity as an argument so lambdas and callbacks can call them.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * The outgoing channel and the handler channel both use this name, so both reach the same Dart
     * channel; the Dart side has to use the same string.
     */
    @NotNull
    public final String channelName = "com.tellevia.app/widget";
    /**
     * Every key that saveWidgetData writes goes into this one preferences file, opened with mode 0
     * (private).
     */
    @NotNull
    public final String prefsName = "bazi_widget_prefs";
    /**
     * Set in configureFlutterEngine and never cleared here; the push methods treat null as an
     * engine that is not ready, and then either fall back or only log.
     */
    @Nullable
    public MethodChannel channel;

    /**
     * Entry point for UpdateResultCallback: however Dart answers, the widgets are redrawn from
     * whatever is stored in preferences at that moment.
     */
    public static final void onUpdateResultDone(MainActivity activity) {
        activity.updateAllWidgets();
    }

    /**
     * Switches on the hash of the method name, then confirms with equals, so a different name with
     * the same hash breaks out of the switch. A null method, an unknown name or such a hash match
     * all end at notImplemented; every matched branch returns from its own try or catch and never
     * reaches that call.
     */
    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method.hashCode()) {
                case -2065784469:
                    if (method.equals("saveWidgetData")) {
                        try {
                            // An absent list argument becomes emptyList() and an absent string
                            // becomes "". saveWidgetData then skips lists with fewer than four
                            // entries. lunarDate is passed as is and may be null. An argument of
                            // the wrong type throws ClassCastException, which is reported as
                            // SAVE_ERROR.
                            activity.saveWidgetData(call.argument("baziGanZhi") == null ? CollectionsKt.emptyList() : (List) call.argument("baziGanZhi"), call.argument("baziGanShiShen") == null ? CollectionsKt.emptyList() : (List) call.argument("baziGanShiShen"), call.argument("baziZhiShiShen") == null ? CollectionsKt.emptyList() : (List) call.argument("baziZhiShiShen"), call.argument("daYunGanZhi") == null ? "" : (String) call.argument("daYunGanZhi"), call.argument("daYunGanShiShen") == null ? "" : (String) call.argument("daYunGanShiShen"), call.argument("daYunZhiShiShen") == null ? "" : (String) call.argument("daYunZhiShiShen"), call.argument("liuGanZhi") == null ? CollectionsKt.emptyList() : (List) call.argument("liuGanZhi"), call.argument("liuGanShiShen") == null ? CollectionsKt.emptyList() : (List) call.argument("liuGanShiShen"), call.argument("liuZhiShiShen") == null ? CollectionsKt.emptyList() : (List) call.argument("liuZhiShiShen"), (String) call.argument("lunarDate"));
                            result.success(true);
                            return;
                        } catch (Exception e2) {
                            Log.e("MainActivity", "保存widget数据失败", e2);
                            result.error("SAVE_ERROR", e2.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case -1239900042:
                    if (method.equals("requestAddWidget")) {
                        try {
                            activity.requestAddWidget();
                            result.success(true);
                            return;
                        } catch (Exception e3) {
                            Log.e("MainActivity", "请求添加widget失败", e3);
                            result.error("REQUEST_ERROR", e3.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case -836303763:
                    if (method.equals("updateWidget")) {
                        try {
                            activity.updateAllWidgets();
                            result.success(true);
                            return;
                        } catch (Exception e4) {
                            Log.e("MainActivity", "更新widget失败", e4);
                            result.error("UPDATE_ERROR", e4.getMessage(), null);
                            return;
                        }
                    }
                    break;
                case 900412033:
                    if (method.equals("installApk")) {
                        try {
                            // A filePath that is not a String throws ClassCastException, which the
                            // catch below reports as INSTALL_ERROR.
                            String filePath = (String) call.argument("filePath");
                            // Null and "" both give INVALID_PATH; a well-formed path to a file
                            // that does not exist gives FILE_NOT_FOUND instead.
                            if (filePath != null && filePath.length() != 0) {
                                File file = new File(filePath);
                                if (file.exists()) {
                                    // The authority is the package name plus ".fileprovider". If
                                    // the file lies outside the paths that provider shares,
                                    // getUriForFile throws IllegalArgumentException and the call
                                    // reports INSTALL_ERROR.
                                    Uri contentUri = FileProvider.getUriForFile(activity,
                                            activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                    // The grant lets the
                                    // installer read the content URI.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // Needed because the installer is started from this activity
                                    // into its own task; success(true) only means the installer
                                    // was started, not that the package was installed.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                    result.success(true);
                                    return;
                                }
                                result.error("FILE_NOT_FOUND", "APK file does not exist at " + filePath, null);
                                return;
                            }
                            result.error("INVALID_PATH", "File path is null or empty", null);
                            return;
                        } catch (Exception e5) {
                            Log.e("MainActivity", "调用系统安装器失败", e5);
                            result.error("INSTALL_ERROR", e5.getMessage(), null);
                            return;
                        }
                    }
                    break;
            }
        }
        result.notImplemented();
    }

    @Override
    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        // This instance is kept for native-to-Dart invokeMethod calls. The handler is set on a
        // second instance with the same messenger and name, so incoming calls reach
        // handleMethodCall while outgoing calls use this field.
        this.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName).setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }

    /**
     * Writes on the calling thread. Each list group is written only when it has at least four
     * entries, and only the first four are used; a shorter list leaves the earlier stored values
     * under those keys. For example, a baziGanZhi of three items leaves bazi_year through
     * bazi_hour unchanged, while a list of five writes items 0 to 3 and drops the fifth.
     */
    public final void saveWidgetData(List<String> baziGanZhi, List<String> baziGanShiShen, List<String> baziZhiShiShen, String daYunGanZhi, String daYunGanShiShen, String daYunZhiShiShen, List<String> liuGanZhi, List<String> liuGanShiShen, List<String> liuZhiShiShen, String lunarDate) {
        SharedPreferences prefs = getSharedPreferences(this.prefsName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (baziGanZhi.size() >= 4) {
            editor.putString("bazi_year", baziGanZhi.get(0));
            editor.putString("bazi_month", baziGanZhi.get(1));
            editor.putString("bazi_day", baziGanZhi.get(2));
            editor.putString("bazi_hour", baziGanZhi.get(3));
        }
        if (baziGanShiShen.size() >= 4) {
            editor.putString("bazi_year_gan_shishen", baziGanShiShen.get(0));
            editor.putString("bazi_month_gan_shishen", baziGanShiShen.get(1));
            editor.putString("bazi_day_gan_shishen", baziGanShiShen.get(2));
            editor.putString("bazi_hour_gan_shishen", baziGanShiShen.get(3));
        }
        if (baziZhiShiShen.size() >= 4) {
            editor.putString("bazi_year_zhi_shishen", baziZhiShiShen.get(0));
            editor.putString("bazi_month_zhi_shishen", baziZhiShiShen.get(1));
            editor.putString("bazi_day_zhi_shishen", baziZhiShiShen.get(2));
            editor.putString("bazi_hour_zhi_shishen", baziZhiShiShen.get(3));
        }
        // The three dayun strings are written every time, so an absent argument, which
        // handleMethodCall turns into "", overwrites the stored value with an empty string.
        editor.putString("dayun_ganzhi", daYunGanZhi);
        editor.putString("dayun_gan_shishen", daYunGanShiShen);
        editor.putString("dayun_zhi_shishen", daYunZhiShiShen);
        if (liuGanZhi.size() >= 4) {
            editor.putString("liu_year", liuGanZhi.get(0));
            editor.putString("liu_month", liuGanZhi.get(1));
            editor.putString("liu_day", liuGanZhi.get(2));
            editor.putString("liu_hour", liuGanZhi.get(3));
        }
        if (liuGanShiShen.size() >= 4) {
            editor.putString("liu_year_gan_shishen", liuGanShiShen.get(0));
            editor.putString("liu_month_gan_shishen", liuGanShiShen.get(1));
            editor.putString("liu_day_gan_shishen", liuGanShiShen.get(2));
            editor.putString("liu_hour_gan_shishen", liuGanShiShen.get(3));
        }
        if (liuZhiShiShen.size() >= 4) {
            editor.putString("liu_year_zhi_shishen", liuZhiShiShen.get(0));
            editor.putString("liu_month_zhi_shishen", liuZhiShiShen.get(1));
            editor.putString("liu_day_zhi_shishen", liuZhiShiShen.get(2));
            editor.putString("liu_hour_zhi_shishen", liuZhiShiShen.get(3));
        }
        // Unlike the dayun strings, a null or empty lunarDate keeps the previously stored
        // lunar_date.
        if (lunarDate != null && lunarDate.length() > 0) {
            editor.putString("lunar_date", lunarDate);
        }
        // commit blocks until the write finishes and returns whether it succeeded. A false result
        // is only logged, so Dart still receives success(true), and no widget is redrawn here;
        // that takes a separate updateWidget call.
        boolean saveSuccess = editor.commit();
        if (saveSuccess) {
            Log.d("MainActivity", "Widget数据已保存成功");
            Log.d("MainActivity", "保存的八字四柱: " + baziGanZhi);
            Log.d("MainActivity", "保存的大运: " + daYunGanZhi);
            Log.d("MainActivity", "保存的流年流月流日流时: " + liuGanZhi);
        } else {
            Log.e("MainActivity", "Widget数据保存失败");
        }
    }

    /**
     * Reads the ids of every placed BaziWidgetProvider widget and redraws each one through the
     * provider's companion; with no widgets the loop does nothing and the log shows 0.
     */
    public final void updateAllWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName componentName = new ComponentName(this, BaziWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            BaziWidgetProvider.Companion companion = BaziWidgetProvider.Companion;
            Intrinsics.checkNotNull(appWidgetManager);
            companion.updateWidget(this, appWidgetManager, appWidgetId);
        }
        Log.d("MainActivity", "Widget已更新，数量: " + appWidgetIds.length);
    }

    /**
     * First redraws widgets that are already placed. Then it asks the launcher to pin a new one
     * when API 26 or later reports support, and otherwise tries the configure intent. Exceptions
     * from the outer block are logged and rethrown, so handleMethodCall answers REQUEST_ERROR.
     */
    public final void requestAddWidget() {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            ComponentName componentName = new ComponentName(this, BaziWidgetProvider.class);
            int[] existingWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            if (existingWidgetIds.length != 0) {
                Log.d("MainActivity", "发现已有widget，立即更新: " + Arrays.toString(existingWidgetIds));
                for (int widgetId : existingWidgetIds) {
                    BaziWidgetProvider.Companion companion = BaziWidgetProvider.Companion;
                    Intrinsics.checkNotNull(appWidgetManager);
                    companion.updateWidget(this, appWidgetManager, widgetId);
                }
            }
            // isRequestPinAppWidgetSupported exists only from API 26, and the && keeps it from
            // being called on older systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
                Intent pinnedWidgetCallbackIntent = new Intent(this, MainActivity.class);
                // Apps targeting API 31 and up must state mutability.
                PendingIntent successCallback = PendingIntent.getActivity(this, 0, pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Returns at once, because the user confirms the pin later; when pinning succeeds,
                // the system sends successCallback, which starts MainActivity.
                appWidgetManager.requestPinAppWidget(componentName, null, successCallback);
                Log.d("MainActivity", "已请求pin widget到桌面");
                // The refresh runs once, 1000 ms later on the main thread, whether or not the user
                // has confirmed by then; a widget added after that is drawn only by a later
                // update.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    refreshNewWidgets(appWidgetManager, componentName, this);
                }, 1000L);
                return;
            }
            // Fallback for systems without pin support: an APPWIDGET_CONFIGURE intent aimed at the
            // provider component. If no activity accepts it, startActivity throws, the inner catch
            // only logs, and the method returns normally.
            Intent intent = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE");
            intent.setComponent(componentName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.d("MainActivity", "无法自动添加widget，请用户手动添加");
            }
            return;
        } catch (Exception e2) {
            Log.e("MainActivity", "请求添加widget失败", e2);
            throw e2;
        }
    }

    /**
     * Re-reads the ids after the pin request and redraws all of them, including widgets already
     * redrawn before the request; an empty array does nothing.
     */
    public static final void refreshNewWidgets(AppWidgetManager appWidgetManager, ComponentName componentName, MainActivity activity) {
        int[] newWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        if (newWidgetIds.length != 0) {
            Log.d("MainActivity", "新widget已创建，更新: " + Arrays.toString(newWidgetIds));
            for (int widgetId : newWidgetIds) {
                BaziWidgetProvider.Companion companion = BaziWidgetProvider.Companion;
                Intrinsics.checkNotNull(appWidgetManager);
                companion.updateWidget(activity, appWidgetManager, widgetId);
            }
        }
    }

    /**
     * Sends updateLiuGanZhi with no reply callback and returns false on every path, so the return
     * value carries no outcome; no widget is redrawn here.
     */
    public final boolean requestLiuGanZhiUpdate() {
        try {
            MethodChannel methodChannel = this.channel;
            if (methodChannel != null) {
                methodChannel.invokeMethod("updateLiuGanZhi", null);
                return false;
            }
            Log.w("MainActivity", "Flutter Engine未初始化，无法更新流年流月流日流时");
            return false;
        } catch (Exception e2) {
            Log.e("MainActivity", "调用Flutter方法更新流年流月流日流时失败", e2);
            return false;
        }
    }

    /**
     * With a channel, the widget refresh waits for Dart's reply through UpdateResultCallback, so
     * the widgets show whatever Dart stored in response. Without a channel, or if invokeMethod
     * throws, the widgets are redrawn at once from the data already stored.
     */
    public static final void pushLiuGanZhiUpdate(MainActivity activity) {
        try {
            MethodChannel methodChannel = activity.channel;
            if (methodChannel != null) {
                methodChannel.invokeMethod("updateLiuGanZhi", null, new UpdateResultCallback(activity));
            } else {
                Log.w("MainActivity", "Flutter Engine未初始化，无法更新流年流月流日流时");
                activity.updateAllWidgets();
            }
        } catch (Exception e2) {
            Log.e("MainActivity", "调用Flutter方法失败", e2);
            activity.updateAllWidgets();
        }
    }

    /**
     * Asks Dart to show the widget preview. Unlike pushLiuGanZhiUpdate it has no fallback, so with
     * no channel the request is dropped after a warning.
     */
    public static final void pushNavigateToPreview(MainActivity activity) {
        try {
            MethodChannel methodChannel = activity.channel;
            if (methodChannel != null) {
                methodChannel.invokeMethod("navigateToWidgetPreview", null, new NavigateResultCallback());
            } else {
                Log.w("MainActivity", "Flutter Engine未初始化，无法导航");
            }
        } catch (Exception e2) {
            Log.e("MainActivity", "调用Flutter导航方法失败", e2);
        }
    }

    @Override
    public void onNewIntent(@NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        setIntent(intent);
        handleUpdateIntent(intent);
        handleWidgetClickIntent(intent);
    }

    /**
     * Only the action com.tellevia.app.UPDATE_LIU_GANZHI starts a push; null intents and other
     * actions are ignored. The push is posted 500 ms later on the main looper rather than run
     * inline.
     */
    public final void handleUpdateIntent(Intent intent) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.tellevia.app.UPDATE_LIU_GANZHI")) {
            Log.d("MainActivity", "收到更新流年流月流日流时请求");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                pushLiuGanZhiUpdate(this);
            }, 500L);
        }
    }

    /**
     * Ignores the action: any intent whose boolean extra from_widget_click is true schedules
     * navigation 500 ms later, and a missing extra or a null intent counts as false.
     */
    public final void handleWidgetClickIntent(Intent intent) {
        boolean isFromWidgetClick = intent != null ? intent.getBooleanExtra("from_widget_click", false) : false;
        if (isFromWidgetClick) {
            Log.d("MainActivity", "收到来自widget的点击事件");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                pushNavigateToPreview(this);
            }, 500L);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // The launching intent goes through the same handlers as onNewIntent; the pushes are
        // posted, so they read the channel field 500 ms from now.
        handleUpdateIntent(getIntent());
        handleWidgetClickIntent(getIntent());
        // Content is laid out behind the status and navigation bars; from API 29 the system is
        // also told not to enforce a contrast scrim behind the navigation bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // false asks for light-coloured bar icons, which suit dark content drawn behind the bars.
        windowInsetsController.setAppearanceLightStatusBars(false);
        windowInsetsController.setAppearanceLightNavigationBars(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so the window is never
        // fullscreen when the screen comes back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void attachBaseContext(@NotNull Context newBase) {
        Intrinsics.checkNotNullParameter(newBase, "newBase");
        // Copies the incoming configuration so the base context's own object is left unchanged,
        // then sets densityDpi to the device's stable density. Resources loaded through this
        // context therefore ignore a changed display-size setting.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        Context newContext = newBase.createConfigurationContext(configuration);
        super.attachBaseContext(newContext);
    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        // Re-pins the density only when the current metrics have drifted from the stable value.
        // applyDensityDpi checks the same condition again, so a direct call does nothing when
        // nothing has drifted.
        if (getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            applyDensityDpi(newConfig);
        }
    }

    public final void applyDensityDpi(Configuration newConfig) {
        if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_DEVICE_STABLE) {
            return;
        }
        Configuration updatedConfig = new Configuration(newConfig);
        updatedConfig.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        // Updates the activity's resources in place and reuses their existing DisplayMetrics
        // object.
        getResources().updateConfiguration(updatedConfig, getResources().getDisplayMetrics());
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NotNull Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Debug output only: it goes to standard output, not Log. Freeform mode is detected by a
        // case-sensitive substring search in Configuration.toString, so the result depends on that
        // string's format.
        System.out.println("🔄 多窗口模式变化: " + isInMultiWindowMode);
        String freeformDebug = "🔄 自由窗口模式: " + StringsKt.contains(newConfig.toString(), "mWindowingMode=freeform", false);
        System.out.println(freeformDebug);
    }
}
