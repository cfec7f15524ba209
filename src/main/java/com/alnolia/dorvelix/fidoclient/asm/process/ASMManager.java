/*
 * Keeps a static list of ASM entries and answers lookups over the authenticators they report. init
 * creates an empty list and sends the getInfo request, and addASM stores each reply at the slot
 * derived from its request code. The getAuthenticatorInfos variants flatten the list, setting key
 * IDs from registrations whose app ID matches. The lookup and selection methods read or set
 * selectedASM. clear zeroes the counters and clears each ASM and the requester and responder, but
 * keeps the list until the next init.
 */
package com.alnolia.dorvelix.fidoclient.asm.process;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;
import com.alnolia.dorvelix.fidoclient.asm.reg.AppRegistration;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.Iterator;
import java.util.Vector;

public class ASMManager {
	/**
	 * Null until init runs, so every method that walks it needs init first.
	 */
	private static Vector<ASM> asmlist;
	static int authenticatorCount;
	static int currentAppRegisterCount;
	static int currentASMCount;
	static int availableAppRegisterCount;
	static int availableASMCount;

	static ASM selectedASM;
	/**
	 * Set by init; clear leaves it unchanged.
	 */
	public static boolean checkedASM = false;
	
	/**
	 * Returns the first ASM in list order that reports the AAID, or null.
	 */
	public static ASM getASMByAuthenticatorInfo(AuthenticatorInfo ai) {
		Iterator<ASM> itr = asmlist.iterator();
		ASM asm;
		while (itr.hasNext()) {
			asm = itr.next();
			if (asm.hasAAID(ai.getAAID())) {
				return asm;
			}
		}

		return null;
	}

	public static ASM getASMByAAID(String s) {
		CustomLog.logPrintable(ASMManager.class, "getASMByAAID in..");
		for(ASM asm : asmlist){
			if (asm.hasAAID(s)) {
				CustomLog.logPrintable(ASMManager.class, "matching aaid : " + s);
				CustomLog.logInfo(ASMManager.class, "matching aaid : " + s);
				return asm;
			}
		}
		
		CustomLog.logPrintable(ASMManager.class, "not matched : " + s);
		CustomLog.logInfo(ASMManager.class, "not matched : " + s);
		return null;
	}

	/**
	 * Both counts are zero after clear, so this returns true until they are set.
	 */
	public static boolean isInitialized() {
		CustomLog.logPrintable(ASMManager.class, "currentASMCount : " + currentASMCount + " , availableASMCount : " + availableASMCount);
		return currentASMCount >= availableASMCount;
	}

	public static boolean isGetAppRegistration() {
		CustomLog.logPrintable(ASMManager.class, "currentAppRegisterCount : " + currentAppRegisterCount + " , availableAppRegisterCount : " + availableAppRegisterCount);
		return currentAppRegisterCount >= availableAppRegisterCount;
	}

	public static boolean isempty() {
		return (asmlist.size() == 0) ? true : false;
	}

	/**
	 * An out-of-range index is ignored and the previous selection is kept.
	 */
	public static void selectASM(int index) {

		if ((index < 0) || (index >= asmlist.size())) {
			return;
		}
		selectedASM = asmlist.get(index);
	}

	public static Vector<ASM> getASMList() {
		return asmlist;
	}

	public static void init(Activity act) {
		asmlist = new Vector<ASM>();
		checkedASM = true; // getInfo 요청을 한번만 수행하도록

		ASMRequester.sendGetInfoToASM(act); // getInfo intent를 전송 getInfo
											// intent : asmRequest에서 정의
	}

	/**
	 * Vector.add at an index inserts and shifts later entries, and an index above the current size
	 * throws. For example, with one ASM stored, request code 134217729 gives index 1 and appends.
	 */
	public static void addASM(int reqcode, Intent data) {

		int index = reqcode - 134217728;

		ASM a = new ASM();
		a.setAsmIntent(data);

		CustomLog.logPrintable(ASMManager.class, "addASM reqcode(index) = " + index);
		asmlist.add(index, a);

	}

