/*
 * Turns the authenticator groups chosen by UAFProcessor into named choices, then sends a register
 * or authenticate request to the ASM for each authenticator in the chosen choice. init stores the
 * operation type, app ID and activity in static fields, and prepareListData builds the header list
 * and the name-to-authenticators map. startProcess and sendIntentToASM then look names up in that
 * map and call ASMRequester. Every failure goes through cancleOperation, which clears shared state
 * and returns RESULT_CANCELED with an error code.
 */
package com.alnolia.dorvelix.fidoclient.asm.process;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.fido.uaf.exception.ErrorCode;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;
import com.alnolia.fido.uaf.protocol.Operation;
import com.alnolia.dorvelix.fidoclient.ASMSelectorActivity;
import com.alnolia.dorvelix.fidoclient.MainActivity;
import com.alnolia.dorvelix.fidoclient.process.UAFProcessor;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.ArrayList;
import java.util.HashMap;

public class ASMList {
	private static Activity act;
	
	private static String UAFAppID ="";
	private static String uafType;
	
	/**
	 * The number in a generated name is uiheaders + 1 at that moment, so it counts every non-null
	 * group before it, named or not.
	 */
	static final String HeaderPrefix = "Choice "; // UI 에 표시되는 Header명...
	private static ArrayList<String> listDataHeader;
	/**
	 * A name put twice keeps only the last array here, while listDataHeader lists it twice.
	 */
	private static HashMap<String, AuthenticatorInfo[]> listDataChild;
	static int uiheaders;
	/**
	 * Rotation position for multi-authenticator groups of an unrecognised kind; it persists across
	 * init calls until initListDataCnt.
	 */
	private static int cnt;
	/**
	 * Set to 0 for pattern, 1 for finger, 2 for pin and 3 for a generated name, always from the
	 * last non-null group processed; init does not reset it.
	 */
	private static int authType;

	
	/**
	 * authType and the last header both come from the last non-null group, so the name sent is
	 * always that group's header. For example, groups [finger, unrecognised single] give authType
	 * 3 and the name "Choice 2".
	 */
	public static void init(Activity act, String uafType, String appID, HashMap<String, String> auxData){
		ASMList.uafType = uafType;
		CustomLog.logPrintable(ASMList.class, "uafType : " + ASMList.uafType +" appID : " + appID);
		ASMList.UAFAppID = appID;
		ASMList.act = act;
		
		prepareListData();

		int size = listDataHeader.size();
		CustomLog.logPrintable(ASMList.class, "listDataHeader.size() : " + size);
		
		// Also reached when getSelected returned null, in which case prepareListData has already
		// called cancleOperation.
		if(listDataHeader.size() == 0)
		{
			CustomLog.logPrintable(ASMList.class, "no authenticator matching policy..");
			cancleOperation(ErrorCode.NO_SUITABLE_AUTHENTICATOR);
			return;
		}
		
		// The chosen name must be a key in listDataChild. Otherwise sendIntentToASM cancels
		// with code 5 without sending anything.
		String[] str = new String[1];
		str[0] = HeaderPrefix+"1";
		
		if(authType == 0){
			str[0] = "pattern";
		}else if(authType == 1){
			str[0] = "finger";
		}else if(authType == 2){
			str[0] = "pin";
		}else{
			str[0] = listDataHeader.get(size - 1);
		}
		
		ASMList.startProcess(str, auxData);
	}


	/**
	 * A null array counts as a user cancel, and a UAFException from an unrecognised uafType
	 * becomes an UNKNOWN cancel.
	 */
	public static void startProcess(String[] groups, HashMap<String, String> auxData) {
		CustomLog.logSystem("FIDO", "groups : " + groups);
		if (groups == null) {
			CustomLog.logPrintable(ASMList.class, "ASMListAdapter.getCheckedGroups(keys) is null");
			cancleOperation(ErrorCode.USER_CANCELLED);
			return;
		}

		try {
			sendIntentToASM(groups, null, auxData);
		} catch (UAFException e) {
			ASMList.cancleOperation(ErrorCode.UNKNOWN);
			e.printStackTrace();
		}
	}
	
	//ASMListAct 에서 접속이 들어오는 경우..
	public static void startProcess(String[] groups, Activity act, HashMap<String, String> auxData) {
		CustomLog.logSystem("FIDO", "groups : " + groups);
		if (groups == null) {
			CustomLog.logPrintable(ASMList.class, "ASMListAdapter.getCheckedGroups(keys) is null");
			cancleOperation(ErrorCode.USER_CANCELLED);
			return;
		}

		try {
			sendIntentToASM(groups, act, auxData);
		} catch (UAFException e) {
			ASMList.cancleOperation(ErrorCode.UNKNOWN);
			e.printStackTrace();
		}
	}
	
