/*
 * Drives a certificate export and import exchange over a socket, and reports each outcome as a
 * Hashtable with CODE and MESSAGE, plus certificate and key bytes from a decrypted import reply.
 * export1 and export2 pack a signing certificate and key into a length-prefixed key set, and
 * export2 can add a second pair. Each then sends the request on a new KSNet and parses the reply
 * with readResponse. import1 turns 12 random digits into an index, IV and key through the native
 * core and keeps them in fields. import2 sends R2 with that index and decrypts with that IV and
 * key, so import1 must run first.
 */
package com.selvetra.icrp;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSNative;
import com.selvetra.ks.KSNet;
import com.selvetra.ks.KSNetException;
import com.selvetra.ks.KSTranslator;
import com.selvetra.ks.KSUtil;
import com.selvetra.ks.KSX509Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * <b>인증서 가져오기/내보내기 프로토콜 처리 클래스</b><br>
 * 인증서 가져오기와 내보내기 프로토콜을 처리하는 클래스
 */
public class KSICRProtocol extends ICRBaseProtocol {
	public static final String ver = "2.1.0";

	/**
	 * Set by import1 to the hex text, as bytes, of its 20-byte native buffer, and sent as the
	 * index by both import1 and import2.
	 */
	private byte[] index = null; // import 에서 사용할 index
	/**
	 * The 12-digit string made in import1, also returned under RANDOMNUMBER when the R1 reply code
	 * starts with SC.
	 */
	public String userRandomValue = null;

	/**
	 * import1 replaces both with its 16-byte native buffers, and readResponse uses them to decrypt
	 * R2 replies with code SC201 or SC203.
	 */
	private byte[] seedIv = new byte[16]; // import2 에서 사용할 seed iv
	private byte[] seedSecretKey = new byte[16]; // import2 에서 사용할 seed secret
													// key
	private byte[] salt = null;

	private String host;
	private int port;

	/**
	 * Each exchange method replaces its own socket field on every call, and close() shuts
	 * whichever ones are non-null.
	 */
	KSNet importNet = null;
	KSNet import2Net = null;
	KSNet exportNet = null;

	/**
	 * 소켓 I/O 작업을 수행하고 수신한 데이터를 해석하는 메소드
	 * 
	 * @param net
	 *            소켓
	 * @return 해석한 응답 데이터
	 */
	@SuppressWarnings("rawtypes")
	private Hashtable readResponse(KSNet net) {
		// A fixed 44-byte header comes first: bytes 0-1 name the reply type, and bytes 2-3 hold a
		// big-endian length. The payload that follows is that length minus 40 bytes. A read
		// failure gives NT301.
		byte[] tmpBuf = new byte[44];
		Hashtable result = new Hashtable();
		int length = 0;
		String code, response;
		byte[] payload;
		String output = null;

		try {
			net.readFully(tmpBuf);
		} catch (IOException e) {
			e.printStackTrace();
			code = "NT301";
			result.put("CODE", code);
			KSTranslator translator = KSUtil.getTranslator();
			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);
			return result;
		}
		byte[] header = new byte[2];
		for (int i = 0; i < header.length; i++)
			header[i] = tmpBuf[i];
		response = new String(header);

