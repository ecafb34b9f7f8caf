/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger: the engine's
 * message pipe between Android and Dart, carrying channel messages as plain objects (no codec).
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message on a channel to the other side; the reply (may be null) comes to callback. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or clears, with null) the Android handler of messages arriving on a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