	/**
	 * Each authenticator in each named group gets a register or authenticate request; any other
	 * uafType throws UAFException(255). A name missing from the map cancels at once, so later
	 * groups are skipped while requests already sent stand.
	 */
	private static void sendIntentToASM(String[] groups, Activity asmlistAct, HashMap<String, String> auxData) throws UAFException {
		CustomLog.logPrintable(ASMList.class, "uafType = " +uafType);
		CustomLog.logPrintable(ASMList.class, "getIntent().getExtras().getString(uiUAFAppID) = " +UAFAppID);
		CustomLog.logPrintable(ASMList.class, "groups size = " +groups.length);
		
		if (uafType.equals(Operation.Reg.toString())) {
			CustomLog.logPrintable(ASMList.class, "uafType.equals(\"Reg\")");
			CustomLog.logInfo(ASMList.class, "UAF Type : Reg");
			
			for (String group : groups) {
				CustomLog.logPrintable(ASMList.class, "sendIntentToASM group = " +group);
				if(listDataChild.get(group) == null){
					CustomLog.logSystem("FIDO", "서버정책에 맞는 인증장치가 없음");
					cancleOperation(ErrorCode.NO_SUITABLE_AUTHENTICATOR);
					return;
				}
				// group(패턴, 지문, PIN, ETC 선택)에 해당하는 auth명세서를 가져옴
				for (AuthenticatorInfo ainfo : listDataChild.get(group)) {
					CustomLog.logSystem("FIDO", "################ainfo size : " + listDataChild.size());
					String strAidExt = ainfo.getAAID();
					CustomLog.logPrintable(ASMList.class, "sendIntentToASM ainfo = " + strAidExt);
					
					if(asmlistAct == null){
						CustomLog.logInfo(ASMList.class, "asmlistAct is null");
						ASMRequester.sendRegisterInToASM(act, UAFAppID, ainfo, auxData);
					}else{
						CustomLog.logInfo(ASMList.class, "asmlistAct...");
						ASMRequester.sendRegisterInToASM(asmlistAct, UAFAppID, ainfo, auxData);
					}
				}
			}
		} else if (uafType.equals(Operation.Auth.toString())) {
			CustomLog.logInfo(ASMList.class, "UAF Type : Auth");
			for (String group : groups) {
				CustomLog.logPrintable(ASMList.class, "sendIntentToASM group = " +group);
				if(listDataChild.get(group) == null){
					CustomLog.logSystem("FIDO", "등록된 인증장치가 없음");
					cancleOperation(ErrorCode.NO_SUITABLE_AUTHENTICATOR);
					return;
				}
				// group(패턴, 지문, PIN, ETC 선택)에 해당하는 auth명세서를 가져옴
				for (AuthenticatorInfo ainfo : listDataChild.get(group)) {
					String strAidExt = ainfo.getAAID();
					CustomLog.logPrintable(ASMList.class, "sendIntentToASM ainfo = " + strAidExt);
					if(asmlistAct == null){
						CustomLog.logInfo(ASMList.class, "asmlistAct is null");
						ASMRequester.sendAuthenticateInToASM(act, UAFAppID, ainfo, auxData);
					}else{
						CustomLog.logInfo(ASMList.class, "asmlistAct...");
						ASMRequester.sendAuthenticateInToASM(asmlistAct, UAFAppID, ainfo, auxData);
					}
				}
			}
		} else {
			throw new UAFException(255);
		}
	}
	
	/**
	 * Marks the client as accepting requests again and drops ASM and processor state before the
	 * result is delivered.
	 */
	public static void cancleOperation(short code) {
		
		MainActivity.ACCESS_FIDOClient_STATE = MainActivity.ACCESS_ACCEPTED_STATE;
		
		CustomLog.logPrintable(ASMList.class, "cancleOperation called");
		ASMManager.clear(); // asmlist 클리어
		UAFProcessor.clear(); // released data 클리어
		sendErrorStateToApp(code);
	}
	
	/**
	 * errorCode goes through the short overload of putExtra, so it must be read as a short. The
	 * selector activity is finished if open, then procAct returns RESULT_CANCELED and finishes.
	 */
	private static void sendErrorStateToApp(short code) {
		MainActivity.ACCESS_FIDOClient_STATE = MainActivity.ACCESS_ACCEPTED_STATE;
		
		Intent data = new Intent();
		data.putExtra("UAFIntentType",
				"UAF_OPERATION_RESULT");
		data.putExtra("componentName", MainActivity.procAct.getComponentName().flattenToString());
		data.putExtra("errorCode", code);
		
		CustomLog.logSystem("FIDO", "sendErrorStateToApp : " + code );
		
		if(ASMSelectorActivity.asmlistAct!=null){
			ASMSelectorActivity.asmlistAct.finish();
		}
		MainActivity.procAct.setResult(android.app.Activity.RESULT_CANCELED,
				data);
		MainActivity.procAct.finish();
	}

