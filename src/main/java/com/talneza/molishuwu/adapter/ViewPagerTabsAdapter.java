/*
 * Serves fragments by position from a list, with tab titles from a parallel array. The array is
 * kept by reference, so titles the caller changes in it are returned the next time a page title is
 * asked for. The array must be at least as long as the fragment list, since getPageTitle indexes
 * it by page position.
 */
package com.talneza.molishuwu.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 带标题的Fragment分页，标题数组由调用方修改
 */
public class ViewPagerTabsAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragmentList;
	/**
	 * Shared with the caller; this class never copies or resizes it.
	 */
	private String[] titles;

	public ViewPagerTabsAdapter(FragmentManager fm, List<Fragment> fragmentList, String[] titles) {
		super(fm);
		this.fragmentList = fragmentList;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
