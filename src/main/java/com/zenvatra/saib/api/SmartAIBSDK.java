package com.zenvatra.saib.api;

import android.content.Context;
import android.util.Log;

import com.zenvatra.saib.core.KWJSSmartAIBCore;
import com.zenvatra.saib.sdk.AIBCancelTask;
import com.zenvatra.saib.sdk.CoreShutDownInProgress;
import com.zenvatra.saib.util.PkiUtil;
import com.zenvatra.saib.util.crypto.AIBCryptoType;
import com.zenvatra.saib.util.crypto.CustomBase64;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SmartAIB SDK 의 Top level interface 입니다. 
 * 스크래핑을 위한 기본 api 를 제공하고, 인증서 관련 기능들을 지원합니다.
 */
public final class SmartAIBSDK {
    public static final String VERSION = "4.30.0";
    
    /**
     * {@link AIBScrapping} 작업에 따른 완료시 이벤트 아이디 입니다.
     */
    public static final int AIB_EV_COMPLETE = 1;
    /**
     * {@link AIBScrapping} 작업에 따른 Captcha 요청시 이벤트 아이디 입니다.
     */
    public static final int AIB_EV_CAPTCHA = 2;
    /**
     * {@link AIBScrapping} 작업에 따른 SMS 요청시 이벤트 아이디 입니다.
     */
    public static final int AIB_EV_SMS = 3;
    /**
     * {@link AIBScrapping} 작업에 따른 ShowInfo 요청시 이벤트 아이디 입니다.
     */
    @Deprecated
    public static final int AIB_EV_SHOW_INFO = 4;
    /**
     * {@link AIBScrapping} 작업에 따른 HideInfo 요청시 이벤트 아이디 입니다.
     */
    @Deprecated
    public static final int AIB_EV_HIDE_INFO = 5;
    /**
     * {@link AIBScrapping} 작업에 따른 MultiInput 요청시 이벤트 아이디 입니다.
     */
    @Deprecated
    public static final int AIB_EV_MULTI_INPUT_DIALOG = 6;
    
    /**
     * {@link AIBScrapping} 작업에 따른 Callback 요청시 이벤트 아이디 입니다.
     */
    public static final int AIB_EV_INTER_ACTION = 7;
    
    /**
     * 스크래핑 진행 상황 표시를 위한 이벤트 아이디 입니다.
     */
    public static final int AIB_EV_PROGRESS = 8;
    
    /**
     * 인증서 목록 요청을 위한 이벤트 아이디 입니다.
     */
    public static final int AIB_EV_REQUEST_CERT_INFO = 100;
    
    /**
     * {@link AIBScrapping} 작업에 따른 내부 시스템용 이벤트 아이디 입니다.
     */
    public static final int AIB_EV_TRASH = 444444;
    
    /**
     * {@link SmartAIBSDK} 를 처음 적용하는 앱의 경우 PRIVATE 모드를 사용해야 합니다.
     */
    public static final int AIB_RUNTIME_PRIVATE_MODE = 1;
    /**
     * {@link SmartAIBSDK} 를 적용한 앱이 이미 PRIVATE 모드로 운영되면서 두개 이상의 프로세스로 SmartAIB 엔진을 운영할 경우 TURBO 모드를 사용하게 됩니다.
     */
    public static final int AIB_RUNTIME_TURBO_MODE = 2;
    

