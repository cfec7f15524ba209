/*
 * Sends library messages to Android's Log under one tag, gated by a mutable static level. v, d and
 * i discard their messages at every level; w prints only when mLevel is at most WARN and e only
 * when it is at most ERROR.
 */
package com.ellazo.kezc.util;

import android.util.Log;

/**
 * Log 를 출력하는 클래스
 */
public class KicaLog {
	public final static String TAG = "KICASIMPLE";

	// 로그 레벨
	public static final int NOTLOG = 10;
	public final static int VERBOSE = 2;
	public final static int DEBUG = 3;
	public final static int INFO = 4;
	public final static int WARN = 5;
	public final static int ERROR = 6;

	/**
	 * Starts at NOTLOG, so nothing prints until setLevel lowers it: setLevel(6) enables e only,
	 * and any value up to 5, VERBOSE included, enables both w and e.
	 */
	public static int mLevel = NOTLOG;

	public static int getLevel() { return mLevel; }
	public static void setLevel(int level) { mLevel = level; }

	// verbose, debug, info 로그는 출력하지 않음
	public static void v(String msg){
	}
	
	public static void d(String msg){
	}
	
	public static void i(String msg){
	}
	
	public static void w(String msg){
		if(mLevel <= WARN) 
        	Log.w(TAG, msg);
	}
	
	public static void e(String msg){
		if(mLevel <= ERROR) 
        	Log.e(TAG, msg);
	}
}
