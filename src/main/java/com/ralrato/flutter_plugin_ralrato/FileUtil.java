/*
 * Turns a bundled asset into a real file on external storage, reading it through AssetManager and
 * writing it with AiUtil, for code that needs a file path rather than a stream.
 */
package com.ralrato.flutter_plugin_ralrato;

import android.content.Context;

import com.ralrato.util.AiUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
  /**
   * Copies the asset assetDir/resName out of the APK into the app's external files dir, as
   * getDefaultProvisionPath does, and returns the copy. Returns null when the asset is not there.
   */
  public static File copyRes(Context context, String assetDir, String resName) {
    try (InputStream in = context.getAssets().open(assetDir + "/" + resName)) {
      // Only resName is kept, so same-named assets from different dirs overwrite each other.
      File out = new File(AiUtil.externalFilesDir(context), resName);
      AiUtil.writeToFile(out, in);
      return out;
    } catch (IOException e) {
      return null;
    }
  }
}
