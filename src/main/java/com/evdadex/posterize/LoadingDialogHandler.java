/*
 * Shows or hides a loading view in response to handler messages: SHOW_LOADING_DIALOG makes
 * mLoadingDialogContainer visible, HIDE_LOADING_DIALOG sets it to GONE, and other codes are
 * ignored.
 */
package com.evdadex.posterize;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public final class LoadingDialogHandler extends Handler
{
    /**
     * Not set by the constructor; it must be assigned before any show or hide message is handled.
     */
    public View mLoadingDialogContainer;
    /**
     * Weak, so pending messages do not keep the activity alive; once it has been collected,
     * messages are dropped.
     */
    private final WeakReference<Activity> mActivity;
    public static final int HIDE_LOADING_DIALOG = 0;
    public static final int SHOW_LOADING_DIALOG = 1;


    public LoadingDialogHandler(Activity activity)
    {
        mActivity = new WeakReference<Activity>(activity);
    }


    public final void handleMessage(Message msg)
    {
        Activity activity = mActivity.get();
        if (activity == null)
        {
            return;
        }

        if (msg.what == SHOW_LOADING_DIALOG)
        {
            mLoadingDialogContainer.setVisibility(View.VISIBLE);
        }
        else if (msg.what == HIDE_LOADING_DIALOG)
        {
            mLoadingDialogContainer.setVisibility(View.GONE);
        }
    }

}