    /**
     * Secure Key Type : 평문
     */
    public static final int KW_PLAIN_TEXT = AIBCryptoType.KW_PLAIN_TEXT.getCryptoNo();
    /**
     * Secure Key Type : SEED
     */
    public static final int KW_SEED128 = AIBCryptoType.KW_SEED128.getCryptoNo();
    /**
     * Secure Key Type : nFilter - 금융보안원과 할당 받은 fixed key 사용
     */
    public static final int KW_NFILTER_FIXED = AIBCryptoType.KW_NFILTER_FIXED.getCryptoNo();
    /**
     * Secure Key Type : nFilter - 전달받은 variable key 사용
     */
    public static final int KW_NFILTER_VARIABLE = AIBCryptoType.KW_NFILTER_VARIABLE.getCryptoNo();
    /**
     * Secure Key Type : mTransKey
     */
    public static final int KW_MTRANSKEY_CIPHER_DATA = AIBCryptoType.KW_MTRANSKEY_CIPHER_DATA.getCryptoNo();
    /**
     * Secure Key Type : mTransKey
     */
    public static final int KW_MTRANSKEY_CIPHER_DATA_EX= AIBCryptoType.KW_MTRANSKEY_CIPHER_DATA_EX.getCryptoNo();
    /**
     * Secure Key Type : mTransKey
     */
    public static final int KW_MTRANSKEY_CIPHER_DATA_EX_PADDING= AIBCryptoType.KW_MTRANSKEY_CIPHER_DATA_EX_PADDING.getCryptoNo();
    /**
     * Secure Key 합본
     * NFilter 키와 setPlainText() 된 평문 값을 합칠 때 사용[nfilter:pwd:plain]. 
     */
    public static final int KW_COMBINE = AIBCryptoType.KW_COMBINE.getCryptoNo();
    /**
     * Secure Key Type : AES256 CBC Base64 PKCS#7, IV is the first of 16 bytes
     */
    public static final int KW_AES256BASE64_CBC_PKCS7 = AIBCryptoType.KW_AES256BASE64_CBC_PKCS7.getCryptoNo();
    /**
     * Secure Key Type : RSA
     */
    public static final int KW_RSA = AIBCryptoType.KW_RSA.getCryptoNo();
    /**
     * Secure Key Type : SEED ECB Base64
     */
    public static final int KW_SEED128BASE64_FIXED = AIBCryptoType.KW_SEED128BASE64_FIXED.getCryptoNo();
    /**
     * Secure Key Type : KISA SEED ECB Base64
     */
    public static final int KW_KISA_SEED128_ECB_BASE64_2019 = AIBCryptoType.KW_KISA_SEED128_ECB_BASE64_2019.getCryptoNo();
    /**
     * Secure Key Type : AES128 CBC Base64 PKCS#5, AES 128 CBC Mode, IV is the first of 16 bytes
     */
    public static final int KW_AES128BASE64_CBC_PKCS5PADDING = AIBCryptoType.KW_AES128BASE64_CBC_PKCS5PADDING.getCryptoNo();
    /**
     * Secure Key : 프리픽스, 서픽스 텍스트 마스킹 처리를 위한 crypto No
     */
    public static final int KW_MASKING = AIBCryptoType.KW_MASKING.getCryptoNo();
    /**
     * Secure Key : 마스킹 텍스트 치환을 위한 crypto No
     */
    public static final int KW_REPLACE = AIBCryptoType.KW_REPLACE.getCryptoNo();
    /**
     * Secure Key : 이미지 마스킹의 영역의 끝 정보를 범위(항목명 : len)로 지정할 때 사용
     */
    public static final int KW_MASKR = AIBCryptoType.KW_MASKR.getCryptoNo();
    /**
     * Secure Key : 이미지 마스킹의 영역의 끝 정보를 마스킹 시작지점부터의 상대좌표(항목명 : end)로 지정할 때 사용
     */
    public static final int KW_MASKM = AIBCryptoType.KW_MASKM.getCryptoNo();
    /**
     * Secure Key Type : AES256 CBC Base64 PKCS#5, IV is the first of 16 bytes
     */
    public static final int KW_AES256BASE64_CBC_PKCS5PADDING = AIBCryptoType.KW_AES256BASE64_CBC_PKCS5PADDING.getCryptoNo();
    /**
     * Secure Key Type : LIKEY
     */
    public static final int KW_LIKEY = AIBCryptoType.KW_LIKEY.getCryptoNo();
    /**
     * SDK, SmartAIB Binary Version
     */
    public static final Map<String,String> VERSIONS = new HashMap<String, String>(){
    	{
            // Calling the core for its version here runs while the class is being loaded, so any
            // first use of SmartAIBSDK already reaches KWJSSmartAIBCore.
            this.put("sdk", VERSION);
    	    this.put("core", KWJSSmartAIBCore.version());
    	}
    };
    
