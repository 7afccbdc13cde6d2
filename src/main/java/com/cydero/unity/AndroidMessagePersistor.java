/*
 * Stores pending Unity messages as one JSON file each in a directory under the app's files dir,
 * and replays files left from earlier runs. A write goes to a .tmp file that is then renamed. The
 * constructor deletes leftover .tmp files and snapshots the remaining message files sorted by
 * name, which puts them in creation order because names start with the time in milliseconds.
 * startDispatchingExistingFiles drains that snapshot on one background thread and posts each
 * parsed message to the given Handler. Public methods synchronize on the instance, as does the
 * loader when it takes files from the list.
 */
package com.cydero.unity;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

final class AndroidMessagePersistor {
  @FunctionalInterface
  public interface ExistingMessagesConsumer {
    void consume(PersistedAndroidMessage message);
  }

  private static final String DIRECTORY_NAME = "com.cydero.sdk.core/umsgs";
  /**
   * Message names end with umsg with no dot before it, while temp names end with umsg.tmp, so the
   * suffix check in isPersistedFile never matches a temp file.
   */
  private static final String FILE_SUFFIX = "umsg";
  private static final String TMP_FILE_SUFFIX = FILE_SUFFIX + ".tmp";
  /**
   * Counted against the files in the directory at persist time; at 300 a new message is dropped,
   * and older ones are not replaced.
   */
  private static final int MAX_PENDING_MESSAGES = 300;
  private static final String TAG = "AndroidMessagePersistor";

  private final File rootDirectory;
  /**
   * Taken once in the constructor; files persisted later are not added to it.
   */
  private final List<File> existingFilesToLoad;
  private ExecutorService existingMessagesExecutor;

  public AndroidMessagePersistor(@NonNull Context context) {
    this.rootDirectory = new File(context.getApplicationContext().getFilesDir(), DIRECTORY_NAME);

    deleteTemporaryFiles(rootDirectory);

    this.existingFilesToLoad = getSortedPersistedFiles(this.rootDirectory);
  }

  private static int compareFilesByName(@NonNull File file1, @NonNull File file2) {
    return file1.getName().compareTo(file2.getName());
  }

  private static boolean deleteFile(@NonNull File file) {
    // An already missing file counts as deleted, so deleting the same message twice still reports
    // success.
    return !file.exists() || file.delete();
  }

  private static void deleteTemporaryFiles(@NonNull File directory) {
    if (!directory.isDirectory()) return;
    File[] files = directory.listFiles(AndroidMessagePersistor::isTemporaryFile);
    if (files == null) return;

    for (File file : files) {
      if (!file.delete()) {
        Log.w(TAG, "Unable to delete temporary Unity message file: " + file.getName());
      }
    }
  }

  private static boolean ensureDirectoryExists(@NonNull File directory) {
    // The second isDirectory covers mkdirs returning false because the directory was created by
    // someone else in between.
    return directory.isDirectory() || directory.mkdirs() || directory.isDirectory();
  }

