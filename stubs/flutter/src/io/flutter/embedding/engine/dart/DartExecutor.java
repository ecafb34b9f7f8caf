/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor: the engine's
 * messenger. Android handlers are kept per channel; what Android sends goes to the Dart side,
 * which here is whatever listens through setDartHandler (the console or a test), and the Dart
 * side's messages reach the Android handlers through sendFromDart.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final ConcurrentHashMap<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartHandler dartHandler;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        DartHandler dart = dartHandler;
        if (dart != null) dart.onMessage(channel, message);
        if (callback != null) callback.reply(null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** The Dart side of the pipe: receives what Android sends. */
    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /** Delivers a Dart message to the channel's Android handler; with none, the reply is null. */
    public void sendFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) reply.reply(null);
        else handler.onMessage(message, reply);
    }

    public interface DartHandler {
        void onMessage(String channel, Object message);
    }
}
