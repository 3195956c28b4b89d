/*
 * Connects a Flutter method channel to the SkEgnManager speech engine on Android.
 * onAttachedToEngine creates the channel, registers this plugin on it and keeps the application
 * context and plugin binding. onAttachedToActivity later supplies the activity that the permission
 * checks need. onMethodCall sends each request to a handler that reads its arguments, fills an
 * EngineSetting or RecordSetting, calls the engine and usually replies "success" at once, while
 * results arrive later through listener objects created per call. For the native and multi engine
 * types, bundled resource and provision files are copied out of the Flutter assets so the engine
 * can be given file paths.
 */
package com.ralrato.flutter_plugin_ralrato;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrato.SkEgnManager;
import com.ralrato.listener.OnInitEngineListener;
import com.ralrato.listener.OnPlayerListener;
import com.ralrato.listener.OnRecorderListener;
import com.ralrato.setting.EngineSetting;
import com.ralrato.setting.RecordSetting;
import com.ralrato.util.AiUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import o7.j_2;
import o7.k_2;
import o7.m_2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges the "flutter_plugin_ralrato" channel to SkEgnManager. Each RalraTo.* method maps to one
 * engine call, and engine listener callbacks are forwarded by event name, such as onScore or
 * onPlayEnd.
 */
public class FlutterPluginRalratoPlugin implements FlutterPlugin, k_2.c_2, ActivityAware, m_2.d_2 {
  private static final String TAG = "flutter_plugin_ralrato";
  /**
   * Created in onAttachedToEngine; every listener callback and the permission result pass their
   * event name and payload to its c method, so it must exist before any engine call starts.
   */
  private k_2 channel;
  /**
   * Application context taken from the engine binding; passed to SkEgnManager.getInstance and
   * EngineSetting.getInstance on every call and used to open assets.
   */
  private Context context;
  /**
   * Set by initActivityBinding on attach and reattach and not cleared by either detach hook; the
   * permission checks pass it to ContextCompat and ActivityCompat, so they need an attached
   * activity.
   */
  private Activity activity;
  /**
   * Kept only so the asset helpers can turn Flutter asset names into paths that AssetManager can
   * open.
   */
  private  FlutterPluginBinding flutterPluginBinding ;


