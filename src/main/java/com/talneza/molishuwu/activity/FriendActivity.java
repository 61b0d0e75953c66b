/*
 * Shows two pages in a ViewPager, one built from FriendAddedFragment and one from
 * FriendAskFragment, under two tab labels. Tapping a label selects its page, and each page
 * selection restyles both labels so the active one is highlighted. getAllData resets and reloads
 * both pages.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.ViewPagerAdapter;
import com.talneza.molishuwu.fragment.FriendAddedFragment;
import com.talneza.molishuwu.fragment.FriendAskFragment;

import java.util.ArrayList;
import java.util.List;

public class FriendActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	
	private Context context;
	
	private TextView leftText;//朋友
	private TextView rightText;//好友请求
	private ViewPager viewPager;
	private ViewPagerAdapter adapter;
	private FriendAddedFragment addedFragment;
	private FriendAskFragment askFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_friend);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(R.string.friend);
		findViewById(R.id.returnBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						FriendActivity.this.finish();
					}
				});
		
		context = this;
		leftText = (TextView)findViewById(R.id.leftText);
		rightText = (TextView)findViewById(R.id.rightText);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);
		
		// The two objects are added to a List of View and passed to the adapter as views, in this
		// order, so page 0 is the friend list and page 1 the requests.
		List<View> viewList = new ArrayList<View>();
		addedFragment = new FriendAddedFragment(context);
		askFragment = new FriendAskFragment(context);
		viewList.add(addedFragment);
		viewList.add(askFragment);
		
		adapter = new ViewPagerAdapter(viewList);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(this);
	}
	
	/**
	 * Resets each page before it fetches again, the friend list first and the requests second.
	 */
	public void getAllData(){
		addedFragment.reset();
		addedFragment.getData();
		askFragment.reset();
		askFragment.getData();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.leftText:
			// Page indexes follow the order of viewList.
			viewPager.setCurrentItem(0);
			break;
			
		case R.id.rightText:
			viewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Any position other than 0 is treated as the requests page, which is correct here because
		// the adapter holds exactly two views.
		if(position == 0){
			leftText.setBackgroundResource(R.drawable.viewpager_left_hit);
			leftText.setTextColor(ContextCompat.getColor(context, R.color.white));
			rightText.setBackgroundResource(R.drawable.viewpager_right);
			rightText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
		}else{
			leftText.setBackgroundResource(R.drawable.viewpager_left);
			leftText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			rightText.setBackgroundResource(R.drawable.viewpager_right_hit);
			rightText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
	}
}
