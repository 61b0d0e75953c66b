// Stand-in for the ZoomPreviewPicture previewlibrary (not available here): a small screen showing the chosen image; a tap closes it.
package com.previewlibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class GPreviewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(imageView);
		ZoomMediaLoader.getInstance().getLoader().displayImage(getIntent().getStringExtra("url"), imageView);
	}
}
