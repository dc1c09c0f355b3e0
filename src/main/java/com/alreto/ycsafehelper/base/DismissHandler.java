/*
 * Handler bound to a BaseActivity that dismisses the activity's progress and loading dialogs on
 * any message, ignoring the message's content.
 */
package com.alreto.ycsafehelper.base;

import android.os.Handler;
import android.os.Message;

public class DismissHandler extends Handler
{
    BaseActivity activity = null;
    
    public DismissHandler(BaseActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        // Each dialog is checked on its own, so either one may be absent.
        if(activity.progressDialog != null)
        {
            activity.progressDialog.dismiss();
        }
        
        if(activity.loadingDialog != null)
        {
            activity.loadingDialog.dismiss();
        }
    }
}
