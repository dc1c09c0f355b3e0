/*
 * Hosts a single GroupFragment that fills the whole content area. The tag lookup skips the add
 * when the fragment manager has already restored one, so recreation does not stack a second copy.
 */
package com.alreto.ycsafehelper.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.alreto.ycsafehelper.base.BaseFragmentActivity;
import com.alreto.ycsafehelper.fragment.GroupFragment;

/**
 * 群组的activity
 *
 */
public class GroupsActivity extends BaseFragmentActivity
{
    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null)
        {
            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            final GroupFragment groupFragment = new GroupFragment();
            trans.add(android.R.id.content, groupFragment, TAG);
            trans.commit();
        }
    }
}
