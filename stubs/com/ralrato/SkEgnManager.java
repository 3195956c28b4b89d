package com.ralrato;

import android.content.Context;

import com.ralrato.listener.OnInitEngineListener;
import com.ralrato.listener.OnPlayerListener;
import com.ralrato.listener.OnRecorderListener;
import com.ralrato.setting.EngineSetting;
import com.ralrato.setting.RecordSetting;
import com.ralrato.util.AiUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Stand-in for the speech-evaluation engine SDK's manager. The SDK drives a microphone, a speaker,
 * an offline engine that needs a provision (licence) file and a cloud scoring server, none of which
 * can be had here: the microphone gives silence, the speaker plays nothing audible but takes the
 * audio's time, the provision check always refuses, and the score is computed from the audio.
 */
public class SkEgnManager {
  /** A 16-bit sample louder than this counts as sound. */
  private static final int LOUD = 500;
  private static SkEgnManager instance;
  private final Context context;
  public long engine;
  public RecordSetting recordSetting;
  private OnRecorderListener recorderListener;
  private OnPlayerListener playerListener;
  private Thread recorder;
  private boolean paused;
  private int sampleRate;
  private ByteArrayOutputStream samples;
  private File recordFile;
  private String lastRecordPath;
  private Thread player;

  private SkEgnManager(Context context) {
    this.context = context;
  }

