// Stand-in for Flutter's DartExecutor (the Flutter engine is the host program and is not rebuilt).
// It plays the Dart side: callMethod calls a method on a channel as Dart would and gives the reply,
// and invocations() lists, in order, what the app invoked on Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The reply of a call that no handler implements. */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "notImplemented";
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Invocation> invocations = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void invokeOnDart(String channel, String method, Object arguments) {
        invocations.add(new Invocation(channel, method, arguments));
    }

    /** Dart calls method on channel; the answer is the handler's success value or NOT_IMPLEMENTED. */
    public Object callMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Object[] reply = {NOT_IMPLEMENTED};
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[0] = result;
                }

                @Override
                public void notImplemented() {
                    reply[0] = NOT_IMPLEMENTED;
                }
            });
        }
        return reply[0];
    }

    /** What the app invoked on Dart so far, oldest first. */
    public synchronized List<Invocation> invocations() {
        return new ArrayList<>(invocations);
    }

    public static final class Invocation {
        public final String channel;
        public final String method;
        public final Object arguments;

        Invocation(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + "." + method + "(" + arguments + ")";
        }
    }
}
