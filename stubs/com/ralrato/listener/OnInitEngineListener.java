package com.ralrato.listener;

/** Stand-in for the engine SDK's listener of initEngine. */
public interface OnInitEngineListener {
  void onInitEngineFailed(String result);

  void onInitEngineSuccess();

  void onStartInitEngine();
}
