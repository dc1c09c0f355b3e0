/*
 * Feeds a pager from a fragment list that can be swapped as a whole. setFragments first removes
 * every old fragment from the FragmentManager and runs that removal at once, then stores the new
 * list and notifies. Because getItemPosition always answers POSITION_NONE, the pager then drops
 * its current pages and asks getItem again.
 */
package com.alreto.ycsafehelper.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;

import com.alreto.ycsafehelper.util.Logger;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {
	private FragmentManager fragmentManager;
	private ArrayList<Fragment> fragments;

	public MainPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
		this.fragmentManager = fm;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	public void setFragments(ArrayList<Fragment> fragments) {
		try {
			if (this.fragments != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				for (Fragment f : this.fragments) {
					ft.remove(f);
				}
				// Commit is allowed even after state is saved, and executePendingTransactions
				// makes the removal finish before the new list is stored and the pager is
				// notified.
				ft.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
			}
			this.fragments = fragments;
			notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.info("MyFragmentPagerAdapter", "MyFragmentPagerAdapter:" + ex.getMessage());
		}
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Every page is asked for anew after setFragments.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
