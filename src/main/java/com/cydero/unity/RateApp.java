package com.cydero.unity;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.unity3d.player.UnityPlayer;

public class RateApp {
  private static final String TAG = "[SOLROLOR-SDK]";

  /**
   * When mockManager is true, FakeReviewManager is used; otherwise the Play review manager is
   * used. Both are handled through ReviewManager.
   */
  public void rateApplication(boolean mockManager) {
    Activity activity = UnityPlayer.currentActivity;
    // Without a current activity, only an error is logged and no review is requested.
    if (activity == null) {
      Log.e(TAG, "Unity Current Activity not found");
      return;
    }

    ReviewManager manager;
    if(mockManager) {
      manager = new FakeReviewManager(activity);
    } else {
      manager = ReviewManagerFactory.create(activity);
    }

    Task<ReviewInfo> request = manager.requestReviewFlow();
    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
      @Override
      public void onComplete(Task<ReviewInfo> task) {
        // We can get the ReviewInfo object
        if (task.isSuccessful()) {
          ReviewInfo reviewInfo = task.getResult();
          // The review flow is launched only after a successful request, using the ReviewInfo that
          // request returned.
          Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
          flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
              // The flow has finished; only its completion is logged.
              Log.d(TAG, "App review request is complete.");
            }
          });
        } else {
          // The review request failed; log its error code.
          ReviewException error = (ReviewException)task.getException();
          // The cast expects a ReviewException. A failure of any other type throws
          // ClassCastException here.
          Log.e(TAG, "Error requesting app review. ErrorCode: " + error.getErrorCode());
        }
      }
    });
  }

}