  /**
   * Requests all three permissions together if any one of them is missing, and does nothing if all
   * are already granted; the user's answer arrives asynchronously in onRequestPermissionsResult.
   */
  private void checkPermission() {
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
    ) {
      // Request code 1 is the only case onRequestPermissionsResult handles, so a different code
      // here would give no onGrant or onDenied event.
      ActivityCompat.requestPermissions(activity, new String[]{
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_PHONE_STATE
      }, 1);
    }
  }

  /**
   * Copies the bundled skegn.provision asset into the app's external files directory and returns
   * the copy's absolute path, because the engine is handed a file path rather than an asset
   * stream. Any failure is logged and gives null.
   */
  private String getDefaultProvisionPath(){
    try{
      // getAssetFilePathBySubpath maps the Flutter asset name "assets/skegn.provision" to the path
      // inside the APK that AssetManager.open expects.
      String asset_path =  flutterPluginBinding.getFlutterAssets().getAssetFilePathBySubpath(("assets/")+"skegn.provision");
      InputStream assets = this.context.getAssets().open(asset_path);
      File out = new File(AiUtil.externalFilesDir(this.context), "skegn.provision");
      AiUtil.writeToFile(out, assets);
      assets.close();
      return  out.getAbsolutePath();
    }catch (Exception e){
        Log.e("flutter_ralrato_plugin","exception",e);
    }
    // Reached only after an exception; the caller treats null as having no default provision file.
    return null;
  }
  /**
   * Looks up a resource file such as native.res first under the app's own "assets" directory and
   * then under this plugin's packaged assets, and returns the absolute path that FileUtil.copyRes
   * produces, or null.
   */
  private String getResPath(String resName) {
    try{
      String assetDir =  flutterPluginBinding.getFlutterAssets().getAssetFilePathByName("assets");
      File out = FileUtil.copyRes(this.context, assetDir, resName);
      // A null from the first attempt triggers the fallback, so a copy of the file inside the host
      // app takes priority over the one shipped with the plugin.
      if( out == null ){
        assetDir =  flutterPluginBinding.getFlutterAssets().getAssetFilePathByName("packages/flutter_plugin_ralrato/assets");
        out = FileUtil.copyRes(this.context, assetDir, resName);
      }
      // Null means neither location produced a file, or an exception was logged below.
      return  out == null ? null :  out.getAbsolutePath();
    }catch (Exception e){
      Log.e("flutter_ralrato_plugin","exception",e);
    }
    return null;
  }

  /**
   * Shared by first attach and by reattach after a configuration change, so the permission
   * listener and the activity reference are refreshed each time the activity is recreated.
   */
  private void initActivityBinding(ActivityPluginBinding binding){
    binding.addRequestPermissionsResultListener(this);
    this.activity = binding.getActivity();
  }
  /**
   * Same check and request as checkPermission, exposed as a channel method.
   */
  private void initPermission(j_2 call, k_2.d_2 result) {

    if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
    ) {
      ActivityCompat.requestPermissions(this.activity, new String[]{
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_PHONE_STATE
      }, 1);
    }
    // Replies before the user answers, so "success" only means the request was started or was not
    // needed; the outcome comes later as an onGrant or onDenied event.
    result.success("success");
  }

  /**
   * Passes cancel to the engine and replies without waiting for the engine to finish.
   */
  private void ralratoCancel(j_2 call, k_2.d_2 result) {
    SkEgnManager.getInstance(this.context).cancel();
    result.success("success");
  }

  /**
   * recycle tears down the engine; ralratoGetEngineStatus then reports according to the engine
   * field that recycle leaves behind.
   */
  private void ralratoDeleteEngine(j_2 call, k_2.d_2 result) {
    SkEgnManager.getInstance(this.context).recycle();
    result.success("success");
  }

  /**
   * Removes the activity and init listeners and stops playback, but unlike ralratoDeleteEngine
   * does not call recycle, so the engine stays available.
   */
  private void ralratoDispose(j_2 call, k_2.d_2 result) {
    SkEgnManager.getInstance(this.context).clearActivityListener();
    SkEgnManager.getInstance(this.context).clearInitListener();
    SkEgnManager.getInstance(this.context).stopPlay();
    result.success("success");
  }

  /**
   * Evaluates an existing audio file instead of live recording. It parses the same JSON setting
   * string as ralratoStart plus an audioPath key, and runs the engine call on a background thread.
   */
  private void ralratoExistsAudioTrans(j_2 call, k_2.d_2 result) {
    // Emits the same event names with the same payload shapes as the recorder listener in
    // ralratoStart, so Dart handles both flows with one set of handlers.
    OnRecorderListener listener = new OnRecorderListener() {
      @Override
      public void onPause() {
        channel.c("onPause", null);
      }

      @Override
      public void onRecordEnd() {
        channel.c("onRecordEnd", null);
      }

      @Override
      public void onRecording(int vadStatus, int soundIntensity) {
        try {
          // Wraps the two ints in a JSON string under "result", for example
          // {"vad_status":1,"sound_intensity":40}, so Dart receives one string and not a nested
          // map.
          JSONObject jsonResult = new JSONObject();
          jsonResult.put("vad_status", vadStatus);
          jsonResult.put("sound_intensity", soundIntensity);
          Map<String, Object> res = new HashMap<String, Object>() {
            {
              put("result",  jsonResult.toString() );
            }
          };
          channel.c("onRecording", res);
        }catch (Exception e){
          Log.e("flutter_ralrato_plugin","exception",e);
          // If building the JSON fails, the event still fires with a null payload, so Dart still
          // sees the callback.
          channel.c("onRecording", null);
        }
      }

      @Override
      public void onScore(String result) {
        Map<String, String> res = new HashMap<String, String>() {
          {
            put("result",result);
          }
        };
        channel.c("onScore", res);
      }

      @Override
      public void onStart() {
        channel.c("onStart", null);
      }

      @Override
      public void onStartRecordFail(String result) {
        Map<String, String> res = new HashMap<String, String>() {
          {
            put("result",result);
          }
        };
        channel.c("onStartRecordFail", res);
      }

      @Override
      public void onTick(long millisUntilFinished, double percentUntilFinished) {
        try {
          JSONObject jsonResult = new JSONObject();
          jsonResult.put("millisUntilFinished", millisUntilFinished);
          jsonResult.put("percentUntilFinished", percentUntilFinished);
          Map<String, Object> res = new HashMap<String, Object>() {
            {
              put("result",  jsonResult.toString() );
            }
          };
          channel.c("onTick", res);
        }catch (Exception e){
          Log.e("flutter_ralrato_plugin","exception",e);
          channel.c("onTick", null);
        }
      }
    };
    RecordSetting setting = new RecordSetting();
    // Unlike InitEngine, which receives a map, this handler gets the setting as one JSON string
    // that must parse as an object; a parse failure lands in the catch below.
    String settingStr = call.a("setting");
    try {
      JSONObject settingObj = new JSONObject(settingStr);
      if(settingObj.has("coreType")){
        setting.setCoreType( (String)settingObj.get("coreType"));
      }
      if(settingObj.has("audioPath")){
        // audioPath sets the file path and blanks the record name, but the recordName and
        // recordFilePath keys are read later and override it;
        // {"audioPath":"/a.wav","recordFilePath":"/b"} ends with path "/b" and name "".
        setting.setRecordFilePath((String)settingObj.get("audioPath"));
        setting.setRecordName("");
      }
      if(settingObj.has("coreProvideType")){
        setting.setCoreProvideType((String)settingObj.get("coreProvideType"));
      }
      if(settingObj.has("seek")){
        // JSONObject.get returns the parsed number, so this cast works only for an Integer; a
        // value such as 1.5 throws ClassCastException, which the catch reports as an error.
        setting.setSeek((int)settingObj.get("seek"));
      }
      if(settingObj.has("ref_length")){
        setting.setRef_length((int)settingObj.get("ref_length"));
      }
      if(settingObj.has("autoRetry")){
        setting.setAutoRetry((boolean)settingObj.get("autoRetry"));
      }
      if(settingObj.has("forceRecord")){
        setting.setForceRecord((boolean)settingObj.get("forceRecord"));
      }
      if(settingObj.has("recordName")){
        setting.setRecordName((String)settingObj.get("recordName"));
      }
      if(settingObj.has("recordFilePath")){
        setting.setRecordFilePath((String)settingObj.get("recordFilePath"));
      }
      if(settingObj.has("errIds")){
        // Each entry is converted to a string, so [3,"x"] becomes ["3","x"]; getJSONArray throws
        // if errIds is not an array.
        JSONArray errIdsObj =  settingObj.getJSONArray("errIds");
        List<String> errIds = new ArrayList<>();
        for(int i=0;i<errIdsObj.length();i++){
          errIds.add(errIdsObj.getString(i));
        }
        setting.setErrIds(errIds);
      }
      // This handler reads needSoundIntensity, while ralratoStart reads isNeedSoundIntensity for
      // the same setter.
      if(settingObj.has("needSoundIntensity")){
        setting.setNeedSoundIntensity((boolean)settingObj.get("needSoundIntensity"));
      }
      if(settingObj.has("audioType")){
        setting.setAudioType((String)settingObj.get("audioType"));
      }
      if(settingObj.has("sampleRate")){
        setting.setSampleRate((int)settingObj.get("sampleRate"));
      }
      if(settingObj.has("compress")){
        setting.setCompress((String)settingObj.get("compress"));
      }
      if(settingObj.has("max_ogg_delay")){
        setting.setMax_ogg_delay((int)settingObj.get("max_ogg_delay"));
      }
      if(settingObj.has("serverTimeout")){
        setting.setServerTimeout((int)settingObj.get("serverTimeout"));
      }
      if(settingObj.has("duration")){
        setting.setDuration((int)settingObj.get("duration"));
      }
      if(settingObj.has("durationInterval")){
        setting.setDurationInterval((int)settingObj.get("durationInterval"));
      }
      if(settingObj.has("chunkSize")){
        setting.setChunkSize((int)settingObj.get("chunkSize"));
      }
      if(settingObj.has("customized_sig_url")){
        setting.setCustomized_sig_url((String)settingObj.get("customized_sig_url"));
      }
      if(settingObj.has("customized_sig")){
        setting.setCustomized_sig((String)settingObj.get("customized_sig"));
      }
      // When serverTimeout is also given, it is put into a copy of the request object, overwriting
      // any serverTimeout already there; {"request":{"refText":"hi"},"serverTimeout":30} gives
      // {"refText":"hi","serverTimeout":30}.
      if(settingObj.has("request")){
        if(settingObj.has("serverTimeout")){
          JSONObject requestObj = new JSONObject(settingObj.getJSONObject("request").toString());
          requestObj.put("serverTimeout",(int)settingObj.get("serverTimeout"));
          setting.setRequest(requestObj.toString());
        }else{
          setting.setRequest(settingObj.getJSONObject("request").toString());
        }
      }

    }catch (Exception ex){
      Log.e("flutter_ralrato_plugin","exception",ex);
      // The error reply uses the exception message, and returning here means the engine is never
      // called for a malformed setting.
      result.error("error", ex.getMessage() , null);
      return;
    }
    // A fresh single-thread executor runs existsAudioTrans off the calling thread. Any exception
    // it throws is only logged, because the reply has already been sent.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() ->{
      try {
        SkEgnManager.getInstance(this.context).existsAudioTrans(setting,listener);
      }catch (Exception e){
        Log.e("flutter_ralrato_plugin","exception",e);
      }

    });
    // shutdown stops new tasks but lets the queued engine call run to completion, after which the
    // thread ends.
    executor.shutdown();
    // Sent as soon as the task is queued; scoring results arrive later through the listener.
    result.success("success");
  }

  private void ralratoGetEngineStatus(j_2 call, k_2.d_2 result) {
    // Reads the public engine field directly; zero becomes the string "false" and any other value
    // "true", so Dart compares strings, not booleans.
    final long status = SkEgnManager.getInstance(this.context).engine;
    result.success(status == 0L ?"false":"true");
  }

  private void ralratoGetLastRecordPath(j_2 call, k_2.d_2 result) {
    // Passes the engine's value through unchanged, which may be null.
    String path = SkEgnManager.getInstance(this.context).getLastRecordPath();
    result.success(path);
  }

  /**
   * Reads the keys and the settings map, applies every present key to EngineSetting, fills bundled
   * resource and provision paths for native and multi engines, and calls initEngine last so that
   * it sees all the settings.
   */
  private void ralratoInitEngine(j_2 call, k_2.d_2 result) {
    // needPermission is assigned to a primitive boolean, so a Boolean must be supplied; true
    // triggers the same request as InitPermission, without waiting for the answer.
    boolean needPermission = call.a("needPermission");
    if (needPermission) {
      checkPermission();
    }
    String appKey = call.a("appKey");
    String secretKey = call.a("secretKey");
    String userId = call.a("userId");
    Map<String, Object> settings = call.a("setting");

    // This local value only chooses whether the bundled files are looked up; the engine type
    // itself is set on EngineSetting only when the key is present.
    String engineType = "cloud";
    if(settings.containsKey("engineType")){
      engineType = (String) settings.get("engineType");
    }

    EngineSetting engineSetting = EngineSetting.getInstance(this.context);
    // Registered before initEngine so the start, success and failure events go through this
    // channel.
    engineSetting.setOnInitEngineListener(new OnInitEngineListener() {
      @Override
      public void onInitEngineFailed(String result) {
        // The failure text is sent as a bare string payload, not wrapped in a "result" map like
        // the recorder events.
        channel.c("onInitEngineFailed", result);
      }

      @Override
      public void onInitEngineSuccess() {
        channel.c("onInitEngineSuccess", null);
      }

      @Override
      public void onStartInitEngine() {
        channel.c("onStartInitEngine", null);
      }
    });

    if(settings.containsKey("engineType")){
      engineSetting.setEngineType((String)settings.get("engineType"));
    }

    if(settings.containsKey("serverAddress")){
      engineSetting.setServerAddress((String)settings.get("serverAddress"));
    }

    if(settings.containsKey("sdkCfgAddr")){
      engineSetting.setSdkCfgAddr((String)settings.get("sdkCfgAddr"));
    }

    if(settings.containsKey("connectTimeout")){
      // Map values from Dart must be Integer and Boolean for these casts; other types throw and
      // leave the call without a reply.
      engineSetting.setConnectTimeout((int) settings.get("connectTimeout"));
    }

    if(settings.containsKey("serverTimeout")){
      engineSetting.setServerTimeout((int) settings.get("serverTimeout"));
    }

    if(settings.containsKey("enableUploadLog")){
      engineSetting.setEnableUploadLog((boolean) settings.get("enableUploadLog"));
    }

    if(settings.containsKey("enableSaveLogCatToFile")){
      engineSetting.setEnableSaveLogCatToFile((boolean) settings.get("enableSaveLogCatToFile"));
    }

    if(settings.containsKey("nativeResourcePath")){
      engineSetting.setNativeResourcePath((String)settings.get("nativeResourcePath"));
    } else { //如果未设置nativeResourcePath时 集成sdk内置路径
      if(engineType.equals("native") || engineType.equals("multi")){

        // The English bundle is copied when no languages list is given or when the list contains
        // "en"; with languages ["cn"] the English path is set to null and only native_cn.res is
        // copied.
        if(!settings.containsKey("languages") ||
                (settings.get("languages") !=null
              && ((List<String>)settings.get("languages")).contains("en")) ){
            String nativePath = getResPath("native.res");
            // A missing bundle leaves the EngineSetting value as it was instead of setting an
            // empty path.
            if (nativePath != null && !nativePath.equals("")) {
              engineSetting.setNativeResourcePath(nativePath);
            }
        } else {
          // Also reached when "languages" is present but null, since that fails both conditions
          // above.
          engineSetting.setNativeResourcePath(null);
        }
      }
    }

    if(settings.containsKey("nativeCNResourcePath")){
      engineSetting.setNativeCNResourcePath((String)settings.get("nativeCNResourcePath"));
    } else { //如果未设置nativeCNResourcePath时 集成sdk内置路径
      if(engineType.equals("native") || engineType.equals("multi")){

        // Same rule as the English bundle, keyed on "cn" and using native_cn.res.
        if(!settings.containsKey("languages") ||
                (settings.get("languages") !=null
      && ((List<String>)settings.get("languages")).contains("cn")) ){
              String nativePath = getResPath("native_cn.res");
              if (nativePath != null && !nativePath.equals("")) {
                engineSetting.setNativeCNResourcePath(nativePath);
              }
        } else {
          engineSetting.setNativeCNResourcePath(null);
        }
      }
    }

    if(settings.containsKey("isVADEnabled")){
      engineSetting.setVADEnabled((boolean) settings.get("isVADEnabled"));
    }

    if(settings.containsKey("isSDKLogEnabled")){
      engineSetting.setSDKLogEnabled((boolean) settings.get("isSDKLogEnabled"));
    }
    // Applied after isSDKLogEnabled, so any logLevel turns SDK logging on even if isSDKLogEnabled
    // was false.
    if(settings.containsKey("logLevel")){
      engineSetting.setSDKLogEnabled(true);
      engineSetting.setLogLevel((int) settings.get("logLevel"));
    }

    if(settings.containsKey("autoDetectNetwork")){
      engineSetting.setAutoDetectNetwork((boolean) settings.get("autoDetectNetwork"));
    }
    //provisionPath
    if(settings.containsKey("provisionPath")){
      engineSetting.setProvisionPath((String)settings.get("provisionPath"));
    }else{ //如果未设置provisionPath时 集成sdk内置路径
      // For the cloud type no provision file is copied, so the engine gets only what EngineSetting
      // already holds.
      if(engineType.equals("native") || engineType.equals("multi")){
        String provisionPath = getDefaultProvisionPath();
        if (provisionPath != null && !provisionPath.equals("")) {
          engineSetting.setProvisionPath(provisionPath);
        }
      }
    }
    SkEgnManager.getInstance(this.context).initEngine(appKey,secretKey,userId,engineSetting);
    // Sent right after initEngine is called; Dart learns the actual outcome from the
    // onInitEngineSuccess or onInitEngineFailed event.
    result.success("success");
  }




  private void ralratoPauseRecord(j_2 call, k_2.d_2 result) {
    SkEgnManager.getInstance(this.context).pauseRecord();
    result.success("success");
  }

  /**
   * Plays the file at path. The player listener forwards its tick as "onPlayTick" so it is not
   * confused with the recorder's "onTick".
   */
  private void ralratoPlayWithPath(j_2 call, k_2.d_2 result) {
    String path = call.a("path");
    OnPlayerListener listener = new OnPlayerListener() {
      @Override
      public void onPlayEnd() {
        channel.c("onPlayEnd", null);
      }

      @Override
      public void onPlayStart() {
        channel.c("onPlayStart", null);
      }

      @Override
      public void onPlayStartFail(String result) {
        Map<String, String> res = new HashMap<String, String>() {
          {
            put("result",result);
          }
        };
        channel.c("onPlayStartFail", res);
      }

      @Override
      public void onTick(long millisUntilFinished, double percentUntilFinished) {
        try {
          JSONObject jsonResult = new JSONObject();
          jsonResult.put("millisUntilFinished", millisUntilFinished);
          jsonResult.put("percentUntilFinished", percentUntilFinished);
          Map<String, Object> res = new HashMap<String, Object>() {
            {
              put("result",  jsonResult.toString() );
            }
          };
          channel.c("onPlayTick", res);
        }catch (Exception e){
          Log.e("flutter_ralrato_plugin","exception",e);
          channel.c("onPlayTick", null);
        }
      }
    };
    // The listener is installed before playback starts so the start and start-fail events reach
    // it; it replaces any listener set by an earlier play call.
    SkEgnManager.getInstance(this.context).setPlayerListener(listener);
    SkEgnManager.getInstance(this.context).playWithPath( path  );
    result.success("success");
  }

  /**
   * Same listener as ralratoPlayWithPath, but plays the last recording that the engine holds
   * instead of a given path.
   */
  private void ralratoPlayback(j_2 call, k_2.d_2 result) {
    OnPlayerListener listener = new OnPlayerListener() {
      @Override
      public void onPlayEnd() {
        channel.c("onPlayEnd", null);
      }

      @Override
      public void onPlayStart() {
        channel.c("onPlayStart", null);
      }

      @Override
      public void onPlayStartFail(String result) {
        Map<String, String> res = new HashMap<String, String>() {
          {
            put("result",result);
          }
        };
        channel.c("onPlayStartFail", res);
      }

      @Override
      public void onTick(long millisUntilFinished, double percentUntilFinished) {
        try {
          JSONObject jsonResult = new JSONObject();
          jsonResult.put("millisUntilFinished", millisUntilFinished);
          jsonResult.put("percentUntilFinished", percentUntilFinished);
          Map<String, Object> res = new HashMap<String, Object>() {
            {
              put("result",  jsonResult.toString() );
            }
          };
          channel.c("onPlayTick", res);
        }catch (Exception e){
          Log.e("flutter_ralrato_plugin","exception",e);
          channel.c("onPlayTick", null);
        }
      }
    };

    SkEgnManager.getInstance(this.context).setPlayerListener(listener);
    SkEgnManager.getInstance(this.context).playback();
    result.success("success");
  }

  /**
   * Asks the engine to resume after ralratoPauseRecord.
   */
  private void ralratoRestartRecord(j_2 call, k_2.d_2 result) {
    SkEgnManager.getInstance(this.context).restartRecord();
    result.success("success");
  }

  /**
   * Starts a live recording and scoring session. The JSON setting string is parsed the same way as
   * in ralratoExistsAudioTrans, except that there is no audioPath key and the sound-intensity key
   * is isNeedSoundIntensity.
   */
  private void ralratoStart(j_2 call, k_2.d_2 result) {
    OnRecorderListener listener = new OnRecorderListener() {
      @Override
      public void onPause() {
        channel.c("onPause", null);
      }

      @Override
      public void onRecordEnd() {
        channel.c("onRecordEnd", null);
      }

      @Override
      public void onRecording(int vadStatus, int soundIntensity) {
        try {
          JSONObject jsonResult = new JSONObject();
          jsonResult.put("vad_status", vadStatus);
          jsonResult.put("sound_intensity", soundIntensity);
          Map<String, Object> res = new HashMap<String, Object>() {
            {
              put("result",  jsonResult.toString() );
            }
          };
          channel.c("onRecording", res);
        }catch (Exception e){
          Log.e("flutter_ralrato_plugin","exception",e);
          channel.c("onRecording", null);
        }
      }

      @Override
      public void onScore(String result) {
        Map<String, String> res = new HashMap<String, String>() {
          {
            put("result",result);
          }
        };
        channel.c("onScore", res);
      }

      @Override
      public void onStart() {
        channel.c("onStart", null);
      }

      @Override
      public void onStartRecordFail(String result) {
        Map<String, String> res = new HashMap<String, String>() {
          {
            put("result",result);
          }
        };
        channel.c("onStartRecordFail", res);
      }

      @Override
      public void onTick(long millisUntilFinished, double percentUntilFinished) {
        try {
          JSONObject jsonResult = new JSONObject();
          jsonResult.put("millisUntilFinished", millisUntilFinished);
          jsonResult.put("percentUntilFinished", percentUntilFinished);
          Map<String, Object> res = new HashMap<String, Object>() {
            {

            put("result",  jsonResult.toString() );
            }
          };
          channel.c("onTick", res);
        }catch (Exception e){
          Log.e("flutter_ralrato_plugin","exception",e);
          channel.c("onTick", null);
        }
      }
    };
    RecordSetting setting = new RecordSetting();
    String settingStr = call.a("setting");
    try {
      JSONObject settingObj = new JSONObject(settingStr);
      if(settingObj.has("coreType")){
        setting.setCoreType( (String)settingObj.get("coreType"));
      }
      if(settingObj.has("coreProvideType")){
        setting.setCoreProvideType((String)settingObj.get("coreProvideType"));
      }
      if(settingObj.has("seek")){
        setting.setSeek((int)settingObj.get("seek"));
      }
      if(settingObj.has("ref_length")){
        setting.setRef_length((int)settingObj.get("ref_length"));
      }
      if(settingObj.has("autoRetry")){
        setting.setAutoRetry((boolean)settingObj.get("autoRetry"));
      }
      if(settingObj.has("forceRecord")){
        setting.setForceRecord((boolean)settingObj.get("forceRecord"));
      }
      if(settingObj.has("recordName")){
        setting.setRecordName((String)settingObj.get("recordName"));
      }
      if(settingObj.has("recordFilePath")){
        setting.setRecordFilePath((String)settingObj.get("recordFilePath"));
      }
      if(settingObj.has("errIds")){
        JSONArray errIdsObj =  settingObj.getJSONArray("errIds");
        List<String> errIds = new ArrayList<>();
        for(int i=0;i<errIdsObj.length();i++){
          errIds.add(errIdsObj.getString(i));
        }
        setting.setErrIds(errIds);
      }
      // This handler reads isNeedSoundIntensity, while ralratoExistsAudioTrans reads
      // needSoundIntensity for the same setting.
      if(settingObj.has("isNeedSoundIntensity")){
        setting.setNeedSoundIntensity((boolean)settingObj.get("isNeedSoundIntensity"));
      }
      if(settingObj.has("audioType")){
        setting.setAudioType((String)settingObj.get("audioType"));
      }
      if(settingObj.has("sampleRate")){
        setting.setSampleRate((int)settingObj.get("sampleRate"));
      }
      if(settingObj.has("compress")){
        setting.setCompress((String)settingObj.get("compress"));
      }
      if(settingObj.has("max_ogg_delay")){
        setting.setMax_ogg_delay((int)settingObj.get("max_ogg_delay"));
      }
      if(settingObj.has("serverTimeout")){
        setting.setServerTimeout((int)settingObj.get("serverTimeout"));
      }
      if(settingObj.has("duration")){
        setting.setDuration((int)settingObj.get("duration"));
      }
      if(settingObj.has("durationInterval")){
        setting.setDurationInterval((int)settingObj.get("durationInterval"));
      }
      if(settingObj.has("chunkSize")){
        setting.setChunkSize((int)settingObj.get("chunkSize"));
      }
      if(settingObj.has("customized_sig_url")){
        setting.setCustomized_sig_url((String)settingObj.get("customized_sig_url"));
      }
      if(settingObj.has("customized_sig")){
        setting.setCustomized_sig((String)settingObj.get("customized_sig"));
      }
      if(settingObj.has("request")){
        if(settingObj.has("serverTimeout")){
          JSONObject requestObj = new JSONObject(settingObj.getJSONObject("request").toString());
          requestObj.put("serverTimeout",(int)settingObj.get("serverTimeout"));
          setting.setRequest(requestObj.toString());
        }else{
          setting.setRequest(settingObj.getJSONObject("request").toString());
        }
      }

    }catch (Exception ex){
      Log.e("flutter_ralrato_plugin","exception",ex);
      result.error("error", ex.getMessage() , null);
      return;
    }
    // Unlike ralratoExistsAudioTrans, startRecord runs on the calling thread, and an exception
    // from it propagates instead of being logged.
    SkEgnManager.getInstance(this.context).startRecord( setting,listener);
    result.success("success");
  }

  private void ralratoStop(j_2 call, k_2.d_2 result) {
    // Stops recording; the score arrives later through the onScore listener that startRecord
    // received.
    SkEgnManager.getInstance(this.context).stopRecord();
    result.success("success");
  }

  private void ralratoStopPlay(j_2 call, k_2.d_2 result) {
    SkEgnManager.getInstance(this.context).stopPlay();
    result.success("success");
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    initActivityBinding(binding);
  }


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
     // The channel name must match the name the Dart side uses, or no calls arrive here.
     channel = new k_2(flutterPluginBinding.getBinaryMessenger(), "flutter_plugin_ralrato");
     // Passes this plugin to channel.e, the method given null in onDetachedFromEngine.
     channel.e(this);
    // The application context, not an activity, so the engine and asset access do not depend on
    // the activity lifecycle.
    this.context = flutterPluginBinding.getApplicationContext();
    this.flutterPluginBinding = flutterPluginBinding;
  }

  @Override
  public void onDetachedFromActivity() {

  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Gives channel.e null, reversing the registration in onAttachedToEngine; the engine itself is
    // not recycled here.
    channel.e(null);
  }

  @Override
  public void onMethodCall(@NonNull j_2 call, @NonNull k_2.d_2 result) {
    // Method names are compared exactly and case-sensitively, and each handler sends its own
    // reply.
    if (call.a.equals("RalraTo.InitPermission")) {
      initPermission(call, result);
    } else if (call.a.equals("RalraTo.InitEngine")) {
      ralratoInitEngine(call, result);
    } else if (call.a.equals("RalraTo.Start")) {
      ralratoStart(call, result);
    } else if (call.a.equals("RalraTo.Stop")) {
      ralratoStop(call, result);
    } else if (call.a.equals("RalraTo.Cancel")) {
      ralratoCancel(call, result);
    } else if (call.a.equals("RalraTo.Playback")) {
      ralratoPlayback(call, result);
    } else if (call.a.equals("RalraTo.PlayWithPath")) {
      ralratoPlayWithPath(call, result);
    } else if (call.a.equals("RalraTo.StopPlay")) {
      ralratoStopPlay(call, result);
    } else if (call.a.equals("RalraTo.DeleteEngine")) {
      ralratoDeleteEngine(call, result);
    } else if (call.a.equals("RalraTo.GetLastRecordPath")) {
      ralratoGetLastRecordPath(call, result);
    } else if (call.a.equals("RalraTo.GetEngineStatus")) {
      ralratoGetEngineStatus(call, result);
    } else if (call.a.equals("RalraTo.Dispose")) {
      ralratoDispose(call, result);
    } else if (call.a.equals("RalraTo.ExistsAudioTrans")) {
      ralratoExistsAudioTrans(call, result);
    } else if (call.a.equals("RalraTo.PauseRecord")) {
      ralratoPauseRecord(call, result);
    }  else if (call.a.equals("RalraTo.RestartRecord")) {
      ralratoRestartRecord(call, result);
    }  else {
      // Any unmatched name gets notImplemented, so Dart receives a missing-plugin error instead of
      // waiting.
      result.notImplemented();
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    initActivityBinding(binding);
  }


  /**
   * Receive result of the permission request
   *
   * @param requestCode  receive result
   * @param permissions  need or has permissions
   * @param grantResults grant or deny the permissions
   * @return boolean
   */
  @Override
  public boolean onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Only request code 1, the code used by both permission helpers, is handled; any other code
    // returns false so other listeners can take it.
    switch (requestCode) {
      case 1:
        // The result is decided by the first entry alone, which is RECORD_AUDIO in the order
        // requested here; storage or phone-state answers do not affect the event.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (channel != null) {
            channel.c("onGrant",null);
          }
          return true;
        } else {
          // Also reached for an empty result array, which Android can deliver when the request is
          // interrupted.
          channel.c("onDenied",null);
          return false;
        }
    }
    return false;
  }
}