  private static InputStream getInputStream(@NonNull File file) throws IOException {
    // Files.newInputStream needs java.nio.file, which is available from API 26 (O); older devices
    // fall back to FileInputStream.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return Files.newInputStream(file.toPath());
    } else {
      return new FileInputStream(file);
    }
  }

  private static OutputStream getOutputStream(@NonNull File file) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return Files.newOutputStream(file.toPath());
    } else {
      return new FileOutputStream(file);
    }
  }

  private static File[] getPersistedFiles(@NonNull File rootDirectory) {
    if (!rootDirectory.isDirectory()) return new File[0];
    File[] files = rootDirectory.listFiles(AndroidMessagePersistor::isPersistedFile);
    return files == null ? new File[0] : files;
  }

  private static LinkedList<File> getSortedPersistedFiles(File rootDirectory) {
    File[] files = getPersistedFiles(rootDirectory);
    sortFiles(files);
    LinkedList<File> fileList = new LinkedList<>(Arrays.asList(files));
    return fileList;
  }

  private static boolean isPersistedFile(File file) {
    return file.isFile() && file.getName().endsWith(FILE_SUFFIX);
  }

  private static boolean isTemporaryFile(File file) {
    return file.isFile() && file.getName().endsWith(TMP_FILE_SUFFIX);
  }

  private void loadExistingFiles(
      @NonNull ExistingMessagesConsumer consumer,
      @NonNull Handler handler,
      @NonNull List<File> files) {
    while (true) {
      final File file;
      // Only the removal happens under the lock; reading and posting run outside it, so persist
      // and delete calls on other threads are not blocked during file I/O.
      synchronized (this) {
        if (files.isEmpty()) return;
        file = files.remove(0); // files are sorted in ascending order
      }

      try {
        final AndroidMessage message = readFile(file);
        postExistingMessage(consumer, handler, new PersistedAndroidMessage(message, file));
      } catch (JSONException e) {
        Log.e(TAG, "Invalid existing Unity message: " + file.getName(), e);
        if (!deleteFile(file)) {
          Log.w(TAG, "Unable to delete invalid persisted Unity message: " + file.getName());
        }
      } catch (IOException e) {
        Log.e(TAG, "Unable to read persisted Unity message: " + file.getName(), e);
      }
    }
  }

  private void postExistingMessage(
      @NonNull ExistingMessagesConsumer consumer,
      @NonNull Handler handler,
      @NonNull PersistedAndroidMessage message) {
    // Handler.post returns false when the looper is exiting; the message is then only logged, and
    // its file stays on disk.
    if (!handler.post(
        () -> {
          // Catching here keeps a failing consumer from throwing on the handler's thread.
          try {
            consumer.consume(message);
          } catch (Exception e) {
            Log.e(
                TAG,
                "Unable to consume existing Unity message: " + message.getFile().getName(),
                e);
          }
        })) {
      Log.e(TAG, "Unable to schedule existing Unity message: " + message.getFile().getName());
    }
  }

  private static AndroidMessage readFile(File file) throws IOException, JSONException {
    StringBuilder builder = new StringBuilder();
    try (Reader reader =
        new InputStreamReader(getInputStream(file), StandardCharsets.UTF_8)) {
      char[] buffer = new char[4096];

      int count;
      while ((count = reader.read(buffer)) != -1) {
        builder.append(buffer, 0, count);
      }
    }

    return AndroidMessage.fromJson(builder.toString());
  }

  private synchronized void shutdownExistingMessagesExecutor() {
    if (this.existingMessagesExecutor != null) {
      this.existingMessagesExecutor.shutdown();
      this.existingMessagesExecutor = null;
    }
  }

  private static void sortFiles(@NonNull File[] files) {
    Arrays.sort(files, AndroidMessagePersistor::compareFilesByName);
  }

  private static void writeFile(
      @NonNull AndroidMessage message, @NonNull File destinationFile, @NonNull File tempFile)
      throws IOException, JSONException {
    try (Writer writer =
        new OutputStreamWriter(getOutputStream(tempFile), StandardCharsets.UTF_8)) {
      writer.write(AndroidMessage.toJson(message));
    }

    // The rename is what makes a complete file visible under the umsg name; a crash before it
    // leaves only a .tmp file, which the next constructor deletes.
    if (!tempFile.renameTo(destinationFile)) {
      throw new IOException("Unable to move temporary message file");
    }
  }

  public synchronized boolean deletePersistedAndroidMessage(
      @NonNull PersistedAndroidMessage persistedAndroidMessage) {
    return deleteFile(persistedAndroidMessage.getFile());
  }

  public synchronized @Nullable PersistedAndroidMessage persistAndroidMessage(
      @NonNull AndroidMessage message) {
    if (!ensureDirectoryExists(rootDirectory)) {
      Log.w(
          TAG,
          "Unable to create persisted Unity message directory: " + rootDirectory.getAbsolutePath());
      return null;
    }

    File[] existingFiles = getPersistedFiles(this.rootDirectory);
    if (existingFiles.length >= MAX_PENDING_MESSAGES) {
      Log.w(TAG, "Persisted Unity message limit reached; dropping new message");
      return null;
    }

    // The millisecond prefix puts files in creation order in the name sort, and the UUID keeps two
    // messages from the same millisecond from colliding; both files share this base, e.g.
    // 1234-<uuid>umsg and 1234-<uuid>umsg.tmp.
    String baseName = System.currentTimeMillis() + "-" + UUID.randomUUID();
    final File persistedFile = new File(this.rootDirectory, baseName + FILE_SUFFIX);
    final File tempFile = new File(this.rootDirectory, baseName + TMP_FILE_SUFFIX);

    try {
      writeFile(message, persistedFile, tempFile);
      return new PersistedAndroidMessage(message, persistedFile);
    } catch (Exception e) {
      Log.e(TAG, "Unable to persist Unity message", e);
      if (tempFile.exists() && !tempFile.delete()) {
        Log.w(TAG, "Unable to delete incomplete persisted Unity message file");
      }
      return null;
    }
  }

  public synchronized void startDispatchingExistingFiles(
      @NonNull ExistingMessagesConsumer consumer, @NonNull Handler handler) {
    // Returns at once when nothing was found or a loader is already running; the task clears the
    // executor field itself when it finishes.
    if (this.existingFilesToLoad.isEmpty()) return;
    if (this.existingMessagesExecutor != null) return;

    this.existingMessagesExecutor = Executors.newSingleThreadExecutor();
    this.existingMessagesExecutor.execute(() -> {
      try {
        loadExistingFiles(consumer, handler, existingFilesToLoad);
      } finally {
        shutdownExistingMessagesExecutor();
      }
    });
  }
}
