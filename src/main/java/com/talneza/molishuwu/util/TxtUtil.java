/*
 * Reads a whole file into a String, either from external storage plus the app directory resource
 * plus a name, or from a caller-given path. Any failure is logged and turned into a null result.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.os.Environment;

import com.talneza.molishuwu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class TxtUtil {
	public String readSdCardFile(Context context, String fileName) {
		// The parts are joined with no separator added, so the resource string and fileName must
		// supply the slashes.
		String path = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + fileName;
		return readFile(path);
	}
	
	public String readSdCardFileByAbsolutePath(Context context, String filePath) {
		// The context is not used; the path goes to readFile unchanged.
		return readFile(filePath);
	}

	public String readFile(String path) {
		File file = new File(path);
		ByteArrayOutputStream bos = null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) != -1)
				bos.write(buf, 0, count);
			// The bytes are decoded with the platform default charset.
			String retValue = new String(bos.toByteArray());
			try {
				if (in != null)
					in.close();
				if (bos != null)
					bos.close();
			} catch (Exception e) {
			}
			return retValue;
		} catch (Exception e) {
			// A missing file and a read error both end here, and the method then returns null.
			e.printStackTrace();
			try {
				if (in != null)
					in.close();
				if (bos != null)
					bos.close();
			} catch (Exception e1) {
			}
		} finally {
			try {
				if (in != null)
					in.close();
				if (bos != null)
					bos.close();
			} catch (Exception e) {
			}
		}
		return null;
	}
}
