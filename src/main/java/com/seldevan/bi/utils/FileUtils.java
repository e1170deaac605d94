/*
 * Copies an input stream into a named file under a directory, creating the directory when needed;
 * try-with-resources closes both streams on every path.
 */
package com.seldevan.bi.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * 保存文件 writes the stream to dir/name, making dir when missing, and closes both streams.
	 * @param inputStream
	 * @param dir
	 * @param name
	 * @throws Exception when the file can't be written
	 */
	public static void saveFile(InputStream inputStream, String dir, String name) throws Exception {
		try (InputStream in = inputStream) {
			File folder = new File(dir);
			// An existing plain file at dir fails both checks and ends here with an exception.
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new Exception("无法创建目录 " + dir);
			}
			try (OutputStream out = new FileOutputStream(new File(folder, name))) {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
			}
		}
	}
}
