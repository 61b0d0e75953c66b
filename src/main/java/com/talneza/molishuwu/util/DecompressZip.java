/*
 * Extracts every entry of a zip archive into the archive's own folder, creating subfolders as
 * needed, and reports whether extraction finished.
 */
package com.talneza.molishuwu.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DecompressZip {

	//解压到压缩包所在的文件夹，保留压缩包内的路径
	public boolean unZipFileToSelf(String zipPath) {
		try {
			File dir = new File(zipPath).getParentFile();
			// The trailing separator stops a sibling such as "books2" from passing the prefix test
			// for "books".
			String dirPath = dir.getCanonicalPath() + File.separator;
			ZipFile zipFile = new ZipFile(zipPath);
			try {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while(entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File file = new File(dir, entry.getName());
					// Canonical paths resolve ".." segments, so an entry like "../x" is stopped
					// here; files extracted before it stay on disk.
					if(!file.getCanonicalPath().startsWith(dirPath)) {//不允许解压到目录之外
						return false;
					}
					if(entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Entries may arrive without their directory entries, so parent folders are
					// created for each file.
					file.getParentFile().mkdirs();
					try (InputStream is = zipFile.getInputStream(entry); FileOutputStream fos = new FileOutputStream(file)) {
						byte[] buf = new byte[8192];
						int count;
						while((count = is.read(buf)) != -1) {
							fos.write(buf, 0, count);
						}
					}
				}
			} finally {
				zipFile.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
