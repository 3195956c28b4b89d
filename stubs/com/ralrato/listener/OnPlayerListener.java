package com.ralrato.listener;

/** Stand-in for the engine SDK's listener of a playback. */
public interface OnPlayerListener {
  void onPlayEnd();

  void onPlayStart();

  void onPlayStartFail(String result);

  void onTick(long millisUntilFinished, double percentUntilFinished);
}
