package com.ellazo.android.util;

import android.content.Context;

import com.ellazo.android.vo.CertPath;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeySpecFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.pkcs12.SGPKCS12;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import zenvetia.core.crypto.util.Hex;

/**
 * 기타 기능이 필요한 작업을 수행하는 클래스 
 *
 */
public class CommonUtil {
	
	/** KM용 인증서 처리에 실패했는지 */
	public static boolean kmCertType=false;
	
	/**
	 * 패스워드 암호기준에 대한 비교값 출력
	 * @param password	패스워드
	 * @param passwordre 패스워드 확인
	 * @return 암호규칙 결과값 반환
	 */
	public static int checkPasswd(String password, String passwordre){
		// Return codes: 0 passes, 1 the two entries differ, 3 null or shorter than 10, and 4 to 7
		// map the messages thrown by checkChar. Mismatch is checked before length, so two
		// different short passwords give 1, not 3.
		if(password==null) return 3;
		if(!password.equals(passwordre)) return 1;
		if(password.length()<10) return 3;
		
		try {
			return checkChar(password);
		} catch (Exception e) {
			// Only the four messages below are mapped; any other exception falls through to 0.
			String err = e.getMessage();
			if(err.equals("loopcount")) return 4;
			if(err.equals("allnumber")) return 5;
			if(err.equals("allcahrs")) return 6;
			if(err.equals("unknowchar")) return 7;
		}
		return 0;
	}
	
	/**
	 * 패스워드 입력규칙에 대한 기능 제공
	 * @param password
	 * @return 규칙을 만족하면 0, 위반 시 예외 발생
	 */
	public static int checkChar(String password) throws Exception{
		// Only digits, the listed special characters and ASCII letters are accepted. A space or
		// any non-ASCII character makes checkChar throw "unknowchar", which checkPasswd returns as
		// 7.
		char[] org_num = "1234567890".toCharArray();	// 숫자
		char[] org_pwd = password.toCharArray();		// 비밀번호
		
		char[] condition = new char[3];	// 연속성
		
		String letters = "abcdefghijklmnopqrstuvwxyz";
		String specialchars = "`~!@#$%^&*()_+-=[]{}|;:,./<>?";
		String charval ="1234567890"+
				specialchars+
				letters.toLowerCase()+
				letters.toUpperCase();
		char[] org_val = charval.toCharArray();
		
		int try_space=0;
		int pass;
		int l,m,o;
		int k=0;
		
		for(l=0;l<org_pwd.length;l++){
			pass=0;
			for(m=0;m<org_val.length;m++){
				if(org_pwd[l]==org_val[m]){
					pass=1;
					break;
				}
			}
			if(pass==0){
				throw new Exception("unknowchar");
			}
			
			/** 숫자 체크부분*/
			for(k=0;k<org_num.length;k++){
				if(org_num[k]==org_pwd[l]){
					try_space++;
				}
			}
			
			pass=0;
			condition[l%3]=org_pwd[l];
			
			for(o=0;o<3;o++){
				
				if(condition[o]==org_pwd[l]){
					pass++;
				}
				else if(condition[o]!=org_pwd[l]) {
					pass=0;
				}
				if(pass==3){
					throw new Exception("loopcount");
				}
			}
		}
		// try_space counts digits. Digits only throws "allnumber" and no digit throws "allcahrs",
		// so a valid password mixes digits with at least one other allowed character.
		if(try_space==org_pwd.length){
			throw new Exception("allnumber");
		}
		if(try_space==0){
			throw new Exception("allcahrs");
		}
		return 0;
	}
	
	
	/**
	 * 폐지된 인증서에 대한 메시지에서 불필요한 부분 삭제
	 * @param errorMsg
	 * @return 메시지
	 */
	public static String getIssueErrorMsg(String errorMsg){
		// Keeps only the text after the first comma. A message without a comma is returned
		// unchanged.
		if(errorMsg.indexOf(",")>-1){
			return errorMsg.substring(errorMsg.indexOf(",")+1);
		}else{
			return errorMsg;
		}
	}
	
