/*
 * Routes named notifications from senders to listeners: each key string maps to at most one
 * IUINotice, and sendNotice calls that listener directly on the sender's thread. Listeners join by
 * key with onRegister and leave with unRegister, and onExit drops them all while the shared
 * instance stays usable. A notice sent to a key with no listener is ignored without any signal.
 */
package com.welvivel.fishfinder.tools;

import java.util.HashMap;

/**
 * UI通信管理
 * */
public class UINotice {
	private static UINotice instance;
	/**
	 * Keyed by the notice strings below. Registering a key again replaces the earlier listener
	 * rather than adding a second one.
	 */
	private HashMap<String, IUINotice> mHashMap;
	
	/*通知key*/
	/*测试通知*/
	public static final String TEST_NOTICE = "test_notice";
	/*仪器连接状态通知*/
	public final static String CONN_DEV = "conn_dev";
	/*退出应用程序*/
	public final static String EXIT_APP_NOTICE = "exit_app";
	/*app当前位置*/
	public final static String APP_LATLON = "app_latlon";
	/*设备id*/
	public final static String FD_CONN_DEV_ID = "fd_conn_dev_id";
	/*移动地图到app的位置*/
	public final static String MOVE_MAP_TO_APP_LOC = "move_map_to_app_loc";
	/*标记是否为master*/
	public final static String SET_MASTER = "set_master";
	/*设置密码*/
	public final static String SET_PASSWORD = "set_password";
	/*指南针计算*/
	public final static String COMPASS_CALC_NOTICE = "compass_calc";
	public final static String COMPASS_CALC_DATA_NOTICE = "compass_calc_data";
	/*地图等级*/
	public final static String MAP_LEVEL = "map_level";
	/*标记点跳转到指定位置*/
	public final static String SHIP_MARKER_GOTO_NOTICE = "ship_marker_goto";
	public final static String SHIP_MARKER_FROM_MAP_NOTICE = "ship_marker_from_map";
	public final static String SHIP_MARKER_GOTO_CLOSE_VIEW_NOTICE = "ship_marker_goto_close_view";
	/*用户专业的声纳*/
	public final static String USER_PRO_CALL_NOTIC = "user_pro";
	/*指南针ok*/
	public final static String SHIP_COMPASS_OK = "ship_compass_ok";
	/*指南针失败*/
	public final static String SHIP_COMPASS_FAIL = "ship_compass_fail";
	/*指南针校正*/
	public final static String SHIP_COMPASS_ADJUST = "ship_compass_adjust";
	/*gps初始化*/
	public final static String SHIP_GPS_OK = "ship_gps_ok";
	/*gps初始失败*/
	public final static String SHIP_GPS_FAIL = "ship_gps_fail";
	/*设置返航点*/
	public final static String SHIP_SET_HOME = "ship_set_home";
	/*设置返航点状态*/
	public final static String SHIP_SET_HOME_STATE = "ship_set_home_state";
	/*扩展命令ok*/
	public final static String SHIP_EXTEND_CMD_OK = "ship_extend_cmd_ok";
	/*扩展命令失败*/
	public final static String SHIP_EXTEND_CMD_FAIL = "ship_extend_cmd_fail";
	/*退出导航*/
	public final static String SHIP_EXIT_NAV = "ship_exit_nav";
	/*网络连接下状态显示设置界面*/
	public final static String SHOW_NET_SETTING_NOTICE = "show_net_setting";
	/*自动装鱼电机报警*/
	public final static String SHIP_AUTO_FISHING_ALARM = "auto_fishing_alarm";
	/*压灯状态*/
	public final static String SHIP_AUTO_FISHING_LIGHTS_STATUS = "auto_fishing_ligths_status";
	/*收线状态*/
	public final static String SHIP_AUTO_FISHING_LINE_STATUS = "auto_fishing_line_status";
	/*自动装鱼报仓状态*/
	public final static String SHIP_AUTO_FISHING_WAREHOUSE_STATUS = "auto_fishing_warehouse_status";
	/*低压返航*/
	public final static String SHIP_LW_RERURN_BACK_HOME = "ship_lw_return_back";
	/*地图资源保存提示*/
	public final static String MAP_SOURCE_SAVE_HINT = "map_source_save_hint";
	/*船矢量速度显示*/
	public final static String SHIP_SPEED_VIEW = "ship_speed_view";
	/**背驼线显示*/
	public static final String BD_ROUTE_VIEW_DEGREES = "db_route_view_degrees";
	
	/*注册管理需要的回调*/
	public static interface IUINotice{
		/**
		 * A listener receives every payload shape sent to its key, so it must implement all three
		 * overloads even if its key only ever uses one. The key argument lets one object serve
		 * several keys.
		 */
		public void onNotice(String key, int value);
		public void onNotice(String key, long longValue, double doubleValue, String extra);
		public void onNotice(String key, Object value);
	}
	
	/**
	 * Creates the instance on first use and returns the same one afterwards.
	 */
	public static UINotice getOb(){
		if(instance == null)
			instance = new UINotice();
		return instance;
	}
	
	public UINotice(){
		mHashMap = new HashMap<String, IUINotice>();
	}
	
	/**
	 * Each sendNotice overload calls only the onNotice overload with the matching parameter list.
	 * A key registered with a null listener passes the containsKey check and then throws
	 * NullPointerException.
	 */
	public void sendNotice(String key, int value){
		if(mHashMap.containsKey(key)){
			IUINotice notice = mHashMap.get(key);
			notice.onNotice(key, value);
		}
	}
	
	public void sendNotice(String key, long longValue, double doubleValue, String extra){
		if(mHashMap.containsKey(key)){
			IUINotice notice = mHashMap.get(key);
			notice.onNotice(key, longValue, doubleValue, extra);
		}
	}
	
	public void sendNotice(String key, Object value){
		if(mHashMap.containsKey(key)){
			IUINotice notice = mHashMap.get(key);
			notice.onNotice(key, value);
		}
	}
	
	/**
	 * Replaces any listener already under key, so the earlier one stops receiving notices without
	 * being told.
	 */
	public void onRegister(String key,IUINotice inotice){
		mHashMap.put(key, inotice);
	}
	
	/**
	 * Removes whatever listener holds key at that moment, even if a later onRegister has replaced
	 * the one that first registered.
	 */
	public void unRegister(String key){
		if(mHashMap.containsKey(key)){
			mHashMap.remove(key);
		}
	}
	
	/**
	 * Clears registrations only: the instance stays cached, so later onRegister calls reuse the
	 * same map.
	 */
	public void onExit(){
		if(mHashMap != null){
			mHashMap.clear();
		}
	}
}
