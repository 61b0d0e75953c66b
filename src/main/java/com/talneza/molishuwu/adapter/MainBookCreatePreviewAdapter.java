/*
 * Shows Book records two per row, so each list row holds a pair of cover cells backed by one data
 * list. getCount turns the list size into a row count, and getView maps row n to books 2n and
 * 2n+1, hiding a cell whose index runs past the end. The cover height is computed once in the
 * constructor from the screen values and shared by every cell. In group content search mode,
 * tapping a cell passes that book's id to the hosting MainGroupContentSearchActivity, so the
 * context must be that activity in that mode, and an Activity in every mode.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.MainGroupContentSearchActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.weidgets.SelectableRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘本列表适配器
 * 
 */
public class MainBookCreatePreviewAdapter extends BaseAdapter {

	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * Holds the list reference passed to the constructor or to replace, not a copy, so add and
	 * clear also change the caller's list.
	 */
	private List<Book> dataList = new ArrayList<Book>();
	private DisplayUtil displayUtil = new DisplayUtil();
	private int[] display = new int[2];
	/**
	 * When true, getView attaches a tap listener to each cell; when false, cells never get a
	 * listener.
	 */
	private boolean isMainGroupContentSearch;
	// 图片参数
	private DisplayImageOptions imageOptions;
	/**
	 * ImageLoader is a process-wide singleton; the constructor initializes it with default
	 * settings only if nothing has done so yet.
	 */
	private ImageLoader imageLoader;
	// 参数
	private RelativeLayout.LayoutParams params;
	private RelativeLayout.LayoutParams portraitParams;
	private RelativeLayout.LayoutParams deleteParams;

