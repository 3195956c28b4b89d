package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for the Flutter engine's plugin interface and what it hands a plugin on attach. */
public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  class FlutterPluginBinding {
    private final Context applicationContext;
    private final BinaryMessenger binaryMessenger;
    private final FlutterAssets flutterAssets;

    /**
     * Flutter's binding also carries the engine and its texture and platform-view registries; this
     * one keeps only these three.
     */
    public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger, FlutterAssets flutterAssets) {
      this.applicationContext = applicationContext;
      this.binaryMessenger = binaryMessenger;
      this.flutterAssets = flutterAssets;
    }

    public Context getApplicationContext() {
      return applicationContext;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }

    public FlutterAssets getFlutterAssets() {
      return flutterAssets;
    }
  }

  /** Where Flutter lays the app's assets in the APK: under flutter_assets/. */
  class FlutterAssets {
    public String getAssetFilePathByName(String assetFileName) {
      return "flutter_assets/" + assetFileName;
    }

    public String getAssetFilePathBySubpath(String assetSubpath) {
      return "flutter_assets/" + assetSubpath;
    }
  }
}
