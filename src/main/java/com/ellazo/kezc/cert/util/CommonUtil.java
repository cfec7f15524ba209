/*
 * Static helpers for a certificate client. checkPasswd applies length and match checks, then turns
 * the exceptions thrown by checkChar into numeric codes. getName pulls the CN out of a
 * distinguished-name string, and getObvatroMaskedName, getUserName and getUserId reshape that CN
 * by cutting it at hyphens and masking letters. The other helpers map O= tokens to display names,
 * format date strings and extension text, delete a folder tree, and pack a stored signing
 * certificate and key into PKCS#12 bytes.
 */
package com.ellazo.kezc.cert.util;

import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeySpecFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.pkcs12.SGPKCS12;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import zenvetia.core.crypto.util.Hex;

public class CommonUtil {
	/**
	 * @return  0 이면 이상이 없을경우
	 */
	public static int checkPasswd(String password, String verPswd) {
		
		// Codes: 0 means the password passes. 1 means verPswd differs. 3 means the password is
		// null or shorter than 10 characters. 4 to 7 come from checkChar: a run of three identical
		// characters, all digits, no digits, or a character outside the allowed set. Example:
		// "abcdefghij" has no digit, so the result is 6, while "abcdefghi1" gives 0.
		int iRes = 0;
		
		if(password != null) {
			if(password.equals(verPswd)) {
				if(password.length() >= 10) { 
					try{
						iRes = checkChar(password);
					} catch(Exception e) {
						String message = e.getMessage();
						
						if(message.equals("loopcount")) {
							iRes = 4;
						}
						
						if(message.equals("allnumber")) {
							iRes = 5;
						}
						
						if(message.equals("allcahrs")) {
							iRes = 6;
						}
						
						if(message.equals("unknowchar")) {
							iRes = 7;
						}
					}
				} else {
					iRes = 3;
				}
			} else {
				iRes = 1;
			}
		} else {
			iRes = 3;
		}
		
		return iRes;
	}
	
	/**
	 * Returns 0, or throws an Exception whose message names the broken rule. Only ASCII digits,
	 * ASCII letters and the punctuation listed below are allowed. Space, quotes, backslash and any
	 * non-ASCII character throw "unknowchar" at the position where they appear.
	 */
	public static int checkChar(String pwd) throws Exception {
		char numeric[] = "1234567890".toCharArray();
		char pwdcharAry[] = pwd.toCharArray();
		char preInput[] = new char[3]; 
		
		String strSpacialCharOld = "";
		
		strSpacialCharOld += "1234567890";
		strSpacialCharOld += "`~!@#$%^&*()_+-=[]{}|;:,./<>?";
		strSpacialCharOld += "abcdefghijklmnopqrstuvwxyz".toLowerCase();
		strSpacialCharOld += "abcdefghijklmnopqrstuvwxyz".toUpperCase();
		
		char specialCharOld[] = strSpacialCharOld.toCharArray(); 
		
		int seqNumeric = 0;
		
		for(int i = 0; i < pwdcharAry.length; i++) {
			boolean validationChker = false;
			
			validationChker = false;
			for(int ii = 0; ii < specialCharOld.length; ii++) {
				if(specialCharOld[ii] == pwdcharAry[i]) {
					validationChker = true;
					break;
				}
			}
			
			if(validationChker == true){
				for(int iii = 0; iii < numeric.length; iii++) {
					if(numeric[iii] == pwdcharAry[i]) {
						seqNumeric++;
					}
				}
			} else {
				throw new Exception("unknowchar");
			}
			
			// preInput holds the last three characters and starts as '\0', which matches no
			// allowed character. The count reaches 3 only when all three slots equal the current
			// character. Example: in "xx111" the third '1' fills the slots with '1','1','1', so
			// "loopcount" is thrown.
			preInput[i%3] = pwdcharAry[i];
			
			int count = 0;
			
			for(int c = 0; c < 3; c++) {
				if(preInput[c] == pwdcharAry[i]) {
					count++;
				} else if(preInput[c] != pwdcharAry[i]) {
					count = 0;
				} 
			
				if(count == 3) {
					throw new Exception("loopcount");
				} 
			}
		}
		 	
		// These checks run after the loop, so a bad character or a repeated run is reported first.
		// An empty string has a digit count equal to its length of 0, so it throws "allnumber".
		if(seqNumeric == pwdcharAry.length){
			throw new Exception("allnumber");
		} else if (seqNumeric == 0) {
			throw new Exception("allcahrs");
		}
		
		return 0;
	}
	