    /**
     * Maps a task id to the pid registered for it. Several static methods change it, and they take
     * no lock.
     */
    static Map<String, Integer> mTaskIdMap = new HashMap<String, Integer>();
    private SmartAIBSDK(){};
    private static SmartAIBSDKSettings mSettings;
    private static Context mContext;
    private static Map<String, Key> rsaKeyMap = new HashMap<String,Key>(); 
    private static HashMap<String,byte[]> mTranskeyMap = new HashMap<String, byte[]>();
    /**
     * Guards refcnt and the core init and finish calls. It must be reentrant: in turbo mode
     * addRefCount calls interInitialize, which calls initialize, which calls addRefCount again on
     * the same thread while the lock is held.
     */
    private static final ReentrantLock mutex = new ReentrantLock(); 
    
    private static int runtimeMode;
    /**
     * The core is started when this count leaves 0 and finished when it falls to 0 or below.
     */
    private static int refcnt = 0;
    /**
     * Set by initialize and cleared by destroy. checkCertPassword returns false while this is
     * false.
     */
    private static boolean initialized = false;
    /**
     * Security Key 값에 대해서 AES 키 랩핑을 합니다.
     * Java 를 통해 AES Key 를 사용할 수 있도록 서버의 랩핑 처리와 같이 지원합니다.
     * @param key byte[] - 16, 32 bytes
     * @return wrapped key string for json
     * @throws AIBException 키 랩핑 실패시에 발생합니다.
     */
    public static String AESKeywrap(byte[] key) throws AIBException {
        byte[] wrappedKey = KWJSSmartAIBCore.AESWrap(key);
        
        // AESWrap signals failure with null, which is turned into an exception here.
        if(wrappedKey == null){
            throw new AIBException("키 랩핑에 실패했습니다.");
        }
        return CustomBase64.encodeToString(wrappedKey, 2);
    }
    /**
     * 지정한 위치에 인증서 정보를 반환 합니다.<br/>
     * @param signCertPath - 인증서 정보<br/>
     * @return {@link AIBCertInfo}를 상속받은 클래스입니다.
     */
    public static AIBCertInfo CertInfo(String signCertPath){
        return PkiUtil.getCertInfo(signCertPath);
    }
    /**
     * 기본 NPKI Certs 경로에서 인증서 목록을 반환합니다.<br/>
     * 기본 Certs 의 경로는 external sdcard/NPKI 입니다.
     * @return 인증서 묶음을 ArrayList<AIBCertInfo>로 반환합니다.
     */
    public static ArrayList<AIBCertInfo> CertInfoList() {
        String path = SmartAIBSDKSettings.DEFAULT_NPKI_PATH;    
        // Once settings exist, the path always comes from the shared config. Every settings object
        // puts the default there first, so the path is only different when NPKI_PATH is set again.
        if(mSettings != null){
            path = (String) getConfig("NPKI_PATH");        
        }
        return (ArrayList<AIBCertInfo>)PkiUtil.getCertInfoList(path);
    }
    /**
     * 설정된 경로에서 인증서 목록을 반환 합니다.<br/>
     * 보통 인증서 파일들이 특정 폴더에 모여있는 경우 사용합니다.<br/>
     * 인증서를 선정하기 위해서 해당 목록이 사용되며<br/>
     * 인증기관, 이름, 만료일 들을 확인하기 위해 사용됩니다.
     * @param certsPath - 인증서 파일이 저장된 경로입니다.
     * @return 인증서 정보 {@link AIBCertInfo}를 ArrayList 로 반환합니다. 
     */
    public static ArrayList<AIBCertInfo> CertInfoList(String certsPath) {
        return (ArrayList<AIBCertInfo>)PkiUtil.getCertInfoList(certsPath);
    }
    /**
     * 엔진의 reference counter 를 증가            
     * @param cnt 증가시킬 reference count     
     * @return 성공시 true, 실패시 false          
     */
    public static boolean addRefCount(int cnt){
        mutex.lock();
        try{
            // Only the first reference starts the engine. Later calls only add to the count.
            if(refcnt == 0){
                interInitialize();
                KWJSSmartAIBCore.init(mContext, SmartAIBSDKSettings.getAllConfig());
            }
            // cnt is added as given. Only the step from 0 triggers initialization.
            refcnt += cnt;
            return true;
        }catch(Exception ex){
            // On failure the count is left unchanged and false is returned instead of throwing.
            ex.printStackTrace();
            Log.e("SmartAIB", "엔진 초기화에 실패 했습니다.");
            Log.e("SmartAIB", "1. https://version.vendor.example 통신이 가능한지 확인해주세요.");
            Log.e("SmartAIB", "2. 스토리지 용량 부족 이나 쓰기 권한을 확인해주세요.");
            Log.e("SmartAIB", "위 사항을 확인한 후에도 문제가 해결되지 않는다면 샘플소프트로 문의 바랍니다.");
        }finally{
            mutex.unlock();
        }
        return false;
    }
    /**
     * 등록된 스크래핑 태스크를 취소합니다.<br/>
     *  안드로이드 기기에서 수행되는 스크래핑 작업을 취소 합니다.
     *  {@link AIBMultiEvents} 로 수행한 경우에는 모든 작업이 종료되며<br/>
     *  {@link AIBEvents} 로 개별 작업을 별도로 실행한 경우에는 가장 나중에 수행된 작업부터 취소 처리됩니다.
     */
    public static void cancel() {
        new AIBCancelTask().execute();
    }
    /**
     * 기존 태스크 아이디를 제거하고 새 태스크 아이디에 pid 를 등록합니다.
     * @param oldTaskId 제거할 taskId
     * @param taskId 새로 등록할 taskId
     * @param pid 등록할 pid
     */
    public static void changeTaskId(String oldTaskId, String taskId, int pid){
    	// The new id is registered even when the old id was never present.
    	if(mTaskIdMap.containsKey(oldTaskId)){
    		removeTaskId(oldTaskId);
    	}
    	mTaskIdMap.put(taskId, pid);
    }
    public static void changeTaskIdData(String taskId, int pid){
    	// Null or empty ids are ignored. Only ids already in the map are updated; none are added.
    	if(!(taskId == null || "".equals(taskId))){
    		if(mTaskIdMap.containsKey(taskId)){
    			mTaskIdMap.put(taskId, pid);
    		}
    	
    	}
    	
    }

