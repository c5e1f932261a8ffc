package com.welvivel.fishfinder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.tools.LanguageMg;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the ship menu's marker list. The row whose nShowBtn is 1 shows its delete and goto
 * buttons; both go to the host's listener, which tells them apart by tag.
 */
public class MarkerListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<PLatLon> mList;
    private View.OnClickListener mListener;

    public MarkerListAdapter(Context context, ArrayList<PLatLon> list, View.OnClickListener listener) {
        mContext = context;
        mList = list;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.marker_list_item, parent, false);
            holder = new ViewHolder();
            holder.mNameText = (TextView) convertView.findViewById(R.id.marker_name_text);
            holder.mLatText = (TextView) convertView.findViewById(R.id.marker_lat_text);
            holder.mLonText = (TextView) convertView.findViewById(R.id.marker_lon_text);
            holder.mDeleteBtn = (Button) convertView.findViewById(R.id.marker_delete_btn);
            holder.mGotoBtn = (Button) convertView.findViewById(R.id.marker_goto_btn);
            // MenuMarkerView reads these tags to know which button was pressed
            holder.mDeleteBtn.setTag("delete");
            holder.mGotoBtn.setTag("goto");
            holder.mDeleteBtn.setFocusable(false);
            holder.mGotoBtn.setFocusable(false);
            holder.mDeleteBtn.setOnClickListener(mListener);
            holder.mGotoBtn.setOnClickListener(mListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PLatLon item = mList.get(position);
        String sLat = LanguageMg.getOb().getString(R.string.ship_add_fish_marker_lat);
        String sLon = LanguageMg.getOb().getString(R.string.ship_add_fish_marker_lon);
        holder.mNameText.setText((position + 1) + ". " + item.sName);
        holder.mLatText.setText(sLat + ":" + String.format(Locale.US, "%.6f", item.nLat) + "°");
        holder.mLonText.setText(sLon + ":" + String.format(Locale.US, "%.6f", item.nLon) + "°");
        holder.mDeleteBtn.setText(LanguageMg.getOb().getString(R.string.ship_marker_delete));
        holder.mGotoBtn.setText(LanguageMg.getOb().getString(R.string.ship_marker_goto));
        int nShow = item.nShowBtn == 1 ? View.VISIBLE : View.GONE;
        holder.mDeleteBtn.setVisibility(nShow);
        holder.mGotoBtn.setVisibility(nShow);
        return convertView;
    }

    private static class ViewHolder {
        TextView mNameText, mLatText, mLonText;
        Button mDeleteBtn, mGotoBtn;
    }
}
