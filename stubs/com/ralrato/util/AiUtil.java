package com.ralrato.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in for the engine SDK's file helpers. */
public class AiUtil {
  public static File externalFilesDir(Context context) {
    return context.getExternalFilesDir(null);
  }

  public static void writeToFile(File file, InputStream in) throws IOException {
    file.getParentFile().mkdirs();
    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
