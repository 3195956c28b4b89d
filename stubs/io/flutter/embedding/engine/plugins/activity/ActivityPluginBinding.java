package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import o7.m_2;

/**
 * Stand-in for the Flutter engine's activity binding: keeps the activity, and hands the result of
 * a permission request to each listener added, as the engine does from the activity.
 */
public class ActivityPluginBinding {
  private final Activity activity;
  private final List<m_2.d_2> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /**
   * Listeners stay for the binding's life: Flutter's binding also offers removal, this stub does
   * not.
   */
  public void addRequestPermissionsResultListener(m_2.d_2 listener) {
    listeners.add(listener);
  }

  /** Returns true when a listener claimed the result. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean claimed = false;
    for (m_2.d_2 listener : listeners) {
      claimed = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || claimed;
    }
    return claimed;
  }
}
