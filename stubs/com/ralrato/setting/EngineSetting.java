package com.ralrato.setting;

import android.content.Context;

import com.ralrato.listener.OnInitEngineListener;

/** Stand-in for the engine SDK's engine settings: one instance for the app, keeping what it is given. */
public class EngineSetting {
  private static EngineSetting instance;
  private final Context context;
  public OnInitEngineListener onInitEngineListener;
  public String engineType = "cloud";
  public String serverAddress;
  public String sdkCfgAddr;
  public int connectTimeout;
  public int serverTimeout;
  public boolean enableUploadLog;
  public boolean enableSaveLogCatToFile;
  public String nativeResourcePath;
  public String nativeCNResourcePath;
  public boolean vadEnabled;
  public boolean sdkLogEnabled;
  public int logLevel;
  public boolean autoDetectNetwork;
  public String provisionPath;

  private EngineSetting(Context context) {
    this.context = context;
  }

  public static synchronized EngineSetting getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new EngineSetting(context.getApplicationContext());
    }
    return instance;
  }

  public void setOnInitEngineListener(OnInitEngineListener listener) { onInitEngineListener = listener; }

  public void setEngineType(String engineType) { this.engineType = engineType; }

  public void setServerAddress(String serverAddress) { this.serverAddress = serverAddress; }

  public void setSdkCfgAddr(String sdkCfgAddr) { this.sdkCfgAddr = sdkCfgAddr; }

  public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }

  public void setServerTimeout(int serverTimeout) { this.serverTimeout = serverTimeout; }

  public void setEnableUploadLog(boolean enableUploadLog) { this.enableUploadLog = enableUploadLog; }

  public void setEnableSaveLogCatToFile(boolean enable) { this.enableSaveLogCatToFile = enable; }

  public void setNativeResourcePath(String path) { this.nativeResourcePath = path; }

  public void setNativeCNResourcePath(String path) { this.nativeCNResourcePath = path; }

  public void setVADEnabled(boolean vadEnabled) { this.vadEnabled = vadEnabled; }

  public void setSDKLogEnabled(boolean sdkLogEnabled) { this.sdkLogEnabled = sdkLogEnabled; }

  public void setLogLevel(int logLevel) { this.logLevel = logLevel; }

  public void setAutoDetectNetwork(boolean autoDetectNetwork) { this.autoDetectNetwork = autoDetectNetwork; }

  public void setProvisionPath(String provisionPath) { this.provisionPath = provisionPath; }
}
