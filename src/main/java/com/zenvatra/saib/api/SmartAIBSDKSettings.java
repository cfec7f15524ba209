package com.zenvatra.saib.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.zenvatra.saib.core.KWJSSmartAIBCore;
import com.zenvatra.saib.util.Utils;
import com.zenvatra.saib.util.crypto.CustomBase64;
import com.zenvatra.saib.util.log.AIBLog;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmartAIB에 필요한 설정 정보 클래스
 */
public class SmartAIBSDKSettings {
	public static final String ACCESS_KEY = "ACCESS_KEY";
	@Deprecated
	public static final String CAPTCHA_DIALOG = "CAPTCHA_DIALOG";
	public static final String LOG_LEVEL ="LOG_LEVEL";
	public static final String MONITORING_REPORT = "MONITORING_REPORT";
	public static final String NPKI_PATH = "NPKI_PATH";
	public static final String SHARED_KEY = "SHARED_KEY"; 
	@Deprecated
	public static final String SMS_DIALOG = "SMS_DIALOG";
	public static final String TIMEOUT_MS = "TIMEOUT_MS";
	@Deprecated
	public static final String USE_SIGN_DATA = "USE_SIGN_DATA";
	/**
	 * 300000 ms is 5 minutes.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 300000;
	/**
	 * Read once when the class loads, from the external storage root, for example "<root>/NPKI".
	 */
	static final String DEFAULT_NPKI_PATH =Environment.getExternalStorageDirectory().getAbsolutePath() + "/NPKI" ;
	
	/**
     * 설정 값 저장공간 입니다.
     */
    public static HashMap<String, Object>  mConfigs = new HashMap<String, Object>();
	/**
	 * SmartAIBSDKSettings 생성자 입니다.     
	 * Access Key, Shared Key 가 설정되어 있지 않으면 매니페스트의 Meta Data 값을 사용합니다.
	 * @param context 
	 * @throws AIBException - Meta Data 에 Access Key, Shared Key 가 없을 경우.
	 */
	public SmartAIBSDKSettings(Context context) throws AIBException
	{
		init(context);
	}
    
	/**
	 * SmartAIBSDKSettings 생성자 입니다.
	 * 
	 * 
	 * @param key 전달받은 Access key를 입력합니다.
	 * @param secret 전달받은 Shared key를 입력합니다.
	 * 
	 * @throws AIBException 인자가 NULL 이거나 설정이 잘못된 경우 발생.
	 */
	public SmartAIBSDKSettings(String key, String secret) throws AIBException
	{
		// The bytes use the platform default charset. A null argument throws here, before the null
		// check in the byte-array constructor.
		this(key.getBytes(), secret.getBytes());
	}
	
	
	/**
	 * SmartAIBSDKSettings 생성자 입니다.
	 * 
	 * @param key 전달받은 Access key를 입력합니다.
	 * @param secret 전달받은 Shared key를 입력합니다.
	 * @throws AIBException 인자가 NULL 이거나 설정이 잘못된 경우 발생.
	 */
	public SmartAIBSDKSettings(byte[] key, byte[] secret) throws AIBException
	{
		// The byte values are stored as Strings by the last branch of set. Because the keys are
		// then present, init skips the meta-data lookup and the null context is never used.
		if( key == null || secret == null ) throw new AIBException("ACCESSKEY OR SHAREDKEY IS NULL");
		set(ACCESS_KEY, key);
		set(SHARED_KEY, secret);
		init(null);
	}
	
	
	public static JSONObject getAllConfig() throws JSONException
	{
	    JSONObject json  = new JSONObject();
	    Set<String> keys = mConfigs.keySet();
	    for(String k : keys){
	        // putOpt skips null values, so keys mapped to null do not reach the engine.
	        json.putOpt(k, mConfigs.get(k));
	    }
	    return json;
	}
	/**
	 * 매니페스트로 등록된 MetaData 를 가져옵니다.
	 * @return 해당 키의 값, 없거나 조회 실패시 null
	 */
	private static String getMetaData(Context context, String key){
	    // Any failure, including a null context, gives null. init then reports the keys as
	    // missing.
	    try {
            String packageName  = context.getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle b = info.metaData;
            if(b!=null){
                return b.getString(key);
            }
        } catch (Exception e) {
        }
	    return null;
	}
	/**
	 * mConfigs is static, so building any settings object resets the timeout and NPKI path to
	 * their defaults for the whole SDK.
	 */
	private void init(Context ctx) throws AIBException{
		set(TIMEOUT_MS, DEFAULT_TIMEOUT_MS);
		set(NPKI_PATH, DEFAULT_NPKI_PATH);
		
		// Keys left in the shared map by an earlier settings object also count here and skip the
		// manifest.
		if(hasCustomerKeys()==false){	
			//Set Access/Shared Key
		    String ak = getMetaData(ctx, "kr.co.kwic.saib.access_key");
		    String sk = getMetaData(ctx, "kr.co.kwic.saib.shared_key");		    
		    if( ak==null || sk == null ) {//Meta Data에 정보가 없을경우
		        throw new AIBException("ACCESS KEY, SHARED KEY 가 존재하지 않습니다.");
		    }		    
		    set(ACCESS_KEY, ak);
		    set(SHARED_KEY, sk);
		}
		// Access and shared keys are pushed to the core environment each time a settings object is
		// built.
		KWJSSmartAIBCore.setenv("KWJS_ACCESS_KEY", (String) get(ACCESS_KEY));
        KWJSSmartAIBCore.setenv("KWJS_SHARED_KEY", (String) get(SHARED_KEY));
        
	}



