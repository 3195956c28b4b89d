package com.ralrato.listener;

/** Stand-in for the engine SDK's listener of a recording and its score. */
public interface OnRecorderListener {
  void onPause();

  void onRecordEnd();

  void onRecording(int vadStatus, int soundIntensity);

  void onScore(String result);

  void onStart();

  void onStartRecordFail(String result);

  void onTick(long millisUntilFinished, double percentUntilFinished);
}
