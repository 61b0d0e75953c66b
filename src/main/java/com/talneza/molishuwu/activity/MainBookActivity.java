/*
 * Shows a single MainBookFragment under a custom title bar, configured by intent extras: "title"
 * sets the heading, "url" and the "requestExtraMap" bundle go to the fragment, and a true
 * "isSearch" turns otherImg into a link to the search screen. The shared ImageLoader is
 * initialised if needed, and on destroy its memory cache is cleared and the references are
 * dropped.
 */
package com.talneza.molishuwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.fragment.MainBookFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MainBookActivity extends BaseActivityFragment
{
	private ImageLoader imageLoader;
	private ImageView otherImg;
	
	private FragmentManager fm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_fragment);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is initialised only if no other screen
        // has done so already.
        if(!imageLoader.isInited())
        {
        	imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        }
        
        findViewById(R.id.returnBtn).setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
        
        ((TextView)findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));

        // otherImg stays null unless "isSearch" is true.
        if(getIntent().getBooleanExtra("isSearch", false))
        {
        	otherImg = (ImageView)findViewById(R.id.otherImg);
        	otherImg.setImageResource(R.drawable.main_index_search);
    		otherImg.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(MainBookActivity.this, MainSearchActivity.class));
				}
	        });
        }
        
        fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.contentLayout, MainBookFragment.newInstance(
        	getIntent().getStringExtra("url"),
        	getIntent().getBundleExtra("requestExtraMap")
        ));
        ft.commit();
	}
	
	@Override
	protected void onDestroy()
	{
		// Because the loader is the shared singleton, this empties the memory cache for every
		// screen that uses it.
		imageLoader.clearMemoryCache();
		
		otherImg = null;
		
		fm = null;
		imageLoader = null;
		
		setContentView(R.layout.view_null);
		
		super.onDestroy();
	}
}
