/*
 * Directory helpers that treat a null path, or a path naming a plain file, as failure.
 */
package bof.index.util;

import java.io.File;

public class Utils {
	/**
	 * 目录已存在或创建成功时返回 true。
	 */
	public static boolean ensureMakeDir(String dir) {
		if (dir == null)
			return false;
		File file = new File(dir);
		return file.isDirectory() || file.mkdirs();
	}

	public static boolean isDirExists(String dir) {
		return dir != null && new File(dir).isDirectory();
	}
}
