/*
 * Runs the app's launch under Robolectric and prints the widget as text. MainActivity is built and
 * set up from a launcher intent, one widget is created from the provider and its layout, and each
 * row of the widget's root becomes one printed line of its cells.
 */
package com.tellevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as Android does, places one widget as a launcher does and
 * prints what the widget shows, a line for each of its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // MAIN with LAUNCHER is the pair a home-screen tap sends; the target is named by package
        // and class name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.tellevia.app", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // createWidgets returns the ids it made, so with a count of 1 the array holds exactly one
        // id.
        int widgetId = shadowOf(manager).createWidgets(BaziWidgetProvider.class, R.layout.widget_layout, 1)[0];
        ViewGroup widget = (ViewGroup) shadowOf(manager).getViewFor(widgetId);
        // Every child of the root is cast to ViewGroup and every grandchild to TextView, so any
        // other view type there throws ClassCastException.
        for (int i = 0; i < widget.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) widget.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Each cell is left-aligned in five columns plus a space, so "ab" becomes "ab"
                // followed by four spaces; stripTrailing then drops the last cell's padding.
                line.append(String.format("%-5s ", ((TextView) row.getChildAt(j)).getText()));
            }
            System.out.println(line.toString().stripTrailing());
        }
    }
}
