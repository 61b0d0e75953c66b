/*
 * Hosts two tabs in a ViewPager, each a child fragment under the child fragment manager: index 0
 * lists joined groups and index 1 lists groups not yet joined. The children report their totals
 * through changeTitle. When either child becomes visible it calls myResume here, which reloads
 * both.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.ViewPagerTabsAdapter;
import com.talneza.molishuwu.weidgets.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class MainGroupFragment extends Fragment {
	private Context context;
	private LayoutInflater inflater;
	private View view;
	/**
	 * @param PagerSlidingTabStrip相关
	 */
	private PagerSlidingTabStrip tabs;
	/**
	 * @param 每页的FRAGMENT
	 */
	private MainGroupAddedFragment addedFragment;
	private MainGroupAddNoFragment addNoFragment;
	/**
	 * @param 每页标题
	 */
	private String[] titles = new String[2];

	public static MainGroupFragment newInstance() {
		MainGroupFragment f = new MainGroupFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化参数
		context = getActivity();
		inflater = LayoutInflater.from(context);

		// 加载布局
		view = inflater.inflate(R.layout.activity_main_group_fragment,
				new LinearLayout(context), false);

		// 初始化控件开始
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// 初始化控件结束

		// 设置里面内容开始

		// 设置每页ADAPTER
		addedFragment = MainGroupAddedFragment.newInstance();
		addNoFragment = MainGroupAddNoFragment.newInstance();
		List<Fragment> viewList = new ArrayList<Fragment>();
		viewList.add(addedFragment);
		viewList.add(addNoFragment);

		// 设置每页标题
		titles[0] = getString(R.string.MainGroupAdded, 0);
		// Both titles start with a count of 0 until each child's first load reports its real
		// total.
		titles[1] = getString(R.string.MainGroupAddNo, 0);

		// 设置TAB
		FragmentManager fm = getChildFragmentManager();
		ViewPagerTabsAdapter pagerAdapter = new ViewPagerTabsAdapter(fm,
				viewList, titles);
		viewPager.setAdapter(pagerAdapter);
		tabs.setTextColorResource(R.color.groupBlue);
		tabs.setViewPager(viewPager);
		// 设置里面内容结束
	}

	/**
	 * @param 修改标题
	 */
	public void changeTitle(int index, String title) {
		titles[index] = title;
		// Asks the tab strip to redraw its labels after a title has been written.
		tabs.notifyDataSetChanged();
	}

	/**
	 * @param 重新获取内容
	 */
	public void myResume() {
		// Both children are created in onCreate, so before that these checks skip the reload.
		if (addedFragment != null) {
			addedFragment.myResume();
		}
		if (addNoFragment != null) {
			addNoFragment.myResume();
		}
	}

	/***************************************
	 * 生命周期
	 ***************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view built once in onCreate instead of inflating a new one.
		return view;
	}
}