	/**
	 * Two passes over the list, the first to size the array and the second to fill it in list
	 * order; the last loop only logs.
	 */
	public static AuthenticatorInfo[] getAuthenticatorInfos() {

		int count = 0;
		for (ASM asm : asmlist) {
			count += asm.getAuthenticatorInfos().size();
			int size = asm.getAuthenticatorInfos().size();
			CustomLog.logPrintable(ASMManager.class, "auth info size : " + size);
		}

		AuthenticatorInfo[] list = new AuthenticatorInfo[count];

		int i = 0;
		for (ASM asm : asmlist) {
			for (AuthenticatorInfo authInfo : asm.getAuthenticatorInfos()) {
				list[i] = authInfo;
				i++;
			}
		}

		i = 0;

		while (i < count) {
			AuthenticatorInfo tmp = list[i];
			String str = tmp.getAAID();
			CustomLog.logPrintable(ASMManager.class, "authinfo's AAID := " + str);
			i++;
		}

		return list;
	}

	/**
	 * Returns every authenticator, matched or not. Key IDs are set on those whose registrations at
	 * the same per-ASM index have the given app ID, ignoring case; with several matches the last
	 * one's key IDs remain. Unmatched entries keep whatever key ID they already had.
	 */
	public static AuthenticatorInfo[] getAuthenticatorInfosReg(String appid) {

		int count = 0;
		for (ASM asm : asmlist) {
			count += asm.getAuthenticatorInfos().size();
			int size = asm.getAuthenticatorInfos().size();
			CustomLog.logPrintable(ASMManager.class, "auth info size : " + size);
		}

		AuthenticatorInfo[] list = new AuthenticatorInfo[count];

		int i = 0; // for : Vector<ASM> asmlist
		int j = 0; // for : AppRegistration index
		int i_1 = 0;
		for (ASM asm : asmlist) {
			// indices are per ASM
			j = 0;
			i_1 = 0;
			for (AuthenticatorInfo authInfo : asm.getAuthenticatorInfos()) {
				list[i] = authInfo;
				i++;
				CustomLog.logPrintable(ASMManager.class, "i [Line 135] := " + i + " AAID : " + authInfo.getAAID());

				if (asm.getAppRegistration(i_1) != null) {
					for (AppRegistration registration : asm.getAppRegistration(i_1)) { // 인증장치의 앱등록정보..
						if (registration.getAppID().equalsIgnoreCase(appid)) {
							CustomLog.logPrintable(ASMManager.class, "match point...");

							// i was already advanced, so i - 1 is the slot of the authInfo just
							// stored.
							list[i - 1].setKeyID(registration.getKeyIDs());
							CustomLog.logPrintable(ASMManager.class, "m [Line 142] := " + (i - 1) + i);
							

						}
					}
					j++;
				}

				i_1++;

			}

		}

		i_1 = 0;

		while (i_1 < count) {
			AuthenticatorInfo tmp = list[i_1];
			CustomLog.logPrintable(ASMManager.class, "authinfo's length[Line 153] := " + count);
			String str = tmp.getAAID();
			CustomLog.logPrintable(ASMManager.class, "authinfo's AAID [Line 154]:= " + str);
			if(tmp.getKeyID()!=null){
				CustomLog.logPrintable(ASMManager.class, "authinfo's getKeyID length [Line 156] := " + tmp.getKeyID().length);
			}
			i_1++;

		}

		return list;
	}

