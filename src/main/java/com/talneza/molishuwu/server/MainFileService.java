/*
 * Sends an optional file together with form fields as one multipart/form-data POST to a path on
 * the app server and returns the raw response body. BaseService.Check runs first and may log in
 * again; BaseException is thrown if it fails or if no session id is stored afterwards. The body
 * puts the file part named file first, then each parameter as its own field part, then the closing
 * boundary. Response lines are concatenated with their line breaks dropped.
 */
package com.talneza.molishuwu.server;

import android.content.Context;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.util.ApplicationAttrs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MainFileService {

	public String post(Context context, String url, String filePath, Map<String, Object> params) throws Exception {

		if(!new BaseService().Check(context)) {
			throw new BaseException();
		}
		else {
			// Every part starts with "--" plus this boundary and the body closes with "--"
			// boundary "--", so it must stay equal to the value in the Content-Type header.
			String BOUNDARY = "******";
			String MULTIPART_FROM_DATA = "multipart/form-data";
			String CHARSET = "UTF-8";
			String NEW_LINE = "\r\n";
			String TWO_HYPHENS = "--";
			
			String urlPath = context.getString(R.string.appIp) + url;
			URL uri = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); 
			conn.setRequestProperty("User-Agent", "");
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", CHARSET);
			// The header has no space between the semicolon and boundary=; the boundary value
			// itself is the same one written in the body.
			conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";" + "boundary=" + BOUNDARY);

			ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
			if(applicationAttrs.getSessionId() == null) {
				throw new BaseException();
			}
			else {
				conn.setRequestProperty("cookie", applicationAttrs.getSessionId());
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				// A null or nonexistent path leaves out the file part, so only the field parts are
				// sent.
				if(filePath != null && new File(filePath).exists()) {
					dos.writeBytes(TWO_HYPHENS + BOUNDARY + NEW_LINE);
					// The filename is the text after the last slash, e.g. /data/x/photo.jpg gives
					// photo.jpg; with no slash, lastIndexOf returns -1 and the whole path is used.
					dos.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + filePath.substring(filePath.lastIndexOf("/") + 1) + "\"" + NEW_LINE).getBytes(CHARSET));
					dos.writeBytes(NEW_LINE);
					FileInputStream fis = new FileInputStream(filePath);
					// Streams the file in chunks of up to 8192 bytes, writing only the bytes read
					// each time.
					byte[] buffer = new byte[8192];
					int count = 0;
					while ((count = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}
					fis.close();
					dos.writeBytes(NEW_LINE);
				}
				
				// Field parts follow the file part; each value is written in its toString form, so
				// null becomes the text null, and the whole block is encoded as UTF-8.
				if(params != null){
					StringBuilder sb = new StringBuilder();  
					for (Map.Entry<String,Object> entry : params.entrySet()) {  
				        sb.append(TWO_HYPHENS + BOUNDARY + NEW_LINE);  
				        sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + NEW_LINE);  
				        sb.append(NEW_LINE);  
				        sb.append(entry.getValue() + NEW_LINE);  
					 }
					dos.write(sb.toString().getBytes(CHARSET));
				}

				dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + NEW_LINE);
				dos.flush();
				// Closing the output finishes the body before the reply is read; getInputStream
				// throws on an error status, and that exception propagates to the caller.
				dos.close();
				StringBuilder sb = new StringBuilder();
				BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while((line = responseReader.readLine()) != null) {
					sb.append(line);
				}
				responseReader.close();
	
				return sb.toString();
			}
		}
	}
		
}