	/**
	 * Returns the text after the first comma, or the whole string when there is no comma. Example:
	 * "E1,failed, retry" gives "failed, retry".
	 */
	public static String getIssueErrorMsg(String strMsg) {
		String msg = "";
		msg = strMsg;
		if(msg.indexOf(",") > -1) {
			msg = msg.substring(msg.indexOf(",") + 1);
		}
		
		return msg;
	}
	
	public static String getName(String strName) {
		try {
			String name = "";
			
			// Takes the text from "CN=" at the start up to the first comma, or else from the first
			// "cn=" in any letter case up to the next comma or the end. "CN=abc-1,OU=x" gives
			// "abc-1". No cn=, "CN=" at the start and no comma, or null input gives "".
			if(strName.startsWith("CN=")) {
				name = strName.substring(strName.indexOf("CN=")+3, strName.indexOf(","));
			} else {
				int cn = strName.toLowerCase().indexOf("cn=");
				if(cn < 0) return "";
				int end = strName.indexOf(",", cn);
				name = strName.substring(cn+3, end < 0 ? strName.length() : end);
			}
			
			return name;
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getObvatroMaskedName(String strName) {
		String name = CommonUtil.getName(strName);
		
		// Only CNs longer than 11 characters get masked. Example: "x-abcd4-0123456789" (18
		// characters) is cut to "x-abcd4". Its trailing 4 gives 4/3 = 1, so "***" is inserted
		// after the first letter of "abcd", and the result is "x-a***bcd".
		int shortname_count = name.length()- 11;
		if(shortname_count > 0) {
			String short_name = name.substring(0, shortname_count);
			// The character just before the last 11 must be a digit. If it isn't, a
			// NumberFormatException reaches the caller uncaught.
			int last_chk = Integer.parseInt(short_name.substring(short_name.length()-1));
			
			// 마지막 숫자를 제외한 이름
			String body = short_name.substring(0, short_name.length()-1);
			
			// 마지막 하이픈 뒷부분에 마스킹 삽입
			int start = body.lastIndexOf('-') + 1;
			String last = body.substring(start, body.length());
			String prefix = body.substring(0, start);
			int m = last_chk/3;
			last = last.substring(0, m) + "***" + last.substring(m, last.length());
			
			name = prefix + last;
		}
		
		return name;
	}
	
	public static String getUserName(String strName) {
		String name = CommonUtil.getName(strName);
		
		// A CN with exactly two hyphens loses its last two parts, so "a-b-c" gives "a". Any other
		// CN containing a hyphen loses only its last part, so "a-b-c-d" gives "a-b-c".
		if(countChar(name, '-') == 2L) {
			name = name.substring(0, name.lastIndexOf('-'));			
		}
		
		if(name.contains("-")) {
			name = name.substring(0, name.lastIndexOf('-'));
		}
		
		return name;
	}
	
	public static int countChar(String str, char c) {
		int cnt = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == c) {
				cnt++;
			}
		}
		
		return cnt;
	}
	
	public static String getUserId(String strName) {
		String userId = CommonUtil.getName(strName);
				
		if(userId.contains("-")) {
			// The part before the last hyphen must end in a digit, and that digit picks the mask
			// for the segment after the previous hyphen; anything before that segment is dropped.
			// Example: "x-abcd4-99" gives "a*bcd". A digit of 2 gives just "a*", and 3 or 4 give
			// "a*bcd". A digit of 5 or more inserts "***" after digit/3 letters, so 6 turns
			// "abcdef" into "ab***cdef". A digit of 0 or 1 returns null.
			String user =userId.substring(0, userId.lastIndexOf('-'));
			
			int last_chk = Integer.parseInt(user.substring(user.length()-1));
			
			String body = user.substring(0, user.length()-1);
			
			int start = body.lastIndexOf('-') + 1;
			String last = body.substring(start, body.length());
			
			if (last_chk == 2) {
				userId = last.substring(0, 1) + "*";
			} else if (last_chk == 3) {
				userId = last.substring(0, 1) + "*" + last.substring(1, last.length());
			} else if (last_chk == 4) {
				userId = last.substring(0, 1) + "*" + last.substring(1, last.length());
			} else if (last_chk >= 5) {
				int m = last_chk/3;
				last = last.substring(0, m) + "***" + last.substring(m, last.length());
				userId = last;
			} else {
				userId = null;
			}
		}
		
		return userId;
	}
	
