package o7;

import java.util.Map;

/**
 * Stand-in for the Flutter embedding's method call (its obfuscated name kept): the method name in
 * field a, and the arguments as Flutter delivers them, a Map read one key at a time by a(key).
 */
public final class j_2 {
  public final String a;
  /**
   * Only a Map here; Flutter's call also reads a JSONObject.
   */
  private final Map<String, Object> arguments;

  public j_2(String method, Map<String, Object> arguments) {
    this.a = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T a(String key) {
    return arguments == null ? null : (T) arguments.get(key);
  }
}
