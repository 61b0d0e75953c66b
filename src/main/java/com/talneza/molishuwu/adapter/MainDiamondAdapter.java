/*
 * Shows diamond records one per row as a time string plus a formatted line describing a top-up or
 * a spend. Type 1 records are treated as top-ups labeled with the payment method, and every other
 * type as a spend. add, replace and clear change the list held by reference and redraw.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.MainDiamond;

import java.util.ArrayList;
import java.util.List;

/**
 * 钻石记录列表适配器
 * 
 */
public class MainDiamondAdapter extends BaseAdapter {

	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	private List<MainDiamond> dataList = new ArrayList<MainDiamond>();
	private Context context = null;

	public MainDiamondAdapter(Context context, List<MainDiamond> dataList) {
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The layout and its durationText view are reused here for diamond amounts.
			convertView = inflater.inflate(R.layout.activity_main_duration_adapter, new ListView(this.context), false);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
			viewHolder.durationText = (TextView) convertView.findViewById(R.id.durationText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.timeText.setText(this.dataList.get(position).getTimeStr());
		// Type 1 builds the diamondAdd text from a pay-method label and the amount.
		if (this.dataList.get(position).getType()==1) {
			String payType="";
			// payType 1 and 2 map to their labels; any other value leaves the label empty, and the
			// line is still formatted.
			switch (this.dataList.get(position).getPayType()) {
			case 1:
				payType=this.context.getString(R.string.MainSettingBuyAlipay);
				break;
			case 2:
				payType=this.context.getString(R.string.MainSettingBuyWeixin);
				break;
			}
			viewHolder.durationText.setText(String.format(this.context.getString(R.string.diamondAdd),payType,this.dataList.get(position).getNum()));
		}else{
			// The amount is negated before formatting, so a num of -30 appears as 30 in the
			// diamondUse text.
			viewHolder.durationText.setText(String.format(this.context.getString(R.string.diamondUse),-this.dataList.get(position).getNum()));
		}
		return convertView;
	}

	@Override
	public int getCount() {
		// One row per record, so an empty list shows no rows.
		return this.dataList.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public MainDiamond getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int posiiton) {
		return 0;
	}

	// 添加数据
	public void add(List<MainDiamond> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}

	// 替换数据
	public void replace(List<MainDiamond> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	// 清除数据
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}

	// 获取数据
	public List<MainDiamond> getDataList() {
		return this.dataList;
	}

	// 承载视图
	public final class ViewHolder {
		public TextView timeText;
		public TextView durationText;
	}

}
