/*
 * Posts a string body to a URL with a request method and headers taken from decoded constants and
 * 7-second timeouts. It returns the response text only when the status is 200 and the body parses
 * as a JSON object; a non-200 status or a caught URL, protocol, I/O or JSON exception yields null.
 */
package com.quarira.transkey.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.quarira.transkey.crypto.SecurityProvider;
import com.quarira.transkey.sha.Decoder;

public class TransKeyHttpConnection {
	private static void warmUp() {
		
	}
	
	public static String sendJson(String address, String content) {
		warmUp();
		
		HttpURLConnection connection = null;
		try {
			URL targetURL = new URL(address);
			connection = (HttpURLConnection) targetURL.openConnection();
			connection.setRequestMethod(SecurityProvider.decode(""));
			connection.setRequestProperty(Decoder.decode(""), SecurityProvider.decode(""));
			connection.setRequestProperty(Decoder.decode(""), 
				SecurityProvider.decode(""));
			connection.setRequestProperty(Decoder.decode(""), SecurityProvider.decode(""));

			// Both values are milliseconds, so connecting and each blocking read may wait up to 7
			// seconds.
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(7000);
  
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			OutputStream os = connection.getOutputStream();
			// The body is encoded with the platform default charset; the response on the read side
			// is decoded the same way.
			os.write(content.getBytes());
			os.flush();
			os.close();
  
			// Reading the response code completes the request after the body has been written.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// get response
				InputStream responseStream = connection.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int nRead;
				byte[] data = new byte[1024];
				// Chunks of up to 1024 bytes are copied until read returns -1 at end of stream.
				while ((nRead = responseStream.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
				String response = new String(buffer.toByteArray());

				// check JSON
				new JSONObject(response);

				return response;
			} else {
				return null;
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		catch (ProtocolException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			// return resource
			if ( connection != null ) {
				// Runs on every return path, including the null returns from the catch blocks.
				connection.disconnect();
			}
		}
	}
}
