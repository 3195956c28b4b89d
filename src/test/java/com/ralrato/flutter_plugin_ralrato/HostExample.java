/*
 * Stands in for the Flutter host. attach points the messenger's dartSide at the heard queue, then
 * attaches the plugin to engine and activity, and it must come first. call turns JSON into
 * Flutter-typed values, sends them, reads the reply and logs any new permission request. await
 * reads heard in order. run plays a script named by -Dcalls and prints what comes back.
 */
package com.ralrato.flutter_plugin_ralrato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterAssets;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import o7.j_2;
import o7.k_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start: does the Flutter host's part under Robolectric, and no more. It attaches the real
 * plugin as the engine does, sends each call of the file that -Dcalls names on the channel, and
 * prints each reply, each event the plugin sends back and each permission request the activity
 * gets. A line of the file is {"method": ..., "arguments": {...}} as the Dart side sends it,
 * {"grant": [0, -1, 0]} to answer the pending permission request as the system dialog would, or
 * {"wait": ms} to wait for events from the engine's threads.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
  final FlutterPluginBinding binding = new FlutterPluginBinding(activity.getApplicationContext(), new BinaryMessenger(), new FlutterAssets());
  final FlutterPluginRalratoPlugin plugin = new FlutterPluginRalratoPlugin();
  /** What the Dart side hears, in order: events and permission requests, a line each. */
  final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
  /**
   * Compared by identity, so each request is logged once. A grant line in run answers it, so a
   * script must cause a request before granting.
   */
  private PermissionsRequest lastRequest;

  HostExample attach() {
    // Every method the plugin invokes toward Dart becomes one line, as "event onGrant null" for
    // null arguments. The channel is not recorded.
    binding.getBinaryMessenger().dartSide = (channel, method, arguments) -> heard.add("event " + method + " " + arguments);
    plugin.onAttachedToEngine(binding);
    plugin.onAttachedToActivity(activityBinding);
    return this;
  }

  /** Sends a call with its arguments given as JSON, as the Dart side does; returns the reply. */
  String call(String method, String arguments) throws JSONException {
    // If no handler takes the call, none of the three callbacks runs and this default is returned.
    String[] reply = {"no handler"};
    j_2 call = new j_2(method, (Map<String, Object>) flutter(arguments == null ? null : new JSONObject(arguments)));
    // The reply is read as soon as send returns, so an answer given later from another thread goes
    // unseen.
    binding.getBinaryMessenger().send("flutter_plugin_ralrato", call, new k_2.d_2() {
      public void success(Object result) { reply[0] = "success " + result; }

      public void error(String code, String message, Object details) { reply[0] = "error " + code + " " + message; }

      public void notImplemented() { reply[0] = "notImplemented"; }
    });
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != lastRequest) {
      lastRequest = request;
      heard.add("permission request " + request.requestCode + " " + Arrays.toString(request.requestedPermissions));
    }
    return reply[0];
  }

  /** Waits up to 5 s for the event, passing over what comes before it; returns its line. */
  String await(String event) throws InterruptedException {
    // The 5 s limit is per poll, so a stream of other lines can stretch the wait. Passed lines are
    // removed, so a later await for an earlier event fails.
    for (String line; (line = heard.poll(5, TimeUnit.SECONDS)) != null; ) {
      // The trailing space keeps onStart from matching onStartRecordFail or onStartInitEngine.
      if (line.startsWith("event " + event + " ")) {
        return line;
      }
    }
    throw new AssertionError("no " + event);
  }

  /** A JSON value as Flutter delivers it: Map, List, Integer, Boolean, String. */
  static Object flutter(Object json) throws JSONException {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, flutter(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(flutter(((JSONArray) json).get(i)));
      }
      return list;
    }
    // Other values stay as org.json parsed them, so 5 is an Integer and 1.5 a Double.
    return json == JSONObject.NULL ? null : json;
  }

  @Test
  public void run() throws Exception {
    attach();
    // A line with neither method nor grant must have wait.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      JSONObject json = new JSONObject(line);
      if (json.has("method")) {
        JSONObject arguments = json.optJSONObject("arguments");
        System.out.println(json.getString("method") + " -> " + call(json.getString("method"), arguments == null ? null : arguments.toString()));
      } else if (json.has("grant")) {
        JSONArray grant = json.getJSONArray("grant");
        int[] grantResults = new int[grant.length()];
        for (int i = 0; i < grantResults.length; i++) {
          grantResults[i] = grant.getInt(i);
        }
        System.out.println("grant " + grant + " -> claimed " + activityBinding.onRequestPermissionsResult(
            lastRequest.requestCode, lastRequest.requestedPermissions, grantResults));
      } else {
        Thread.sleep(json.getLong("wait"));
      }
      // Drains only what is already queued, so engine-thread events show after a later wait line.
      for (String event; (event = heard.poll()) != null; ) {
        System.out.println("  " + event);
      }
    }
  }
}
