package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

import o7.j_2;
import o7.k_2;

/**
 * Stand-in for the Flutter engine's messenger: carries method calls from the Dart side to the
 * handler that a channel set under its name, and each event that a channel sends back to whatever
 * listens on the Dart side. Arguments go as they are, with no codec and no threads.
 */
public class BinaryMessenger {
  /** The Dart side's ear for what the channels send it. */
  public interface DartSide {
    void onEvent(String channel, String method, Object arguments);
  }

  private final Map<String, k_2.c_2> handlers = new HashMap<>();
  public DartSide dartSide;

  public void setMethodCallHandler(String channel, k_2.c_2 handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /**
   * Sends a call from the Dart side; the reply comes back to reply. Returns false when no handler
   * is set on the channel. As in Flutter, an exception in the handler is answered as an error.
   */
  public boolean send(String channel, j_2 call, k_2.d_2 reply) {
    k_2.c_2 handler = handlers.get(channel);
    // Reply is never called here; Flutter answers with an empty reply, read as not implemented.
    if (handler == null) {
      return false;
    }
    try {
      handler.onMethodCall(call, reply);
    } catch (RuntimeException e) {
      // Flutter also sends the stack trace here.
      reply.error("error", e.getMessage(), null);
    }
    return true;
  }

  public void sendToDart(String channel, String method, Object arguments) {
    if (dartSide != null) {
      dartSide.onEvent(channel, method, arguments);
    }
  }
}