	/**
	 * 인증서 전체 경로에서 CN= 문장에 대한 값 출력
	 * @param issuser
	 * @return CN= 값
	 */
	public static String getName(String issuser){
		try {
			
			// Returns the text between the CN value and the next comma, e.g. "CN=abc,OU=x" gives
			// "abc". Exact "CN=" at the start is tried first, otherwise the first "cn=" in any
			// letter case, which runs to the end when no comma follows. A string with no cn=, or
			// "CN=" at the start and no comma, returns "".
			if(issuser.startsWith("CN=")){
				return issuser.substring(issuser.indexOf("CN=")+3, issuser.indexOf(","));
			}else{
				int cn = issuser.toLowerCase().indexOf("cn=");
				if(cn<0) return "";
				int end = issuser.indexOf(",", cn);
				return issuser.substring(cn+3, end<0 ? issuser.length() : end);
			} 
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * 인증서 O= 값을 인증서기관명으로 명칭 변경
	 * @param issuser
	 * @return 인증서기관명
	 */
	public static String getCertOrg(String issuser){
		// Matching is a case-insensitive substring test, and the first match in this order wins.
		// An unknown issuer returns "", while getOrgName returns "test".
		if(issuser.toLowerCase().indexOf("o=kica")>-1){
			return "한국정보인증";
		}else if(issuser.toLowerCase().indexOf("o=crosscert")>-1){
			return "한국전자인증";
		}else if(issuser.toLowerCase().indexOf("o=ncasign")>-1){
			return "한국전산원";
		}else if(issuser.toLowerCase().indexOf("o=dalronia")>-1){
			return "코스콤";
		}else if(issuser.toLowerCase().indexOf("o=tradesign")>-1){
			return "KTNET";
		}else if(issuser.toLowerCase().indexOf("o=yessign")>-1){
			return "금융결제원";
		}else if(issuser.toLowerCase().indexOf("o=inipass")>-1){
			return "이니텍";
		}
		return "";
	}
	
	/**
	 * KICA 인증서 확인
	 * @param issuser
	 * @return KICA 인증서 여부
	 */
	public static boolean isKICACert(String issuser){
		// This is a substring test, so any issuer string containing this OID, including longer
		// policy OIDs under it, counts as a match.
		if(issuser.toLowerCase().indexOf("1.2.410.200004.5.2")>-1){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * 인증서 유효기간 변경
	 * @param dateString
	 * @return 마지막 일자
	 */
	public static String getLastDate(String dateString){
		try {
			// Expects at least eight characters: year in 0-4, month in 4-6 and day in 6-8. Shorter
			// input throws inside the try and returns "".
			String year = dateString.substring(0, 4);
			String month = dateString.substring(4, 6);
			String day = dateString.substring(6, 8);
			
			return year+"년"+month+"월"+day+"일 까지 유효함";
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * 인증서 유효기간 변경
	 * @param dateString
	 * @return 마지막 일자
	 */
	public static String getDateString(String dateString){
		try {
			// Input shorter than 10 characters returns "".
			return dateString.substring(0, 10);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * 인증서 기관 명칭 변경
	 * @param issuser
	 * @return 인증서 기관명
	 */
	public static String getOrgName(String issuser){
		if(issuser.toLowerCase().indexOf("o=kica")>-1){
			return "KICA";
		}else if(issuser.toLowerCase().indexOf("o=crosscert")>-1){
			return "CrossCert";
		}else if(issuser.toLowerCase().indexOf("o=ncasign")>-1){
			return "NCASign";
		}else if(issuser.toLowerCase().indexOf("o=dalronia")>-1){
			return "DalroNia";
		}else if(issuser.toLowerCase().indexOf("o=tradesign")>-1){
			return "TradeSign";
		}else if(issuser.toLowerCase().indexOf("o=yessign")>-1){
			return "yessign";
		}else if(issuser.toLowerCase().indexOf("o=inipass")>-1){
			return "INIPASS";
		}
		return "test";
	}
	
	/**
	 * 인증일자 날짜 변경
	 * @param sDate
	 * @return yyyy-MM-dd HH:mm:ss 형식 문자열
	 */
	public static String getDate(String sDate){
		  String s="";
		  Date date = null;
		  SimpleDateFormat sdf, sdf2;
		  sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		  try {
		   date = sdf.parse(sDate);
		  } catch (ParseException e) {
		   return s;
		  }
		  
		  sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  
		  s =sdf2.format(date);
		  
		  return s;
	}
	
	/**
	 * 키용도 변경해서 출력 
	 * @param key
	 * @return 문자열 반환
	 */
	public static String getKeyUsage(boolean[] key){
		String[] keyusage = new String[]{"DigitalSignature","NonRepudiation","KeyEncipherment","DataEncipherment",
				"KeyAgreement","KeyCertSign","CRLSign","EncipherOnly","DecipherOnly"
		};
		
		String keyString="";
		// Index i follows the X.509 KeyUsage bit order, from DigitalSignature at 0 to DecipherOnly
		// at 8. An array longer than 9 throws. For example {true,true,false} gives
		// "DigitalSignature,NonRepudiation".
		for(int i=0;i<key.length;i++){
			if(key[i]){
				keyString+=keyusage[i]+",";
			}
		}
		
		// Removes the trailing comma. An array with no true entries returns "".
		if(keyString.endsWith(",")){
			return keyString.substring(0, keyString.length()-1);
		}
		return keyString;
	}
	
	/**
	 * 기본 OID 값 보여줌
	 * @param oid
	 * @return OID
	 */
	public static String getPolicyString(String oid){
		String s;
		s ="[1]Certificate Policy:\r\n";
		s+="     Policy Identifier="+oid;
		
		return s;
	}
	
	/**
	 * 대체 이름 값 출력
	 * @param sub
	 * @return 대체 이름 출력
	 */
	public static String getSubjectAltNameString(Hashtable sub){
		String s="";
		// Lines follow Hashtable iteration order, not insertion order. The "VID" value is raw
		// bytes, so it is hex-encoded rather than printed with toString.
		for(Object key : sub.keySet()){
			if(key.equals("VID")){
				s+=key+"="+ Hex.toHexString( (byte[])sub.get(key) )+"\n";
			}else{
				s+=key+"="+sub.get(key)+"\n";
			}
		}
		return s;
	}
	
	/**
	 * 기관정보 액세스 반환
	 * @param str
	 * @return 기관정보 액세스
	 */
	public static String getAuthorityInfoAccessString(String str){
		return "[1]Authority Info Access\r\n"
				+ "     Access Method=온라인 인증서 상태 프로토콜 (1.3.6.1.5.5.7.48.1)\r\n"
				+ "     Alternative Name:\r\n"
				+ "          URL="+str+"";
	}
	
	/**
	 * 인증서 폐지목록 배포지 반환
	 * @param str
	 * @return 배포지 
	 */
	public static String getCrlDPString(String str){
		return "[1]CRL Distribution Point\r\n"
				+ "     Distribution Point Name:\r\n"
				+ "          Full Name:\r\n"
				+ "               URL="+str+"";
	}
	
	/**
	 * 디렉토리 삭제
	 * @param path
	 * @return true or false
	 */
	public static boolean deleteFolder(File path) {
		// listFiles returns null for a non-directory or on an I/O error, and both are treated as
		// empty. Children are deleted first because File.delete cannot remove a non-empty
		// directory. The result reflects only the top path.
		File[] file = path.listFiles();
		int fileCnt=0;
		if(file!=null){
			fileCnt = file.length;
		}
		
		if(fileCnt > 0){
			for(int i=0; i<fileCnt; i++){
				if(file[i].isFile()){
					file[i].delete();
				}
				else{
					deleteFolder(file[i]);
				}
			}
		}
		
		path.delete();
		
		return !path.exists();
	}
	
	
	/**
	 * 인증서 정보를 이용하여 P12 파일을 생성하는 부분
	 * @param path : 디렉토리
	 * @param pfxPwd : 패스워드
	 * @return P12 바이트 값
	 */
	public static byte[] getP12Bytes(String path,String pfxPwd){
		
		// The flag is reset on every call and set to true only when the km pair fails below. A
		// failure on the sign pair returns null with the flag still false, so callers can tell the
		// two cases apart.
		kmCertType=false;
		
		try{
			String strNpkiSgCert = path+"/signCert.der";							/* 서명용 인증서 경로 */
			String strNpkiSgPri = path+"/signPri.key";								/* 서명용 개인키 경로 */
			
			// The algorithm of the sign certificate's public key selects the NPKI factories for
			// "RSA" and the GPKI ones otherwise, and that choice is reused for the km pair.
			String priType = new NPKICertificate(SGFile.readBytes(strNpkiSgCert)).getX509Certificate().getPublicKey().getAlgorithm();
			
			byte[] npkiSgCert = SGFile.readBytes(strNpkiSgCert);
			
			String strNpkiKmCert = path+"/kmCert.der";							/* 암호화용 인증서 경로 */				
			String strNpkiKmPri = path+"/kmPri.key";							/* 암호화용 개인키 경로 */
			
			SGPKCS12 createP12 = new SGPKCS12();
			SGCertificate npkiCertObj = null;								
			SGPrivateKey npkiPriObj = null;
			
			/* 서명용 인증서 셋팅 부분 */
			if(priType.equals("RSA")){
				npkiCertObj = SGCertificateFactory.getInstance("NPKI").generateCertificate(npkiSgCert);
				npkiPriObj = SGKeyFactory.getInstance("NPKI").generatePrivate(SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(0, strNpkiSgPri, pfxPwd)) ;
			}
			else{
				npkiCertObj = SGCertificateFactory.getInstance("GPKI").generateCertificate(npkiSgCert);
				npkiPriObj = SGKeyFactory.getInstance("GPKI").generatePrivate(SGKeySpecFactory.getInstance().getGPKIPrivateKeySpec(0, strNpkiSgPri, pfxPwd)) ;
			}
			
			// Slot 0 holds the sign pair and slot 1 the km pair. The km pair is added only when
			// kmCert.der exists.
			createP12.setCertificate(0, npkiCertObj, npkiPriObj);
						
			/* 암호화용 인증서 셋팅 부분 */
			File kmFile = new File(strNpkiKmCert);
			
			if(kmFile.exists()){
				try{
					byte[] npkiKmCert = SGFile.readBytes(strNpkiKmCert);
					if(priType.equals("RSA")){
						npkiCertObj = SGCertificateFactory.getInstance("NPKI").generateCertificate(npkiKmCert);
						npkiPriObj = SGKeyFactory.getInstance("NPKI").generatePrivate(SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(1, strNpkiKmPri, pfxPwd)) ;
					}
					else{
						npkiCertObj = SGCertificateFactory.getInstance("GPKI").generateCertificate(npkiKmCert);
						npkiPriObj = SGKeyFactory.getInstance("GPKI").generatePrivate(SGKeySpecFactory.getInstance().getGPKIPrivateKeySpec(1, strNpkiKmPri, pfxPwd)) ;
					}
					createP12.setCertificate(1, npkiCertObj, npkiPriObj);
				}catch(Exception e){
					kmCertType=true;
					e.printStackTrace();
					return null;
				}
			}
			
			return createP12.encode(pfxPwd);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 암호화용 인증서 처리에 실패해도 서명용 인증서만으로 P12 생성
	 * @param path : 디렉토리
	 * @param pfxPwd : 패스워드
	 * @return P12 바이트 값
	 */
	public static byte[] getP12BytesKmOptional(String path, String pfxPwd) {

		byte[] P12Bytes = null;

		String strNpkiSgCert = path+"/signCert.der";							/* 서명용 인증서 경로 */
		String strNpkiSgPri = path+"/signPri.key";								/* 서명용 개인키 경로 */
		String npkiSignCert = strNpkiSgCert;									/* 서명용 인증서 경로 */
		String npkiSignPri = strNpkiSgPri;										/* 서명용 개인키 경로 */
		
		String strNpkiKmCert = path+"/kmCert.der";							/* 암호화용 인증서 경로 */				
		String strNpkiKmPri = path+"/kmPri.key";							/* 암호화용 개인키 경로 */
		String npkiKmCert = strNpkiKmCert;									/* 암호화용 인증서 경로 */
		String npkiKmPri = strNpkiKmPri;									/* 암호화용 개인키 경로 */

		SGPKCS12 createP12 = null;
		String priType = null;

		// Each stage has its own try, so a km failure still lets the sign-only P12 be encoded.
		// This method never changes kmCertType. Null is returned when the sign pair fails or when
		// encode itself throws IOException.
		try {
			createP12 = new SGPKCS12();
	
			priType = new NPKICertificate(SGFile.readBytes(npkiSignCert)).getX509Certificate().getPublicKey().getAlgorithm();

			byte[] signCert = SGFile.readBytes(npkiSignCert);
			SGCertificate npkiCertObj = null;
			SGPrivateKey npkiPriObj = null;

			if(priType.equals("RSA")){
				npkiCertObj = SGCertificateFactory.getInstance("NPKI").generateCertificate(signCert);
				npkiPriObj = SGKeyFactory.getInstance("NPKI").generatePrivate(SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(0, npkiSignPri, pfxPwd)) ;
			}else{
				npkiCertObj = SGCertificateFactory.getInstance("GPKI").generateCertificate(signCert);
				npkiPriObj = SGKeyFactory.getInstance("GPKI").generatePrivate(SGKeySpecFactory.getInstance().getGPKIPrivateKeySpec(0, npkiSignPri, pfxPwd)) ;
			}
			createP12.setCertificate(0, npkiCertObj, npkiPriObj);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			File kmFile = new File(strNpkiKmCert);
			if(kmFile.exists()){
				byte[] npkiKmCertbytes = SGFile.readBytes(npkiKmCert);
				SGCertificate npkiCertObj = null;
				SGPrivateKey npkiPriObj = null;
				if(priType.equals("RSA")){
					npkiCertObj = SGCertificateFactory.getInstance("NPKI").generateCertificate(npkiKmCertbytes);
					npkiPriObj = SGKeyFactory.getInstance("NPKI").generatePrivate(SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(1, npkiKmPri, pfxPwd)) ;
				}else{
					npkiCertObj = SGCertificateFactory.getInstance("GPKI").generateCertificate(npkiKmCertbytes);
					npkiPriObj = SGKeyFactory.getInstance("GPKI").generatePrivate(SGKeySpecFactory.getInstance().getGPKIPrivateKeySpec(1, npkiKmPri, pfxPwd)) ;
				}
				createP12.setCertificate(1, npkiCertObj, npkiPriObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			P12Bytes = createP12.encode(pfxPwd);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return P12Bytes;
	}
	
	/**
	 * OID 정책 값에 대해서 값 변경 기능
	 * @param oid
	 * @return 인증서 용도 명칭
	 */
	public static String getPolicyOidType(String oid){
		
		// Exact string comparison. Any OID not listed maps to "기타용도".
		if(oid.equals("1.2.410.200004.5.2.1.1")||	//공인 법인 규격
				oid.equals("1.2.410.200004.5.1.1.7")||	// 과거 정책 법인
				oid.equals("1.2.410.200005.1.1.5")||	//과거			
				oid.equals("1.2.410.200004.5.3.1.2")||	//하위 기관용 정책ID(법인정책)
				oid.equals("1.2.410.200004.5.4.1.2")||	//전자세금계산서 발급용 법인
				oid.equals("1.2.410.200012.1.1.3")|| 
				oid.equals("1.2.410.200004.2.3")){			// 나라장터 용 공인인증서
			return "법인범용";
		}else if(oid.equals("1.2.410.200004.5.2.1.2")||/*공인 개인 규격*/
				oid.equals("1.2.410.200004.5.1.1.5")||	// 과거 정책 개인
				oid.equals("1.2.410.200005.1.1.1")||	//과거
				oid.equals("1.2.410.200004.5.3.1.9")||	//하위 기관용 정책ID(개인정책) 
				oid.equals("1.2.410.200004.5.4.1.1")||	//전자세금계산서 발급용 개인
				oid.equals("1.2.410.200012.1.1.1")|| 
				oid.equals("1.2.410.200004.2.2")){				//나라장터용 공인인증서
			return "개인범용";
		}else if(oid.equals("1.2.410.200004.5.2.1.7.1")||/* 개인 전자 거래용 */
				oid.equals("1.2.410.200005.1.1.4")||//과거
				oid.equals("1.2.410.200004.5.4.1.101")||/*전자세금계산서 발급용 전자*/ 
				oid.equals("1.2.410.200012.1.1.101")){
			return "개인은행";
		}else if(oid.equals("1.2.410.200004.5.2.1.7.2")||
				oid.equals("1.2.410.200004.5.1.1.9")||  //과거
				oid.equals("1.2.410.200004.5.4.1.102")||
				oid.equals("1.2.410.200012.1.1.103")){

			return "개인증권";
		}else if(oid.equals("1.2.410.200004.5.2.1.7.3")||
				oid.equals("1.2.410.200004.5.1.1.9.2")|| //과거
				oid.equals("1.2.410.200005.1.1.6.2")||//과거
				oid.equals("1.2.410.200004.5.4.1.103")||
				oid.equals("1.2.410.200012.1.1.105")){
			return "개인신용";
		}else if(oid.equals("1.2.410.200005.1.1.2")){
			return "법인은행";
		}else if(oid.equals("1.2.410.200004.5.2.1.4")||oid.equals("1.2.410.200004.2.5")||oid.equals("1.2.410.200004.2.1")){
			return "특수목적";
		}else if(oid.equals("1.2.410.200004.2.4")){
			return "공공범용";
		}else if(oid.equals("1.2.410.200004.2.21")||oid.equals("1.2.410.200004.2.22")){
			return "서버용";
		}else if(oid.equals("1.2.410.200004.2.101")){
			return "가입자용";
		}
		return "기타용도";
	}
	
	
	/* -------------------------------------------------------------------------
	 * 설명 : 내부 저장소 파일 복사 ( 파일 디렉토리는 내부 저장소로 이동)
	 * 
	 -------------------------------------------------------------------------*/
	/**
	 * 내부 저장소로 파일 복사
	 */
	public static void filesCopy(Context context) {
		File srcFileOrDir = new File(CertPath.certpath);
		File dstFileOrDir = new File(CertPath.getCertpathInternal(context)); // 내부 저장소로 설정
		// The destination root is created first because copy only creates subdirectories beneath
		// it.
		if (dstFileOrDir.exists() == false)
			dstFileOrDir.mkdirs();

		copy(srcFileOrDir, dstFileOrDir);
	}
	
	/**
	 * 1. 복사할 대상 설정 
	 * 2. 파일 복사 구현
	 * @param _dstDir 타겟 디렉토리
	 */
	public static void filesCopy(String _dstDir) {
		File srcFileOrDir = new File(CertPath.certpath);
		File dstFileOrDir = new File(_dstDir);
		if (dstFileOrDir.exists() == false)
			dstFileOrDir.mkdirs();

		copy(srcFileOrDir, dstFileOrDir);
	}
	
	/**
	 * 인증서 복사
	 * @param _srcPath : 출발 디렉토리
	 * @param _dstDir : 타겟 디렉토리
	 */
	public static void filesCopy(String _srcPath, String _dstDir) {
		File srcFileOrDir = new File(_srcPath);
		File dstFileOrDir = new File(_dstDir);
		if (dstFileOrDir.exists() == false)
			dstFileOrDir.mkdirs();

		copy(srcFileOrDir, dstFileOrDir);
	}
	
	/**
	 * 인증서 복사
	 * @param srcFileOrDir 출발 디렉토리
	 * @param dstFileOrDir 타겟 디렉토리
	 */
	private static void copy(File srcFileOrDir, File dstFileOrDir) {
		// A missing or unreadable source gives null, and nothing is copied.
		File[] nextFileOrDir = srcFileOrDir.listFiles();

		if (nextFileOrDir == null)
			return;

		for (File fileOrDir : nextFileOrDir) {
			File mkdir = new File(dstFileOrDir.getAbsolutePath() + File.separator + fileOrDir.getName());

			if (fileOrDir.isDirectory()) {
				mkdir.mkdir();
				copy(fileOrDir, mkdir);
			} else {
				FileInputStream fis = null;
				FileOutputStream fos = null;

				try {
					fis = new FileInputStream(fileOrDir);
					// FileOutputStream truncates, so an existing file of the same name is
					// overwritten. A failure on one file is logged and the loop moves on to the
					// rest.
					fos = new FileOutputStream(mkdir);

					int len = -1;
					byte[] buf = new byte[4096];
					while ((len = fis.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fis != null)
							fis.close();
						if (fos != null)
							fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
