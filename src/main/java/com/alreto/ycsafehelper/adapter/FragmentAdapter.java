/*
 * Supplies a pager with fragments from a list given after construction, using the state-saving
 * pager base. setFragments must be called before the pager asks for a count or an item, because
 * fragments starts as null.
 */
package com.alreto.ycsafehelper.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> fragments;
	private Context context;

	public FragmentAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	public void setFragments(List<Fragment> fragments) {
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