		// Only R1, R2, S1 and S2 are accepted, and any other type returns PT202 before the length
		// is looked at.
		if (!response.equals("R1") && !response.equals("R2")
				&& !response.equals("S1") && !response.equals("S2")) {
			code = "PT202";
			result.put("CODE", code);
			KSTranslator translator = KSUtil.getTranslator();
			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);
			return result;
		}

		try {
			// For example, 0x01 0x2C gives 1*256+44 = 300, so 260 payload bytes are read. Values
			// outside 40..8192 are rejected, which also keeps the array size non-negative. The
			// PT203 thrown here is caught just below and reported as PT205.
			length = (tmpBuf[2] & 0xff) * 0x100 + (tmpBuf[3] & 0xff);
			if (length < 40 || length > 8192) {
				throw new KSICRProtocolException("PT203");
			}
		} catch (KSICRProtocolException e) {
			e.printStackTrace();
			code = "PT205";
			result.put("CODE", code);
			KSTranslator translator = KSUtil.getTranslator();
			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);
			return result;
		}

		payload = new byte[length - 40]; // 다음에 읽을 payload len을 저장한다.

		try {
			net.readFully(payload);
		} catch (IOException e) {
			e.printStackTrace();
			code = "NT301";
			result.put("CODE", code);
			KSTranslator translator = KSUtil.getTranslator();
			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);
			return result;
		}
		// CODE and MESSAGE come from the payload through the inherited parseCode and parseMessage,
		// so a server error reply is returned as it is, with no decryption.
		byte[] msg = parseMessage(payload);
		String message = new String(msg);
		byte[] rcode;

		rcode = parseCode(payload);
		code = new String(rcode);

		result.put("CODE", code);
		result.put("MESSAGE", message);
		// Only R2 replies with SC201 or SC203 are decrypted, using the IV and key kept by import1.
		// A KSICRProtocolException is reported as PT206 and a KSException as PT201.
		if (response.equals("R2")) {
			if (code.equals("SC201")) {

				byte[] decrypted = null;
				try {
					decrypted = decryptPayload(
							payload, seedIv,
							seedSecretKey);
				} catch (KSICRProtocolException e1) {
					e1.printStackTrace();
					code = "PT206";
					result.put("CODE", code);
					KSTranslator translator = KSUtil.getTranslator();
					output =  translator.TranslateICRPErrorMessage(code);
					result.put("MESSAGE", output);
					return result;
				} catch (KSException e1) {
					e1.printStackTrace();
					code = "PT201";
					result.put("CODE", code);
					KSTranslator translator = KSUtil.getTranslator();
					output =  translator.TranslateICRPErrorMessage(code);
					result.put("MESSAGE", output);
					return result;
				}
				byte[] cert = extractCert(decrypted);
				byte[] key = extractKey(decrypted);

				result.put("CERT", cert);
				result.put("KEY", key);

			} else if (code.equals("SC203")) {	//km 인증서 
				byte[] decrypted = null;
				try {
					decrypted = decryptPayload(
							payload, seedIv,
							seedSecretKey);
				} catch (KSICRProtocolException e1) {
					e1.printStackTrace();
					code = "PT206";
					result.put("CODE", code);
					KSTranslator translator = KSUtil.getTranslator();
					output =  translator.TranslateICRPErrorMessage(code);
					result.put("MESSAGE", output);
					return result;
				} catch (KSException e1) {
					e1.printStackTrace();
					code = "PT201";
					result.put("CODE", code);
					KSTranslator translator = KSUtil.getTranslator();
					output =  translator.TranslateICRPErrorMessage(code);
					result.put("MESSAGE", output);
					return result;
				}
				byte[] cert = extractCert(decrypted);
				byte[] key = extractKey(decrypted);
				byte[] km_cert = null;
				byte[] km_key = null;
				// The decrypted block is read as a 2-byte cert length, the cert, a 2-byte key
				// length, the key, then the same two entries for the km cert and km key. This is
				// the layout export2 builds. For a 1000-byte cert and a 1200-byte key, the key
				// length sits at 1002-1003 and leng becomes 1000+4+1200 = 2204, where the km cert
				// length starts.
				int certEnd = extractCert(decrypted).length;
				// Each length and each copy is checked with fitsIn first, so a short or malformed
				// block leaves km_cert or km_key null instead of throwing.
				if (fitsIn(decrypted, certEnd + 2, 2)) {
					int leng = certEnd + 4 + (decrypted[certEnd + 2] & 0xff) * 0x100 + (decrypted[certEnd + 3] & 0x0ff);
					if (fitsIn(decrypted, leng, 2)) {
						int certlen = (decrypted[leng] & 0xFF)*0x100 + (decrypted[leng+1] & 0xFF);
						if (fitsIn(decrypted, leng + 2, certlen)) {
							km_cert = new byte[certlen];		//km 인증서 추출
							System.arraycopy(decrypted, leng+2, km_cert, 0, km_cert.length);

							leng += 2 + certlen;
							if (fitsIn(decrypted, leng, 2)) {
								certlen = (decrypted[leng] & 0xFF)*0x100 + (decrypted[leng+1] & 0xFF);
								if (fitsIn(decrypted, leng + 2, certlen)) {
									km_key = new byte[certlen];		//km 키 추출
									System.arraycopy(decrypted, leng+2, km_key, 0, km_key.length);
								}
							}
						}
					}
				}
				// Under SC203 both extra parts are required, and if either is missing the reply is
				// reported as PT206.
				if (km_cert == null || km_key == null) {
					code = "PT206";
					result.put("CODE", code);
					KSTranslator translator = KSUtil.getTranslator();
					output =  translator.TranslateICRPErrorMessage(code);
					result.put("MESSAGE", output);
					return result;
				}
				
				result.put("CERT", cert);
				result.put("KEY", key);
				result.put("KMCERT", km_cert);
				result.put("KMKEY", km_key);
			}
		}

		return result;
	}

	/**
	 * True when len bytes starting at offset lie inside data. Comparing offset with data.length -
	 * len avoids the int overflow that offset + len could hit. For example, with length 10 and len
	 * 2, offset 8 passes and offset 9 does not.
	 */
	private static boolean fitsIn(byte[] data, int offset, int len) {
		return data != null && offset >= 0 && len >= 0
				&& offset <= data.length - len;
	}

	/**
	 * KSICRProtocol 클래스를 만드는 생성자
	 * 
	 * @param host
	 *            접속할 서버의 addr
	 * @param port
	 *            접속할 서버의 포트
	 * @param keysValuePair
	 *            null 이면 5바이트 기본값을 사용한다.
	 */
	public KSICRProtocol(String host, int port, byte[] keysValuePair) {
		// The salt goes into every import request and into export2. A non-null array is kept by
		// reference, not copied.
		this.host = host;
		this.port = port;

		if (keysValuePair == null) {
			this.salt = new byte[5];
		} else {
			this.salt = keysValuePair;
		}
	}

	/**
	 * KSICRProtocol 클래스를 만드는 생성자
	 * 
	 * @param host
	 *            접속할 서버의 addr
	 * @param port
	 *            접속할 서버의 포트
	 * @param keysValuePair 
	 *            null 이면 5바이트 기본값을 사용한다.
	 * @param boolhashflag
	 * 			        true : 해쉬적용
	 */             
	public KSICRProtocol(String host, int port, byte[] keysValuePair, boolean boolhashflag) {
		this.host = host;
		this.port = port;

		// hashFlag is a static field of the base class, so this setting applies to every instance.
		// It selects icrpcore2 in import1 and the flag values 2 and 3 in export2.
		hashFlag = boolhashflag;
		if (keysValuePair == null) {
			this.salt = new byte[5];
		} else {
			this.salt = keysValuePair;
		}
	}

	/**
	 * KSICRProtocol 클래스 생성자
	 * 
	 * @param host
	 *            접속할 서버의 addr
	 * @param port
	 *            접속할 서버의 포트
	 */
	public KSICRProtocol(String host, int port) {
		this(host, port, new byte[5]);
	}

	/**
	 * 인증서 내보내기를 처리하는 두번째 메소드
	 * 
	 * @param client
	 *            내보낼 인증서
	 * @param index
	 *            색인번호
	 * @return 수신받은 응답 데이터
	 */
	public Hashtable export2(KSCertificate client, String index) {

		Hashtable result = new Hashtable();

		byte[] signCert = client.getCertByteArray();

		String code = "PT200";
		// flag is passed in the S2 message to give the key set shape: 0 for the signing pair
		// alone, 1 when a km pair follows, each raised by 2 when hashFlag is set.
		int flag = 0;
		byte[] signKey = KSCertificateManager.getPri(client);

		byte[] clientKeySet;
		// Without a km certificate, makeKeySet builds the key set. Otherwise it is built here as
		// four entries, each a 2-byte big-endian length, high byte first, followed by its data.
		if (KSCertificateManager.getKmCert(client) == null) {
			clientKeySet = makeKeySet(signCert, signKey);
			flag = 0;
			if (ICRBaseProtocol.hashFlag)
				flag = 2;
		} else {
			byte[] kmCert = KSCertificateManager.getKmCert(client);
			byte[] kmKey = KSCertificateManager.getKmPri(client);

			int size;
			// For example, a signing cert of 1000 bytes, signing key of 1200, km cert of 900 and
			// km key of 1200 give 8 + 4300 = 4308 bytes.
			size = 2 + signCert.length + 2 + signKey.length + 2
					+ kmCert.length + 2 + kmKey.length;

			clientKeySet = new byte[size];

			clientKeySet[0] = (byte) (signCert.length >>> 8 & 0xff);
			clientKeySet[1] = (byte) (signCert.length >>> 0 & 0xff);
			System.arraycopy(signCert, 0, clientKeySet, 2, signCert.length);

			clientKeySet[signCert.length + 2] = (byte) (signKey.length >>> 8 & 0xff);
			clientKeySet[signCert.length + 3] = (byte) (signKey.length >>> 0 & 0xff);
			System.arraycopy(signKey, 0, clientKeySet, signCert.length + 4,
					signKey.length);

			clientKeySet[signCert.length + 4 + signKey.length] = (byte) (kmCert.length >>> 8 & 0xff);
			clientKeySet[signCert.length + 4 + signKey.length + 1] = (byte) (kmCert.length >>> 0 & 0xff);
			System.arraycopy(kmCert, 0, clientKeySet, signCert.length + 4
					+ signKey.length + 2, kmCert.length);

			clientKeySet[signCert.length + 4 + signKey.length + 2 + kmCert.length] = (byte) (kmKey.length >>> 8 & 0xff);
			clientKeySet[signCert.length + 4 + signKey.length + 2 + kmCert.length + 1] = (byte) (kmKey.length >>> 0 & 0xff);
			System.arraycopy(kmKey, 0, clientKeySet, signCert.length + 4
					+ signKey.length + 2 + kmCert.length + 2, kmKey.length);
			flag = 1;
			
			if (ICRBaseProtocol.hashFlag)
				flag = 3;
		}

		byte[] us;
		try {
			// The subject DN is sent as UTF-8 along with index, salt and flag. A
			// KSICRProtocolException is reported as PT204, and another KSException as PT200, the
			// code still set at this point.
			String subjectDN = new String(client.getSubjectDn().getBytes(), "UTF-8");
			us = makeExportDnMessage("S2", index, salt, flag ,subjectDN.getBytes("UTF-8"), clientKeySet);
		} catch (KSICRProtocolException e1) {
			code = "PT204";
			result.put("CODE", code);

			KSTranslator translator = KSUtil.getTranslator();
			String output;

			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);

			return result;

		} catch (KSException e1) {
			result.put("CODE", code);

			KSTranslator translator = KSUtil.getTranslator();
			String output;

			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);

			return result;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			us=null;
		}

		// From here a failed connect reports NT110, and a failed write reports NT302 after closing
		// the socket.
		code = "NT110";

		try {
			exportNet = new KSNet(host, port);
		} catch (KSNetException e) {
			result.put("CODE", code);

			KSTranslator translator = KSUtil.getTranslator();
			String output;

			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);

			return result;			
		}

		try {
			exportNet.write(us);
		} catch (IOException e) {
			e.printStackTrace();
			String errorcode = "NT302";
			result.put("CODE", errorcode);

			KSTranslator translator = KSUtil.getTranslator();
			String output;

			output =  translator.TranslateICRPErrorMessage(errorcode);
			result.put("MESSAGE", output);
			try {
				exportNet.close();
			} catch (KSNetException e1) {
			}
			return result;
		}

		// Whatever readResponse returns, success or error, becomes the result. Close errors
		// afterwards are ignored.
		result = readResponse(exportNet);

		try {
			exportNet.close();
		} catch (KSNetException e) {
		}

		return result;
	}

	/**
	 * 인증서 내보내기를 처리하는 메소드
	 * 
	 * @param signCert
	 *            사인 인증서
	 * @param signKey
	 *            사인 키
	 * @param index
	 *            색인번호
	 * @return 수신받은 응답 데이터
	 */
	@SuppressWarnings("rawtypes")
	public Hashtable export1(byte[] signCert, byte[] signKey, String index) {
		Hashtable result = new Hashtable();
		String code = "PT200";
		byte[] clientKeySet;
		byte[] tmp;

		// Unlike export2, this sends only the signing pair in an S1 message, with no salt, DN or
		// flag.
		clientKeySet = makeKeySet(signCert, signKey);

		try {
			tmp = makeExportMessage("S1", index, clientKeySet);
		} catch (KSICRProtocolException e1) {
			code = "PT204";
			result.put("CODE", code);

			KSTranslator translator = KSUtil.getTranslator();
			String output;

			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);

			return result;
		} catch (KSException e1) {
			e1.printStackTrace();
			result.put("CODE", code);

			KSTranslator translator = KSUtil.getTranslator();
			String output;

			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);

			return result;
		}
		code = "NT110";

		try {
			exportNet = new KSNet(host, port);
		} catch (KSNetException e) {
			e.printStackTrace();
			result.put("CODE", code);
			KSTranslator translator = KSUtil.getTranslator();
			String output;
			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);

			return result;
		}

		try {
			exportNet.write(tmp);
		} catch (IOException e) {
			e.printStackTrace();
			String errorcode = "NT302";
			result.put("CODE", errorcode);

			KSTranslator translator = KSUtil.getTranslator();
			String output;

			output =  translator.TranslateICRPErrorMessage(errorcode);
			result.put("MESSAGE", output);
			try {
				exportNet.close();
			} catch (KSNetException e1) {
			}

			return result;
		}

		result = readResponse(exportNet);

		try {
			exportNet.close();
		} catch (KSNetException e) {
		}

		return result;
	}

	/**
	 * 구동기에 의해 정보를 읽고 쓴 소켓을 닫아주는 메소드
	 */
	public void close() {
		// One try covers all three closes, so a KSNetException from one skips those after it and
		// is not reported.
		try {
			if (importNet != null) {
				importNet.close();
			}

			if (import2Net != null) {
				import2Net.close();
			}

			if (exportNet != null) {
				exportNet.close();
			}
		} catch (KSNetException e) {
		}
	}

	/**
	 * 인증서 가져오기를 처리하는 첫번째 메소드
	 * 
	 * @return 수신받은 응답 데이터
	 */
	@SuppressWarnings("rawtypes")
	public Hashtable import1() {

		Hashtable result = new Hashtable();

		String cmd = "R1";
		byte[] sendData;
		byte[] seed_secretKey = new byte[20];
		byte[] seed_IV = new byte[16];
		byte[] seed_kmSecretKey = new byte[16];
		SecureRandom seed_random;
		try {
			seed_random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
			seed_random = null;
		}
		byte[] userRandomNo = seed_random.generateSeed(12);

		// 12자리 숫자 문자열로 변환
		for (int i = 0; i < 12; i++) {
			// Each raw byte becomes an ASCII digit: its unsigned value mod 10, plus '0'. For
			// example, 0xFF is 255, 255 % 10 = 5, giving '5'.
			userRandomNo[i] = (byte) ((userRandomNo[i] & 0xFF) % 10 + 0x30);
		}
		String userRandomNoStr = new String(userRandomNo, 0, 12);

		// The native core gets the digits along with one 20-byte and two 16-byte buffers, and
		// hashFlag chooses icrpcore2 over icrpcore.
		if (!ICRBaseProtocol.hashFlag) {
			KSNative.getInstance().icrpcore(seed_secretKey, seed_kmSecretKey,
					seed_IV, userRandomNo, userRandomNo.length);
		} else {
			if (ICRBaseProtocol.hashFlag)
			KSNative.getInstance().icrpcore2(seed_secretKey, seed_kmSecretKey, seed_IV,
					userRandomNo, userRandomNo.length);
		}

		// The 20-byte buffer becomes the hex index. The 16-byte seed_kmSecretKey, not
		// seed_secretKey, is stored as SEED_SECRETKEY and becomes the decryption key.
		result.put("INDEX", KSHex.encodeLower(seed_secretKey).getBytes());
		result.put("USERRANDOMVALUE", userRandomNoStr);
		result.put("SEED_SECRETKEY", seed_kmSecretKey);
		result.put("SEED_IV", seed_IV);



		// Copying these into fields is what lets import2 and readResponse use this index, IV and
		// key later.
		index = (byte[]) result.get("INDEX");
		userRandomValue = (String) result.get("USERRANDOMVALUE");
		seedSecretKey = (byte[]) result.get("SEED_SECRETKEY");
		seedIv = (byte[]) result.get("SEED_IV");
		try {
			sendData = makeImportMessage(cmd, index, salt);
		} catch (KSICRProtocolException e1) {
			Hashtable err = new Hashtable();
			String code = "NL108";
			err.put("CODE", code);
			KSTranslator translator = KSUtil.getTranslator();
			String output;
			output =  translator.TranslateICRPErrorMessage(code);
			err.put("MESSAGE", output);

			return err;
		}

		try {
			importNet = new KSNet(host, port);
		} catch (KSNetException e) {
			Hashtable err = new Hashtable();
			String code = "NT110";
			err.put("CODE", code);
			KSTranslator translator = KSUtil.getTranslator();
			String output;
			output =  translator.TranslateICRPErrorMessage(code);
			err.put("MESSAGE", output);

			return err;
		}
		try {
			importNet.write(sendData);
		} catch (IOException e) {
			result = new Hashtable();
			String code = "NT302";
			result.put("CODE", code);

			KSTranslator translator = KSUtil.getTranslator();
			String output;

			output =  translator.TranslateICRPErrorMessage(code);
			result.put("MESSAGE", output);
			try {
				importNet.close();
			} catch (KSNetException e1) {
			}

			return result;
		}

		result = readResponse(importNet);
		// On any SC code the random digits are added as RANDOMNUMBER, so the caller gets them with
		// the reply.
		if (((String) result.get("CODE")).substring(0, 2).equals("SC")) {
			result.put("RANDOMNUMBER", userRandomValue);
		}

		try {
			importNet.close();
		} catch (KSNetException e) {
		}

		return result;
	}

	/**
	 * 인증서 가져오기를 처리하는 두번째 메소드
	 * 
	 * @return 수신받은 응답 데이터
	 */
	@SuppressWarnings("rawtypes")
	public Hashtable import2() {
		String errorCode;
		Hashtable result = new Hashtable();

		String cmd = "R2";

		byte[] sendData;
		// errorCode starts at NL108 for a message-building failure and becomes NT110 once the
		// message is built, so a connect failure below reports NT110.
		errorCode = "NL108";

		try {
			sendData = makeImportMessage(cmd, index, salt);
			errorCode = "NT110";
		} catch (KSICRProtocolException e) {
			result.put("CODE", errorCode);
			KSTranslator translator = KSUtil.getTranslator();
			String output;
			output =  translator.TranslateICRPErrorMessage(errorCode);
			result.put("MESSAGE", output);

			return result;
		}

		try {
			import2Net = new KSNet(host, port);
		} catch (KSNetException e) {
			result.put("CODE", errorCode);
			KSTranslator translator = KSUtil.getTranslator();
			String output;
			output =  translator.TranslateICRPErrorMessage(errorCode);
			result.put("MESSAGE", output);

			return result;
		}
		try {
			import2Net.write(sendData);
		} catch (IOException e) {
			errorCode = "NT302";
			result.put("CODE", errorCode);
			KSTranslator translator = KSUtil.getTranslator();
			String output;
			output =  translator.TranslateICRPErrorMessage(errorCode);
			result.put("MESSAGE", output);
			try {
				import2Net.close();
			} catch (KSNetException e1) {
				e1.printStackTrace();
			}
			return result;
		}
		// readResponse decrypts the R2 reply, so CERT and KEY appear on success, plus KMCERT and
		// KMKEY under SC203.
		result = readResponse(import2Net);
		if(((String) result.get("CODE")).substring(0, 1).equals("SC")){
		}
		try {
			import2Net.close();
		} catch (KSNetException e) {
		}
		return result;
	}

	/**
	 * 인증서 저장 메소드
	 * 
	 * @param DN
	 *            인증서의 DN
	 * @param data
	 *            인증서 내용
	 * @param ctex
	 *            컨텍스트
	 * @throws IOException
	 */
	public boolean saveCertAndKey(String DN, byte[] data, byte[] data1,
			Context ctex) throws IOException {

		return KSCertificateManager
				.saveCertAndKey(DN, data, data1, ctex);
	}

	/**
	 * 인증서 저장 메소드.
	 * 
	 * @param certdata
	 *            인증서 내용
	 * @param keydata
	 *            개인키 내용
	 * @param ctex
	 *            컨텍스트
	 * @return 성공
	 * @throws IOException
	 */
	public boolean saveCertAndKey(byte[] certdata, byte[] keydata, Context ctex)
			throws IOException {
		return KSCertificateManager.saveCertAndKey(certdata,
				keydata, ctex);
	}

	/**
	 * 서버로 부터 가져온 인증서와 개인키 정보를 저장하는 메소드
	 * 
	 * @param signCert
	 *            sign cert 정보
	 * @param signKey
	 *            sign key 정보
	 * @param kmCert
	 *            km cert 정보 km cert가 없을 경우 null을 입력한다.
	 * @param kmKey
	 *            km key 정보 km key가 없을 경우 null을 입력한다.
	 * @param ctex
	 *            컨텍스트
	 * @return 저장 성공 유무
	 * @throws IOException
	 *             IO 예외
	 */
	public boolean saveCertAndKey(byte[] signCert, byte[] signKey,
			byte[] kmCert, byte[] kmKey, Context ctex) throws IOException {

		// When KSX509Util reports isGPKI for the signing certificate, only the signing pair is
		// saved and the km arguments are ignored. Otherwise both pairs are saved. A KSException
		// returns false.
		try {
			KSX509Util x509Util = new KSX509Util(signCert);
			if(x509Util.isGPKI()){
				return KSCertificateManager.saveCertAndKey(signCert, signKey, ctex);
			}else{
				return KSCertificateManager.saveCertAndKey_Sign_Km(signCert,
						signKey, kmCert, kmKey, ctex);
			}
		} catch (KSException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 인증서를 반환 하는 메소드
	 * 
	 * @param index
	 *            색인번호
	 * @return 인증서 내용
	 * @throws KSICRProtocolException
	 *             공통 에러
	 */
	public byte[] getCert(String index) throws KSICRProtocolException {
		byte[] result = null;

		try {
			// An IOException or a null read both end in KSICRProtocolException, so callers never
			// receive null. getKey does the same with the key file path.
			result = KSUtil.readFile(KSUtil.makeSignCertFilePath(index));
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (result == null) {
			throw new KSICRProtocolException();
		}

		return result;
	}

	/**
	 * 개인키를 반환하는 메소드
	 * 
	 * @param index
	 *            index 인증번호
	 * @return 개인키
	 * @throws KSICRProtocolException
	 *             개인키를 읽지 못했을 때 발생
	 */
	public byte[] getKey(String index) throws KSICRProtocolException {
		byte[] result = null;

		try {
			result = KSUtil.readFile(KSUtil.makeKeyFilePath(index));
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (result == null) {
			throw new KSICRProtocolException();
		}

		return result;
	}

}
