/*
 * Passes messages from Android to Unity through the static IAndroidMessage callback. It uses two
 * dispatchers from the shared controller, and their predicates allow delivery only once that
 * callback is set. Messages marked persisted are delivered at once when possible; otherwise they
 * are written to disk and queued on the second dispatcher, which deletes each file after delivery.
 * On construction, files from earlier runs are read in the background and queued again on the main
 * thread.
 */
package com.cydero.unity;

import android.os.Handler;
import android.os.Looper;

import com.cydero.utils.UnityEventDispatcher;
import com.cydero.utils.UnityEventDispatcherController;

public abstract class AndroidMessageBridge {

  /**
   * Volatile since it can be set and read on different threads; the dispatch methods copy it to a
   * local so the null check and the call see the same value.
   */
  private static volatile IAndroidMessage androidMessageInterface;

  private final AndroidMessagePersistor androidMessagePersistor =
      new AndroidMessagePersistor(CyderoUnityApplication.getContext());

  private final UnityEventDispatcher<AndroidMessage> androidMessageDispatcher =
      UnityEventDispatcherController.getSharedController()
          .createDispatcher(
              androidMessage -> {
                dispatchAndroidMessage(androidMessage);
              },
              () -> {
                return AndroidMessageBridge.isInterfaceSetForAndroid();
              },
              "AndroidMessageBridge");

  private final UnityEventDispatcher<PersistedAndroidMessage> persistedAndroidMessageDispatcher =
      UnityEventDispatcherController.getSharedController()
          .createDispatcher(messageToDispatch -> {dispatchPersistedAndroidMessage(messageToDispatch);},
                  () -> {return AndroidMessageBridge.isInterfaceSetForPersisted();},
                  "AndroidMessageBridge");

  public AndroidMessageBridge() {
    // The main-looper Handler makes old files get queued again on the main thread.
    this.androidMessagePersistor.startDispatchingExistingFiles(persistedAndroidMessage -> {
      resendExistingPersistedAndroidMessage(persistedAndroidMessage);
      },
      new Handler(Looper.getMainLooper())
    );
  }

  public static void setInterfaceImplementation(IAndroidMessage callback) {
    androidMessageInterface = callback;
  }

  /**
   * Plain messages are retried before persisted ones; whether either queue delivers anything
   * depends on the dispatchers' predicates.
   */
  public void sendPendingMessages() {
    this.androidMessageDispatcher.tryDispatchPendingEvents();
    this.persistedAndroidMessageDispatcher.tryDispatchPendingEvents();
  }

  public void androidMessage(String gameObject, String method, String value) {
    androidMessage(gameObject, method, value, false);
  }

  public void androidMessage(
      String gameObject, String method, String value, boolean persisted) {
    AndroidMessage message = new AndroidMessage(gameObject, method, value);

    if (persisted) {
      // With a callback already set, the message skips the disk entirely; otherwise a failed write
      // returns null and the message is dropped.
      if (androidMessageDispatcher.canBeDispatched()) {
        androidMessageDispatcher.dispatch(message);
      } else {
        PersistedAndroidMessage persistedMessage =
            this.androidMessagePersistor.persistAndroidMessage(message);
        if (persistedMessage != null) {
          this.persistedAndroidMessageDispatcher.dispatch(persistedMessage);
        }
      }
    } else {
      androidMessageDispatcher.dispatch(message);
    }
  }

  void dispatchAndroidMessage(AndroidMessage message) {
    IAndroidMessage callback = androidMessageInterface;
    if (callback == null) return;
    callback.AndroidMessage(message.getGameObject(), message.getMethod(), message.getMessage());
  }

  void dispatchPersistedAndroidMessage(PersistedAndroidMessage persistedAndroidMessage) {
    IAndroidMessage callback = androidMessageInterface;
    if (callback == null) return;
    AndroidMessage message = persistedAndroidMessage.getAndroidMessage();
    callback.AndroidMessage(message.getGameObject(), message.getMethod(), message.getMessage());
    // Deleting only after the callback returns means a throwing callback leaves the file on disk,
    // where the next persistor's constructor will find it.
    this.androidMessagePersistor.deletePersistedAndroidMessage(persistedAndroidMessage);
  }

  private void resendExistingPersistedAndroidMessage(PersistedAndroidMessage persistedAndroidMessage) {
    this.persistedAndroidMessageDispatcher.dispatch(persistedAndroidMessage);
  }

  // Dispatch predicates: messages are only delivered once a Unity receiver is registered
  private static Boolean isInterfaceSetForAndroid (){ return AndroidMessageBridge.isInterfaceSet(); }
  private static Boolean isInterfaceSetForPersisted (){ return AndroidMessageBridge.isInterfaceSet(); }
  private static Boolean isInterfaceSet() {
    return androidMessageInterface != null;
  }
}
