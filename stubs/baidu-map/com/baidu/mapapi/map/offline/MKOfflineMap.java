package com.baidu.mapapi.map.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu map SDK's offline-map manager (MKOfflineMap). It has a short fixed city
 * list; start(id) "downloads" a city by a timer on the main looper (+10% every 200 ms, each step
 * reported to the listener as TYPE_DOWNLOAD_UPDATE with the city id); pause(id) stops it. The
 * state of every city that was started is kept in files/baidu_offline_map.txt (when
 * SDKInitializer has a context), so other instances and later runs see it. destroy() stops this
 * instance's running downloads and leaves them paused.
 */
public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final int[] CITY_IDS = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final String[] CITY_NAMES = {"Beijing", "Shanghai", "Guangzhou", "Shenzhen",
            "Hangzhou", "Wuhan", "Chengdu", "Qingdao"};
    private static final long[] CITY_SIZES = {92_400_000L, 88_100_000L, 61_300_000L, 45_800_000L,
            57_200_000L, 49_600_000L, 52_900_000L, 33_700_000L};
    private static final long STEP_MS = 200;

    private MKOfflineMapListener mListener;
    private Handler mHandler;
    private final Map<Integer, MKOLUpdateElement> mState = new LinkedHashMap<Integer, MKOLUpdateElement>();
    private final Map<Integer, Runnable> mTasks = new HashMap<Integer, Runnable>();

    public boolean init(MKOfflineMapListener listener) {
        mListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
        load();
        return true;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        for (int i = 0; i < CITY_IDS.length; i++) {
            MKOLSearchRecord r = new MKOLSearchRecord();
            r.cityID = CITY_IDS[i];
            r.cityName = CITY_NAMES[i];
            r.dataSize = CITY_SIZES[i];
            list.add(r);
        }
        return list;
    }

    /**
     * Nothing is downloaded: each step adds 10 to ratio whatever the city's size, so a city goes
     * from 0 to FINISHED in ten steps, or two seconds, and a city paused at 40 needs six more
     * steps.
     */
    public boolean start(final int cityId) {
        MKOLUpdateElement e = mState.get(cityId);
        if (e == null) {
            e = new MKOLUpdateElement();
            e.cityID = cityId;
            e.cityName = CITY_NAMES[indexOf(cityId)];
            mState.put(cityId, e);
        }
        e.status = MKOLUpdateElement.DOWNLOADING;
        save();
        Runnable step = new Runnable() {
            @Override
            public void run() {
                MKOLUpdateElement el = mState.get(cityId);
                el.ratio = Math.min(100, el.ratio + 10);
                if (el.ratio >= 100) {
                    el.status = MKOLUpdateElement.FINISHED;
                    mTasks.remove(cityId);
                } else {
                    mHandler.postDelayed(this, STEP_MS);
                }
                save();
                notifyState(cityId);
            }
        };
        mTasks.put(cityId, step);
        mHandler.postDelayed(step, STEP_MS);
        notifyState(cityId);
        return true;
    }

    public boolean pause(int cityId) {
        mHandler.removeCallbacks(mTasks.remove(cityId));
        mState.get(cityId).status = MKOLUpdateElement.SUSPENDED;
        save();
        notifyState(cityId);
        return true;
    }

    public MKOLUpdateElement getUpdateInfo(int cityId) {
        MKOLUpdateElement e = mState.get(cityId);
        return e == null ? null : copy(e);
    }

    /**
     * Null when no city was ever started, like the SDK.
     */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        if (mState.isEmpty()) {
            return null;
        }
        ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
        for (MKOLUpdateElement e : mState.values()) {
            list.add(copy(e));
        }
        return list;
    }

    public void destroy() {
        for (Integer id : new ArrayList<Integer>(mTasks.keySet())) {
            mHandler.removeCallbacks(mTasks.remove(id));
            mState.get(id).status = MKOLUpdateElement.SUSPENDED;
        }
        save();
        mListener = null;
    }

    private void notifyState(int cityId) {
        if (mListener != null) {
            mListener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
        }
    }

    private static int indexOf(int cityId) {
        for (int i = 0; i < CITY_IDS.length; i++) {
            if (CITY_IDS[i] == cityId) {
                return i;
            }
        }
        return -1;
    }

    private static MKOLUpdateElement copy(MKOLUpdateElement e) {
        MKOLUpdateElement c = new MKOLUpdateElement();
        c.cityID = e.cityID;
        c.cityName = e.cityName;
        c.ratio = e.ratio;
        c.status = e.status;
        return c;
    }

    private static File stateFile() {
        Context c = SDKInitializer.getContext();
        return c == null ? null : new File(c.getFilesDir(), "baidu_offline_map.txt");
    }

    // one line per started city: id,ratio,status
    private void load() {
        File f = stateFile();
        if (f == null || !f.exists()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] p = line.split(",");
                int i = indexOf(Integer.parseInt(p[0]));
                MKOLUpdateElement e = new MKOLUpdateElement();
                e.cityID = CITY_IDS[i];
                e.cityName = CITY_NAMES[i];
                e.ratio = Integer.parseInt(p[1]);
                e.status = Integer.parseInt(p[2]);
                // a download that was running when its instance went away is paused
                if (e.status == MKOLUpdateElement.DOWNLOADING) {
                    e.status = MKOLUpdateElement.SUSPENDED;
                }
                mState.put(e.cityID, e);
            }
        } catch (IOException | NumberFormatException ex) {
            mState.clear();
        }
    }

    private void save() {
        File f = stateFile();
        if (f == null) {
            return;
        }
        try (FileWriter w = new FileWriter(f)) {
            for (MKOLUpdateElement e : mState.values()) {
                w.write(e.cityID + "," + e.ratio + "," + e.status + "\n");
            }
        } catch (IOException ex) {
            // the state stays in this instance only
        }
    }
}
