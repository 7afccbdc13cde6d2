/*
 * Opens a login URL in a Custom Tab and, if no redirect returns, opens a fallback URL. start()
 * must run first: on the UI thread it creates the single fragment, registers the launcher and
 * attaches the fragment to the current activity. launchUrlWithFallback then stores the fallback
 * and the activity's current intent and launches. The status moves from NOT_STARTED to STARTED
 * when the intent is built, to FINISHED when the result arrives, and back to NOT_STARTED in
 * onResume. All of this state is static or lives on the one instance.
 */
package com.solrolor.identity.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.unity3d.player.UnityPlayer;

public class SolrolorLoginFragment extends Fragment
{
    private static final String SOLROLOR_LOGIN_FRAGMENT_TAG = "SolrolorLoginFragment";

    /**
     * Set before the activity check, so even a start that finds no activity blocks every later
     * start.
     */
    private static volatile boolean startExecuted = false;

    /**
     * Null until start's UI-thread task has run.
     */
    private static SolrolorLoginFragment instance;

    private static ActivityResultLauncher launcher;

    public enum LoginStatus { NOT_STARTED, STARTED, FINISHED }

    private LoginStatus loginStatus = LoginStatus.NOT_STARTED;

    private String fallback;

    /**
     * Activity intent captured at launch time, compared with the activity's intent in onResume.
     */
    private Intent previousIntent;

    /**
     * Static accessors let the anonymous contract and callback reach the shared instance's state.
     */
    public static LoginStatus getLoginStatus(SolrolorLoginFragment solrolorLoginFragment)
    {
        return solrolorLoginFragment.loginStatus;
    }

    public static void setLoginStatus(SolrolorLoginFragment solrolorLoginFragment,
                                      LoginStatus loginStatus)
    {
        solrolorLoginFragment.loginStatus = loginStatus;
    }

    public static SolrolorLoginFragment getInstance()
    {
        return instance;
    }

    public static void setInstance(SolrolorLoginFragment solrolorLoginFragment)
    {
        instance = solrolorLoginFragment;
    }

    public static void setLauncher(ActivityResultLauncher activityResultLauncher)
    {
        launcher = activityResultLauncher;
    }

    /**
     * Requires start's UI task to have finished; until then instance and launcher are null and
     * this call throws.
     */
    public static void launchUrlWithFallback(String url, String fallback)
    {
        Log.i(SOLROLOR_LOGIN_FRAGMENT_TAG, "launchUrlWithFallback: Url = " +
                url + ", Fallback = " + fallback);

        instance.fallback = fallback;

        instance.previousIntent = UnityPlayer.currentActivity.getIntent();

        // Launching builds the intent through the contract's createIntent, which marks the status
        // STARTED.
        launcher.launch(url);
    }

    public static void start()
    {
        if(startExecuted)
        {
            Log.w(SOLROLOR_LOGIN_FRAGMENT_TAG, "start: start was already executed");
            return;
        }

        startExecuted = true;

        Activity activity = UnityPlayer.currentActivity;

        if(activity == null)
        {
            Log.e(SOLROLOR_LOGIN_FRAGMENT_TAG, "start: UnityPlayer current activity is null");
            return;
        }

        // Fragment creation, launcher registration and the fragment transaction all run on the UI
        // thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SolrolorLoginFragment.setInstance(new SolrolorLoginFragment());

                // The launcher is registered right after construction, before the fragment is
                // added, because registerForActivityResult must be called before the fragment is
                // created.
                SolrolorLoginFragment.setLauncher(SolrolorLoginFragment.getInstance().
                        registerForActivityResult(new ActivityResultContract<String, Integer>()
                {
                    @Override
                    public Intent createIntent(Context context, String input)
                    {
                        SolrolorLoginFragment.setLoginStatus(SolrolorLoginFragment.getInstance(),
                                SolrolorLoginFragment.LoginStatus.STARTED);

                        Log.i(SOLROLOR_LOGIN_FRAGMENT_TAG, "createIntent: LoginStatus = "+
                                SolrolorLoginFragment.getLoginStatus(SolrolorLoginFragment.
                                        getInstance()));

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // A fresh intent has no extras, so this branch always runs; the session
                        // key's presence, even with a null binder, is what marks the intent as a
                        // Custom Tabs request.
                        if(!intent.hasExtra("android.support.customtabs.extra.SESSION"))
                        {
                            Bundle sessionExtras = new Bundle();
                            sessionExtras.putBinder("android.support.customtabs.extra.SESSION", null);
                            intent.putExtras(sessionExtras);
                        }

                        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);

                        Bundle mCustomTabBarBundle = new Bundle();

                        intent.putExtras(mCustomTabBarBundle);

                        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);

                        intent.setData(Uri.parse(input));

                        return intent;
                    }

                    // Only the result code is kept; any data in the returned intent is dropped.
                    @Override
                    public Integer parseResult(int resultCode, Intent intent)
                    {
                        return resultCode;
                    }
                }, new ActivityResultCallback<Integer>()
                {
                    // Marks the status FINISHED whatever the result code is, which lets onResume
                    // decide on the fallback.
                    @Override
                    public void onActivityResult(Integer result)
                    {
                        SolrolorLoginFragment.setLoginStatus(SolrolorLoginFragment.getInstance(),
                                SolrolorLoginFragment.LoginStatus.FINISHED);

                        Log.i(SOLROLOR_LOGIN_FRAGMENT_TAG, "onActivityResult: LoginStatus = "+
                                SolrolorLoginFragment.getLoginStatus(SolrolorLoginFragment.
                                        getInstance()));
                    }
                }));

                // The cast requires the current activity to be a FragmentActivity and throws otherwise.
                FragmentManager fragmentManager = ((FragmentActivity) UnityPlayer.currentActivity).
                        getSupportFragmentManager();
                // Container id 0 adds the fragment without a view; commitAllowingStateLoss does
                // not throw if the activity has already saved its state.
                fragmentManager.beginTransaction().add(0, SolrolorLoginFragment.getInstance(),
                        SOLROLOR_LOGIN_FRAGMENT_TAG).commitAllowingStateLoss();
            }
        });
    }



    @Override
    public void onResume()
    {
        super.onResume();

        // Acts only after the result callback; a resume while the status is STARTED or NOT_STARTED
        // leaves the state unchanged.
        if(loginStatus == LoginStatus.FINISHED)
        {
            // The activity intent is unchanged, so no redirect came back: open the fallback.
            if(previousIntent != null && previousIntent.equals(UnityPlayer.currentActivity.getIntent()))
            {
                Log.i(SOLROLOR_LOGIN_FRAGMENT_TAG, "onResume: Fallback = " + fallback);

                Uri fallbackUri = Uri.parse(fallback);

                startActivity(new Intent(Intent.ACTION_VIEW, fallbackUri));
            }

            // The state is reset whether or not the fallback opened, so a later launch starts
            // clean.
            loginStatus = LoginStatus.NOT_STARTED;
            fallback = null;
            previousIntent = null;
        }
    }


}