	/**
	 * Files each group under pattern, finger or pin when its first AAID matches a known value,
	 * else under a generated name; null groups are skipped. A non-null group needs at least one
	 * element, since the single-element branch reads ainfos[0].
	 */
	private static void prepareListData() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, AuthenticatorInfo[]>();
		// A null selection cancels here and leaves both collections empty, so init sees size zero.
		if (UAFProcessor.getSelected() != null) {

			uiheaders = 0;
			
			CustomLog.logPrintable(ASMList.class, "UAFProcessor.getSelected().length = " + UAFProcessor.getSelected().length);
			// 아이템 변수들 set...
			for (AuthenticatorInfo[] ainfos : UAFProcessor.getSelected()) {
				// adding child data
				String key = HeaderPrefix + String.valueOf(uiheaders + 1);
				CustomLog.logSystem("FIDO", "ainfos : " + ainfos);
				CustomLog.logPrintable(ASMList.class, "key = " +key);
				
				if(ainfos != null)
				{
					for(AuthenticatorInfo ainfo : ainfos)
					{
						String ainfoAID = ainfo.getAAID();
						CustomLog.logPrintable(ASMList.class, "aaid = " + ainfoAID);
					}
				}else{
					CustomLog.logPrintable(ASMList.class, "ainfos is null");
					continue;
				}
				
				// Recognised kinds store the whole array; an unrecognised kind stores just one
				// element picked by cnt.
				if (ainfos.length > 1) {	// 등록된 인증장치가 2개이상일경우
					if (ainfos[0].getAAID().equals("secp256r1_der_key_der")) {
						
						CustomLog.logPrintable(ASMList.class, "cnt = " + cnt);
						AuthenticatorInfo[] tmpAinfos = new AuthenticatorInfo[1];
						tmpAinfos[0] = ainfos[cnt % ainfos.length];
						listDataHeader.add("pattern");
						listDataChild.put("pattern", ainfos);
						
						cnt++;
						uiheaders++;
						authType = 0;
					} else if (ainfos[0].getAAID().equals("0043#0001")) {
						
						CustomLog.logPrintable(ASMList.class, "cnt = " + cnt);
						AuthenticatorInfo[] tmpAinfos = new AuthenticatorInfo[1];
						tmpAinfos[0] = ainfos[cnt % ainfos.length];
						listDataHeader.add("finger");
						listDataChild.put("finger", ainfos);
						
						cnt++;
						uiheaders++;
						authType = 1;
					} else if (ainfos[0].getAAID().equals("0043#0002")) { 
						
						CustomLog.logPrintable(ASMList.class, "cnt = " + cnt);
						AuthenticatorInfo[] tmpAinfos = new AuthenticatorInfo[1];
						tmpAinfos[0] = ainfos[cnt % ainfos.length];
						listDataHeader.add("pin");
						listDataChild.put("pin", ainfos);
						
						cnt++;
						uiheaders++;
						authType = 2;
					} else {

						authType = 3;
						// 하나 지문과 패턴이 아닌 다중의 인증장치는 인증시 선택 가능하도록
						CustomLog.logPrintable(ASMList.class, "cnt = " + cnt);

						AuthenticatorInfo[] tmpAinfos = new AuthenticatorInfo[1];
						// cnt is reduced first because it may be left from a longer group or an
						// earlier run; three authenticators with cnt 4 give cnt 1, pick ainfos[1],
						// and leave cnt 2.
						cnt %= ainfos.length;
						tmpAinfos[0] = ainfos[cnt];
						listDataHeader.add(key);
						listDataChild.put(key, tmpAinfos);
						cnt++;
						uiheaders++;
						// Wrapping here makes repeated runs on one group pick elements 0, 1, 2, 0
						// and so on.
						if (ainfos.length == cnt)
							cnt = 0;
					}
				} else { // 등록된 인증장치가 하나일경우...
					
					if (ainfos[0].getAAID().equals("0043#0004")) {
						
						listDataHeader.add("pattern");
						listDataChild.put("pattern", ainfos);

						uiheaders++;
						authType = 0;
					} else if (ainfos[0].getAAID().equals("0043#0001")) {
						
						listDataHeader.add("finger");
						listDataChild.put("finger", ainfos);

						uiheaders++;
						authType = 1;
					} else if (ainfos[0].getAAID().equals("0043#0002")) { 
						
						listDataHeader.add("pin");
						listDataChild.put("pin", ainfos);
						uiheaders++;
						authType = 2;
					} else {

						authType = 3;

						listDataHeader.add(key);
						listDataChild.put(key, ainfos);
						uiheaders++;
					}
				}
			}
		} else {
			CustomLog.logPrintable(ASMList.class, "no authenticator mateching policy..");
			ASMList.cancleOperation(ErrorCode.NO_SUITABLE_AUTHENTICATOR);
		}
	}

	/**
	 * Returns the live map; prepareListData replaces it with a new object on each init, so callers
	 * should fetch it again afterwards.
	 */
	public static HashMap<String, AuthenticatorInfo[]> getListDataChild(){
		return listDataChild;
	}
	
	public static ArrayList<String> getListDataHeader(){
		return listDataHeader;
	}
	
	public static void initListDataCnt(){
		cnt=0;
	}
}