    /**
     * 인증서의 패스워드가 옳은지 여부를 확인 합니다.
     * @param signCertPath 검사 대상인 인증서 정보
     * @param password 인증서 패스워드
     * @return 패스워드가 옳으면 true 아니면 false를 반환 합니다.
     * 
     */
    public static boolean checkCertPassword(String signCertPath, String password) {
        // The password is treated as plain text, with no extra encryption arguments.
        return checkCertPassword(signCertPath,password,KW_PLAIN_TEXT);
    }
	/**
	 * 인증서의 패스워드가 옳은지 여부를 확인 합니다.
	 * SDK 가 초기화되지 않았다면 false 를 반환 합니다.
	 * @param signCertPath 검사 대상인 인증서 정보
	 * @param password 인증서 패스워드
	 * @return 패스워드가 옳으면 true 아니면 false를 반환 합니다.
	 *
	 */
    public static boolean checkCertPassword(String signCertPath, String password, int secureCode, byte[]... encryptArgs) {
        boolean r = false;
        try {
            // This exception is caught below, so callers get false both for a wrong password and
            // for any error, including the SDK not being initialized.
            if(!initialized){
                throw new AIBException("SmartAIB is not initialized");
            }
            r = PkiUtil.checkCertPassword(signCertPath, password, secureCode, encryptArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
    /**
     * 엔진이 사용중인 모든 리소스를 해체 하고 라이브러리를 unload 합니다.<br/>
     * 모든 스크래핑 작업이 끝나거나 종료시 반드시 호출해 주셔야 합니다.
     */
    public static void destroy(){
        // References are released only in turbo mode, because only that mode takes them in
        // initialize. The release runs on the calling thread, so the core has finished by the
        // time destroy returns.
        if(getCurrentRuntimeMode()==SmartAIBSDK.AIB_RUNTIME_TURBO_MODE){
            mutex.lock();
            try{
                if(getRefCount()!=0){
                    finishCore();
                }
            }catch(Exception ex){
                //DO NOTHING
            }finally{
                mutex.unlock();
            }
        }       		
        initialized = false;
    }
    /**
     * RSA 키 생성             
     * - 2048 bit 공개키 생성 
     * - 공개키 인코딩 (DER)  
     */
    public static byte[] generateRSAKey(String key) {
        // With no key string, no pair is generated and null is returned.
        if (key == null || key.length() == 0) return null;
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
            keyGenerator.initialize(2048);
            KeyPair rsa2048 = keyGenerator.genKeyPair();

            Key publicKey = rsa2048.getPublic();
            PrivateKey privateKey = rsa2048.getPrivate();
            // The private key is kept under this name for getRSAKey. Reusing a name replaces the
            // earlier key.
            rsaKeyMap.put(key, privateKey);
            // getEncoded on an RSA public key gives the X.509 SubjectPublicKeyInfo DER bytes.
            return publicKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            // The method declares no throws clause, so AIBError is unchecked. Callers are not
            // forced to handle it.
            throw new AIBError("RSA 키 생성 중 오류가 발생하였습니다");            
        }
    }
    /**
     * SmartAIBSettings 를 통해 설정한 환경 변수를 가져옵니다.
     * @param key SettingKey
     * @return SettingValue
     */
    public static Object getConfig(String key){
        // Returns null until initialize has stored settings.
        return mSettings == null ? null : mSettings.get(key);
    }
    /**
     * SmartAIB 가 사용하는 Context 를 반환합니다.
     * Context 는 {@link SmartAIBSDKSettings} 생성시 같이 설정하거나 별도로 {@link #setContext(Context)} 를 통해 사용 할 수 있습니다.
     * @return 현재 SmartAIBSDK 가 사용하고 있는 context 객체
     */
    public static Context getContext(){
        return mContext;
    }
    private static int getCurrentRuntimeMode(){
        // Private mode is used when RUNTIME_MODE is not configured. A configured value must be an
        // Integer or the cast fails.
        return SmartAIBSDK.getConfig("RUNTIME_MODE")!=null?(Integer) SmartAIBSDK.getConfig("RUNTIME_MODE"):SmartAIBSDK.AIB_RUNTIME_PRIVATE_MODE;
    }
    /**
     * 프로세스 종료를 위한 pid를 반환합니다.
     * @param taskId 조회할 taskId
     * @return taskId 에 등록된 pid, 없으면 -1
     */
    public static int getPidByTaskId(String taskId){
    	if(mTaskIdMap.containsKey(taskId)){
    		return mTaskIdMap.get(taskId);
    	}else{
    		return -1;
    	}
    }
    /**
     * 명시된 키의 Private 키를 반환합니다.
     * @param key 키에 대한 문자열
     * @return RSA private key
     */
    public static Key getRSAKey(String key) {
        // An unknown name throws instead of returning null.
        if (!rsaKeyMap.containsKey(key)) throw new AIBError("입력한 정보의 RSA 키 정보가 존재하지 않습니다.");
        return rsaKeyMap.get(key);
    }
    /**
     * SDK 의 reference counter 를 반환         
     * @return Reference counter                
     */
    public static int getRefCount(){
        return refcnt;
    }    
    /**
     * SDK 가 가지는 Transkey 값을 반환합니다.
     * @return a Mac ID based Map
     */
    public static HashMap<String, byte[]> getmTranskeyMap() {
        // This is the stored map itself, so changes made by the caller change the stored
        // transkeys.
        return mTranskeyMap;
    }
    /**
     * 엔진을 초기화 합니다.
     * @param settings - SmartAIBSettings 설정을 담고 있습니다.
     * @param context - Context
     * @throws AIBException 설정이 NULL 이거나 엔진 초기화에 실패시 발생합니다.
     */
    public static void initialize(SmartAIBSDKSettings settings, Context context) throws AIBException{
        if(settings == null) {
            throw new AIBException("[설정오류] SmartAIBSDKSettings 가 NULL입니다.");
        }
        
        // Settings and context are replaced on every call, even when already initialized. Only the
        // first call runs the startup below.
        mSettings = settings;
        setContext(context);
        if(!initialized){                
            // This is set before addRefCount so that the nested interInitialize sees it and does
            // not build a second settings object.
            initialized = true;
            // In private mode no reference is taken here. The engine starts on the first
            // addRefCount call instead.
            if(getCurrentRuntimeMode() == AIB_RUNTIME_TURBO_MODE){
                if(getRefCount() ==0){      
                    if(!addRefCount(1)){
                        throw new AIBException("엔진 초기화 실패 했습니다.");
                    }                       
                }
            }
        }
    }
    /**
     * 내부 초기화에 사용됩니다.   
     */                              
    public static void interInitialize()throws AIBException {
        // A context must already be set. Settings are then built from the manifest meta-data.
        if(mContext != null){
            if(!initialized){
                initialize(new SmartAIBSDKSettings(mContext), mContext);
            }
        }else{
            throw new AIBException("failed init - non context");
        }
    }
    /**
     * 두 개의 암호화 키를 하나의 메시지로 합칩니다.
     * @param context Context
     * @param syncKey 랜덤 키 값
     * @param fragmentKey 앞서 split 된 키 값
     * @return 정상 요청시 null, 인자 오류시 오류 문자열
     * @throws AIBException 스크래핑 수행에 실패시 발생합니다.
     */
    public static String mergeKey(Context context, String syncKey, String fragmentKey, AIBEvents listener)throws AIBException {
        // Argument errors come back as strings, not exceptions. A null return means the request
        // was started, and the result arrives through the listener.
        if(context == null) return "ERROR: context null";
        if( syncKey == null || syncKey.length() == 0) return "ERROR: first key length 0";
        if( fragmentKey == null || fragmentKey.length() == 0 ) return "ERROR: second key length 0";
        if( listener == null ) return "ERROR: listener null";
        
        AIBScrapping splitKey = new AIBScrapping( context, listener);
        splitKey.put("FCODE", "KEYSPLIT");
        // Merging uses the same KEYSPLIT function code as splitKey. Only MODULE tells the two
        // apart ("2" here, "1" there).
        splitKey.put("MODULE", "2");
        splitKey.put("FIRST", syncKey);
        splitKey.put("SECOND", fragmentKey);
        
        SmartAIBSDK.run(splitKey);
        return null;
    }
    /**
     * mTransKey 제어를 위한 메쏘드를 제공합니다.
     * @param macs 클라이언트의 MacID 값
     * @param transkeySize 전송할 transkey 의 응답 크기
     * @return 문제 없을 경우 MacID 별로 저장한 transkey 의 byte 값을 반환합니다.
     * 
     * @throws AIBError 인자 파라미터 값이 잘못되었을 경우 발생합니다.
     */
    public static byte[] putMtransKeyToStore( String[] macs, int transkeySize) {
        // A size of 0 is rejected here. A negative size fails when the array is created.
        if (macs == null || macs.length == 0 || transkeySize == 0) {
            throw new AIBError("잘못된 인자입니다.");
        }
 
        SecureRandom ran = new SecureRandom();
        byte[] compressedTranskey = new byte[transkeySize];
 
        ran.nextBytes(compressedTranskey);
 
        for(String mac : macs){
            // Each MAC gets its own copy of the same random bytes. Changing one entry or the
            // returned array leaves the others as they were. A repeated MAC overwrites its one
            // entry.
            byte[] copyBytes = Arrays.copyOf(compressedTranskey, transkeySize);
            mTranskeyMap.put(mac, copyBytes);
        }
        return compressedTranskey;
    }
    
    /**
     * 엔진의 reference counter 를 감소 합니다.
     * @param cnt 감소 시킬 reference count
     * 
     */
    public static void releaseRefCount(final int cnt){
        // The work runs on a new thread so the caller never waits on the lock or on the core
        // shutting down.
        new Thread(){
            @Override
            public void run() {
                try{
                    mutex.lock();
                    refcnt -= cnt;  
                                    
                    // An over-release is clamped back to 0. The flag marks the shutdown as in
                    // progress for the duration of finish.
                    if(refcnt <= 0){
                        finishCore();
                    }
                }catch(Exception ex){
                    //DO NOTHING
                }finally{
                    mutex.unlock();
                }       
            }
        }.start();
    }
    /** Clears the count and finishes the core under the caller's lock; the flag marks the shutdown while it runs. */
    private static void finishCore(){
        CoreShutDownInProgress.setCoreShutDownFlag(true);
        refcnt = 0;
        try{
            KWJSSmartAIBCore.finish();
        }finally{
            CoreShutDownInProgress.setCoreShutDownFlag(false);
        }
    }
    /**
     * 취소 가능한 태스크 아이디를 제거
     * @param taskid 
     */
    public static void removeTaskId(String taskid){
        mTaskIdMap.remove(taskid);
    }
    /**
     * 단일 작업에 대한 수행을 지시 코드 입니다.       
     * @param scrapping 작업을 위한 객체                     
     * @throws AIBException 스크래핑 수행에 실패시 발생합니다.
     */  
    public static void run(final AIBScrapping scrapping) throws AIBException{
        scrapping.run();    //TASK ID에 대한 통제를 하지 않음
    }
    /**
     * 설정된 TIMEOUT_MS 로 다수개의 스크래핑 작업에 대한 수행을 지시 코드 입니다.    
     * {@link SmartAIBSDK#runMulti(List, AIBMultiEvents, int)} 라이브러리를 사용하면, <br/>
     * 단일 작업과 다중 작업의 이벤트를 동시에 핸들링 할 수 있습니다.
     * @param scrapping 작업을 위한 객체 들의 묶음                   
     * @param listener 작업 결과를 받기 위한 객체의 묶음
     * @throws AIBException 인자 파라미터 값이 잘못되었을 경우 발생합니다.
     */    
    public static void runMulti(final List<AIBScrapping> scrapping, AIBMultiEvents listener) throws AIBException{
        // TIMEOUT_MS is unboxed here. Before initialize, getConfig returns null and the unboxing
        // throws.
        runMulti(scrapping, listener, (Integer)getConfig(SmartAIBSDKSettings.TIMEOUT_MS));
    }
    /**
     * 다수개의 스크래핑 작업에 대한 수행을 지시 코드 입니다.        
     * {@link SmartAIBSDK#runMulti(List, AIBMultiEvents)} 라이브러리를 사용하면, <br/>
     * 단일 작업과 다중 작업의 이벤트를 동시에 핸들링 할 수 있습니다.
     * @param scrapping 작업을 위한 객체 들의 묶음     
     * @param listener 작업 결과를 받기 위한 객체의 묶음
     * @param timeout ms 전체 스크래핑 작업이 끝나기 까지의 시간           
     * @throws AIBException 인자 파라미터 값이 잘못되었을 경우 발생합니다.
     */
    public static void runMulti(final List<AIBScrapping> scrapping, AIBMultiEvents listener, int timeout) throws AIBException{
        // Only the list is checked here. The listener is passed on unchecked.
        if(scrapping == null) throw new AIBException( "첫번째 인자 scrappings 이 null 입니다");
        if(scrapping.isEmpty()) throw new AIBException( "정상적인 수행을 위해 하나 이상의 스크래핑이 필요합니다.");
        new AIBScrappingGroup(
            scrapping, listener, timeout
        ).run(); //TASK ID에 대한 통제를 하지 않음
    }    
    /**
     * Context 를 설정합니다.
     * @param context 컨텍스트 정보
     * @throws AIBException 인자 파라미터 값이 잘못되었을 경우 발생합니다.
     */
    public static void setContext(Context context) throws AIBException {
        if(context == null){
            throw new AIBException("Context is null");
        }
        mContext = context;
    }
    public static String setTaskIdByPid(int pid){
    	// A random UUID is used, so every call adds a new entry, even for a pid already
    	// registered.
    	String taskId = UUID.randomUUID().toString();
    	mTaskIdMap.put(taskId, pid);
    	return taskId;
    }    
    /**
     * 암호화 키를 분할 하기 위한 메쏘드를 제공합니다.                           
     * @param context Context                     
     * @param hexKey  16진수 스트링으로 된 키 값            
     * @throws AIBException 스크래핑 수행에 실패시 발생합니다.
     */
    public static String splitKey( Context context, String hexKey, AIBEvents listener) throws AIBException {
        // As in mergeKey, argument errors are returned as strings and a null return means the task
        // was started.
        if( context == null) return "ERROR: context null"; 
        if( hexKey == null || hexKey.length() == 0) return "ERROR: key wrong";
        if( listener == null ) return "ERROR: events null";
        
        AIBScrapping splitKey = new AIBScrapping( context, listener);
        splitKey.put("FCODE", "KEYSPLIT");
        splitKey.put("MODULE", "1");
        splitKey.put("KEY", hexKey);
        run(splitKey);
        return null;
    }
    

}