	/**
	 * Returns data associated with key
	 * @param key - any value of {@link SmartAIBSDKSettings}.
	 * @return value of key
	 */
	public Object get(String key){
		// mConfigs is public and not final, so it can be set to null from outside.
		if(SmartAIBSDKSettings.mConfigs == null) return null;
		return SmartAIBSDKSettings.mConfigs.containsKey(key)?SmartAIBSDKSettings.mConfigs.get(key):null;
	}
	/**
	 * Check if there is an accesskey or sharedkey
	 * @return boolean
	 */
	public boolean hasCustomerKeys(){
		Object ak = get(ACCESS_KEY);
        Object sk = get(SHARED_KEY);
		// The String casts hold because set converts byte[] values to String before storing them.
		return ak!=null && sk!=null && ((String)ak).length() != 0 && ((String)sk).length() != 0;
	}
	
	
	/**
	 * SmartAIBSDKSetting 에서 정의된 SettingKey 에 대해서 값을 설정 합니다.
	 * @param key SettingKey
	 * @param value SettingValue
	 * @exception AIBException 잘못된 인자 값을 설정할 경우 발생합니다.
	 */
	public void set(String key, Object value) throws AIBException {			    
	    // The path is stored twice: once under the engine's KWJS name and once under the SDK name.
	    if(key.equals(NPKI_PATH)) {//작업 시작시 인증서 경로를 ENGINE 값으로 배분
            if(!Utils.checkStringVaild((String)value)){
                throw new AIBException("잘못된 인자 입니다.");
            }
            SmartAIBSDKSettings.mConfigs.put("KWJS_NPKI_PATH", value);
            SmartAIBSDKSettings.mConfigs.put(NPKI_PATH, value);
        }else if(key.equals(TIMEOUT_MS)){                        
            // Only an Integer is accepted. 0 is allowed and negative values are rejected. The
            // value is also stored as ENGINE_TIMEOUT.
            if((value instanceof Integer) == false){
                throw new AIBException("잘못된 인자 입니다.");
            }
            int timeout = (Integer)value;
            if(timeout <0){
                throw new AIBException("잘못된 인자 입니다.");
            }else{
                SmartAIBSDKSettings.mConfigs.put(TIMEOUT_MS, value);
                SmartAIBSDKSettings.mConfigs.put("ENGINE_TIMEOUT", value);
            }
        }else if( key.equals(LOG_LEVEL) ){
            AIBLog.setLogLevel((String)value);
            // This is the default debug filter. The levels below may replace it. LOG_LEVEL itself
            // is never stored in mConfigs.
            SmartAIBSDKSettings.mConfigs.put("KWJS_DEBUG", "smartaib*" );
            
            if(value.equals("KWICFULL")) {
            	SmartAIBSDKSettings.mConfigs.put("KWJS_DEBUG", "*, xhr:debug" );
            	SmartAIBSDKSettings.mConfigs.put("KWJS_LOGLEVEL", "DEBUG");
            	
            } else if(value.equals("DEBUG")) {
                SmartAIBSDKSettings.mConfigs.put("KWJS_DEBUG", "*");
                SmartAIBSDKSettings.mConfigs.put("KWJS_LOGLEVEL", "DEBUG");
            } else if (value.equals("NONE")) {
                SmartAIBSDKSettings.mConfigs.put("KWJS_LOGLEVEL", "OFF");
            } else {
            	// Levels not listed above are passed to the engine unchanged.
            	SmartAIBSDKSettings.mConfigs.put("KWJS_LOGLEVEL", value);
            }
        }else if( key.equals("KWJS_KEK") ){
        	String strKek = (String)value;
        	byte[] bKek = CustomBase64.decode(strKek,2);
        	// 허용되는 KEK 길이: 16, 24, 32, 64 bytes
        	if (!(  bKek.length == 16 || 
        			bKek.length == 24 ||
        			bKek.length == 32 ||
        			bKek.length == 64)) {
        		throw new AIBException("KWJS_KEK 는 잘못된 AES key 길이입니다.");
        	}
			// The original Base64 string is kept, not the decoded bytes.
			SmartAIBSDKSettings.mConfigs.put(key,value);
			KWJSSmartAIBCore.setenv("KWJS_KEK", strKek);
        }else{
        	Object obj = value;
        	// byte[] values become Strings using the default charset, so later reads can cast them
        	// to String.
        	if( value instanceof byte[]){
        		obj = new String((byte[])value);
        	}
    		SmartAIBSDKSettings.mConfigs.put(key, obj);
    	}
		
	}
}
