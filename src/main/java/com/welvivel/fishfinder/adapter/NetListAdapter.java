package com.welvivel.fishfinder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.info.NetItemInfo;
import com.welvivel.fishfinder.tools.LanguageMg;

import java.util.ArrayList;

/**
 * Rows of NetSettingDialog: the Wi-Fi row (nType 0) or a found Bluetooth device (nType 1).
 * The dialog changes its list on other threads, so the rows shown are a copy taken in
 * notifyDataSetChanged (always called on the UI thread).
 */
public class NetListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<NetItemInfo> mList;
	private ArrayList<NetItemInfo> mShowList = new ArrayList<NetItemInfo>();
	private View.OnClickListener mListener;

	public NetListAdapter(Context context, ArrayList<NetItemInfo> list, View.OnClickListener listener){
		mContext = context;
		mList = list;
		mListener = listener;
		copyList();
	}

	private void copyList(){
		ArrayList<NetItemInfo> show = new ArrayList<NetItemInfo>();
		Object[] items = mList.toArray();
		for(Object item : items){
			if(item != null)
				show.add((NetItemInfo)item);
		}
		mShowList = show;
	}

	@Override
	public void notifyDataSetChanged() {
		copyList();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mShowList.size();
	}

	@Override
	public Object getItem(int position) {
		return mShowList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder{
		ImageView mLevelImg;
		TextView mNameText;
		TextView mMacText;
		TextView mStateText;
		TextView mArrowText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.net_list_item, parent, false);
			holder = new ViewHolder();
			holder.mLevelImg = (ImageView)convertView.findViewById(R.id.level_img);
			holder.mNameText = (TextView)convertView.findViewById(R.id.name_txt);
			holder.mMacText = (TextView)convertView.findViewById(R.id.mac_txt);
			holder.mStateText = (TextView)convertView.findViewById(R.id.state_txt);
			holder.mArrowText = (TextView)convertView.findViewById(R.id.arrow_txt);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		NetItemInfo item = mShowList.get(position);
		if(item.nType == 1){
			// Bluetooth: picked through the list's onItemClick, so no click listener on the row.
			holder.mNameText.setText(item.sName);
			holder.mMacText.setText(item.sMac);
			holder.mMacText.setVisibility(View.VISIBLE);
			if(item.nConnState == 2)
				holder.mStateText.setText(LanguageMg.getOb().getString(R.string.connect));
			else
				holder.mStateText.setText(item.sConnHint);
			holder.mStateText.setVisibility(View.VISIBLE);
			holder.mLevelImg.setImageResource(R.drawable.conn_ok);
			holder.mLevelImg.setVisibility(item.nLevel == 1 ? View.VISIBLE : View.INVISIBLE);
			holder.mArrowText.setVisibility(View.GONE);
			holder.mArrowText.setOnClickListener(null);
			holder.mArrowText.setClickable(false);
		}else{
			// Wi-Fi: the arrow opens the system Wi-Fi settings through the dialog's listener.
			holder.mNameText.setText(item.SSID);
			holder.mMacText.setVisibility(View.GONE);
			holder.mStateText.setVisibility(View.GONE);
			holder.mLevelImg.setImageResource(R.drawable.wifi_b_a);
			holder.mLevelImg.setVisibility(View.VISIBLE);
			holder.mArrowText.setVisibility(View.VISIBLE);
			holder.mArrowText.setOnClickListener(mListener);
		}
		return convertView;
	}
}
