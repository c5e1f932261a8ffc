/*
 * Shows the saved map markers as a searchable list on the ship menu's marker page. loadView reads
 * the marker count and the first batch of markers from DB into mList, which MarkerListAdapter
 * displays, and typing in the search box reloads mList with the markers matching the text. Tapping
 * a row selects it through its nShowBtn flag and nClickIndex. Views that the adapter receives this
 * class's click listener for, tagged "delete" or "goto", then act on that selected marker.
 */
package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.adapter.MarkerListAdapter;
import com.welvivel.fishfinder.db.DB;
import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;
import com.welvivel.fishfinder.tools.UINotice;
import com.welvivel.fishfinder.view.sonar.IMenuView;

import java.util.ArrayList;

public class MenuMarkerView extends IMenuView{

    /**
     * Offset of the first marker read from DB, shown before the slash in the counter; nothing in
     * this class changes it, so every query starts at the first marker.
     */
    private int nTop = 0;
    private int nCount = 0;
    private View mView;
    private EditText mMarkerSearch;
    private Button mPreBtn,mNextBtn;
    private TextView mNumText;
    private TextView mSearchHintText;
    private ListView mListView;

    private MarkerListAdapter mAdapter;
    private ArrayList<PLatLon> mList;
    private String sSearch = "";
    /**
     * Position of the row last tapped in the list, or -1 when there is none; delete and goto read
     * the marker at this position.
     */
    private int nClickIndex = -1;
    public void loadView(Context context,ScrollView sv, LinearLayout layout,int W,int H){
        mView = LayoutInflater.from(context).inflate(R.layout.ship_menu_marker,null);
        layout.removeAllViews();
        layout.addView(mView);

        mMarkerSearch = mView.findViewById(R.id.marker_search_edt);
        mPreBtn = mView.findViewById(R.id.pre_btn);mNextBtn = mView.findViewById(R.id.next_btn);
        mNumText = mView.findViewById(R.id.num_text);
        mListView = mView.findViewById(R.id.marker_list);
        mSearchHintText = mView.findViewById(R.id.seach_text);
        mSearchHintText.setText(LanguageMg.getOb().getString(R.string.search));

        mPreBtn.setOnClickListener(listener);
        mNextBtn.setOnClickListener(listener);
        mMarkerSearch.addTextChangedListener(textWatcher);

        nCount = DB.getInstance().getMarkerCount();
        // The counter shows offset/total, for example 0/37 with 37 saved markers.
        mNumText.setText(nTop+"/"+nCount);

        mList = new ArrayList<PLatLon>();
        mAdapter = new MarkerListAdapter(ContextUtil.getContext(),mList,listener);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(item);
        // With no saved markers the list stays empty and DB is not queried; otherwise up to 500
        // markers from nTop that match the current sSearch are loaded.
        if(nCount >0){
            ArrayList<PLatLon> list = DB.getInstance().selectMarker(nTop,500,sSearch);
            for(int i=0;i<list.size();i++){
                mList.add(list.get(i));
            }
            mAdapter.notifyDataSetChanged();
        }
    }
    public void unLoad(){

    }

    AdapterView.OnItemClickListener item = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clears the flag on every row, and if the flagged row is the one tapped again, nShow
            // drops to 0 so that the tap hides it. Example: tapping row 2 again while it is
            // flagged leaves no row flagged, while tapping row 4 instead moves the flag to row 4.
            int nShow = 1;
            for(int i=0;i<mList.size();i++){
                if(mList.get(i).nShowBtn ==1){
                    mList.get(i).nShowBtn =0;
                    if(nClickIndex == position){
                        nShow =0;
                    }

                }
            }
            if(nShow ==1){
                mList.get(position).nShowBtn =1;
            }
            // Kept even when the tap hid the row, so delete and goto still point at that position.
            nClickIndex = position;
            mAdapter.notifyDataSetChanged();
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s == null)
                return;
            // Skips the query when the text equals the last search.
            if(sSearch.equals(s.toString()))
                return;
            sSearch = s.toString();

            mList.clear();
            // Search results are capped at 200 rows, while loadView and delete load up to 500.
            ArrayList<PLatLon> arr = DB.getInstance().selectMarker(nTop, 200, sSearch);
            for (int i = 0; i < arr.size(); i++) {
                mList.add(arr.get(i));
            }
            mAdapter.notifyDataSetChanged();
        }
    };
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(mPreBtn)){

            }
            else if(v.equals(mNextBtn)){

            }
            else{
                // Any other clicked view is a row control from the adapter, and its tag tells
                // which action it is.
                String sTag = v.getTag().toString();
                if(sTag.equals("delete")){
                    // Removes the marker by its nKeyId, then rebuilds the list and the counter
                    // from DB so that they match the table.
                    DB.getInstance().deleteMarker(mList.get(nClickIndex).nKeyId);
                    nClickIndex = -1;
                    mList.clear();
                    ArrayList<PLatLon> arr = DB.getInstance().selectMarker(nTop, 500, sSearch);
                    for (int i = 0; i < arr.size(); i++) {
                        mList.add(arr.get(i));
                    }
                    mAdapter.notifyDataSetChanged();
                    nCount = DB.getInstance().getMarkerCount();
                    mNumText.setText(nTop+"/"+nCount);
                }
                else if(sTag.equals("goto")){
                    // Sends the selected marker for navigation, then a second notice to close this
                    // view.
                    UINotice.getOb().sendNotice("ship_marker_goto",mList.get(nClickIndex));
                    UINotice.getOb().sendNotice("ship_marker_goto_close_view",0);
                }
            }
        }
    };
}
