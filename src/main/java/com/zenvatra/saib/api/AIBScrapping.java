/*
 * Builds one scraping request as a JSON object, filled from constructor input and put calls, then
 * serialized by build and handed to an AIBTask by run. Constructors first encode the fields listed
 * under ENC_FIELDS, at the top level and in each INPUTS entry, through PkiUtil. Later replacements
 * of the JSON pass through updateInputJson, which keeps taskId in step with any REQID, KWJS_TASKID
 * or TASKID in the JSON and reports the change to SmartAIBSDK. build stamps run, key, task,
 * timeout and engine fields into mInputJson itself before serializing it. Results come back
 * through sendEvent, which forwards them to the task's callback and to groupCallback.
 */
package com.zenvatra.saib.api;

import android.content.Context;
import android.os.Build;

import com.zenvatra.saib.sdk.AIBTask;
import com.zenvatra.saib.sdk.OnEventListener;
import com.zenvatra.saib.util.PkiUtil;
import com.zenvatra.saib.util.Utils;
import com.zenvatra.saib.util.crypto.AIBCryptoType;
import com.zenvatra.saib.util.crypto.CustomBase64;
import com.zenvatra.saib.util.log.AIBEcodeConst;
import com.zenvatra.saib.util.log.AIBLog;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIBScrapping implements OnEventListener{

	/**
	 * Registered with SmartAIBSDK under pid -1 when the object is created; updateInputJson
	 * replaces it when the JSON carries its own id, and setPid re-registers it.
	 */
	String taskId = SmartAIBSDK.setTaskIdByPid(-1);
	private int pid = -1;
	/**
	 * -1 means unset; getEngineInfo adds ENGINE_TIMEOUT only when this is zero or more.
	 */
	private int engineTimeout = -1;
	/**
	 * Set by setSignCertDer; build adds it as SIGNCERT_DER only when it is non-empty.
	 */
	private String derByBase64 = null;

	AIBEvents callback;
	/**
	 * AIBScrappingGroup sets this to itself; sendEvent passes it every result, type 444444
	 * included.
	 */
	AIBEvents groupCallback;
	Context mContext;

	private JSONObject mInputJson;


	/**
	 * Leaves the context and mInputJson unset; AIBScrappingGroup uses this, and its build does not
	 * read the inherited JSON.
	 */
	public AIBScrapping() throws AIBException {
	}

	public AIBScrapping(Context context) throws AIBException {
		this(context, new JSONObject(), null);
	}


	public AIBScrapping(Context context, AIBEvents callback) throws AIBException {
		this(context, new JSONObject(), callback);
	}

	public AIBScrapping(Context context, String initJson) throws AIBException, JSONException {
		this(context, new JSONObject(initJson), null);
	}

	public AIBScrapping(Context context, String initJson, AIBEvents callback) throws AIBException, JSONException {
		this(context, new JSONObject(initJson), callback);
	}

	public AIBScrapping(Context context, JSONObject initJson) throws AIBException {
		this(context, initJson, null);
	}



	/**
	 * The SDK context is only set when none is stored yet. A JSONException from encoding becomes
	 * an AIBException, while an AIBException from checkEncFields, such as a missing ENC_PARAM, is
	 * passed on unchanged.
	 */
	public AIBScrapping(Context context, JSONObject initJson, AIBEvents callback) throws AIBException {

		if(SmartAIBSDK.getContext() == null){
			SmartAIBSDK.setContext(context);
		}

		if(initJson == null){
			throw new AIBException("[\uc124\uc815\uc624\ub958] JSON\uac12\uc774 NULL\uc785\ub2c8\ub2e4.");
		}

		this.callback = callback;
		this.mContext = context;
		this.mInputJson = initJson;

		try {
			processEncFields(initJson);
		} catch (JSONException e) {
			throw new AIBException("\uc798\ubabb\ub41c \uc778\uc790\uac00 \uc785\ub825\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
		}
	}

	public AIBScrapping(AIBScrapping aibScrapping) throws AIBException {

		// Starts from an empty JSON (null if the source has none, which is refused) and then takes a
		// copy of the source's, whose ENC_FIELDS are already processed, so neither changes the other
		// and nothing is encoded again. The KWJS_TASKID that build stamped on the source is left out,
		// so the copy keeps its own task id.
		this(aibScrapping.mContext, aibScrapping.getInputJson() == null ? null : new JSONObject(), aibScrapping.callback);
		try {
			JSONObject inputJson = new JSONObject(aibScrapping.getInputJson().toString());
			inputJson.remove("KWJS_TASKID");
			// updateInputJson still reads any REQID or TASKID copied from the source, so such an
			// id becomes this copy's taskId.
			updateInputJson(inputJson);
		} catch (JSONException e) {
			throw new AIBException(e.getMessage());
		}
	}


	/**
	 * For each ENC_FIELDS entry whose field exists in the object, replaces the plain value through
	 * PkiUtil.addEncParamsBase64, using the entry's ENC_TYPE and ENC_PARAM. mTransKey types are
	 * skipped here because they use keys stored by putMtransKeyToStore, which putEncStoredKey
	 * reads. A null object, or one without ENC_FIELDS, is returned unchanged.
	 */
	private JSONObject checkEncFields(JSONObject inputObject) throws AIBException, JSONException {

		if(inputObject == null){
			return inputObject;
		}

		JSONObject encFieldMap = inputObject.optJSONObject("ENC_FIELDS");

		if(encFieldMap == null){
			return inputObject;
		}

		Iterator<String> keys = encFieldMap.keys();
		while (keys.hasNext()) {

			String fieldName = keys.next();
			JSONObject encObject = encFieldMap.optJSONObject(fieldName);
			if(inputObject.has(fieldName) == false){
				continue;
			}

			String encValue = inputObject.optString(fieldName);
			AIBCryptoType mCryptoType = AIBCryptoType.getAIBCryptoTypeByName(encObject.optString("ENC_TYPE"));

			if(mCryptoType.equals(AIBCryptoType.KW_MTRANSKEY_CIPHER_DATA) ||
					mCryptoType.equals(AIBCryptoType.KW_MTRANSKEY_CIPHER_DATA_EX) ||
					mCryptoType.equals(AIBCryptoType.KW_MTRANSKEY_CIPHER_DATA_EX_PADDING)){
				/**
				 * putMtransKeyToStore 기능 이용해야함.
				 * */
				continue;
			}

			String encParam = encObject.optString("ENC_PARAM");
			// Only KW_NFILTER_FIXED may omit ENC_PARAM; every other type throws AIBException.
			if(mCryptoType.equals(AIBCryptoType.KW_NFILTER_FIXED) == false && encParam.length() == 0){
				throw new AIBException(String.format("%s \uc758 ENC_PARAM \uc774 \ud544\uc694\ud569\ub2c8\ub2e4.", mCryptoType.getCryptoName()));
			}

			// ENC_PARAM "k1|k2" gives two params, "k1" and "k2". An empty ENC_PARAM, allowed for
			// KW_NFILTER_FIXED, gives one empty param, because splitting "" returns [""].
			String[] enc_params = encParam.split("\\|");
			byte[][] enc_param_byte = new byte[enc_params.length][];

			for (int i = 0; i < enc_params.length; i++) {
				// getBytes() uses the platform default charset.
				enc_param_byte[i] = enc_params[i].getBytes();
			}

			inputObject = PkiUtil.addEncParamsBase64(inputObject, mCryptoType, fieldName, encValue, enc_param_byte);
		}

		return inputObject;
	}

	/**
	 * Applies the same ENC_PARAM check as checkEncFields to each ENC_FIELDS entry whose field is
	 * present, but without the mTransKey exemption, and returns the object with its values as they
	 * were. The caller must pass a non-null object.
	 */
	private JSONObject decryptEncField(JSONObject inputObject) throws AIBException, JSONException {

		JSONObject encFieldMap = inputObject.optJSONObject("ENC_FIELDS");

		if(encFieldMap == null){
			return inputObject;
		}

		Iterator<String> keys = encFieldMap.keys();
		while (keys.hasNext()) {

			String fieldName = keys.next();
			JSONObject encObject = encFieldMap.optJSONObject(fieldName);
			if(inputObject.has(fieldName) == false){
				continue;
			}

			/**
			 * 값 복호화 처리는 아직 미구현
			 */
			inputObject.optString(fieldName);

			AIBCryptoType mCryptoType = AIBCryptoType.getAIBCryptoTypeByName(encObject.optString("ENC_TYPE"));
			String encParam = encObject.optString("ENC_PARAM");

			if(mCryptoType.equals(AIBCryptoType.KW_NFILTER_FIXED) == false && encParam.length() == 0){
				throw new AIBException(String.format("%s \uc758 ENC_PARAM \uc774 \ud544\uc694\ud569\ub2c8\ub2e4.", mCryptoType.getCryptoName()));
			}
		}
		inputObject.put("ENC_FIELDS", encFieldMap);
		return inputObject;
	}

	/**
	 * Runs decryptEncField on each object in INPUTS and stores the result at the same index;
	 * entries that are not objects stay as they are.
	 */
	private JSONObject decryptInputsEncField(JSONObject inputObject) throws JSONException, AIBException{
		JSONArray inputsList = inputObject.optJSONArray("INPUTS");

		if(inputsList == null){
			return inputObject;
		}

		for(int i=0; i<inputsList.length(); i++){

			JSONObject obj = inputsList.optJSONObject(i);
			if(obj != null){
				inputsList.put(i, decryptEncField(obj));
			}else{
				continue;
			}
		}

		inputObject.put("INPUTS", inputsList);

		return inputObject;
	}

	/**
	 * Gathers the access key, device UUID, hardware, OS version, package name and optional timeout
	 * for the ENGINE section. Any exception, a null mContext included, becomes an AIBException
	 * with the INI10320 message.
	 */
	private JSONObject getEngineInfo() throws AIBException {

		JSONObject engineObj = new JSONObject();

		try{
			engineObj.put("ACCESSKEY", SmartAIBSDK.getConfig("ACCESS_KEY"));
			engineObj.put("UUID", Utils.getDeviceUUID(mContext));
			engineObj.put("HW", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
			engineObj.put("OS", String.format("Android_%s", Build.VERSION.RELEASE));
			engineObj.put("INTERFACE", "Mobile");
			engineObj.put("PACKAGENAME", mContext.getApplicationContext().getPackageName());

			if(AIBLog.getLevel() <= 2){
				engineObj.put("ENV", "dev");
			}

			engineObj.put("INTERACTION_BINDING", 1);
			if(this.engineTimeout >= 0){
				engineObj.put("ENGINE_TIMEOUT", engineTimeout);
			}

		}catch(Exception e){
			throw new AIBException(AIBEcodeConst.ERR_MAMSG_INI10320.getEMsg());
		}

		return engineObj;
	}

	private JSONObject getInputJson() {
		return mInputJson;
	}

	/**
	 * The top level is encoded and stored first, then each object in INPUTS. The rewritten list is
	 * put back and the JSON stored again, so the taskId check runs on the final object.
	 */
	private void processEncFields(JSONObject jsonObject) throws JSONException, AIBException {

		updateInputJson(checkEncFields(jsonObject));

		JSONArray inputsList = jsonObject.optJSONArray("INPUTS");
		if(inputsList == null){
			return;
		}

		for(int i=0; i<inputsList.length(); i++){

			JSONObject obj = inputsList.optJSONObject(i);
			if(obj != null){
				inputsList.put(i, checkEncFields(obj));
			}else{
				continue;
			}
		}

		jsonObject.put("INPUTS", inputsList);
		updateInputJson(jsonObject);
	}

	/**
	 * Looks for an id key in the order REQID, then KWJS_TASKID, then TASKID, and takes the first
	 * one found. For example, with taskId "t1" and REQID "r9", SmartAIBSDK.changeTaskId("t1",
	 * "r9", pid) runs and taskId becomes "r9". When the ids match or no key is present, only the
	 * JSON is stored.
	 */
	private void updateInputJson(JSONObject jsonObject){

		String objTaskId = null;
		if(jsonObject.has("REQID")){
			objTaskId = jsonObject.optString("REQID");
		}else if(jsonObject.has("KWJS_TASKID")){
			objTaskId = jsonObject.optString("KWJS_TASKID");
		}else if(jsonObject.has("TASKID")){
			objTaskId = jsonObject.optString("TASKID");
		}

		if(objTaskId != null && taskId.equals(objTaskId) == false){
			SmartAIBSDK.changeTaskId(taskId, objTaskId, pid);
			taskId = objTaskId;
		}
		this.mInputJson = jsonObject;
	}

	/**
	 * Keeps one entry per ECODE in RETRY_ECODE_LIST and stores COUNT as a string. For example,
	 * [{ECODE:"E1",COUNT:"1"}] followed by addRetryEcode("E1", 3) gives [{ECODE:"E1",COUNT:"3"}],
	 * and addRetryEcode("E2", 1) then appends a second entry. A missing or empty list is replaced
	 * by a new one-entry list.
	 */
	public void addRetryEcode(String retry_ecode, int retry_count) throws JSONException, AIBException{

		JSONArray mJSONArray = this.mInputJson.optJSONArray("RETRY_ECODE_LIST");
		JSONObject mObject = new JSONObject();

		mObject.put("ECODE", retry_ecode);
		mObject.put("COUNT", String.valueOf(retry_count));

		if(mJSONArray != null && mJSONArray.length() != 0){

			for (int i = 0; i < mJSONArray.length(); i++){
				String item_ecode = mJSONArray.optJSONObject(i).optString("ECODE");
				if(item_ecode.equals(retry_ecode)){
					mJSONArray.put(i, mObject);
					this.put("RETRY_ECODE_LIST", mJSONArray);
					return;
				}
			}

			mJSONArray.put(mObject);
			this.put("RETRY_ECODE_LIST", mJSONArray);

		}else{

			mJSONArray = new JSONArray();
			mJSONArray.put(mObject);
			this.put("RETRY_ECODE_LIST", mJSONArray);
		}
	}

	/**
	 * Checks ENC_FIELDS, first at the top level and then in INPUTS, and only then stamps the fixed
	 * fields, so the checks see the caller's JSON. A second call writes the same keys again over
	 * the first. Any config value that is null makes put throw AIBException.
	 */
	public byte[] build() throws AIBException {

		if(getInputJson() == null){
			throw new AIBException("[\uc124\uc815\uc624\ub958] JSON\uac12\uc774 NULL\uc785\ub2c8\ub2e4.");
		}

		try {
			JSONObject decObject = decryptEncField(getInputJson());
			updateInputJson(decObject);

		} catch (JSONException e) {
			throw new AIBException(e.getMessage());
		}


		try {
			JSONObject decObject = decryptInputsEncField(getInputJson());
			updateInputJson(decObject);
		} catch (JSONException e) {
			throw new AIBException(e.getMessage());
		}

		this.put("ACTION", "RUN");
		this.put("ACCESS_KEY", SmartAIBSDK.getConfig("ACCESS_KEY"));
		this.put("SHARED_KEY", SmartAIBSDK.getConfig("SHARED_KEY"));
		this.put("KWJS_TASKID", taskId);

		// Only a string SCRAPING_TIMEOUT counts. A numeric one in the JSON makes
		// getInputJsonStringValue return null, so it is overwritten with the TIMEOUT_MS config.
		Object scrapingTimeOutObject = getInputJsonStringValue("SCRAPING_TIMEOUT");
		scrapingTimeOutObject = scrapingTimeOutObject == null ? SmartAIBSDK.getConfig("TIMEOUT_MS") : scrapingTimeOutObject;
		this.put("SCRAPING_TIMEOUT", scrapingTimeOutObject);

		this.put("INTERACTION_BINDING", 1);
		this.put("KWJS_PROCESS_ID", String.valueOf(pid));
		this.put("ENGINE", getEngineInfo());

		// LOG_MONITOR is set to "N" only when the caller gave no string LOG_MONITOR and
		// MONITORING_REPORT is configured to something other than "ENABLE". A null config leaves
		// the key absent.
		if(getInputJsonStringValue("LOG_MONITOR") == null){

			Object mSDKConfig_MonitoringReport = SmartAIBSDK.getConfig("MONITORING_REPORT");
			if(mSDKConfig_MonitoringReport != null && mSDKConfig_MonitoringReport.equals("ENABLE") == false){
				this.put("LOG_MONITOR", "N");
			}
		}

		if(derByBase64 != null && derByBase64.length() > 0){
			this.put("SIGNCERT_DER", this.derByBase64);
		}

		// Serialized with the platform default charset.
		return getInputJson().toString().getBytes();
	}

	public void cancel(){
	}

	/**
	 * One request; AIBScrappingGroup returns its member count instead.
	 */
	public int getCount(){
		return 1;
	}

	public int getEngineTimeout() {
		return engineTimeout;
	}

	public String getFcode() {
		// Returns "" when FCODE is absent.
		return getInputJson().optString("FCODE", "");
	}

	/**
	 * Returns null when the key is missing and also when its value is not a string, such as a
	 * number or object.
	 */
	public String getInputJsonStringValue(String key) {

		Object obj = mInputJson.opt(key);

		if(obj instanceof String){
			return (String)obj;
		}
		return null;
	}

	public int getPid() {
		return pid;
	}

	public String getTaskId() {
		return taskId;
	}

	/**
	 * Bio mode needs CERTTYPE "4" and no INPUTS entry.
	 */
	public boolean isBioCertMode(){

		if(getInputJson().optString("CERTTYPE", "").equals("4") == false ){
			return false;
		}

		if(getInputJson().opt("INPUTS") != null){
			/**
			 * 인증 타입핑으로 (고도화)사용하는 inputs 존재시  bio 미적용.
			 * */
			return false;
		}else{
			return true;
		}

	}

	/**
	 * Cloud mode needs CERTTYPE "3" and no INPUTS entry.
	 */
	public boolean isCloudCertMode(){

		if(getInputJson().optString("CERTTYPE", "").equals("3") == false ){
			return false;
		}

		if(getInputJson().opt("INPUTS") != null){
			/**
			 * 인증 타입핑으로 (고도화)사용하는 inputs 존재시  cloud 미적용.
			 * */
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Writes straight into mInputJson without updateInputJson, so putting REQID or TASKID here
	 * leaves taskId unchanged.
	 */
	public void put(String key, Object value) throws AIBException {

		if(key == null){
			throw new AIBException("[\uc124\uc815\uc624\ub958] KEY\uac00 NULL\uc785\ub2c8\ub2e4.");
		}

		if(key.length() == 0){
			throw new AIBException("[\uc124\uc815\uc624\ub958] KEY \uae38\uc774\uac00 0\uc785\ub2c8\ub2e4.");
		}

		if(value == null){
			throw new AIBException("[\uc124\uc815\uc624\ub958] VALUE \uac00 NULL\uc785\ub2c8\ub2e4.");
		}

		try {
			this.mInputJson.put(key, value);
		} catch (JSONException e) {
			throw new AIBException("[\uc124\uc815\uc624\ub958] JSON\uac12\uc774 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4. : " + e.getMessage());
		}
	}

	/**
	 * 다중암호화 필드 설정
	 * @param fieldName 해당 필드 명
	 * @param values 암호화대상 값 리스트
	 * @param charset 인코딩 타입
	 * @return combine index
	 * @throws AIBException
	 *
	 * @Deprecated
	 *
	 */
	public int putCombine(String fieldName, AIBCombineInputInfo[] values, String charset) throws AIBException {
		throw new AIBException(String.format("putCombine \ud568\uc218\ub294 \ub354\uc774\uc0c1 \uc9c0\uc6d0\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \ub300\uc2e0\uc5d0 CIPHER_FIELDS JSON \uc124\uc815\ubc29\ubc95\uc744 \uc774\uc6a9\ud558\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc790\uc138\ud55c \uc0ac\ud56d\uc740 \ub9c1\ud06c\ub97c \ucc38\uace0\ud558\uae30 \ubc14\ub78d\ub2c8\ub2e4.\n%s", "https://sdk-docs.example/android/scraping-input/crypto-intro.html"));
	}

	/**
	 * encType is mapped to an AIBCryptoType and args are passed to PkiUtil unchanged, without the
	 * ENC_PARAM check the constructor applies. The resulting JSON goes through updateInputJson.
	 */
	public void putEnc(String fieldName, String value, int encType, byte[]... args) throws AIBException {

		AIBCryptoType mCryptoType = AIBCryptoType.getAIBCryptoTypeByType(encType);

		byte[][] encParams = args;
		try {

			JSONObject mInputObject = getInputJson();
			mInputObject = PkiUtil.addEncParamsBase64(mInputObject, mCryptoType, fieldName, value, encParams);
			updateInputJson(mInputObject);

		} catch (JSONException e) {
			e.printStackTrace();
			throw new AIBException("\uc785\ub825\uac12 \ucc98\ub9ac \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
		}
	}

	/**
	 * putEnc 기능 이용시(putMtransKeyToStore 선행되어야함)
	 *
	 * @param fieldName 입력명
	 * @param value 입력값
	 * @param encType KW_MTRANSKEY_CIPHER_DATA, KW_MTRANSKEY_CIPHER_DATA_EX, KW_MTRANSKEY_CIPHER_DATA_EX_PADDING
	 * @throws AIBException
	 * @throws JSONException
	 */
	public void putEncStoredKey(String fieldName, String value, int encType) throws AIBException, JSONException {

		if(fieldName == null || fieldName.length() == 0){
			throw new AIBException("key \uc815\ubcf4\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
		}

		if(value == null || value.length() == 0){
			throw new AIBException("encValue \uc815\ubcf4\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
		}

		if(SmartAIBSDK.getmTranskeyMap().size() == 0){
			throw new AIBException("\uc800\uc7a5\ub41c mTransKey\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
		}

		byte[] keyValue = null;
		byte[][] transkeyValues = null;

		// The stored key is looked up under the field name itself, so it must have been stored
		// under that same name.
		if(SmartAIBSDK.getmTranskeyMap().containsKey(fieldName)){
			keyValue = SmartAIBSDK.getmTranskeyMap().get(fieldName);
		}

		if(keyValue == null || keyValue.length == 0){
			throw new AIBException(fieldName + "\uc758 \uc554\ud638\ud0a4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. SmartAIBSDK.putMtransKeyToStore\uac00 \uc120\ud589\ub418\uc5b4\uc57c \ud569\ub2c8\ub2e4");
		}

		if(!(encType == SmartAIBSDK.KW_MTRANSKEY_CIPHER_DATA
				|| encType == SmartAIBSDK.KW_MTRANSKEY_CIPHER_DATA_EX
				|| encType == SmartAIBSDK.KW_MTRANSKEY_CIPHER_DATA_EX_PADDING)){
			throw new AIBException("\uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 \ud0c0\uc785\uc785\ub2c8\ub2e4. :" + encType);
		}

		// One param holding a copy of the stored key, so PkiUtil never receives the array kept in
		// the SDK's map.
		transkeyValues = new byte[1][0];
		transkeyValues[0] = Arrays.copyOf(keyValue, keyValue.length);

		putEnc(fieldName, value, encType, transkeyValues);
	}

	/**
	 * Each call creates a new AIBTask for this request and executes it.
	 */
	public void run() {

		AIBTask aibTask = new AIBTask(this);
		aibTask.execute();
	}

	@Override
	public void sendEvent(AIBResult result) {

		if (callback != null) {
			// Type 444444 is withheld from this task's own callback but still reaches
			// groupCallback below, where it counts toward completion.
			if (result.getType() != 444444) {
				callback.onResult(result.getType(), result);
			}
		}

		if (groupCallback != null) {
			groupCallback.onResult(result.getType(), result);
		}
	}

	public void setEngineTimeout(int engineTimeout) {
		this.engineTimeout = engineTimeout;
	}

	@Deprecated
	public void setInterActionTimeout(String fcode, int sec) {
		System.out.println("[warning] deprecated. set 'KWJS_INTERACTION_TIMEOUT_SEC' by using SmartAIBSettings");
	}

	public int setOutputFieldEnc(String tag, int mask, byte[] publickey, byte[] param) {
		return -1;
	}

	/**
	 * Updates SmartAIBSDK's entry for the current taskId; later id changes in updateInputJson pass
	 * this pid to changeTaskId.
	 */
	public void setPid(int pid) {

		this.pid = pid;
		SmartAIBSDK.changeTaskIdData(taskId, pid);
	}

	@Deprecated
	public String setSecureMode(String fieldName, String securemode_mode, Object data) {
		return null;
	}

	public boolean setSignCertDer(byte[] signCertDer){

		// Null or empty input returns false and keeps any certificate set earlier.
		if(signCertDer == null){
			return false;
		}else if(signCertDer.length == 0){
			return false;
		}

		// 2: 줄바꿈 없는 인코딩
		this.derByBase64 = CustomBase64.encodeToString(signCertDer, 2);

		return true;
	}

}