	public static String getCertOrg(String strName) {
		String org = "";
		
		// Each test lowercases the whole string and looks for "o=" plus a token anywhere in it, in
		// this order, so the first token found decides. An O= value that starts with a token also
		// matches. No match gives "".
		if(strName.toLowerCase().indexOf("o=kica") > -1) {
			org = "한국정보인증";
		} else if(strName.toLowerCase().indexOf("o=crosscert") > -1) {
			org = "한국전자인증";
		} else if(strName.toLowerCase().indexOf("o=ncasign") > -1) {
			org = "한국전산원";
		} else if(strName.toLowerCase().indexOf("o=dalronia") > -1) {
			org = "코스콤";
		} else if(strName.toLowerCase().indexOf("o=tradesign") > -1) {
			org = "KTNET";
		} else if(strName.toLowerCase().indexOf("o=yessign") > -1) {
			org = "금융결제원";
		} else if(strName.toLowerCase().indexOf("o=inipass") > -1) {
			org = "이니텍";
		} else if(strName.toLowerCase().indexOf("o=korea") > -1) {
			org = "Korea Information Certificate Authority";
		} else{
			org = "";
		}
		
		return org;
	}
	
	public static boolean isKICACert(String strName) {
		boolean ret = false;
		
		if (strName.toLowerCase().indexOf("1.2.410.200004.5.2") > -1) {
			ret = true;
		}
		
		return ret;
	}
	
