package com.welvivel.fishfinder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvivel.fishfinder.info.PLatLon;
import com.welvivel.fishfinder.tools.ContextUtil;

import java.util.ArrayList;

/**
 * 标记点数据库. Markers (fishing spots) in the app's SQLite file, in map display coordinates.
 * Every method opens the database again when it was closed by onExitDB.
 */
public class DB {
    private static final String DB_NAME = "fishfinder.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_MARKER = "marker";

    private static DB instance;
    private DBHelper mHelper;
    private SQLiteDatabase mDB;
    private Context mContext;

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MARKER + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT NOT NULL UNIQUE,"
                    + "note TEXT DEFAULT '',"
                    + "lat REAL NOT NULL,"
                    + "lon REAL NOT NULL,"
                    + "ctime INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static DB getInstance() {
        if (instance == null)
            instance = new DB();
        return instance;
    }

    /**
     * Opens the database with the application context. A new context (a later start) reopens it.
     */
    public void initDB() {
        Context context = ContextUtil.getContext();
        if (mDB != null && mDB.isOpen() && context == mContext)
            return;
        onExitDB();
        mContext = context;
        mHelper = new DBHelper(context);
        mDB = mHelper.getWritableDatabase();
    }

    public void onExitDB() {
        if (mHelper != null) {
            mHelper.close();
        }
        mHelper = null;
        mDB = null;
    }

    private SQLiteDatabase getDB() {
        if (mDB == null || !mDB.isOpen())
            initDB();
        return mDB;
    }

    /**
     * @return 1 when the name is empty or already used, 0 when saved.
     */
    public int addMarker(PLatLon m) {
        if (m.sName == null || m.sName.trim().length() == 0)
            return 1;
        SQLiteDatabase db = getDB();
        if (DatabaseUtils.queryNumEntries(db, TABLE_MARKER, "name=?", new String[]{m.sName}) > 0)
            return 1;
        ContentValues cv = new ContentValues();
        cv.put("name", m.sName);
        cv.put("note", m.sNote == null ? "" : m.sNote);
        cv.put("lat", m.nLat);
        cv.put("lon", m.nLon);
        cv.put("ctime", System.currentTimeMillis());
        // insert gives -1 when the UNIQUE name constraint refuses the row
        if (db.insert(TABLE_MARKER, null, cv) == -1)
            return 1;
        return 0;
    }

    public int getMarkerCount() {
        return (int) DatabaseUtils.queryNumEntries(getDB(), TABLE_MARKER);
    }

    /**
     * Markers whose name contains search (all when empty), oldest first. Never null.
     */
    public ArrayList<PLatLon> selectMarker(int offset, int limit, String search) {
        ArrayList<PLatLon> list = new ArrayList<PLatLon>();
        if (search == null)
            search = "";
        // % _ and \ typed by the user are matched literally
        String like = "%" + search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        Cursor c = getDB().rawQuery("SELECT _id,name,note,lat,lon FROM " + TABLE_MARKER
                        + " WHERE name LIKE ? ESCAPE '\\' ORDER BY _id LIMIT CAST(? AS INTEGER) OFFSET CAST(? AS INTEGER)",
                new String[]{like, String.valueOf(limit), String.valueOf(offset)});
        try {
            while (c.moveToNext()) {
                PLatLon p = new PLatLon();
                p.nKeyId = c.getInt(0);
                p.sName = c.getString(1);
                p.sNote = c.getString(2);
                p.nLat = c.getDouble(3);
                p.nLon = c.getDouble(4);
                list.add(p);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void deleteMarker(int keyId) {
        getDB().delete(TABLE_MARKER, "_id=?", new String[]{String.valueOf(keyId)});
    }
}
