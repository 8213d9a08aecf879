// Stand-in for Flutter's MethodCall (the Flutter engine is the host program and is not rebuilt):
// a method name and its arguments, as Dart sent them.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