	public static String getLastDate(String strDate) {
		try {
			// Reads the first eight characters as year (four), month (two) and day (two), then
			// adds Korean markers and a validity suffix. Null input or fewer than eight characters
			// gives "".
			String date =strDate.substring(0, 4) + "년" + strDate.substring(4, 6) + "월" + strDate.substring(6, 8) + "일 까지 유효함";
			return date;
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getLastDate1(String strDate) {
		try {
			// Uses the same slicing as getLastDate but joins the parts with hyphens, as
			// yyyy-MM-dd.
			String date =strDate.substring(0, 4) + "-" + strDate.substring(4, 6) + "-" + strDate.substring(6, 8);
			return date;
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getDateString(String strDate) {
		try {
			String date =strDate.substring(0, 10);
			return date;
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getOrgName(String strName) {
		String org = "";
		
		// Runs the same ordered token tests as getCertOrg, without its last token. Returns short
		// names, or "test" when nothing matches.
		if(strName.toLowerCase().indexOf("o=kica") > -1) {
			org = "KICA";
		} else if(strName.toLowerCase().indexOf("o=crosscert") > -1) {
			org = "CrossCert";
		} else if(strName.toLowerCase().indexOf("o=ncasign") > -1) {
			org = "NCASign";
		} else if(strName.toLowerCase().indexOf("o=dalronia") > -1) {
			org = "DalroNia";
		} else if(strName.toLowerCase().indexOf("o=tradesign") > -1) {
			org = "TradeSign";
		} else if(strName.toLowerCase().indexOf("o=yessign") > -1) {
			org = "yessign";
		} else if(strName.toLowerCase().indexOf("o=inipass") > -1) {
			org = "INIPASS";
		} else{
			org = "test";
		}
		
		return org;
	}
	
	/**
	 * 날짜를 받아서 YYYY-MM-DD HH24:MI:SS 형식으로 변환한다.
	 * @param dateStr    시간값 : YYYYMMDDHH24MISS 
	 * @return 날짜 변환
	 */
	public static String getDate(String dateStr) {
	
		// SimpleDateFormat is lenient by default, so a field out of range, such as minute 75,
		// rolls over into the next hour instead of failing.
		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		
		Date dtDate = null;
		try{
			dtDate = dtFormat.parse(dateStr);
		} catch(ParseException pe) {}
		
		SimpleDateFormat simpleDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String strDate = simpleDF.format(dtDate);

		return strDate;
	}
	
	public static String getKeyUsage(boolean[] data){
		String[] usage = {"DigitalSignature","NonRepudiation","KeyEncipherment","DataEncipherment","KeyAgreement","KeyCertSign","CRLSign","EncipherOnly","DecipherOnly"};
		String keyUsage = "";
		// Index i maps to the i-th name, in X.509 key usage bit order, so arrays longer than nine
		// throw. Example: {true, false, true} gives "DigitalSignature,KeyEncipherment" once the
		// trailing comma is cut.
		for(int i=0; i<data.length; i++){
			if(data[i]){
				keyUsage += (usage[i] + ",");
			}
		}
		if(keyUsage.endsWith(",")){
			keyUsage = keyUsage.substring(0,keyUsage.length()-1);
		}
		
		return keyUsage;
	}
	
	public static String getPolicyString(String strData) {
		String ret = "";
		
		ret = "[1]Certificate Policy:\r\n" +
				"     Policy Identifier=" + strData;
		
		return ret;
	}
	
	public static String getSubjectAltNameString(Hashtable hash) {
		String ret = "";
		
		for(Object key : hash.keySet()) {
			if(key.equals("VID")) {
				// The "VID" value must be a byte array and is printed as hex; every other value
				// prints through toString. Hashtable iteration gives no fixed order.
				ret += key + "=" + Hex.toHexString((byte[])hash.get(key)) +"\n";
			} else {
				ret += key + "=" + hash.get(key) + "\n";
			}
		}
				
		return ret;
	}
	
	public static String getAuthorityInfoAccessString(String strUrl) {
		String ret = "";
		
		ret = "[1]Authority Info Access\r\n" +
				"     Access Method=온라인 인증서 상태 프로토콜 (1.3.6.1.5.5.7.48.1)\r\n" +
				"     Alternative Name:\r\n" +
				"          URL=" + strUrl;
		
		return ret;
	}
	
	public static String getCrlDPString(String strUrl) {
		String ret = "";
		
		ret = "[1]CRL Distribution Point\r\n" + 
				"     Distribution Point Name:\r\n" + 
				"          Full Name:\r\n" + 
				"               URL=" + strUrl;
		
		return ret;
	}

	public static boolean deleteFolder(File folder) {
		// listFiles returns null for a path that is not a directory or cannot be read, so only the
		// path itself is deleted. The results of the inner deletes are ignored; the return value
		// reports only whether the folder is gone.
		File[] f = folder.listFiles();
		int size = 0;
		if(f!=null) {
			size = f.length;
		}
		if (size>0) {
			for (int i=0; i<size; i++) {
				// 파일일 경우 삭제
				if(f[i].isFile()) {
					f[i].delete();
				} else { // 폴더일 경우 재귀 로직 실행
					deleteFolder(f[i]);
				}
			}
		}
		folder.delete(); // 폴더 자체 삭제

		return !folder.exists();
	}
	
	public static byte[] getP12Bytes(String strPath, String subjectName, String strTempPasswd) {
		byte[] p12 = null;
		try {
			// strPath is joined without a separator, so it must end with one.
			String signCertPath = strPath + "signCert";
			String signKeyPath = strPath + "signPriN";
			
			NPKICertificate tmpCert = new NPKICertificate(SGFile.readBytes(signCertPath));
			String key_gen_type = tmpCert.getX509Certificate().getPublicKey().getAlgorithm();
			
			byte[] cert_temp = SGFile.readBytes(signCertPath);
			SGPKCS12 pkcs12 = new SGPKCS12();
			SGCertificate secureCert = null;
			SGPrivateKey secureKey = null;

			// The certificate's public key algorithm picks the factories: "RSA" uses the NPKI
			// factories, and any other algorithm uses the GPKI ones.
			if (key_gen_type.equals("RSA")) {
				secureCert = SGCertificateFactory.getInstance("NPKI").generateCertificate(cert_temp);
				secureKey = SGKeyFactory.getInstance("NPKI").generatePrivate(SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(0, signKeyPath, subjectName));			
			} else {
				secureCert = SGCertificateFactory.getInstance("GPKI").generateCertificate(cert_temp);
				secureKey = SGKeyFactory.getInstance("GPKI").generatePrivate(SGKeySpecFactory.getInstance().getGPKIPrivateKeySpec(0, signKeyPath, subjectName));
			}
			
			pkcs12.setCertificate(0, secureCert, secureKey);
			p12 = pkcs12.encode(strTempPasswd);
		} catch (Exception e) {
			// Any exception is printed, and the method then returns null.
			e.printStackTrace();
		}

		return p12;
	}
}
