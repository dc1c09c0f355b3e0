/*
 * Base fragment that keeps a reference to its host activity and an externally supplied Handler,
 * declares a string callback type, and hides the soft keyboard whenever it pauses.
 */
package com.alreto.ycsafehelper.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alreto.ycsafehelper.util.CommonUtils;

public class BaseFragment extends Fragment {
    /**
     * Assigned only in onActivityCreated, so it is null in earlier lifecycle callbacks such as
     * onCreateView.
     */
    protected Activity activity;
    /**
     * Only set through setHandler; it stays null unless a caller provides one.
     */
    protected Handler handler;

    /**
     * set a {@link Handler} object
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonUtils.hideKeyboard(getActivity());
    }

    public interface StringCallback {
        void onResult(String result);
    }

}
