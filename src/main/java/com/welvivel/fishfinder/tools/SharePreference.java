/*
 * Wraps one private SharedPreferences file named "info" behind a lazily created shared instance,
 * with typed get and set calls for string, int, long and float values and the key constants those
 * values are stored under. Every setter writes through the single editor made in the constructor
 * and commits at once.
 */
package com.welvivel.fishfinder.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreference {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private static SharePreference instance;
	
	/*config key*/
	public static final String AUTH_USER_KEY = "auth_user";
	/**
	 * These strings are the names stored on disk, so changing one, even where it differs from its
	 * constant's name as SHOW_HINT_POP_KEY does, makes data already saved under it unreachable.
	 */
	public static final String BT_MAC_KEY = "bt_mac_key";
	public static final String BT_DEV_KEY = "bt_dev_key";
	public static final String SHOW_USER_HINT_KEY = "show_user_hint";
	public static final String PASSWORD_KEY = "password_key";
	public static final String LAN_KEY = "language_key";
	public static final String MAP_LEVEL_KEY = "map_level_key";
	public static final String DB_MD_KEY = "db_md_key";
	public static final String DB_MARKER_MD5_KEY = "db_marker_md5";
	public static final String MAP_STYLE_KEY = "map_style";
	public static final String CONN_TYPE_KEY = "conn_type_key";
	public static final String SHOW_HINT_POP_KEY = "frist_use";
	public static final String MAC_ADDR_KEY = "mac_addr";
	public static final String MAP_SOURCE_HINT_KEY = "map_source_hint";
	public static final String MAP_SOURCE_KEY = "map_source_key";
	public static final String SHOW_FRIST_LAN_KEY = "frist_lan";
	public static final String MAP_GOOGLE_DOWN_HINT_KEY = "google_down_hint";
	public static final String SHOW_OFFLINE_MAP_HINT_KEY = "show_offline_map";
	public static final String MAP_CURRENT_LATLON_KEY = "map_current_latlon";
	public static final String SONAR_UI_MODEL_KEY = "sonar_ui_model";
	public static final String SHOW_SHIP_OPER_HINT_KEY = "show_oper_hint";
	public static final String TPOD_INIT_BG_KEY = "tpod_init_bg";
	public static final String DEFAULT_WIFI = "default_wifi";
	
	/**
	 * 手机地图适配问题
	 * */
	public static final String MAP_ADJUST_KEY = "map_adjust_key";
	public static final String OPEN_MAP_ADJUST_KEY = "open_map_adjust_key";
	
	public static final String SMALL_MAP_KEY = "small_map";
	public static final String SMALL_SONAR_KEY = "small_sonar";
	public static final String SMALL_VIDEO_KEY = "small_video";
	/*设备地址,端口和视频地址*/
	public static final String DEVICE_IP_KEY = "device_ip";
	public static final String DEVICE_PORT_KEY = "device_port";
	public static final String VIDEO_URL_KEY = "video_url";
	public static final String DEVICE_IP_DEFAULT = "192.168.4.1";
	public static final int DEVICE_PORT_DEFAULT = 8899;
	public static final String VIDEO_URL_DEFAULT = "http://192.168.4.1:8080/stream";
	
	/**
	 * Returns the same instance on every call after the first, including one built while no
	 * context was available.
	 */
	public static SharePreference getOb(){
		if(instance == null)
			instance = new SharePreference();
		return instance;
	}
	
	/**
	 * When ContextUtil.getContext returns null, prefs and editor stay null, and every later get or
	 * set call throws NullPointerException.
	 */
	public SharePreference(){
		if(ContextUtil.getContext() != null){
			prefs = ContextUtil.getContext().getSharedPreferences("info", Context.MODE_PRIVATE);
			editor = prefs.edit();
		}
	}
	
	public void setStringConfig(String key, String value){
		// commit writes synchronously on the calling thread. Its boolean result is not checked, so
		// a failed write is not reported to the caller.
		editor.putString(key, value);
		editor.commit();
	}
	
	public String getStringConfig(String key, String defValue){
		return prefs.getString(key, defValue);
	}
	
	public void setIntConfig(String key, int value){
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * SharedPreferences throws ClassCastException when the key holds a value of another type, so
	 * each key must be read with the type it was written with. defValue is returned only when the
	 * key is absent.
	 */
	public long getLongConfig(String key, long defValue){
		return prefs.getLong(key, defValue);
	}
	
	public void setLongConfig(String key, long value){
		editor.putLong(key, value);
		editor.commit();
	}
	
	public int getIntConfig(String key, int defValue) {
	    return prefs.getInt(key, defValue);
	}
	
	public void setFloatConfig(String key, float value){
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public float getFloatConfig(String key, float defValue) {
	    return prefs.getFloat(key, defValue);
	}
}