  public static synchronized SkEgnManager getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new SkEgnManager(context.getApplicationContext());
    }
    return instance;
  }

  public synchronized void initEngine(String appKey, String secretKey, String userId, EngineSetting setting) {
    OnInitEngineListener listener = setting.onInitEngineListener;
    String why = appKey == null || appKey.isEmpty() || secretKey == null || secretKey.isEmpty()
        ? "appKey and secretKey are required"
        : "native".equals(setting.engineType) || "multi".equals(setting.engineType)
        ? "the offline engine refused the provision file " + setting.provisionPath : null;
    if (why == null) {
      engine = 1;
    }
    if (listener != null) {
      listener.onStartInitEngine();
      if (why == null) {
        listener.onInitEngineSuccess();
      } else {
        listener.onInitEngineFailed(error(why));
      }
    }
  }

  public synchronized void startRecord(RecordSetting setting, OnRecorderListener listener) {
    if (!begin(setting, listener)) {
      return;
    }
    recordFile = audioFile(setting);
    sampleRate = setting.sampleRate > 0 ? setting.sampleRate : 16000;
    samples = new ByteArrayOutputStream();
    paused = false;
    recorder = new Thread(() -> record(setting));
    listener.onStart();
    recorder.start();
  }

  /** The microphone stand-in: every durationInterval ms it adds that much silence. */
  private void record(RecordSetting setting) {
    int interval = setting.durationInterval > 0 ? setting.durationInterval : 100;
    long recorded = 0;
    while (true) {
      try {
        Thread.sleep(interval);
      } catch (InterruptedException e) {
        return;
      }
      synchronized (this) {
        if (recorder != Thread.currentThread()) {
          return;
        }
        if (paused) {
          continue;
        }
        byte[] chunk = new byte[sampleRate * interval / 1000 * 2];
        samples.write(chunk, 0, chunk.length);
        recorded += interval;
        int peak = peak(ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN), 0, chunk.length);
        toRecorder(l -> l.onRecording(peak > LOUD ? 1 : 0, peak * 100 / 32768));
        if (setting.duration > 0) {
          long left = Math.max(0, setting.duration - recorded);
          toRecorder(l -> l.onTick(left, left / (double) setting.duration));
          if (left == 0) {
            stopRecord();
          }
        }
      }
    }
  }

  public synchronized void pauseRecord() {
    if (recorder != null) {
      paused = true;
      toRecorder(OnRecorderListener::onPause);
    }
  }

  public synchronized void restartRecord() {
    if (recorder != null && paused) {
      paused = false;
      toRecorder(OnRecorderListener::onStart);
    }
  }

  public synchronized void stopRecord() {
    if (recorder == null) {
      return;
    }
    recorder = null;
    byte[] pcm = samples.toByteArray();
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
    try {
      AiUtil.writeToFile(recordFile, new SequenceInputStream(
          new ByteArrayInputStream(header.array()), new ByteArrayInputStream(pcm)));
      lastRecordPath = recordFile.getAbsolutePath();
      toRecorder(OnRecorderListener::onRecordEnd);
      String score = score(recordFile, recordSetting);
      toRecorder(l -> l.onScore(score));
    } catch (Exception e) {
      toRecorder(l -> l.onStartRecordFail(error(e.toString())));
    }
  }

  public synchronized void cancel() {
    recorder = null;
  }

  public synchronized void existsAudioTrans(RecordSetting setting, OnRecorderListener listener) {
    if (!begin(setting, listener)) {
      return;
    }
    try {
      String score = score(audioFile(setting), setting);
      toRecorder(OnRecorderListener::onStart);
      toRecorder(OnRecorderListener::onRecordEnd);
      toRecorder(l -> l.onScore(score));
    } catch (Exception e) {
      listener.onStartRecordFail(error(e.toString()));
    }
  }

  public void setPlayerListener(OnPlayerListener listener) {
    playerListener = listener;
  }

  public void playback() {
    playWithPath(lastRecordPath);
  }

  public synchronized void playWithPath(String path) {
    long millis;
    try {
      millis = new Wav(new File(path)).millis();
    } catch (Exception e) {
      playerListener.onPlayStartFail(error("cannot play " + path + ": " + e));
      return;
    }
    player = new Thread(() -> play(millis));
    playerListener.onPlayStart();
    player.start();
  }

  /** The speaker stand-in: plays nothing audible, but takes the audio's time. */
  private void play(long millis) {
    for (long left = millis; ; ) {
      long step = Math.min(100, left);
      try {
        Thread.sleep(step);
      } catch (InterruptedException e) {
        return;
      }
      left -= step;
      synchronized (this) {
        if (player != Thread.currentThread()) {
          return;
        }
        playerListener.onTick(left, left / (double) millis);
        if (left == 0) {
          player = null;
          playerListener.onPlayEnd();
          return;
        }
      }
    }
  }

  public synchronized void stopPlay() {
    if (player != null) {
      player.interrupt();
      player = null;
      playerListener.onPlayEnd();
    }
  }

  public String getLastRecordPath() {
    return lastRecordPath;
  }

  public synchronized void recycle() {
    cancel();
    stopPlay();
    engine = 0;
  }

  public synchronized void clearActivityListener() {
    recorderListener = null;
  }

  public void clearInitListener() {
    EngineSetting.getInstance(context).setOnInitEngineListener(null);
  }

  /** Takes the setting and listener of a recording or scoring; with no engine, onStartRecordFail. */
  private boolean begin(RecordSetting setting, OnRecorderListener listener) {
    recorderListener = listener;
    recordSetting = setting;
    if (engine == 0) {
      listener.onStartRecordFail(error("the engine is not initialized"));
    }
    return engine != 0;
  }

  /** recordFilePath joined with recordName, or alone when the name is empty. */
  private File audioFile(RecordSetting setting) {
    String dir = setting.recordFilePath != null ? setting.recordFilePath
        : new File(AiUtil.externalFilesDir(context), "record").getPath();
    String name = setting.recordName != null ? setting.recordName : System.currentTimeMillis() + ".wav";
    return name.isEmpty() ? new File(dir) : new File(dir, name);
  }

  private void toRecorder(Consumer<OnRecorderListener> event) {
    if (recorderListener != null) {
      event.accept(recorderListener);
    }
  }

  private static String error(String why) {
    return "{\"error\":" + JSONObject.quote(why) + "}";
  }

  /** The scoring stand-in: the overall score is the share of 20 ms frames with sound in them. */
  private static String score(File audio, RecordSetting setting) throws Exception {
    Wav wav = new Wav(audio);
    int frame = Math.max(2, wav.byteRate / 50 / 2 * 2);
    int frames = 0;
    int loud = 0;
    for (int at = 0; at < wav.data.limit(); at += frame, frames++) {
      if (peak(wav.data, at, Math.min(at + frame, wav.data.limit())) > LOUD) {
        loud++;
      }
    }
    JSONObject request = new JSONObject(setting.request != null ? setting.request : "{}");
    return new JSONObject().put("coreType", setting.coreType).put("refText", request.opt("refText"))
        .put("audioPath", audio.getPath()).put("duration", wav.millis())
        .put("overall", frames == 0 ? 0 : loud * 100 / frames).toString();
  }

  /** The loudest sample of 16-bit PCM between two byte offsets. */
  private static int peak(ByteBuffer pcm, int from, int to) {
    int peak = 0;
    for (int at = from; at + 1 < to; at += 2) {
      peak = Math.max(peak, Math.abs(pcm.getShort(at)));
    }
    return peak;
  }

  /** The data of a 16-bit PCM WAV file, and its bytes a second. */
  private static final class Wav {
    ByteBuffer data;
    int byteRate;

    Wav(File file) throws IOException {
      byte[] bytes = Files.readAllBytes(file.toPath());
      String text = new String(bytes, StandardCharsets.ISO_8859_1);
      ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      for (int at = 12; text.startsWith("RIFF") && text.startsWith("WAVE", 8) && at + 8 <= bytes.length
          && in.getInt(at + 4) >= 0; at += 8 + in.getInt(at + 4)) {
        if (text.startsWith("fmt ", at) && in.getShort(at + 8) == 1 && in.getShort(at + 22) == 16) {
          byteRate = in.getInt(at + 16);
        }
        if (text.startsWith("data", at)) {
          int size = Math.min(in.getInt(at + 4), bytes.length - at - 8);
          data = ByteBuffer.wrap(bytes, at + 8, size).slice().order(ByteOrder.LITTLE_ENDIAN);
        }
      }
      if (byteRate == 0 || data == null) {
        throw new IOException(file + " is not a 16-bit PCM WAV file");
      }
    }

    long millis() {
      return data.limit() * 1000L / byteRate;
    }
  }
}
