package com.cydero.unity;

import java.io.File;

/**
 * A message together with the file that keeps it on disk until it is delivered.
 */
final class PersistedAndroidMessage {
  private final AndroidMessage androidMessage;
  private final File file;

  public PersistedAndroidMessage(AndroidMessage androidMessage, File file) {
    this.androidMessage = androidMessage;
    this.file = file;
  }

  public AndroidMessage getAndroidMessage() {
    return androidMessage;
  }

  public File getFile() {
    return file;
  }
}
