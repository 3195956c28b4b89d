package com.ralrato.flutter_plugin_ralrato;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.ralrato.SkEgnManager;
import com.ralrato.setting.EngineSetting;
import com.ralrato.setting.RecordSetting;
import com.ralrato.util.AiUtil;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Each channel method through the real plugin, attached as HostExample attaches it for a host. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginRalratoPluginTest {
  /**
   * Kept in the order the plugin asks for them, since the request test compares them joined with
   * commas.
   */
  private static final String[] PERMISSIONS = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};
  private final HostExample host = new HostExample().attach();
  /**
   * Fields initialise top to bottom, so context and dir must stay below host, whose activity they
   * read.
   */
  private final Context context = host.activity.getApplicationContext();
  private final File dir = AiUtil.externalFilesDir(context);

  private String initEngine(String appKey, String setting) throws JSONException {
    return host.call("RalraTo.InitEngine", "{\"needPermission\": false, \"appKey\": \"" + appKey
        + "\", \"secretKey\": \"s\", \"userId\": \"u\", \"setting\": " + setting + "}");
  }

  /** Start and ExistsAudioTrans take their setting as a JSON string. */
  private String callWithSetting(String method, String setting) throws JSONException {
    // Putting the setting as a string makes JSONObject escape it, so the plugin receives text
    // rather than a map.
    return host.call(method, new JSONObject().put("setting", setting).toString());
  }

  /** Records the given ms with a cloud engine; returns the score's line. */
  private String record(String name, int ms) throws Exception {
    initEngine("k", "{}");
    callWithSetting("RalraTo.Start", "{\"recordName\": \"" + name + "\", \"duration\": " + ms + ", \"durationInterval\": 50}");
    return host.await("onScore");
  }

  @Test
  public void attachSetsTheHandlerAndDetachRemovesIt() throws Exception {
    assertEquals("success false", host.call("RalraTo.GetEngineStatus", null));
    host.plugin.onDetachedFromEngine(host.binding);
    assertEquals("no handler", host.call("RalraTo.GetEngineStatus", null));
  }

  @Test
  public void initPermissionRequestsTheThreeWithCode1OnlyWhenOneIsMissing() throws Exception {
    // With all three granted nothing is requested; denying just one makes the plugin ask for all
    // three again under code 1.
    shadowOf(host.activity.getApplication()).grantPermissions(PERMISSIONS);
    assertEquals("success success", host.call("RalraTo.InitPermission", null));
    assertNull(shadowOf(host.activity).getLastRequestedPermission());

    shadowOf(host.activity.getApplication()).denyPermissions(READ_PHONE_STATE);
    assertEquals("success success", host.call("RalraTo.InitPermission", null));
    PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    assertEquals(String.join(",", PERMISSIONS), String.join(",", request.requestedPermissions));
  }

  @Test
  public void permissionAnswerGivesOnGrantOrOnDeniedByTheFirstResultAndLeavesOtherCodes() throws Exception {
    // Results go straight into the binding, so only the first grant entry decides: 0 gives onGrant
    // and true, and -1 gives onDenied and false. A code other than 1 is left unclaimed with no
    // event.
    assertTrue(host.activityBinding.onRequestPermissionsResult(1, PERMISSIONS, new int[] {0, -1, -1}));
    assertEquals("event onGrant null", host.heard.poll());
    assertFalse(host.activityBinding.onRequestPermissionsResult(1, PERMISSIONS, new int[] {-1, 0, 0}));
    assertEquals("event onDenied null", host.heard.poll());
    assertFalse(host.activityBinding.onRequestPermissionsResult(2, PERMISSIONS, new int[] {0, 0, 0}));
    assertNull(host.heard.poll());

    // After a rotation the new activity asks, and its answer reaches the Dart side.
    Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityPluginBinding rotatedBinding = new ActivityPluginBinding(rotated);
    host.plugin.onDetachedFromActivityForConfigChanges();
    host.plugin.onReattachedToActivityForConfigChanges(rotatedBinding);
    // host.call watches only its first activity, so this request adds no line to heard and the
    // next poll finds onGrant.
    host.call("RalraTo.InitPermission", null);
    assertEquals(1, shadowOf(rotated).getLastRequestedPermission().requestCode);
    assertTrue(rotatedBinding.onRequestPermissionsResult(1, PERMISSIONS, new int[] {0, 0, 0}));
    assertEquals("event onGrant null", host.heard.poll());
  }

  @Test
  public void initEngineHandsEachSettingToEngineSetting() throws Exception {
    // isVADEnabled and isSDKLogEnabled land in vadEnabled and sdkLogEnabled; the expected line
    // lists the fields in the same order as the join.
    assertEquals("success success", initEngine("k", "{\"engineType\": \"cloud\", \"serverAddress\": \"ws://127.0.0.1:8090\","
        + " \"sdkCfgAddr\": \"cfg\", \"connectTimeout\": 5, \"serverTimeout\": 30, \"enableUploadLog\": true,"
        + " \"enableSaveLogCatToFile\": true, \"nativeResourcePath\": \"en.res\", \"nativeCNResourcePath\": \"cn.res\","
        + " \"isVADEnabled\": true, \"isSDKLogEnabled\": false, \"logLevel\": 3, \"autoDetectNetwork\": true,"
        + " \"provisionPath\": \"p.provision\"}"));
    // await drops every line it passes, so these must follow the order the events are sent.
    host.await("onStartInitEngine");
    host.await("onInitEngineSuccess");
    EngineSetting setting = EngineSetting.getInstance(context);
    assertEquals("cloud ws://127.0.0.1:8090 cfg 5 30 true true en.res cn.res true true 3 true p.provision",
        String.join(" ", setting.engineType, setting.serverAddress, setting.sdkCfgAddr, "" + setting.connectTimeout,
            "" + setting.serverTimeout, "" + setting.enableUploadLog, "" + setting.enableSaveLogCatToFile,
            setting.nativeResourcePath, setting.nativeCNResourcePath, "" + setting.vadEnabled,
            "" + setting.sdkLogEnabled, "" + setting.logLevel, "" + setting.autoDetectNetwork, setting.provisionPath));
  }

  @Test
  public void nativeEngineCopiesTheBuiltInResourcesByLanguageAndIsRefusedItsProvision() throws Exception {
    initEngine("k", "{\"engineType\": \"native\", \"languages\": [\"cn\"]}");
    assertTrue(host.await("onInitEngineFailed").contains("provision"));
    EngineSetting setting = EngineSetting.getInstance(context);
    assertNull(setting.nativeResourcePath);
    assertEquals(new File(dir, "native_cn.res").getPath(), setting.nativeCNResourcePath);
    assertFalse(new File(dir, "native.res").exists());

    // setting is the same singleton, so it now shows this second init: with no languages the
    // English resource is copied. The engine still counts as off because multi is refused too.
    initEngine("k", "{\"engineType\": \"multi\"}");
    assertTrue(new File(setting.nativeResourcePath).exists());
    assertEquals("success false", host.call("RalraTo.GetEngineStatus", null));
  }

  @Test
  public void startThenStopRecordsAndScores() throws Exception {
    initEngine("k", "{}");
    // recordFilePath dir with recordName a.wav gives dir/a.wav. Duration 5000 at 50 ms steps
    // yields onTick long before the test stops it.
    assertEquals("success success", callWithSetting("RalraTo.Start", "{\"coreType\": \"en.sent.score\", \"recordFilePath\": \""
        + dir + "\", \"recordName\": \"a.wav\", \"duration\": 5000, \"durationInterval\": 50, \"request\": {\"refText\": \"hi\"}}"));
    host.await("onStart");
    host.await("onRecording");
    host.await("onTick");
    assertEquals("success success", host.call("RalraTo.Stop", null));
    host.await("onRecordEnd");
    String score = host.await("onScore");
    assertTrue(score, score.contains("\"coreType\":\"en.sent.score\",\"refText\":\"hi\"") && score.contains("a.wav") && score.contains("\"overall\":0"));
  }

  @Test
  public void startSettingRulesAndAnErrorForADecimal() throws Exception {
    initEngine("k", "{}");
    // Both spellings of the sound-intensity key are sent and true is kept. serverTimeout is
    // expected inside the request JSON next to refText.
    callWithSetting("RalraTo.Start", "{\"isNeedSoundIntensity\": true, \"needSoundIntensity\": false,"
        + " \"serverTimeout\": 30, \"request\": {\"refText\": \"hi\"}}");
    RecordSetting setting = SkEgnManager.getInstance(context).recordSetting;
    assertTrue(setting.needSoundIntensity);
    assertEquals(30, new JSONObject(setting.request).getInt("serverTimeout"));
    host.call("RalraTo.Cancel", null);

    // A decimal where an integer is read fails the call itself, with code error in the reply.
    assertTrue(callWithSetting("RalraTo.Start", "{\"seek\": 1.5}").startsWith("error error"));
    assertTrue(callWithSetting("RalraTo.ExistsAudioTrans", "{\"duration\": 1.5}").startsWith("error error"));
  }

  @Test
  public void pauseThenRestartGoesOnRecording() throws Exception {
    initEngine("k", "{}");
    callWithSetting("RalraTo.Start", "{\"durationInterval\": 50}");
    host.await("onStart");
    assertEquals("success success", host.call("RalraTo.PauseRecord", null));
    host.await("onPause");
    assertEquals("success success", host.call("RalraTo.RestartRecord", null));
    host.await("onStart");
    host.await("onRecording");
  }

  @Test
  public void cancelEndsTheRecordingWithNoScore() throws Exception {
    initEngine("k", "{}");
    callWithSetting("RalraTo.Start", "{\"durationInterval\": 50}");
    host.await("onRecording");
    assertEquals("success success", host.call("RalraTo.Cancel", null));
    // Stop after Cancel finds no recorder, so nothing is written and the last record path stays
    // null.
    host.call("RalraTo.Stop", null);
    // heard.toString reads the whole queue without taking from it.
    assertFalse(host.heard.toString().contains("onRecordEnd"));
    assertEquals("success null", host.call("RalraTo.GetLastRecordPath", null));
  }

  @Test
  public void existsAudioTransScoresTheFileThatTheSettingNames() throws Exception {
    String path = new File(dir, "record/e.wav").getPath();
    record("e.wav", 200);
    assertEquals("success success", callWithSetting("RalraTo.ExistsAudioTrans", "{\"coreType\": \"en.word.score\", \"audioPath\": \""
        + path + "\", \"needSoundIntensity\": true, \"isNeedSoundIntensity\": false}"));
    String score = host.await("onScore");
    // 200 ms at 16000 Hz is 4 chunks of 1600 bytes. That makes 6400 bytes at 32000 bytes a second,
    // so duration is 200.
    assertTrue(score, score.contains("en.word.score") && score.contains("\"duration\":200"));
    // Here needSoundIntensity true is kept over isNeedSoundIntensity false, the reverse pairing of
    // the Start test.
    assertTrue(SkEgnManager.getInstance(context).recordSetting.needSoundIntensity);

    // recordName after audioPath makes the file audioPath/recordName, which is not there.
    callWithSetting("RalraTo.ExistsAudioTrans", "{\"audioPath\": \"" + path + "\", \"recordName\": \"e.wav\"}");
    host.await("onStartRecordFail");
  }

  @Test
  public void playbackPlaysTheLastRecording() throws Exception {
    record("p.wav", 200);
    assertEquals("success success", host.call("RalraTo.Playback", null));
    // The 200 ms file plays in 100 ms steps, so an onPlayTick comes before onPlayEnd. Player ticks
    // arrive under a name apart from the recorder's onTick.
    host.await("onPlayStart");
    host.await("onPlayTick");
    host.await("onPlayEnd");
  }

  @Test
  public void playWithPathPlaysTheFileOrFailsWhenMissing() throws Exception {
    host.call("RalraTo.PlayWithPath", "{\"path\": \"" + new File(dir, "none.wav") + "\"}");
    host.await("onPlayStartFail");
    record("w.wav", 100);
    host.call("RalraTo.PlayWithPath", "{\"path\": \"" + new File(dir, "record/w.wav") + "\"}");
    host.await("onPlayStart");
    host.await("onPlayEnd");
  }

  @Test
  public void stopPlayEndsThePlaybackAtOnce() throws Exception {
    // 1000 ms plays long enough for StopPlay to land before the natural end.
    record("s.wav", 1000);
    host.call("RalraTo.Playback", null);
    host.await("onPlayStart");
    assertEquals("success success", host.call("RalraTo.StopPlay", null));
    assertTrue(host.heard.toString().contains("onPlayEnd"));
  }

  @Test
  public void getLastRecordPathIsTheFileRecorded() throws Exception {
    record("l.wav", 100);
    // Without recordFilePath the file went to the record folder under dir.
    assertEquals("success " + new File(dir, "record/l.wav"), host.call("RalraTo.GetLastRecordPath", null));
  }

  @Test
  public void engineStatusFollowsInitAndDeleteEngine() throws Exception {
    initEngine("", "{}");
    host.await("onInitEngineFailed");
    assertEquals("success false", host.call("RalraTo.GetEngineStatus", null));
    initEngine("k", "{}");
    assertEquals("success true", host.call("RalraTo.GetEngineStatus", null));
    assertEquals("success success", host.call("RalraTo.DeleteEngine", null));
    assertEquals("success false", host.call("RalraTo.GetEngineStatus", null));
  }

  @Test
  public void disposeDropsTheRecorderListenerAndStopsPlayback() throws Exception {
    record("d.wav", 1000);
    host.call("RalraTo.Playback", null);
    // A new Start while the playback runs, so Dispose must end both.
    callWithSetting("RalraTo.Start", "{\"durationInterval\": 50}");
    host.await("onStart");
    assertEquals("success success", host.call("RalraTo.Dispose", null));
    assertTrue(host.heard.toString().contains("onPlayEnd"));
    host.call("RalraTo.Stop", null);
    // record's own onScore was already taken by its await, so any onScore here would come from the
    // Stop after Dispose.
    assertFalse(host.heard.toString().contains("onScore"));
  }

  @Test
  public void anUnknownMethodIsNotImplemented() throws Exception {
    // Method names match exactly, so a lowercase start is not found.
    assertEquals("notImplemented", host.call("RalraTo.start", null));
  }
}