	public MainBookCreatePreviewAdapter(Context context, List<Book> dataList, boolean isMainGroupContentSearch) {
		this.context = context;
		this.dataList = dataList;
		this.isMainGroupContentSearch = isMainGroupContentSearch;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// 获取屏幕尺寸
		this.display = this.displayUtil.GetDisplayWindow((Activity) context);
		// 构造参数
		int height = (int)(display[0] * 0.46 * 0.55);
		// Worked example: display[0] = 1080 gives 1080 × 0.46 × 0.55 = 273.24, cast down to a
		// cover 273 px tall at full width.
		this.params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		int portrait = (int)(display[0] * 0.13);
		this.portraitParams = new RelativeLayout.LayoutParams(portrait, portrait);
		this.portraitParams.setMargins(this.displayUtil.dp2px(context, 5), height-portrait*2/3, 0, 0);
		int delete=(int)(display[0] * 0.12);
		this.deleteParams = new RelativeLayout.LayoutParams(delete, delete);
		this.deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only for
		// newly inflated rows.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The throwaway ListView only supplies list-style layout params to the inflated row;
			// false keeps the row from being attached to it.
			convertView = inflater.inflate(R.layout.activity_main_creater_preview_adapter, new ListView(context), false);
			// 定义view1
			viewHolder.layout1 = (RelativeLayout) convertView.findViewById(R.id.layout1);
			viewHolder.coverImg1 = (SelectableRoundedImageView) convertView.findViewById(R.id.coverImg1);
			viewHolder.nameText1 = (TextView) convertView.findViewById(R.id.nameText1);
			// Both cover images share one fixed-height params object, so the two cells in a row
			// line up.
			viewHolder.coverImg1.setLayoutParams(this.params);
			// 定义view2
			viewHolder.layout2 = (RelativeLayout) convertView.findViewById(R.id.layout2);
			viewHolder.coverImg2 = (SelectableRoundedImageView) convertView.findViewById(R.id.coverImg2);
			viewHolder.nameText2 = (TextView) convertView.findViewById(R.id.nameText2);
			viewHolder.coverImg2.setLayoutParams(this.params);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 第一行第一个
		final int p1 = position * 2;
		if (p1 < this.dataList.size()) {
			viewHolder.layout1.setVisibility(View.VISIBLE);
			// 设定操作
			if (this.isMainGroupContentSearch) {
				viewHolder.layout1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainGroupContentSearchActivity) context).searchFinish(dataList.get(p1).getId());
					}
				});
			}
			viewHolder.nameText1.setText(this.dataList.get(p1).getName());
			// 加载图片
			String cover1=this.dataList.get(p1).getCoverPath();
			// With a coverPath, the image is stretched with rounded top corners. Without one, type
			// 1 keeps that style, other types are fitted inside the cell with square corners, and
			// the path falls back to getCover.
			if (cover1!=null) {
				viewHolder.coverImg1.setScaleType(ImageView.ScaleType.FIT_XY);
				viewHolder.coverImg1.setCornerRadiiDP(5, 5, 0, 0);
				// Inserts a size suffix before the last extension, so covers/a.jpg becomes
				// covers/a_270x270.jpg. A path like x.y/cover is left unchanged, because the match
				// cannot cross a slash.
				cover1=cover1.replaceAll("\\.([^./]*)$", "_270x270.$1");
			}else{
				if (this.dataList.get(p1).getType()==1) {
					viewHolder.coverImg1.setScaleType(ImageView.ScaleType.FIT_XY);
					viewHolder.coverImg1.setCornerRadiiDP(5, 5, 0, 0);
				}else{
					viewHolder.coverImg1.setScaleType(ImageView.ScaleType.FIT_CENTER);
					viewHolder.coverImg1.setCornerRadiiDP(0, 0, 0, 0);
				}
				cover1=this.dataList.get(p1).getCover();
				if (cover1!=null) {
					cover1=cover1.replaceAll("\\.([^./]*)$", "_270x270.$1");
				}
			}
			// The final URL is the appIpUpload string resource followed by the resolved path.
			this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload)+cover1, viewHolder.coverImg1, imageOptions);
		} else {
			// INVISIBLE rather than GONE keeps the empty cell's space in the row layout.
			viewHolder.layout1.setVisibility(View.INVISIBLE);
		}
		// 第一行第二个
		final int p2 = position * 2 + 1;
		if (p2 < this.dataList.size()) {
			viewHolder.layout2.setVisibility(View.VISIBLE);
			// 设定操作
			if (this.isMainGroupContentSearch) {
				viewHolder.layout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainGroupContentSearchActivity) context).searchFinish(dataList.get(p2).getId());
					}
				});
			}
			viewHolder.nameText2.setText(this.dataList.get(p2).getName());
			// 加载图片
			String cover2=this.dataList.get(p2).getCoverPath();
			if (cover2!=null) {
				viewHolder.coverImg2.setScaleType(ImageView.ScaleType.FIT_XY);
				viewHolder.coverImg2.setCornerRadiiDP(5, 5, 0, 0);
				cover2=cover2.replaceAll("\\.([^./]*)$", "_270x270.$1");
			}else{
				if (this.dataList.get(p2).getType()==1) {
					viewHolder.coverImg2.setScaleType(ImageView.ScaleType.FIT_XY);
					viewHolder.coverImg2.setCornerRadiiDP(5, 5, 0, 0);
				}else{
					viewHolder.coverImg2.setScaleType(ImageView.ScaleType.FIT_CENTER);
					viewHolder.coverImg2.setCornerRadiiDP(0, 0, 0, 0);
				}
				cover2=this.dataList.get(p2).getCover();
				if (cover2!=null) {
					cover2=cover2.replaceAll("\\.([^./]*)$", "_270x270.$1");
				}
			}
			this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload)+cover2, viewHolder.coverImg2, imageOptions);
		} else {
			viewHolder.layout2.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		// Rounds size/2 up: 5 books give 2 + 1 = 3 rows, 4 books give 2, and an empty list gives
		// 0.
		return (this.dataList.size() % 2 == 0) ? (this.dataList.size() / 2) : (this.dataList.size() / 2 + 1);
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are not selectable as list items; taps reach only the per-cell listeners set in
		// getView.
		return false;
	}

	@Override
	public Book getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int posiiton) {
		return 0;
	}

	// 添加数据
	public void add(List<Book> dataList) {
		// Appends to the list currently held and redraws; the argument list itself is not kept.
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}

	// 替换数据
	public void replace(List<Book> dataList) {
		// Swaps in the given list by reference, so later add and clear act on it.
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	// 清除数据
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}

	// 获取数据
	public List<Book> getDataList() {
		return this.dataList;
	}

	// 承载视图
	public final class ViewHolder {
		public RelativeLayout layout1; 
		public SelectableRoundedImageView coverImg1;
		public TextView nameText1;
		public RelativeLayout layout2; 
		public SelectableRoundedImageView coverImg2;
		public TextView nameText2; 
	}

}
