// Small stand-in written for this project, replacing the outside library of this name.
package com.ai.ipu.basic.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 删除文件; 删掉或原本不存在时返回true
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.delete() || !file.exists();
	}

	/**
	 * 取文件名或url的扩展名, 不含点, 忽略 ? 和 # 之后的部分; 没有扩展名时返回空串。
	 * 例如 "http://host/a/b.png?v=1" 得到 "png"。
	 */
	public static String getFileExtension(String path) {
		String name = path.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * 用一个分隔符连接目录和文件名, 例如 ("/sdcard/img/", "/a.jpg") 得到 "/sdcard/img/a.jpg"
	 */
	public static String connectFilePath(String dir, String fileName) {
		return dir.replaceFirst("[/\\\\]+$", "") + File.separator + fileName.replaceFirst("^[/\\\\]+", "");
	}

	/**
	 * 把输入流全部写入文件, 覆盖原有内容, 需要时先建父目录; 输入流由调用者关闭
	 */
	public static void writeFile(InputStream in, String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create directory " + parent);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
