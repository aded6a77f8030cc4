/*
 * Holds statistics data in static fields shared by the whole process. statistics() stores one pair
 * of parallel key and value arrays, and posting code such as ZhuceActivity.postStatistics reads
 * them afterwards. args() fills one shared map with thirteen values and returns it.
 */
package com.melderio.tg0731.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StatisticsCache {
	//统计相关
	public static Context context;
	public static String cate = "";
	public static String area = "";
	public static String mall = "";
	public static String store = "";
	public static String gId = "";
	public static String page = "";

	public static String hotkey = "";
	public static String reserve = "";
	public static String holiday = "";
	public static String num = "";
	public static String words = "";
	public static String lng = "";
	public static String lst = "";
	/**
	 * Read by ZhuceActivity as the value for its "code" key.
	 */
	public static String code = "";
	
	/**
	 * Replaced on each statistics() call, not copied, so readers see only the latest arrays.
	 */
	public static String[] name;
	public static String[] data;
	/**
	 * The same map instance is returned on every args() call, so a later call overwrites values an
	 * earlier caller still holds.
	 */
	public static Map<String, String> args = new HashMap<String, String>();
	
	public static Map<String, String> args(String args_cate, String args_area,
			String args_mall, String args_store, String args_gId,
			String args_page, String args_hotkey, String args_reserve, String args_holiday,
			String args_num, String args_words, String args_lng, String args_lst) {
		args.put("cate", args_cate);
		args.put("area", args_area);
		args.put("mall", args_mall);
		args.put("store", args_store);
		args.put("gId", args_gId);
		args.put("page", args_page);
		
		args.put("hotkey", args_hotkey);
		args.put("reserve", args_reserve);
		args.put("holiday", args_holiday);
		args.put("num", args_num);
		args.put("words", args_words);
		args.put("lng", args_lng);
		args.put("lst", args_lst);
		return args;
	}
	//统计相关
	public static void statistics(Context ct, String[] name, String[] data){
		// The context is kept in a static field until the next statistics() call replaces it.
		context = ct;
		StatisticsCache.name = name;
		StatisticsCache.data = data;
	}
}
