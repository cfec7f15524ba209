package com.ellazo.kezc.cert.util;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;

public class HTTPSUtil {
	
	public HTTPSUtil() {}
	
	/**
	 * Returns null if the fetch fails. The body is read as EUC-KR. With two fields split by "|"
	 * the first two trimmed fields come back, otherwise {"false", body}.
	 */
	public String[] getAuthAndRef(String url) {
		StringBuffer sb = null;
		InputStreamReader inreader = null;
		String s;
		
		try {
			URL u = new URL(url);
			inreader = new InputStreamReader(u.openStream(), "EUC-KR");
			
			int b = 0;
			sb = new StringBuffer();
			
			while ((b = inreader.read()) != -1) {
				sb.append((char)b);
			}
			
			// inputstream close
			inreader.close();
			
			s = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			
			if(inreader!=null) {
				try { inreader.close(); } catch (Exception ce) {}
			}
			
			if(sb!=null) {
				sb.setLength(0);
			}
			 
			return null;
		}
			
		StringTokenizer st = new StringTokenizer(s, "|");
		
		String[] strArr = new String[2];        
		// StringTokenizer skips empty fields, so "|x" and "x|" hold one token and count as failure.
		if(st.countTokens() > 1) {
			strArr[0] = ((String)st.nextElement()).trim();
			strArr[1] = ((String)st.nextElement()).trim();
		} else {
			// 구분자가 없으면 실패로 처리
			strArr[0] = "false";
			strArr[1] = s.trim();
		}
					
		return strArr;
	}
	
	public static void main(String[] args) {
	}
}
