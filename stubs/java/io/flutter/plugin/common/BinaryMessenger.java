// Stand-in for the Flutter engine's BinaryMessenger (not served). Channels register their handler
// under their name; the engine looks it up there to deliver calls and listen to events.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets the handler of a channel; null removes it. */
    void setMessageHandler(String channel, Object handler);
}
