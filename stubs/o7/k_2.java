package o7;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for the Flutter embedding's method channel (its obfuscated names kept): e sets or clears
 * the handler of calls from the Dart side, c sends an event to the Dart side.
 */
public class k_2 {
  /** The handler of the channel's calls. */
  public interface c_2 {
    void onMethodCall(j_2 call, d_2 result);
  }

  /** The reply to one call. */
  public interface d_2 {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public k_2(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void e(c_2 handler) {
    messenger.setMethodCallHandler(name, handler);
  }

  public void c(String method, Object arguments) {
    messenger.sendToDart(name, method, arguments);
  }
}
