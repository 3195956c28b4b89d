package o7;

/** Stand-in for the Flutter embedding's plugin registry (its obfuscated names kept). */
public interface m_2 {
  /** Hears the result of a permission request; true claims it. */
  interface d_2 {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
