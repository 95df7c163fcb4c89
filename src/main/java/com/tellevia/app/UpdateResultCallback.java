/*
 * Receives Dart's reply to updateLiuGanZhi and logs it. In all three outcomes it then calls
 * MainActivity.onUpdateResultDone, so the widgets are redrawn whether Dart succeeded, failed or
 * lacks the method.
 */
package com.tellevia.app;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

public final class UpdateResultCallback implements MethodChannel.Result {
    /**
     * The activity whose widgets are redrawn; it is held until Dart's reply arrives.
     */
    public final MainActivity activity;

    public UpdateResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(Object result) {
        Log.d("MainActivity", "Flutter方法调用成功: " + result);
        MainActivity.onUpdateResultDone(activity);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        Log.e("MainActivity", "Flutter方法调用失败: " + errorCode + ", " + errorMessage);
        MainActivity.onUpdateResultDone(activity);
    }

    @Override
    public void notImplemented() {
        Log.w("MainActivity", "Flutter方法未实现");
        MainActivity.onUpdateResultDone(activity);
    }
}
