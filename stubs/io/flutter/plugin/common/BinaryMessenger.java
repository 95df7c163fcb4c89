// Stand-in for the Flutter embedding's BinaryMessenger, which no registry here serves. It routes
// method calls by channel name between the Android side (MethodChannel) and the Dart side, which
// a test or a run plays through setDartHandler and callFromDart. Calls are delivered at once on
// the calling thread and their arguments are passed as they are, not encoded. A call to a side
// with no handler on that channel answers notImplemented, as an engine does.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> androidHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    void setAndroidHandler(String channel, MethodChannel.MethodCallHandler handler) {
        androidHandlers.put(channel, handler);
    }

    void callDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(dartHandlers.get(channel), call, result);
    }

    /** The Dart side: answers the calls that Android makes on channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** The Dart side: calls the handler that Android set on channel. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(androidHandlers.get(channel), call, result);
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
