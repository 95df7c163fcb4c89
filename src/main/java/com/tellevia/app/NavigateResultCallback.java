/*
 * Receives Dart's reply to navigateToWidgetPreview and only logs it under the MainActivity tag,
 * with one log level per outcome; it keeps no state and retries nothing.
 */
package com.tellevia.app;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

public final class NavigateResultCallback implements MethodChannel.Result {
    @Override
    public void success(Object result) {
        Log.d("MainActivity", "Flutter导航成功");
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        Log.e("MainActivity", "Flutter导航失败: " + errorCode + ", " + errorMessage);
    }

    @Override
    public void notImplemented() {
        Log.w("MainActivity", "Flutter导航方法未实现");
    }
}
