/*
 * Tests the widget provider by driving it as the system would. Values are committed into the
 * bazi_widget_prefs preferences, widgets are placed through the shadow AppWidgetManager, and
 * broadcasts, clicks and fired alarms are delivered. Each test then checks the rendered TextViews,
 * the activity that was started and the alarms still pending. The helpers that act idle the main
 * looper afterwards, so anything queued there has run before the assertions.
 */
package com.tellevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Places widgets as a launcher does and delivers the broadcasts that Android sends the widget. */
@RunWith(RobolectricTestRunner.class)
public class BaziWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Shadow of the app's AlarmManager, used to list, fire and inspect scheduled alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private SharedPreferences.Editor store() {
        // Callers commit() rather than apply(), so the value is on disk before the next action
        // triggers a redraw.
        return app.getSharedPreferences("bazi_widget_prefs", 0).edit();
    }

    private int placeWidget() {
        // The first test expects stored data to show right after this call, so the widget is drawn
        // as soon as it is placed.
        return shadowOf(manager).createWidgets(BaziWidgetProvider.class, R.layout.widget_layout, 1)[0];
    }

    private TextView view(int widgetId, int viewId) {
        // findViewById returns null for an id missing from the drawn layout, so a wrong id fails
        // in shown with a NullPointerException.
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private String shown(int widgetId, int viewId) {
        return view(widgetId, viewId).getText().toString();
    }

    // As Android delivers a broadcast to a receiver of the manifest: to a new instance.
    private void deliver(Intent intent) {
        new BaziWidgetProvider().onReceive(app, intent);
        // Runs whatever onReceive queued on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int widgetId, int viewId) {
        // Clicks the view inside the drawn widget, which triggers whatever action its RemoteViews
        // bound to that view.
        shadowOf(manager).getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fireAlarm() {
        // Always fires the first scheduled alarm, so at least one must be pending or get(0) throws
        // IndexOutOfBoundsException.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertArmedForNextHour() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        // Minute, second and millisecond are never negative, so their sum is 0 only on an exact
        // hour. For example, 14:00:00.000 passes and 14:00:01.000 fails.
        assertEquals(0, next.get(Calendar.MINUTE) + next.get(Calendar.SECOND) + next.get(Calendar.MILLISECOND));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void placedWidgetShowsStoredChartInElementColoursAndArmsAlarm() {
        // Only some keys are stored. The day pillar has one character, and the hour pillar is
        // absent, which the later assertions expect as empty text.
        store().putString("bazi_year", "\u7532\u5b50").putString("bazi_year_gan_shishen", "g1")
                .putString("bazi_year_zhi_shishen", "z1").putString("bazi_day", "\u4e19")
                .putString("liu_month", "xy").putString("lunar_date", "lunar").commit();
        int widgetId = placeWidget();

        Calendar today = Calendar.getInstance();
        // Month and day are zero-padded to two digits, each followed by a fixed character, then a
        // space and the stored lunar text. For example, March 5 gives "03" and "05".
        assertEquals(String.format("%02d\u6708%02d\u65e5 lunar", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)),
                shown(widgetId, R.id.date_text));
        for (int label : new int[]{R.id.year_label, R.id.month_label, R.id.day_label, R.id.hour_label, R.id.dayun_label,
                R.id.liu_year_label, R.id.liu_month_label, R.id.liu_day_label, R.id.liu_hour_label}) {
            // Every label shows exactly two characters whatever is stored, including the rows with
            // no stored data.
            assertEquals(2, shown(widgetId, label).length());
        }
        // The stored two-character pillar is split: the first character goes to the stem view and
        // the second to the branch view, each with its own colour.
        assertEquals("\u7532", shown(widgetId, R.id.year_stem));
        assertEquals(0xFF4CAF50, view(widgetId, R.id.year_stem).getCurrentTextColor());
        assertEquals("g1", shown(widgetId, R.id.year_stem_god));
        assertEquals("\u5b50", shown(widgetId, R.id.year_branch));
        assertEquals(0xFF03A9F4, view(widgetId, R.id.year_branch).getCurrentTextColor());
        assertEquals("z1", shown(widgetId, R.id.year_branch_god));
        // Even the value "xy", which matches none of the characters above, gets a text colour.
        assertEquals(0xFF888888, view(widgetId, R.id.liu_month_stem).getCurrentTextColor());
        assertEquals("\u4e19", shown(widgetId, R.id.day_stem));
        // A one-character day pillar leaves the branch empty instead of failing, and an unstored
        // hour pillar leaves its stem empty.
        assertEquals("", shown(widgetId, R.id.day_branch));
        assertEquals("", shown(widgetId, R.id.hour_stem));
        assertArmedForNextHour();

        // Redrawing through the companion's updateWidget under the night qualifier gives other
        // colours for the same characters, so the palette follows the current UI mode.
        RuntimeEnvironment.setQualifiers("+night");
        BaziWidgetProvider.Companion.updateWidget(app, manager, widgetId);
        assertEquals(0xFF69F0AE, view(widgetId, R.id.year_stem).getCurrentTextColor());
        assertEquals(0xFF82C5FF, view(widgetId, R.id.year_branch).getCurrentTextColor());
    }

    @Test
    public void tapRedrawsWidgetAndOpensMainActivity() {
        int widgetId = placeWidget();
        // Stored after placement, so the stem can only show it if the click itself redraws.
        store().putString("bazi_year", "\u7532\u5b50").commit();
        click(widgetId, R.id.widget_root);

        assertEquals("\u7532", shown(widgetId, R.id.year_stem));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // MainActivityTest shows that this extra makes MainActivity ask Dart to navigate to the
        // widget preview.
        assertTrue(opened.getBooleanExtra("from_widget_click", false));
    }

    @Test
    public void refreshButtonAsksMainActivityAndRedraws() {
        int widgetId = placeWidget();
        // Written after placement, so the stem below proves the refresh click redraws as well as
        // starting MainActivity.
        store().putString("liu_day", "\u5df1\u5df3").commit();
        click(widgetId, R.id.refresh_button);

        assertEquals("\u5df1", shown(widgetId, R.id.liu_day_stem));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tellevia.app.UPDATE_LIU_GANZHI", opened.getAction());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void hourlyAlarmAsksRunningAppOnceAnHourRedrawsAndRearms() {
        int widgetId = placeWidget();
        store().putString("bazi_hour", "\u5e9a\u7533").commit();
        // Exact alarms are allowed before firing, so the rearmed alarm is expected to have an
        // exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        fireAlarm();

        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tellevia.app.UPDATE_LIU_GANZHI", asked.getAction());
        // The first firing stores the current hour; the second firing below starts nothing because
        // that hour is already recorded.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                app.getSharedPreferences("bazi_widget_prefs", 0).getInt("last_update_hour", -1));
        assertEquals("\u5e9a", shown(widgetId, R.id.hour_stem));
        assertArmedForNextHour();
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.getScheduledAlarms().get(0).getWindowLengthMs());

        fireAlarm();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the recorded hour cleared, an empty process list still means no start, so
        // MainActivity is only asked while the app's process is listed.
        store().putInt("last_update_hour", -1).commit();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of());
        fireAlarm();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void enabledArmsAlarmAndDisabledOrLastDeletionCancelsIt() {
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertArmedForNextHour();
        // Fired with no widget placed, the alarm is not rearmed.
        fireAlarm();
        assertEquals(0, alarms.getScheduledAlarms().size());

        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // Deleting id 7 while no widget is placed cancels the alarm, as the last deletion does.
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertEquals(0, alarms.getScheduledAlarms().size());

        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void bootAndOwnPackageReplacedRedrawAndRearm() {
        int widgetId = placeWidget();
        // Four distinct year pillars, so each redraw can be told apart by its stem.
        String[] pillars = {"\u7532\u5b50", "\u4e59\u4e11", "\u4e19\u5bc5", "\u4e01\u536f"};
        Intent[] broadcasts = {new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.tellevia.app")),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app"))};
        for (int i = 0; i < broadcasts.length; i++) {
            // The pending alarm is cancelled first, so assertArmedForNextHour proves this
            // broadcast rearmed it. On the fourth pass, get(0) needs the third pass to have
            // rearmed.
            app.getSystemService(AlarmManager.class).cancel(alarms.getScheduledAlarms().get(0).operation);
            store().putString("bazi_year", pillars[i]).commit();
            deliver(broadcasts[i]);
            // Boot, MY_PACKAGE_REPLACED and PACKAGE_REPLACED naming this package must redraw and
            // rearm; the fourth broadcast names another package.
            if (i < 3) {
                assertEquals(pillars[i].substring(0, 1), shown(widgetId, R.id.year_stem));
                assertArmedForNextHour();
            }
        }
        // The third pillar's stem is still shown and no alarm is pending, so the other package's
        // replacement neither redrew nor rearmed.
        assertEquals("\u4e19", shown(widgetId, R.id.year_stem));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void internalActionsWithoutTokenAreIgnored() {
        int widgetId = placeWidget();
        store().putString("bazi_year", "\u7532\u5b50").commit();
        for (String action : BaziWidgetProvider.INTERNAL_ACTIONS) {
            // Each internal action carries only a widget id and no token extra.
            deliver(new Intent(action).putExtra("appWidgetId", widgetId));
        }
        // The widget was drawn before the data was stored, so an empty stem shows that none of the
        // actions redrew it.
        assertEquals("", shown(widgetId, R.id.year_stem));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
