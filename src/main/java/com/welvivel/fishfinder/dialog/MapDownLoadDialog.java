/*
 * Builds one MapDownInfo per city from the offline map's city list, seeds each one with its
 * current download state, and shows the list through DownAdapter. Row taps and offline map events
 * both go through updateInfo, which copies the ratio and status from the offline map into the
 * row's MapDownInfo, and then through notifyDataSetChanged. The MKOfflineMap is created and
 * initialized in the constructor and destroyed in dismiss; nothing creates a new one afterwards.
 */
package com.welvivel.fishfinder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EMapDownLoad;
import com.welvivel.fishfinder.info.MapDownInfo;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Baidu offline city maps: the city list with size and state. Tapping a row starts (or resumes,
 * or updates) its download, tapping it while downloading pauses it. Progress comes from the
 * offline map's listener. Closing the dialog releases the offline map.
 */
public class MapDownLoadDialog extends Dialog {
	private Window window;
	private TextView mTitleText, mHintText;
	private ImageButton mCloseBtn;
	private ListView mListView;
	private MKOfflineMap mOffline;
	/**
	 * List positions match ListView positions: getView and onItemClick both index this list
	 * directly with the adapter position.
	 */
	private ArrayList<MapDownInfo> mList = new ArrayList<MapDownInfo>();
	private DownAdapter mAdapter;

	public MapDownLoadDialog(Context context) {
		super(context, R.style.dialog_style);
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.map_download_dialog, null);
		mTitleText = (TextView) view.findViewById(R.id.map_down_title);
		mHintText = (TextView) view.findViewById(R.id.map_down_hint);
		mCloseBtn = (ImageButton) view.findViewById(R.id.close_btn);
		mListView = (ListView) view.findViewById(R.id.map_down_list);
		mTitleText.setText(LanguageMg.getOb().getString(R.string.map_down_title));
		mHintText.setText(LanguageMg.getOb().getString(R.string.map_down_hint));
		mCloseBtn.setOnClickListener(listener);

		// init registers offlineListener on the new offline map before the city list is read from
		// it.
		mOffline = new MKOfflineMap();
		mOffline.init(offlineListener);
		ArrayList<MKOLSearchRecord> citys = mOffline.getOfflineCityList();
		for (MKOLSearchRecord r : citys) {
			MapDownInfo info = new MapDownInfo();
			info.nDownLoadId = r.cityID;
			info.sName = r.cityName;
			info.nSize = r.dataSize;
			updateInfo(info);
			mList.add(info);
		}
		mAdapter = new DownAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(itemListener);
		super.setContentView(view);
	}

	//从离线地图读取下载状态
	private void updateInfo(MapDownInfo info) {
		// A city with no update element shows as undefined with 0 progress. A status other than
		// finished, downloading or suspended also maps to undefined, but it keeps the element's
		// ratio.
		MKOLUpdateElement e = mOffline.getUpdateInfo(info.nDownLoadId);
		if (e == null) {
			info.nProgress = 0;
			info.eDownLoadState = EMapDownLoad.undefined;
			return;
		}
		info.nProgress = e.ratio;
		if (e.status == MKOLUpdateElement.FINISHED) {
			info.eDownLoadState = EMapDownLoad.downloaded;
		} else if (e.status == MKOLUpdateElement.DOWNLOADING) {
			info.eDownLoadState = EMapDownLoad.downloading;
		} else if (e.status == MKOLUpdateElement.SUSPENDED) {
			info.eDownLoadState = EMapDownLoad.pause;
		} else {
			info.eDownLoadState = EMapDownLoad.undefined;
		}
	}

	MKOfflineMapListener offlineListener = new MKOfflineMapListener() {
		@Override
		public void onGetOfflineMapState(int type, int state) {
			// Only download and update events are handled. For these, state is compared to each
			// row's city id, so only the matching row is refreshed.
			if (type != MKOfflineMap.TYPE_DOWNLOAD_UPDATE)
				return;
			for (MapDownInfo info : mList) {
				if (info.nDownLoadId == state) {
					updateInfo(info);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the tapped row keeps bClick, which getView uses to tint that row.
			MapDownInfo info = mList.get(position);
			for (MapDownInfo d : mList) {
				d.bClick = false;
			}
			info.bClick = true;
			// A downloading row is paused. An undefined or paused row is started. A downloaded row
			// sends nothing, and only the highlight moves to it.
			if (info.eDownLoadState == EMapDownLoad.downloading) {
				mOffline.pause(info.nDownLoadId);
			} else if (info.eDownLoadState != EMapDownLoad.downloaded) {
				mOffline.start(info.nDownLoadId);
			}
			// Re-reads the state right after start or pause, so the label changes without waiting
			// for the listener.
			updateInfo(info);
			mAdapter.notifyDataSetChanged();
		}
	};

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(mCloseBtn)) {
				dismiss();
			}
		}
	};

	public void showDialog() {
		window = getWindow();
		WindowManager.LayoutParams pa = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// The multiplication comes before the integer division. For example, a 1920×1080 screen
		// gives a window of 1280×810.
		pa.width = ContextUtil.getWidth() * 2 / 3;
		pa.height = ContextUtil.getHeight() * 3 / 4;
		window.setAttributes(pa);
		show();
	}

	@Override
	public void dismiss() {
		// The offline map is destroyed before the dialog closes. This also happens on the close
		// button, which calls dismiss.
		mOffline.destroy();
		super.dismiss();
	}

	/**
	 * For example, a paused row at 45 shows the pause word, a space and "45%". A downloading row
	 * shows only "45%".
	 */
	private String stateText(MapDownInfo info) {
		if (info.eDownLoadState == EMapDownLoad.downloading) {
			return info.nProgress + "%";
		} else if (info.eDownLoadState == EMapDownLoad.pause) {
			return LanguageMg.getOb().getString(R.string.map_down_pause) + " " + info.nProgress + "%";
		} else if (info.eDownLoadState == EMapDownLoad.downloaded) {
			return LanguageMg.getOb().getString(R.string.map_down_done);
		}
		return LanguageMg.getOb().getString(R.string.map_down_start);
	}

	private class DownAdapter extends BaseAdapter {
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
			return mList.get(position).nDownLoadId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every field below is set again on each call.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.map_download_item, parent, false);
			}
			// nSize is treated as bytes and shown in MiB with one decimal under Locale.US, so the
			// decimal mark is a dot in every language. For example, 52428800 shows as "50.0 MB".
			MapDownInfo info = mList.get(position);
			((TextView) convertView.findViewById(R.id.city_name_text)).setText(info.sName);
			((TextView) convertView.findViewById(R.id.city_size_text)).setText(
					String.format(Locale.US, "%.1f MB", info.nSize / 1048576.0));
			((TextView) convertView.findViewById(R.id.city_state_text)).setText(stateText(info));
			// Rows that are not selected are reset to transparent, because a recycled convertView
			// may still carry the tint from another row.
			convertView.setBackgroundColor(info.bClick ? Color.argb(40, 13, 173, 222) : Color.TRANSPARENT);
			return convertView;
		}
	}
}
