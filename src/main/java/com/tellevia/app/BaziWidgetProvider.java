/*
 * Draws a home-screen app widget from values kept in one SharedPreferences file and redraws it on
 * an hourly alarm. The companion reads the four pillar strings, one dayun string and four liu
 * pillar strings, each with its shishen labels. It splits each string into its first and second
 * character, colors them through a fixed lookup and pushes the result through RemoteViews.
 * onReceive drops the three internal actions unless they carry the random token stored in the same
 * file, and tagInternalIntent adds that token to every intent this class wraps in a PendingIntent.
 * Alarm scheduling and cancelling must build matching intents with request code 999, or cancel
 * will not find the pending alarm.
 */
package com.tellevia.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class BaziWidgetProvider extends AppWidgetProvider {
    /**
     * Action of the hourly alarm broadcast. It is in INTERNAL_ACTIONS, so a broadcast with it is
     * handled only when it carries the stored token.
     */
    @NotNull
    public static final String ACTION_UPDATE_WIDGET = "com.tellevia.app.UPDATE_WIDGET";

    /**
     * Action attached to the widget root. onReceive handles it by redrawing that one widget and
     * then launching MainActivity.
     */
    @NotNull
    public static final String ACTION_WIDGET_CLICK = "com.tellevia.app.WIDGET_CLICK";

    /**
     * Action attached to the refresh button. It asks MainActivity for new liu values and redraws
     * the tapped widget from what is already stored.
     */
    @NotNull
    public static final String ACTION_WIDGET_REFRESH = "com.tellevia.app.WIDGET_REFRESH";

    /**
     * Single shared instance through which every helper call goes. The companion keeps no fields,
     * so all state lives in the preferences file.
     */
    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * Extra key under which the token travels. isTrustedIntent compares its value with the stored
     * token.
     */
    @NotNull
    public static final String EXTRA_INTERNAL_TOKEN = "com.tellevia.app.extra.INTERNAL_WIDGET_TOKEN";

    /**
     * The actions that require the token. Any action outside this set passes the check with no
     * token, including a null action and the standard widget and system broadcasts.
     */
    @NotNull
    public static final Set<String> INTERNAL_ACTIONS = SetsKt.setOf(new String[]{ACTION_WIDGET_CLICK, ACTION_UPDATE_WIDGET, ACTION_WIDGET_REFRESH});

    /**
     * Preferences key of the token, which getInternalToken creates on first use.
     */
    @NotNull
    public static final String INTERNAL_TOKEN_KEY = "internal_action_token";

    /**
     * One file holds the token, every pillar and shishen value, lunar_date and the last update
     * hour and day. Mode 0 is MODE_PRIVATE.
     */
    @NotNull
    public static final String PREFS_NAME = "bazi_widget_prefs";

    /**
     * Log tag used by every method here, static and companion alike.
     */
    @NotNull
    public static final String TAG = "BaziWidgetProvider";

    /**
     * Stateless holder for the token helpers, date and color formatting, and the drawing of one
     * widget.
     */
    public static final class Companion {

        public Companion() {
        }

        // Internal widget actions are only accepted when they carry the stored token.
        public final boolean isTrustedIntent(Context context, Intent intent) {
            // The action may be null. Kotlin's contains returns false for null, so such an intent
            // is accepted here.
            String action = intent.getAction();
            if (!CollectionsKt.contains(BaziWidgetProvider.INTERNAL_ACTIONS, action)) {
                return true;
            }

            // This call creates and stores a token if none exists yet. On a fresh install, no
            // intent built earlier can carry the new value.
            String token = getInternalToken(context);
            String providedToken = intent.getStringExtra(BaziWidgetProvider.EXTRA_INTERNAL_TOKEN);
            // areEqual is null-safe. A missing extra gives null, which never equals the non-null
            // token, so the code falls through to the rejection.
            if (Intrinsics.areEqual(providedToken, token)) {
                return true;
            }

            // Returning false makes onReceive stop before any action dispatch.
            Log.w(BaziWidgetProvider.TAG, "\u5ffd\u7565\u672a\u6388\u6743\u7684\u5c0f\u90e8\u4ef6\u5185\u90e8\u5e7f\u64ad: " + action);
            return false;
        }

        public final Intent tagInternalIntent(Context context, Intent intent) {
            // setPackage limits delivery to this app's package, on top of the explicit component
            // the callers already set.
            intent.setPackage(context.getPackageName());
            // The token is copied into the intent at tag time, so it must stay unchanged once
            // stored. Otherwise PendingIntents built earlier would fail the check. The same intent
            // object is returned, and callers ignore the return value.
            intent.putExtra(BaziWidgetProvider.EXTRA_INTERNAL_TOKEN, getInternalToken(context));
            return intent;
        }

        /**
         * Lazily creates one random UUID token and keeps it. apply writes to disk asynchronously,
         * but the in-memory preferences already hold the value, so a second call in the same
         * process gets the same token.
         */
        public final String getInternalToken(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(BaziWidgetProvider.PREFS_NAME, 0);
            String token = prefs.getString(BaziWidgetProvider.INTERNAL_TOKEN_KEY, null);
            // A blank stored string counts as missing and is replaced too.
            if (token == null || StringsKt.isBlank(token)) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(BaziWidgetProvider.INTERNAL_TOKEN_KEY, token).apply();
            }
            return token;
        }

        /**
         * Result is the zero-padded month and day in a fixed format, followed by a space and the
         * stored lunar text when that text is non-empty.
         */
        public final String formatDate(Context context) {
            try {
                Calendar calendar = Calendar.getInstance();
                // MONTH is zero-based, hence the +1.
                // March 7 gives 03 and 07.
                String gregorianDate = String.format("%02d\u6708%02d\u65e5", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

                // An absent key yields the empty default, so the Gregorian part is returned alone.
                String lunarDate = context.getSharedPreferences(BaziWidgetProvider.PREFS_NAME, 0).getString("lunar_date", "");
                if (lunarDate == null || lunarDate.length() <= 0) {
                    return gregorianDate;
                }

                return gregorianDate + " " + lunarDate;
            } catch (Exception e) {
                Log.e(BaziWidgetProvider.TAG, "\u683c\u5f0f\u5316\u65e5\u671f\u5931\u8d25", e);
                try {
                    Calendar calendar = Calendar.getInstance();
                    String gregorianDate = String.format("%02d\u6708%02d\u65e5", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                    return gregorianDate;
                } catch (Exception ex) {
                    Log.e(BaziWidgetProvider.TAG, "\u83b7\u53d6\u516c\u5386\u65e5\u671f\u4e5f\u5931\u8d25", ex);
                    return "";
                }
            }
        }

        // Maps a stem or branch to its element color, with lighter shades in dark mode.
        public final int getStemColor(Context context, String stem) {
            // Only UI_MODE_NIGHT_YES counts as dark, so an undefined night mode
            // counts as light.
            int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // The mask keeps only the night bits of uiMode before the comparison.
            boolean isDark = uiMode == Configuration.UI_MODE_NIGHT_YES;

            // Twenty-two single-character keys map onto five color pairs. The first ten keys use
            // them two per pair, and the next twelve reuse the same five pairs. A null stem would
            // throw here, but both callers pass String.valueOf of a char, which is never null.
            switch (stem) {
                case "\u7532":
                case "\u4e59":
                    // Each value is a packed ARGB int, as setTextColor expects. The values are
                    // negative because the top alpha byte is set.
                    return isDark ? -9834322 : -11751600;
                case "\u4e19":
                case "\u4e01":
                    return isDark ? -38037 : -1754827;
                case "\u620a":
                case "\u5df1":
                    return isDark ? -2841228 : -7508381;
                case "\u5e9a":
                case "\u8f9b":
                    return isDark ? -6987 : -1980008;
                case "\u58ec":
                case "\u7678":
                    return isDark ? -8206849 : -16537100;
                case "\u5b50":
                case "\u4ea5":
                    return isDark ? -8206849 : -16537100;
                case "\u4e11":
                case "\u620c":
                case "\u8fb0":
                case "\u672a":
                    return isDark ? -2841228 : -7508381;
                case "\u5bc5":
                case "\u536f":
                    return isDark ? -9834322 : -11751600;
                case "\u7533":
                case "\u9149":
                    return isDark ? -6987 : -1980008;
                case "\u5348":
                case "\u5df3":
                    return isDark ? -38037 : -1754827;
                // Any other string, including one from a pillar whose characters are not among the
                // keys, gets one fixed color in both modes.
                default:
                    return -7829368;
            }
        }

        /**
         * An empty pillar blanks both views. Setting empty text instead of skipping the views
         * overwrites whatever text the layout defines for them.
         */
        public final void bindStemCell(Context context, RemoteViews views, int charId, int godId, String pillar, String shiShen, boolean selfStem) {
            if (pillar.length() == 0) {
                views.setTextViewText(charId, "");
                views.setTextViewText(godId, "");
                return;
            }

            // Only the first UTF-16 unit is used. A two-character pillar "XY" shows X here and Y
            // in the matching branch cell.
            String stem = String.valueOf(pillar.charAt(0));
            int color = getStemColor(context, stem);
            views.setTextViewText(charId, stem);
            views.setTextColor(charId, color);
            views.setTextViewText(godId, shiShen);
        }

        /**
         * Needs at least two characters because it reads index 1. A one-character pillar shows its
         * stem while this branch cell and its label stay blank.
         */
        public final void bindBranchCell(Context context, RemoteViews views, int charId, int godId, String pillar, String shiShen, boolean selfStem) {
            if (pillar.length() < 2) {
                views.setTextViewText(charId, "");
                views.setTextViewText(godId, "");
                return;
            }

            String branch = String.valueOf(pillar.charAt(1));
            int color = getStemColor(context, branch);
            views.setTextViewText(charId, branch);
            views.setTextColor(charId, color);
            views.setTextViewText(godId, shiShen);
        }

        /**
         * Builds a fresh RemoteViews for one widget id, fills every cell from preferences,
         * attaches both tap intents and replaces that widget's whole view. Callers loop over the
         * ids themselves.
         */
        public final void updateWidget(@NotNull Context context, @NotNull AppWidgetManager appWidgetManager, int appWidgetId) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");

            try {
                Log.d(BaziWidgetProvider.TAG, "\u66f4\u65b0widget: " + appWidgetId);

                RemoteViews views;
                try {
                    // A layout failure is wrapped and rethrown so the outer catch's error path
                    // handles it.
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                } catch (Exception e) {
                    Log.e(BaziWidgetProvider.TAG, "\u52a0\u8f7dwidget\u5e03\u5c40\u5931\u8d25", e);
                    throw new Exception("\u65e0\u6cd5\u52a0\u8f7dwidget\u5e03\u5c40: " + e.getMessage(), e);
                }

                SharedPreferences prefs = context.getSharedPreferences(BaziWidgetProvider.PREFS_NAME, 0);
                // Only the key names are logged, not their values.
                Log.d(BaziWidgetProvider.TAG, "SharedPreferences\u4e2d\u6240\u6709key: " + prefs.getAll().keySet());

                // Index order is year, month, day, hour, following the key names. The arrays below
                // use the same order, so index i of each describes the same pillar.
                String[] pillars = {
                        prefs.getString("bazi_year", ""),
                        prefs.getString("bazi_month", ""),
                        prefs.getString("bazi_day", ""),
                        prefs.getString("bazi_hour", "")
                };
                // These replacements guarantee that the binders can call length() without a null
                // check.
                if (pillars[0] == null) pillars[0] = "";
                if (pillars[1] == null) pillars[1] = "";
                if (pillars[2] == null) pillars[2] = "";
                if (pillars[3] == null) pillars[3] = "";

                Log.d(BaziWidgetProvider.TAG, "\u8bfb\u53d6\u7684\u516b\u5b57\u56db\u67f1: " + Arrays.toString(pillars));

                // Stem shishen labels, shown under the first character of the matching pillar.
                String[] gods = {
                        prefs.getString("bazi_year_gan_shishen", ""),
                        prefs.getString("bazi_month_gan_shishen", ""),
                        prefs.getString("bazi_day_gan_shishen", ""),
                        prefs.getString("bazi_hour_gan_shishen", "")
                };
                if (gods[0] == null) gods[0] = "";
                if (gods[1] == null) gods[1] = "";
                if (gods[2] == null) gods[2] = "";
                if (gods[3] == null) gods[3] = "";

                // Branch shishen labels, shown under the second character of the matching pillar.
                String[] branchGods = {
                        prefs.getString("bazi_year_zhi_shishen", ""),
                        prefs.getString("bazi_month_zhi_shishen", ""),
                        prefs.getString("bazi_day_zhi_shishen", ""),
                        prefs.getString("bazi_hour_zhi_shishen", "")
                };
                if (branchGods[0] == null) branchGods[0] = "";
                if (branchGods[1] == null) branchGods[1] = "";
                if (branchGods[2] == null) branchGods[2] = "";
                if (branchGods[3] == null) branchGods[3] = "";

                // The dayun value goes through the same first-and-second-character split as a
                // pillar, with its own two labels.
                String dayunGanzhi = prefs.getString("dayun_ganzhi", "");
                if (dayunGanzhi == null) dayunGanzhi = "";
                String dayunGanShiShen = prefs.getString("dayun_gan_shishen", "");
                if (dayunGanShiShen == null) dayunGanShiShen = "";
                String dayunZhiShiShen = prefs.getString("dayun_zhi_shishen", "");
                if (dayunZhiShiShen == null) dayunZhiShiShen = "";

                // Liu pillars are read under separate keys but bound through the same helpers as
                // the four main pillars.
                String[] liuPillars = {
                        prefs.getString("liu_year", ""),
                        prefs.getString("liu_month", ""),
                        prefs.getString("liu_day", ""),
                        prefs.getString("liu_hour", "")
                };
                if (liuPillars[0] == null) liuPillars[0] = "";
                if (liuPillars[1] == null) liuPillars[1] = "";
                if (liuPillars[2] == null) liuPillars[2] = "";
                if (liuPillars[3] == null) liuPillars[3] = "";

                String[] liuGanGods = {
                        prefs.getString("liu_year_gan_shishen", ""),
                        prefs.getString("liu_month_gan_shishen", ""),
                        prefs.getString("liu_day_gan_shishen", ""),
                        prefs.getString("liu_hour_gan_shishen", "")
                };
                if (liuGanGods[0] == null) liuGanGods[0] = "";
                if (liuGanGods[1] == null) liuGanGods[1] = "";
                if (liuGanGods[2] == null) liuGanGods[2] = "";
                if (liuGanGods[3] == null) liuGanGods[3] = "";

                String[] liuZhiGods = {
                        prefs.getString("liu_year_zhi_shishen", ""),
                        prefs.getString("liu_month_zhi_shishen", ""),
                        prefs.getString("liu_day_zhi_shishen", ""),
                        prefs.getString("liu_hour_zhi_shishen", "")
                };
                if (liuZhiGods[0] == null) liuZhiGods[0] = "";
                if (liuZhiGods[1] == null) liuZhiGods[1] = "";
                if (liuZhiGods[2] == null) liuZhiGods[2] = "";
                if (liuZhiGods[3] == null) liuZhiGods[3] = "";

                Log.d(BaziWidgetProvider.TAG, "\u8bfb\u53d6\u7684\u5927\u8fd0: " + dayunGanzhi + " (\u5929\u5e72\u5341\u795e: " + dayunGanShiShen + ", \u5730\u652f\u5341\u795e: " + dayunZhiShiShen + ")");
                Log.d(BaziWidgetProvider.TAG, "\u8bfb\u53d6\u7684\u6d41\u5e74\u6d41\u6708\u6d41\u65e5\u6d41\u65f6: " + Arrays.toString(liuPillars));
                Log.d(BaziWidgetProvider.TAG, "\u8bfb\u53d6\u7684\u6d41\u5e74\u6d41\u6708\u6d41\u65e5\u6d41\u65f6\u5929\u5e72\u5341\u795e: " + Arrays.toString(liuGanGods));
                Log.d(BaziWidgetProvider.TAG, "\u8bfb\u53d6\u7684\u6d41\u5e74\u6d41\u6708\u6d41\u65e5\u6d41\u65f6\u5730\u652f\u5341\u795e: " + Arrays.toString(liuZhiGods));

                // hasData and hasLiuData only decide whether a warning is logged. The rendering
                // below runs either way, so an empty store still yields a widget with the date,
                // the labels and blank cells.
                boolean hasData = false;
                for (String s : pillars) {
                    if (s.length() > 0) {
                        hasData = true;
                        break;
                    }
                }

                // The warning appears only when all four pillars, the dayun value and all four liu
                // pillars are empty.
                if (!hasData && dayunGanzhi.length() <= 0) {
                    boolean hasLiuData = false;
                    for (String s : liuPillars) {
                        if (s.length() > 0) {
                            hasLiuData = true;
                            break;
                        }
                    }
                    if (!hasLiuData) {
                        Log.w(BaziWidgetProvider.TAG, "\u26a0\ufe0f \u8b66\u544a\uff1a\u6ca1\u6709\u627e\u5230widget\u6570\u636e\uff0c\u663e\u793a\u9ed8\u8ba4\u503c");
                    }
                }

                // The date text gets a fixed color that does not follow dark mode, unlike the
                // pillar characters.
                String dateStr = formatDate(context);
                views.setTextViewText(R.id.date_text, dateStr);
                views.setTextColor(R.id.date_text, -2637937);

                // The labels are set on every update because each call starts from a fresh
                // RemoteViews, and updateAppWidget replaces the previous view state.
                views.setTextViewText(R.id.year_label, "\u5e74\u67f1");
                views.setTextViewText(R.id.month_label, "\u6708\u67f1");
                views.setTextViewText(R.id.day_label, "\u65e5\u67f1");
                views.setTextViewText(R.id.hour_label, "\u65f6\u67f1");
                views.setTextViewText(R.id.dayun_label, "\u5927\u8fd0");
                views.setTextViewText(R.id.liu_year_label, "\u6d41\u5e74");
                views.setTextViewText(R.id.liu_month_label, "\u6d41\u6708");
                views.setTextViewText(R.id.liu_day_label, "\u6d41\u65e5");
                views.setTextViewText(R.id.liu_hour_label, "\u6d41\u65f6");

                // First character of each pillar. The day pillar passes true as the last argument,
                // and so do the liu day and liu hour further down.
                bindStemCell(context, views, R.id.year_stem, R.id.year_stem_god, pillars[0], gods[0], false);
                bindStemCell(context, views, R.id.month_stem, R.id.month_stem_god, pillars[1], gods[1], false);
                bindStemCell(context, views, R.id.day_stem, R.id.day_stem_god, pillars[2], gods[2], true);
                bindStemCell(context, views, R.id.hour_stem, R.id.hour_stem_god, pillars[3], gods[3], false);
                bindStemCell(context, views, R.id.dayun_stem, R.id.dayun_stem_god, dayunGanzhi, dayunGanShiShen, false);

                bindStemCell(context, views, R.id.liu_year_stem, R.id.liu_year_stem_god, liuPillars[0], liuGanGods[0], false);
                bindStemCell(context, views, R.id.liu_month_stem, R.id.liu_month_stem_god, liuPillars[1], liuGanGods[1], false);
                bindStemCell(context, views, R.id.liu_day_stem, R.id.liu_day_stem_god, liuPillars[2], liuGanGods[2], true);
                bindStemCell(context, views, R.id.liu_hour_stem, R.id.liu_hour_stem_god, liuPillars[3], liuGanGods[3], true);

                // Second character of the same strings, so a pillar with fewer than two characters
                // leaves its branch cell empty.
                bindBranchCell(context, views, R.id.year_branch, R.id.year_branch_god, pillars[0], branchGods[0], false);
                bindBranchCell(context, views, R.id.month_branch, R.id.month_branch_god, pillars[1], branchGods[1], false);
                bindBranchCell(context, views, R.id.day_branch, R.id.day_branch_god, pillars[2], branchGods[2], true);
                bindBranchCell(context, views, R.id.hour_branch, R.id.hour_branch_god, pillars[3], branchGods[3], false);
                bindBranchCell(context, views, R.id.dayun_branch, R.id.dayun_branch_god, dayunGanzhi, dayunZhiShiShen, false);

                bindBranchCell(context, views, R.id.liu_year_branch, R.id.liu_year_branch_god, liuPillars[0], liuZhiGods[0], false);
                bindBranchCell(context, views, R.id.liu_month_branch, R.id.liu_month_branch_god, liuPillars[1], liuZhiGods[1], false);
                bindBranchCell(context, views, R.id.liu_day_branch, R.id.liu_day_branch_god, liuPillars[2], liuZhiGods[2], true);
                bindBranchCell(context, views, R.id.liu_hour_branch, R.id.liu_hour_branch_god, liuPillars[3], liuZhiGods[3], true);

                // The widget id extra lets onReceive redraw only the tapped widget. Tagging adds
                // the package and the token that isTrustedIntent expects.
                Intent clickIntent = new Intent(context, BaziWidgetProvider.class);
                clickIntent.setAction(BaziWidgetProvider.ACTION_WIDGET_CLICK);
                clickIntent.putExtra("appWidgetId", appWidgetId);
                tagInternalIntent(context, clickIntent);
                // Android 12 and
                // later require a mutability flag, and update-current rewrites the extras,
                // including the token, of an existing matching PendingIntent. Using the widget id
                // as request code gives each widget its own click intent.
                PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Tapping anywhere on the root sends the click broadcast, unless a child such as
                // the refresh button has its own intent.
                views.setOnClickPendingIntent(R.id.widget_root, clickPendingIntent);

                Intent refreshIntent = new Intent(context, BaziWidgetProvider.class);
                refreshIntent.setAction(BaziWidgetProvider.ACTION_WIDGET_REFRESH);
                refreshIntent.putExtra("appWidgetId", appWidgetId);
                tagInternalIntent(context, refreshIntent);
                // Widget 7 gets click request code 7 and refresh request code 7001. This keeps its
                // two PendingIntents apart from each other.
                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 1000 + 1, refreshIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent);

                // Nothing reaches the widget until this call. An exception before it leaves the
                // host showing the previous views, apart from the error path below.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                Log.d(BaziWidgetProvider.TAG, "Widget\u66f4\u65b0\u5b8c\u6210");
            } catch (Exception e) {
                Log.e(BaziWidgetProvider.TAG, "\u66f4\u65b0widget\u5931\u8d25", e);
                Log.e(BaziWidgetProvider.TAG, "\u9519\u8bef\u7c7b\u578b: " + e.getClass().getName());
                Log.e(BaziWidgetProvider.TAG, "\u9519\u8bef\u6d88\u606f: " + e.getMessage());
                e.printStackTrace();

                try {
                    RemoteViews errorViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                    errorViews.setTextViewText(R.id.date_text, "\u52a0\u8f7d\u9519\u8bef");
                    appWidgetManager.updateAppWidget(appWidgetId, errorViews);
                } catch (Exception ex) {
                    Log.e(BaziWidgetProvider.TAG, "\u65e0\u6cd5\u663e\u793a\u9519\u8befwidget", ex);
                }
            }
        }
    }

    /**
     * The system creates the receiver through this public no-argument constructor.
     */
    public BaziWidgetProvider() {
        super();
    }

    /**
     * Rebuilds an intent that matches the scheduled one: the same component, action, package and
     * request code 999. PendingIntent matching ignores extras, so the token value does not affect
     * the match.
     */
    public final void cancelScheduledUpdate(Context context) {
        try {
            // "alarm" is the value of Context.ALARM_SERVICE. The instanceof test turns a null or
            // unexpected service into a logged early return.
            Object alarmService = context.getSystemService("alarm");
            AlarmManager alarmManager = alarmService instanceof AlarmManager ? (AlarmManager) alarmService : null;
            if (alarmManager == null) {
                Log.e(BaziWidgetProvider.TAG, "\u65e0\u6cd5\u83b7\u53d6AlarmManager\u670d\u52a1");
                return;
            }

            Intent intent = new Intent(context, BaziWidgetProvider.class);
            intent.setAction(BaziWidgetProvider.ACTION_UPDATE_WIDGET);
            Companion companion = BaziWidgetProvider.Companion;
            companion.tagInternalIntent(context, intent);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 999, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Cancels the alarm whose PendingIntent matches this one, so the hourly chain stops
            // until scheduleNextUpdate runs again.
            alarmManager.cancel(pendingIntent);
            Log.d(BaziWidgetProvider.TAG, "\u5b9a\u65f6\u66f4\u65b0\u5df2\u53d6\u6d88");
        } catch (Exception e) {
            Log.e(BaziWidgetProvider.TAG, "\u53d6\u6d88\u5b9a\u65f6\u66f4\u65b0\u5931\u8d25", e);
            e.printStackTrace();
        }
    }

    // Rounds up to the start of the next hour. For example, 14:37:12.500 becomes 15:00:00.000, and
    // during hour 23 the add carries into the next day.
    public final long getNextHourMillis() {
        // Uses the device's default time zone, so the boundary is the next hour of the local wall
        // clock.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onDeleted(@NotNull Context context, @NotNull int[] appWidgetIds) {
        // Kotlin-style guards that throw if the platform passes null.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        Log.d(BaziWidgetProvider.TAG, "Widget\u88ab\u5220\u9664\uff0c\u6570\u91cf: " + appWidgetIds.length);

        // Asks the host for this provider's remaining ids and cancels the alarm only when none are
        // left. onDisabled also cancels, so the removal of the last widget is handled by either
        // path.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] remainingWidgets = appWidgetManager.getAppWidgetIds(new ComponentName(context, BaziWidgetProvider.class));

        if (remainingWidgets.length == 0) {
            Log.d(BaziWidgetProvider.TAG, "\u6ca1\u6709\u5269\u4f59widget\uff0c\u53d6\u6d88\u5b9a\u65f6\u66f4\u65b0");
            cancelScheduledUpdate(context);
        }
    }

    /**
     * The platform calls this once the last instance of this provider is removed. The alarm is
     * cancelled so no further hourly broadcasts arrive.
     */
    @Override
    public void onDisabled(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d(BaziWidgetProvider.TAG, "Widget\u88ab\u7981\u7528\uff0c\u53d6\u6d88\u5b9a\u65f6\u66f4\u65b0");
        cancelScheduledUpdate(context);
    }

    /**
     * Called when the first instance is added. This only starts the alarm chain, and drawing comes
     * from onUpdate.
     */
    @Override
    public void onEnabled(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d(BaziWidgetProvider.TAG, "Widget\u88ab\u542f\u7528\uff0c\u8bbe\u7f6e\u5b9a\u65f6\u66f4\u65b0");
        scheduleNextUpdate(context);
    }

    /**
     * super.onReceive runs first, so the standard widget broadcasts reach onUpdate, onDeleted,
     * onEnabled and onDisabled before the token check. Their actions are not in INTERNAL_ACTIONS,
     * so the check does not stop them.
     */
    @Override
    public void onReceive(@NotNull Context context, @NotNull Intent intent) {
        // Declared here but used only in the alarm branch.
        ActivityManager activityManager;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onReceive(context, intent);
        Companion companion = BaziWidgetProvider.Companion;
        // An internal action without the matching token ends here with nothing drawn or scheduled.
        if (!companion.isTrustedIntent(context, intent)) {
            return;
        }

        String systemAction = intent.getAction();
        // All three system events redraw every widget of this provider and restart the alarm
        // chain.
        if (systemAction != null
                && (systemAction.equals("android.intent.action.PACKAGE_REPLACED")
                || systemAction.equals("android.intent.action.BOOT_COMPLETED")
                || systemAction.equals("android.intent.action.MY_PACKAGE_REPLACED"))) {
            // A replaced package only matters when it is this app.
            if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_REPLACED")) {
                // For this action the data URI has the form package:name, and the scheme-specific
                // part is the name. Null data gives null, which fails the comparison, so the
                // method returns.
                Uri data = intent.getData();
                String packageName = data != null ? data.getSchemeSpecificPart() : null;
                if (!Intrinsics.areEqual(packageName, context.getPackageName())) {
                    return;
                }
            }

            Log.d(BaziWidgetProvider.TAG, "\u7cfb\u7edf\u4e8b\u4ef6\u89e6\u53d1: " + intent.getAction());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BaziWidgetProvider.class));

            // With no widgets the alarm is neither restarted nor cancelled.
            if (appWidgetIds.length != 0) {
                Log.d(BaziWidgetProvider.TAG, "\u68c0\u6d4b\u5230 " + appWidgetIds.length + " \u4e2awidget\uff0c\u91cd\u65b0\u8bbe\u7f6e\u5b9a\u65f6\u66f4\u65b0");

                for (int appWidgetId : appWidgetIds) {
                    Companion companion2 = BaziWidgetProvider.Companion;
                    // Throws if getInstance returned null, which the catch-all inside updateWidget
                    // would not cover.
                    Intrinsics.checkNotNull(appWidgetManager);
                    companion2.updateWidget(context, appWidgetManager, appWidgetId);
                }

                // Restarts the alarm after the redraws, as onUpdate does.
                scheduleNextUpdate(context);
            } else {
                Log.d(BaziWidgetProvider.TAG, "\u6ca1\u6709\u627e\u5230widget\uff0c\u8df3\u8fc7\u8bbe\u7f6e\u5b9a\u65f6\u66f4\u65b0");
            }
            return;
        }

        // The switch uses the string's hashCode, and each case confirms the match with equals. Any
        // other action, including the standard widget broadcasts that super already handled,
        // leaves the switch without effect.
        String action = intent.getAction();
        if (action != null) {
            switch (action.hashCode()) {
                case 497501921:
                    if (action.equals(BaziWidgetProvider.ACTION_WIDGET_CLICK)) {
                        // The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID. Without the
                        // extra, no widget is redrawn, but the activity still launches.
                        int widgetId = intent.getIntExtra("appWidgetId", 0);
                        Log.d(BaziWidgetProvider.TAG, "\u5c0f\u90e8\u4ef6\u88ab\u70b9\u51fb\uff0cwidgetId: " + widgetId);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                        if (widgetId != 0) {
                            Intrinsics.checkNotNull(appWidgetManager);
                            companion.updateWidget(context, appWidgetManager, widgetId);
                            Log.d(BaziWidgetProvider.TAG, "\u5c0f\u90e8\u4ef6\u6570\u636e\u5df2\u66f4\u65b0");
                        }

                        Intent launchIntent = new Intent(context, MainActivity.class);
                        // NEW_TASK is needed because a receiver context
                        // is not an activity.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.putExtra("from_widget_click", true);
                        context.startActivity(launchIntent);
                        return;
                    }
                    break;
                // Hourly alarm branch. It may ask the foreground app for fresh liu values, then
                // redraws every widget and arms the next alarm.
                case -232540730:
                    if (action.equals(BaziWidgetProvider.ACTION_UPDATE_WIDGET)) {
                        Log.d(BaziWidgetProvider.TAG, "\u23f0 \u5b9a\u65f6\u66f4\u65b0\u5c0f\u90e8\u4ef6\u89e6\u53d1");
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BaziWidgetProvider.class));

                        // With no widgets the alarm is cancelled and not rearmed, which ends the
                        // hourly chain.
                        if (appWidgetIds.length == 0) {
                            Log.w(BaziWidgetProvider.TAG, "\u6ca1\u6709\u627e\u5230\u5df2\u6dfb\u52a0\u7684widget\uff0c\u53d6\u6d88\u5b9a\u65f6\u66f4\u65b0");
                            cancelScheduledUpdate(context);
                            return;
                        }

                        SharedPreferences prefs = context.getSharedPreferences(BaziWidgetProvider.PREFS_NAME, 0);
                        Calendar calendar = Calendar.getInstance();
                        // The -1 defaults make
                        // the first firing always count as a change.
                        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                        // If the last run was stored at hour 14 on day 100 and it is now hour 15
                        // on day 100, the hour differs and the app is asked to update. A second
                        // firing within the same hour asks nothing, but the widgets are still
                        // redrawn below.
                        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
                        int lastUpdateHour = prefs.getInt("last_update_hour", -1);
                        int lastUpdateDay = prefs.getInt("last_update_day", -1);
                        boolean needsFlutterUpdate = false;

                        if (currentDay != lastUpdateDay || currentHour != lastUpdateHour) {
                            needsFlutterUpdate = true;
                            Log.d(BaziWidgetProvider.TAG, "\u68c0\u6d4b\u5230\u65f6\u95f4\u53d8\u5316\uff08\u5c0f\u65f6: " + lastUpdateHour + " -> " + currentHour + ", \u65e5: " + lastUpdateDay + " -> " + currentDay + "\uff09\uff0c\u9700\u8981\u66f4\u65b0\u6d41\u65e5\u6d41\u65f6");
                            // The hour and day are stored before the activity request. A request
                            // that fails or is skipped still marks this hour as handled.
                            prefs.edit()
                                    .putInt("last_update_hour", currentHour)
                                    .putInt("last_update_day", currentDay)
                                    .apply();
                        }

                        if (needsFlutterUpdate) {
                            try {
                                // "activity" is the value of Context.ACTIVITY_SERVICE.
                                Object activityService = context.getSystemService("activity");
                                activityManager = activityService instanceof ActivityManager ? (ActivityManager) activityService : null;
                                boolean isAppRunning = false;
                                if (activityManager != null) {
                                    List processes = activityManager.getRunningAppProcesses();
                                    // A List is always a Collection, so this test reduces to a
                                    // non-null, non-empty list.
                                    if (processes != null && (!(processes instanceof Collection) || !processes.isEmpty())) {
                                        Iterator iterator = processes.iterator();
                                        while (iterator.hasNext()) {
                                            ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) iterator.next();
                                            // Matches only a process named exactly after the
                                            // package. This receiver runs in that process, so
                                            // only a foreground one counts as the app running.
                                            if (Intrinsics.areEqual(process.processName, context.getPackageName())
                                                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                                isAppRunning = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Only a foreground app gets the request. Otherwise the widgets
                                // redraw from whatever the preferences already hold.
                                if (isAppRunning) {
                                    Intent updateIntent = new Intent(context, MainActivity.class);
                                    updateIntent.setAction("com.tellevia.app.UPDATE_LIU_GANZHI");
                                    // NEW_TASK because a receiver context is not an activity, and
                                    // SINGLE_TOP so a MainActivity already on top receives the
                                    // action instead of a new one being stacked.
                                    updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    context.startActivity(updateIntent);
                                    Log.d(BaziWidgetProvider.TAG, "\u5e94\u7528\u5728\u8fd0\u884c\u4e2d\uff0c\u5df2\u53d1\u9001\u66f4\u65b0\u8bf7\u6c42");
                                } else {
                                    Log.d(BaziWidgetProvider.TAG, "\u5e94\u7528\u672a\u8fd0\u884c\uff0c\u8df3\u8fc7Flutter\u66f4\u65b0\uff0c\u4f7f\u7528\u5df2\u4fdd\u5b58\u7684\u6570\u636e");
                                }
                            } catch (Exception e) {
                                // Any failure in the process query or the launch is logged at
                                // debug level, and the redraw below still runs.
                                Log.d(BaziWidgetProvider.TAG, "\u65e0\u6cd5\u53d1\u9001\u66f4\u65b0\u8bf7\u6c42\uff08\u8fd9\u662f\u6b63\u5e38\u7684\uff0c\u5e94\u7528\u53ef\u80fd\u4e0d\u5728\u524d\u53f0\uff09: " + e.getMessage());
                            }
                        }

                        Log.d(BaziWidgetProvider.TAG, "\u5237\u65b0widget\u663e\u793a\uff0cwidget\u6570\u91cf: " + appWidgetIds.length);
                        // startActivity returns before the activity runs, so this redraw uses
                        // values stored before any update the request may cause.
                        for (int appWidgetId : appWidgetIds) {
                            Companion companion2 = BaziWidgetProvider.Companion;
                            Intrinsics.checkNotNull(appWidgetManager);
                            companion2.updateWidget(context, appWidgetManager, appWidgetId);
                        }

                        // Each alarm firing arms the next one. Any path that returns before this
                        // call ends the hourly chain.
                        scheduleNextUpdate(context);
                        Log.d(BaziWidgetProvider.TAG, "\u5df2\u91cd\u65b0\u8bbe\u7f6e\u4e0b\u4e00\u6b21\u5b9a\u65f6\u66f4\u65b0");
                        return;
                    }
                    break;
                case 1582898676:
                    // Unlike the alarm branch, this sends the update request without checking
                    // whether the app is in the foreground. Then it redraws only the tapped
                    // widget.
                    if (action.equals(BaziWidgetProvider.ACTION_WIDGET_REFRESH)) {
                        int widgetId = intent.getIntExtra("appWidgetId", 0);
                        Log.d(BaziWidgetProvider.TAG, "\u5237\u65b0\u6309\u94ae\u88ab\u70b9\u51fb\uff0cwidgetId: " + widgetId);

                        try {
                            Intent updateIntent = new Intent(context, MainActivity.class);
                            updateIntent.setAction("com.tellevia.app.UPDATE_LIU_GANZHI");
                            // As in the alarm branch, a
                            // receiver context is not an activity, so NEW_TASK is needed to start
                            // one from here.
                            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(updateIntent);
                            Log.d(BaziWidgetProvider.TAG, "\u5df2\u8bf7\u6c42MainActivity\u66f4\u65b0\u6d41\u5e74\u6d41\u6708\u6d41\u65e5\u6d41\u65f6");
                        } catch (Exception e) {
                            Log.w(BaziWidgetProvider.TAG, "\u65e0\u6cd5\u542f\u52a8MainActivity\u66f4\u65b0\u6d41\u5e74\u6d41\u6708\u6d41\u65e5\u6d41\u65f6: " + e.getMessage());
                        }

                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        // A missing id extra, read as 0, skips the redraw but not the activity
                        // request above.
                        if (widgetId != 0) {
                            Intrinsics.checkNotNull(appWidgetManager);
                            companion.updateWidget(context, appWidgetManager, widgetId);
                            Log.d(BaziWidgetProvider.TAG, "\u5c0f\u90e8\u4ef6\u6570\u636e\u5df2\u5237\u65b0");
                        }
                        return;
                    }
            }
        }
    }

    /**
     * The platform passes the ids to redraw. The alarm is rescheduled after them, and because
     * scheduling cancels first, repeated calls leave one pending alarm.
     */
    @Override
    public void onUpdate(@NotNull Context context, @NotNull AppWidgetManager appWidgetManager, @NotNull int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        Log.d(BaziWidgetProvider.TAG, "onUpdate\u88ab\u8c03\u7528\uff0cwidget\u6570\u91cf: " + appWidgetIds.length);

        for (int appWidgetId : appWidgetIds) {
            Companion companion = BaziWidgetProvider.Companion;
            companion.updateWidget(context, appWidgetManager, appWidgetId);
        }

        scheduleNextUpdate(context);
    }

    // Schedules the next refresh at the top of the next hour, inexact if exact alarms are not allowed.
    public final void scheduleNextUpdate(Context context) {
        // Any failure not caught inside is logged by the outer catch. The method never throws to
        // its callers.
        try {
            Object alarmService = context.getSystemService("alarm");
            AlarmManager alarmManager = alarmService instanceof AlarmManager ? (AlarmManager) alarmService : null;
            if (alarmManager == null) {
                Log.e(BaziWidgetProvider.TAG, "\u65e0\u6cd5\u83b7\u53d6AlarmManager\u670d\u52a1");
                return;
            }

            Intent intent = new Intent(context, BaziWidgetProvider.class);
            intent.setAction(BaziWidgetProvider.ACTION_UPDATE_WIDGET);
            Companion companion = BaziWidgetProvider.Companion;
            companion.tagInternalIntent(context, intent);
            // Request code 999, the action and the component match those in cancelScheduledUpdate,
            // so each schedule replaces the earlier alarm. FLAG_UPDATE_CURRENT also rewrites the
            // token extra on an existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 999, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                // A failed cancel is only logged, and scheduling goes on.
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                Log.w(BaziWidgetProvider.TAG, "\u53d6\u6d88\u4e4b\u524d\u7684alarm\u5931\u8d25\uff08\u53ef\u80fd\u4e0d\u5b58\u5728\uff09", e);
            }

            long nextHourMillis = getNextHourMillis();
            // Used only in the log text. Integer division truncates, so 22 minutes 59 seconds logs
            // as 22.
            long timeUntilNextHour = nextHourMillis - System.currentTimeMillis();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nextHourMillis);
            // The hour and minute of the target time serve only the log. The minute is always 0
            // because getNextHourMillis zeroes it.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Before Android 12 there is no runtime check, so exact alarms are assumed to be
            // allowed.
            boolean canScheduleExact = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? alarmManager.canScheduleExactAlarms() : true;
            if (!canScheduleExact) {
                Log.w(BaziWidgetProvider.TAG, "\u26a0\ufe0f \u7cbe\u786e\u95f9\u949f\u6743\u9650\u672a\u6388\u4e88\uff0c\u4f7f\u7528\u975e\u7cbe\u786e\u95f9\u949f");
                // RTC_WAKEUP is wall-clock time that wakes the device. AllowWhileIdle lets
                // it fire during Doze. The inexact form may run late, so the refresh can land some
                // minutes after the hour.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextHourMillis, pendingIntent);
                String timeStr = String.format("%02d:%02d", hour, minute);
                Log.d(BaziWidgetProvider.TAG, "\u975e\u7cbe\u786e\u5b9a\u65f6\u66f4\u65b0\u5df2\u8bbe\u7f6e\uff0c\u5c06\u5728\u4e0b\u4e00\u4e2a\u6574\u70b9\u66f4\u65b0: " + timeStr + " (" + (timeUntilNextHour / 1000 / 60) + "\u5206\u949f\u540e)");
            } else {
                try {
                    // The exact alarm is set at the top of the hour, and AllowWhileIdle lets it
                    // fire during Doze.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextHourMillis, pendingIntent);
                    String timeStr = String.format("%02d:%02d", hour, minute);
                    Log.d(BaziWidgetProvider.TAG, "\u2705 \u7cbe\u786e\u5b9a\u65f6\u66f4\u65b0\u5df2\u8bbe\u7f6e\uff0c\u5c06\u5728\u4e0b\u4e00\u4e2a\u6574\u70b9\u66f4\u65b0: " + timeStr + " (" + (timeUntilNextHour / 1000 / 60) + "\u5206\u949f\u540e)");
                } catch (SecurityException e) {
                    // If the exact call is refused despite the check, the code falls back to the
                    // inexact form with the same time and PendingIntent.
                    Log.e(BaziWidgetProvider.TAG, "\u8bbe\u7f6e\u7cbe\u786e\u95f9\u949f\u5931\u8d25\uff08\u6743\u9650\u88ab\u62d2\u7edd\uff09", e);
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextHourMillis, pendingIntent);
                    Log.d(BaziWidgetProvider.TAG, "\u5df2\u964d\u7ea7\u4f7f\u7528\u975e\u7cbe\u786e\u5b9a\u65f6\u66f4\u65b0");
                }
            }
        } catch (Exception e) {
            // If anything after the cancel throws, no alarm is pending until another path calls
            // this method again.
            Log.e(BaziWidgetProvider.TAG, "\u8bbe\u7f6e\u5b9a\u65f6\u66f4\u65b0\u5931\u8d25", e);
            e.printStackTrace();
        }
    }
}
