/*
 * Lays books out on a column of map images: each list row shows one of eight background maps in
 * turn, and pointArrList holds for each of those eight maps an array of points. Each point has
 * fractional x and y values that say where a book goes on that map. Books are used in list order,
 * so a row holds the books that follow those placed by all earlier rows, and getCount counts how
 * many rows it takes to place every book. getView works out that starting book, scales the map to
 * the screen width and adds a cover-and-name item at each point.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.util.BookOpenUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分级阅读地图：每行一张地图，绘本放在地图的点上
 */
public class MainGradedReadAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Book> dataList;
	/**
	 * Indexed by row % 8, so it needs at least eight arrays. Each of those must hold at least one
	 * point, because getCount only moves forward by their lengths.
	 */
	private List<JSONArray> pointArrList;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	/**
	 * Drawable for row n is scrollArr[n % 8], so the maps repeat every eight rows, in step with
	 * the point arrays.
	 */
	private int[] scrollArr = {R.drawable.gradedread_scroll_0, R.drawable.gradedread_scroll_1, R.drawable.gradedread_scroll_2,
			R.drawable.gradedread_scroll_3, R.drawable.gradedread_scroll_4, R.drawable.gradedread_scroll_5,
			R.drawable.gradedread_scroll_6, R.drawable.gradedread_scroll_7};

	public MainGradedReadAdapter(Context context, List<Book> dataList, List<JSONArray> pointArrList) {
		this.context = context;
		this.dataList = dataList;
		this.pointArrList = pointArrList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_gradedread_adapter, parent, false);
		}
		RelativeLayout layout = (RelativeLayout) convertView;
		// Recycled rows still hold the book items of the row they showed before, so they are
		// cleared before new ones are added.
		layout.removeAllViews();

		// 地图按屏幕宽度等比显示
		Drawable bg = context.getResources().getDrawable(scrollArr[position % 8]);
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// Keeps the map's aspect ratio at screen width: a map drawn 720 by 1600 on a
		// 1080-pixel-wide screen gives 1080 * 1600 / 720 = 2400 pixels of height.
		int height = width * bg.getIntrinsicHeight() / bg.getIntrinsicWidth();
		layout.setBackgroundDrawable(bg);
		layout.setLayoutParams(new AbsListView.LayoutParams(width, height));

		// 本行第一本书的位置
		int start = 0;
		// Adds up the point counts of all earlier rows; with counts 3, 4 and 5 for maps 0 to 2,
		// row 2 starts at book 3 + 4 = 7.
		for (int i = 0; i < position; i++) {
			start += pointArrList.get(i % 8).length();
		}
		JSONArray pointArr = pointArrList.get(position % 8);
		// Stops at whichever runs out first, points or books, so the last row may leave some
		// points empty.
		for (int i = 0; i < pointArr.length() && start + i < dataList.size(); i++) {
			final Book book = dataList.get(start + i);
			JSONObject point = pointArr.optJSONObject(i);
			View item = inflater.inflate(R.layout.activity_gradedread_adapter_item, layout, false);
			ImageView coverImg = (ImageView) item.findViewById(R.id.coverImg);
			// Items are a quarter of the screen wide and the cover is a quarter tall, so each
			// cover area is square.
			coverImg.getLayoutParams().height = width / 4;
			imageLoader.displayImage(context.getString(R.string.appIpUpload) + book.getCover(), coverImg, imageOptions);
			((TextView) item.findViewById(R.id.nameText)).setText(book.getName());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 4, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// x and y are fractions of the map's width and height; x 0.5 on a 1080-pixel width
			// gives a left margin of 540. A missing coordinate reads as NaN, and the cast turns it
			// into 0.
			params.leftMargin = (int) (point.optDouble("x") * width);
			params.topMargin = (int) (point.optDouble("y") * height);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new BookOpenUtil(context, false).open(book);
				}
			});
			layout.addView(item, params);
		}
		return convertView;
	}

	// 行数：放下所有绘本需要的地图数
	@Override
	public int getCount() {
		// The same walk as in getView: with point counts 3, 4 and 5 and 8 books, i goes 0 → 3 → 7
		// → 12 while count reaches 3, so three rows. An empty book list gives 0 rows.
		int count = 0;
		for (int i = 0; i < dataList.size(); count++) {
			i += pointArrList.get(count % 8).length();
		}
		return count;
	}

	@Override
	public JSONArray getItem(int position) {
		// The item for a row is its point array, not its books.
		return pointArrList.get(position % 8);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