	/*
	 * Authenticate or Registration시 appId에 해당하는 authinfo list를 만들기위한 함수
	 */
	public static AuthenticatorInfo[] getAuthenticatorInfos(String appid) {
		
		CustomLog.logPrintable(ASMManager.class, "appid : " + appid);

		int count = 0;
		int chk = 0;
		for (ASM asm : asmlist) {
			if(asm==null)
				continue;
			Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();

			chk = asm.getAuthenticatorInfos().size();

			CustomLog.logPrintable(ASMManager.class, "authinfos.size() = " + chk);
			for (int i = 0; i < authinfos.size(); i++) {
				String sd =String.valueOf(asm.getAppRegistration(i));
				CustomLog.logPrintable(ASMManager.class, "asm.getAppRegistration(" + i + ")= " + sd);
				
				if (asm.getAppRegistration(i) != null) {
					for (AppRegistration registration : asm.getAppRegistration(i)) {
						CustomLog.logPrintable(ASMManager.class, "appReg.getAppID : " +registration.getAppID());
						if (registration.getAppID().equalsIgnoreCase(appid)) {
							CustomLog.logPrintable(ASMManager.class, "match point...");
							count++;
						}
					}
				}
			}
		}
		AuthenticatorInfo[] list = null;
		if (count > 0) {
			list = new AuthenticatorInfo[count];
		} else {
			return list;
		}
		int i = 0;
		for (ASM asm : asmlist) {
			if(asm==null)
				continue;
			Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();
			for (int a = 0; a < authinfos.size(); a++) {
				if (asm.getAppRegistration(a) != null) {
					for (AppRegistration registration : asm.getAppRegistration(a)) {
						if (registration.getAppID().equalsIgnoreCase(appid)) {
							CustomLog.logPrintable(ASMManager.class, "authinfo assign.. : " + authinfos.get(a).getAAID()+" "+ String.valueOf(registration.getKeyIDs()));
							authinfos.get(a).setKeyID(registration.getKeyIDs());
							list[i] = authinfos.get(a);
							i++;
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * Matches as getAuthenticatorInfos(appid) does, but collects into a Vector, so no counting
	 * pass is needed and no match yields an empty array instead of null.
	 */
	public static AuthenticatorInfo[] selectAuthenticatorInfos(String appid) {
		CustomLog.logPrintable(ASMManager.class, "appid : " + appid);

		Vector<AuthenticatorInfo> list = new Vector<AuthenticatorInfo>();
		for (ASM asm : asmlist) {
			if(asm==null)
				continue;
			Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();
			
			for (int i = 0; i < authinfos.size(); i++) {
				CustomLog.logPrintable(ASMManager.class, "selected authenticator  : " + i);
				if (asm.getAppRegistration(i) != null) {
					for (AppRegistration registration : asm.getAppRegistration(i)) {
						CustomLog.logPrintable(ASMManager.class, "Compare AppID : " +registration.getAppID());
						if (registration.getAppID().equalsIgnoreCase(appid)) {
							
							CustomLog.logPrintable(ASMManager.class, "=======authinfo assign..========");
							CustomLog.logPrintable(ASMManager.class, "KeyID length : " + String.valueOf(registration.getKeyIDs().length));
							for(int j=0; j<registration.getKeyIDs().length;j++){
								CustomLog.logPrintable(ASMManager.class, "KeyID Value ["+j+"] : " + registration.getKeyIDs()[j]);
							}
							
							authinfos.get(i).setKeyID(registration.getKeyIDs());
							list.add(authinfos.get(i));
							CustomLog.logPrintable(ASMManager.class, "=============================");
						}else{
							CustomLog.logPrintable(ASMManager.class, "Rest KeyID Value : " + registration.getKeyIDs()[0]);
						}
					}
				}
			}
		}
		
		AuthenticatorInfo[] listAuthInfo = new AuthenticatorInfo[list.size()];
		return list.toArray(listAuthInfo);
	}
	
	/**
	 * Overwrites selectedASM even when nothing matches, leaving it null.
	 */
	public static ASM selectASMByAuthenticatorInfo(AuthenticatorInfo ai) {
		ASM asm = getASMByAuthenticatorInfo(ai);
		selectedASM = asm;
		return asm;
	}

	/**
	 * The Vector keeps its entries after each is cleared; only init replaces it.
	 */
	public static void clear() {
		CustomLog.logPrintable(ASMManager.class, "clear called...");
		availableAppRegisterCount = 0;
		availableASMCount = 0;
		authenticatorCount = 0;
		currentAppRegisterCount = 0;
		currentASMCount = 0;
		selectedASM = null;

		if (asmlist != null) {
			for (ASM a : asmlist) {
				a.clear();
			}
		}
		ASMRequester.clear();
		ASMResponder.clear();

	}
}
