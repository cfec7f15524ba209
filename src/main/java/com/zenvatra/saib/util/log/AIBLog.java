/*
 * Static logging helpers over android.util.Log, gated by a shared level where a lower value lets
 * more through. setLogLevel maps level names to the constants, and the default NONE (100) fails
 * every level check. Only w, e and efull call Log, and efull splits long text into 1000-character
 * chunks without checking the level.
 */
package com.zenvatra.saib.util.log;

import android.util.Log;

public final class AIBLog {
    public final static String TAG          = "SmartAIB";

    private AIBLog () {
        super();
    }

    public static void d (final String msg) {
        d(TAG, msg);
    }
    public static void e (final String msg) {
        e(TAG, msg);
    }
    public static void i (final String msg) {
        i(TAG, msg);
    }
    public static void w (final String msg) {
        w(TAG, msg);
    }


    /**
     * The constants are ordered so that a check like level <= WARNING passes at FULL, SUB_FULL,
     * DEBUG and WARNING. For example, at WARNING (3) both w and e log, and at ERROR (4) only e
     * does.
     */
    public final static int FULL = 0;
    public final static int SUB_FULL = 1;
    public final static int DEBUG = 2;
    public final static int WARNING = 3;
    public final static int ERROR = 4;
    public final static int NONE = 100;

    /**
     * Public and static, so any code can change it directly as well as through setLogLevel.
     */
    public static int level = NONE;


    public static int getLevel() {
        return level;
    }




    public static void d (final String tag, final String msg) {
        if (level <=DEBUG) {
            full(TAG, msg);
        }
    }

    public static void i (final String tag, final String msg) {
    }

    public static void w (final String tag, final String msg) {
        if (level <= WARNING) {
            Log.w(TAG, msg);
        }
    }

    public static void e (final String tag, final String msg) {
        if (level <= ERROR) {
            Log.e(TAG, msg);
        }
    }

    // 1000자 단위로 나누기만 하고 출력은 하지 않는다.
    public static void full(String tag, String msg){
        String chunk;
        int index=0;
        if(msg==null){
            return ;
        }
        if(msg.length()<1000){
            return ;
        }
        while(index<msg.length()){
            if(index+1000>msg.length()){
                chunk=msg.substring(index, msg.length());
                return ;
            }
            chunk = msg.substring(index, index + 1000);
            index+=1000;
        }

    }

    /**
     * Null logs the fixed text "msg is null", and text under 1000 characters is logged once.
     * Longer text is logged in 1000-character slices, so 2500 characters go out as 0-999,
     * 1000-1999 and 2000-2499. A length of exactly 2000 ends the loop after two calls.
     */
    public static void efull(String tag, String msg){
        String chunk="";
        int index=0;
        if(msg==null){
            chunk="msg is null";
        }else if(msg.length()<1000){
            Log.e(tag, msg);
            return;
        }else{
            while(index<msg.length()){
                if(index+1000>msg.length()){
                    chunk=msg.substring(index, msg.length());
                    Log.e(tag,chunk);
                    return ;
                }
                chunk = msg.substring(index, index + 1000);
                Log.e(tag,chunk );
                index+=1000;
            }
            return;
        }
        Log.e(tag, chunk);
    }
    public static void setLogLevel(String l){
        int level = 0;
        AIBLog.d("SET LOG LEVEL:"+l);
        // Names must match exactly. An unknown name returns early and leaves the current level
        // unchanged.
        if(l.equals("KWICFULL")){
            level = AIBLog.FULL;
        }else if(l.equals("KWICSUBFULL")){
            level = AIBLog.SUB_FULL;
        }else if(l.equals("DEBUG")){
            level = AIBLog.DEBUG;

        }else if(l.equals("WARNING")){
            level = AIBLog.WARNING;

        }else if(l.equals("ERROR")){
            level = AIBLog.ERROR;

        }else if(l.equals("NONE")){
            level = AIBLog.NONE;
        }else{
            return;
        }
        AIBLog.level = level;
    }
    public static void sfull(String msg){

        sfull(TAG, msg);
    }
    public static void sfull(String tag, String msg){
        // Returns at once for any level above SUB_FULL, so only FULL and SUB_FULL go on to the
        // slicing.
        if(AIBLog.level>SUB_FULL)
            return;
        String chunk;
        int index=0;
        if(msg==null){
            return ;
        }
        while(index<msg.length()){
            if(index+1000>msg.length()){
                chunk=msg.substring(index, msg.length());
                return;
            }
            chunk = msg.substring(index, index+1000);
            index+=1000;
        }

    }


    public static void full(String msg){

        full(TAG, msg);
    }
}
