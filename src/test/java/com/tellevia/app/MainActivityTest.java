/*
 * Tests MainActivity's end of the com.tellevia.app/widget method channel, its window setup and its
 * reactions to intents. Each test builds the activity from an intent and then plays the Dart side.
 * callFromDart reaches the handler MainActivity registered, and an Answer records the reply, while
 * setDartHandler answers the calls MainActivity makes. The messenger delivers each call at once on
 * the calling thread, so an Answer is filled by the time call returns. Work MainActivity delays on
 * the main looper is run with idle. Results are read from bazi_widget_prefs, widgets placed
 * through the activity's AppWidgetManager, started activities and the window.
 */
package com.tellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side of com.tellevia.app/widget through the Flutter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal the name MainActivity registers; with any other name every call answers
     * notImplemented, because no handler is found.
     */
    private static final String CHANNEL = "com.tellevia.app/widget";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records how one call was answered, as "success:value", "error:CODE" or "notImplemented". */
    static final class Answer implements MethodChannel.Result {
        /**
         * Stays null if the handler has not answered by the time call reads it.
         */
        String text;

        @Override
        public void success(Object result) {
            // String concatenation turns a null result into "success:null".
            text = "success:" + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error:" + errorCode;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // channel is connected before any call.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private static String call(MainActivity activity, String method, Object arguments) {
        Answer answer = new Answer();
        dart(activity).callFromDart(CHANNEL, new MethodCall(method, arguments), answer);
        // Read right after callFromDart, so a handler that replies only later yields null here.
        return answer.text;
    }

    /**
     * Builds a complete saveWidgetData argument map. Four-element lists hold the natal and flowing
     * pillars and their gods, in year, month, day, hour order, while the luck pillar and its gods
     * are single strings. Only the year pillar, the flowing hour pillar and the lunar date vary
     * between callers.
     */
    private static Map<String, Object> chart(String year, String liuHour, String lunarDate) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("baziGanZhi", List.of(year, "\u4e19\u5bc5", "\u620a\u8fb0", "\u5e9a\u7533"));
        arguments.put("baziGanShiShen", List.of("g1", "g2", "g3", "g4"));
        arguments.put("baziZhiShiShen", List.of("z1", "z2", "z3", "z4"));
        arguments.put("daYunGanZhi", "\u58ec\u5348");
        arguments.put("daYunGanShiShen", "dg");
        arguments.put("daYunZhiShiShen", "dz");
        arguments.put("liuGanZhi", List.of("\u4e59\u4e11", "\u4e01\u536f", "\u5df1\u5df3", liuHour));
        arguments.put("liuGanShiShen", List.of("lg1", "lg2", "lg3", "lg4"));
        arguments.put("liuZhiShiShen", List.of("lz1", "lz2", "lz3", "lz4"));
        arguments.put("lunarDate", lunarDate);
        return arguments;
    }

    // Robolectric keeps the placed widgets in each context's own AppWidgetManager, so they are
    // placed and read through the one that MainActivity uses.
    private static int placeWidget(MainActivity activity) {
        return shadowOf(AppWidgetManager.getInstance(activity)).createWidgets(BaziWidgetProvider.class, R.layout.widget_layout, 1)[0];
    }

    private static String shown(MainActivity activity, int widgetId, int viewId) {
        View widget = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widgetId);
        // Cast to TextView, so a view id that belongs to another view type throws
        // ClassCastException.
        return ((TextView) widget.findViewById(viewId)).getText().toString();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("bazi_widget_prefs", 0);
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock by millis and runs messages that fall due in that
        // span, so delayed posts run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startConnectsChannelAndSetsUpWindow() {
        // xhdpi sets the application's density to 320 dpi, which lets the test tell it apart from
        // the activity's own density.
        RuntimeEnvironment.setQualifiers("xhdpi");
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();

        // Answered with success even with no widget placed, which shows the handler is registered
        // by the end of setup.
        assertEquals("success:true", call(activity, "updateWidget", null));
        // The window draws under the system bars, does not enforce navigation bar contrast, and
        // does not ask for dark status bar icons.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertFalse(activity.getWindow().isNavigationBarContrastEnforced());
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
        assertEquals(320, app.getResources().getConfiguration().densityDpi);
        // The application keeps 320 dpi while the activity uses DENSITY_DEVICE_STABLE, so
        // MainActivity fixes its own density apart from the qualifier.
        assertEquals(DisplayMetrics.DENSITY_DEVICE_STABLE, activity.getResources().getConfiguration().densityDpi);

        Configuration changed = new Configuration(activity.getResources().getConfiguration());
        changed.densityDpi = 480;
        // After a change to 480 dpi the activity's metrics are back at the stable density, so the
        // fix is applied again on every configuration change.
        controller.configurationChange(changed);
        assertEquals(DisplayMetrics.DENSITY_DEVICE_STABLE, activity.getResources().getDisplayMetrics().densityDpi);

        // FULLSCREEN is added from outside and must be gone after pause and resume, so the window
        // setup also runs on resume.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void multiWindowChangePrintsModeAndFreeform() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        Configuration freeform = new Configuration(activity.getResources().getConfiguration());
        // The windowing mode passed in the configuration given to onMultiWindowModeChanged.
        freeform.windowConfiguration.setWindowingMode(5);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            activity.onMultiWindowModeChanged(true, freeform);
        } finally {
            // Restored in finally so that a failing call does not leave later output going into
            // the buffer.
            System.setOut(out);
        }
        String[] lines = printed.toString().trim().split("\n");
        // Exactly two printed lines, both ending in ": true" for this input: one for the
        // multi-window flag and one derived from the configuration.
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(": true") && lines[1].endsWith(": true"));
    }

    @Test
    public void saveWidgetDataStoresChartAndKeepsOldValuesOfShortLists() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // List positions map to year, month, day and hour. For example, the third gan god "g3"
        // lands in bazi_day_gan_shishen and the fourth zhi god "z4" in bazi_hour_zhi_shishen.
        assertEquals("success:true", call(activity, "saveWidgetData", chart("\u7532\u5b50", "\u8f9b\u672a", "lunar")));
        assertEquals("\u7532\u5b50", prefs().getString("bazi_year", null));
        assertEquals("g3", prefs().getString("bazi_day_gan_shishen", null));
        assertEquals("z4", prefs().getString("bazi_hour_zhi_shishen", null));
        assertEquals("\u58ec\u5348", prefs().getString("dayun_ganzhi", null));
        assertEquals("\u8f9b\u672a", prefs().getString("liu_hour", null));
        assertEquals("lg2", prefs().getString("liu_month_gan_shishen", null));
        assertEquals("lz1", prefs().getString("liu_year_zhi_shishen", null));
        assertEquals("lunar", prefs().getString("lunar_date", null));

        Map<String, Object> partial = new HashMap<>();
        partial.put("baziGanZhi", List.of("\u4e59\u4e11"));
        partial.put("lunarDate", "");
        // A one-element list leaves the stored year unchanged, and missing flowing lists keep
        // liu_hour. A missing daYunGanZhi is stored as "", while an empty lunarDate keeps the
        // previous "lunar".
        assertEquals("success:true", call(activity, "saveWidgetData", partial));
        assertEquals("\u7532\u5b50", prefs().getString("bazi_year", null));
        assertEquals("\u8f9b\u672a", prefs().getString("liu_hour", null));
        assertEquals("", prefs().getString("dayun_ganzhi", null));
        assertEquals("lunar", prefs().getString("lunar_date", null));

        // A list where a string is expected is answered with SAVE_ERROR rather than escaping the
        // channel as an exception.
        assertEquals("error:SAVE_ERROR", call(activity, "saveWidgetData", Map.of("daYunGanZhi", List.of("x"))));
    }

    @Test
    public void updateWidgetRedrawsPlacedWidgetsFromWhatIsStored() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        int widgetId = placeWidget(activity);
        call(activity, "saveWidgetData", chart("\u7532\u5b50", "\u8f9b\u672a", "lunar"));
        // Saving alone does not redraw; the stem only changes after updateWidget.
        assertEquals("", shown(activity, widgetId, R.id.year_stem));

        assertEquals("success:true", call(activity, "updateWidget", null));
        assertEquals("\u7532", shown(activity, widgetId, R.id.year_stem));
        assertEquals("z1", shown(activity, widgetId, R.id.year_branch_god));
    }

    @Test
    public void requestAddWidgetRedrawsAndPinsOrFallsBackToConfigure() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        int widgetId = placeWidget(activity);
        // Pin support is toggled on the application's manager, while the widget is placed and read
        // through the activity's.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        call(activity, "saveWidgetData", chart("\u7532\u5b50", "\u8f9b\u672a", "lunar"));

        assertEquals("success:true", call(activity, "requestAddWidget", null));
        // The widget is redrawn as soon as requestAddWidget answers.
        assertEquals("\u7532", shown(activity, widgetId, R.id.year_stem));
        prefs().edit().putString("bazi_year", "\u4e59\u4e11").commit();
        // The year changed after the call shows up within one second, so a second, delayed redraw
        // was scheduled.
        idle(1000);
        assertEquals("\u4e59", shown(activity, widgetId, R.id.year_stem));

        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false);
        // Without pin support the call still answers success, and the configure screen of the
        // provider is opened instead.
        assertEquals("success:true", call(activity, "requestAddWidget", null));
        Intent configure = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
        assertEquals(BaziWidgetProvider.class.getName(), configure.getComponent().getClassName());
    }

    @Test
    public void installApkOpensInstallerOrAnswersError() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        File apk = new File(activity.getCacheDir(), "update.apk");
        // The file must lie in the activity's cache directory, which the expected content URI maps
        // under "cache".
        assertTrue(apk.createNewFile());
        assertEquals("success:true", call(activity, "installApk", Map.of("filePath", apk.getPath())));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.tellevia.app.fileprovider/cache/update.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer may read the content URI only because of this grant flag.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // An empty path gives INVALID_PATH and a missing file gives FILE_NOT_FOUND. A file that
        // exists but lies outside the cache directory gives INSTALL_ERROR.
        assertEquals("error:INVALID_PATH", call(activity, "installApk", Map.of("filePath", "")));
        assertEquals("error:FILE_NOT_FOUND", call(activity, "installApk", Map.of("filePath", apk.getPath() + ".missing")));
        File outside = File.createTempFile("outside", ".apk");
        outside.deleteOnExit();
        assertEquals("error:INSTALL_ERROR", call(activity, "installApk", Map.of("filePath", outside.getPath())));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Any method name the handler does not know is answered with notImplemented.
        assertEquals("notImplemented", call(activity, "deleteWidget", null));
    }

    @Test
    public void widgetClickNavigatesDartToPreview() {
        Intent click = new Intent(app, MainActivity.class).putExtra("from_widget_click", true);
        ActivityController<MainActivity> controller = launch(click);
        List<String> dartCalls = new ArrayList<>();
        // The Dart handler is set only after launch, yet it records the first navigation, so
        // MainActivity sends that call after a delay of at most 500 ms.
        dart(controller.get()).setDartHandler(CHANNEL, (call, result) -> {
            dartCalls.add(call.method);
            result.success(null);
        });
        idle(500);
        // A new intent with the same extra navigates again; exactly two calls in all means neither
        // intent is handled twice.
        controller.newIntent(click);
        idle(500);
        assertEquals(List.of("navigateToWidgetPreview", "navigateToWidgetPreview"), dartCalls);
    }

    @Test
    public void updateIntentAsksDartThenRedrawsWidgets() {
        Intent update = new Intent("com.tellevia.app.UPDATE_LIU_GANZHI").setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = launch(update);
        MainActivity activity = controller.get();
        int widgetId = placeWidget(activity);
        // The Dart side answers updateLiuGanZhi by saving a chart itself, so the redraw after its
        // reply shows the new flowing hour.
        dart(activity).setDartHandler(CHANNEL, (call, result) -> {
            assertEquals("updateLiuGanZhi", call.method);
            call(activity, "saveWidgetData", chart("\u7532\u5b50", "\u8f9b\u672a", "lunar"));
            result.success(null);
        });
        idle(500);
        assertEquals("\u8f9b", shown(activity, widgetId, R.id.liu_hour_stem));

        // With no Dart handler the call is answered notImplemented, and the widget is still
        // redrawn from what is stored.
        dart(activity).setDartHandler(CHANNEL, null);
        prefs().edit().putString("liu_hour", "\u58ec\u5348").commit();
        controller.newIntent(update);
        idle(500);
        assertEquals("\u58ec", shown(activity, widgetId, R.id.liu_hour_stem));

        // With the channel cleared, a new update intent still redraws from storage instead of
        // failing.
        activity.channel = null;
        prefs().edit().putString("liu_hour", "\u7678\u4ea5").commit();
        controller.newIntent(update);
        idle(500);
        assertEquals("\u7678", shown(activity, widgetId, R.id.liu_hour_stem));
    }

    @Test
    public void requestLiuGanZhiUpdateSendsOneWayCall() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        List<String> dartCalls = new ArrayList<>();
        // The handler never replies; one recorded call shows the request is sent exactly once,
        // with no answer awaited.
        dart(activity).setDartHandler(CHANNEL, (call, result) -> dartCalls.add(call.method));
        assertFalse(activity.requestLiuGanZhiUpdate());
        assertEquals(List.of("updateLiuGanZhi"), dartCalls);
    }
}
