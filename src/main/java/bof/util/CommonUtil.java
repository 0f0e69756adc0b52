package bof.util;

import javax.servlet.ServletContext;

public class CommonUtil {
	private static final CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	/**
	 * 配置项的名字按 web 应用区分：上下文路径（根上下文为 ROOT，没有上下文时为 default）加上 key，
	 * key 为 null 时只返回前者。例如 "/index" 下的 "indexDir" 为 "index.indexDir"。
	 */
	public String getConfigKeyName(ServletContext context, String key) {
		// Drops the leading slash and turns inner ones into underscores, so "/a/b" gives "a_b"
		// while the root path "" stays empty.
		String name = context == null ? "default" : context.getContextPath().replaceFirst("^/", "").replace('/', '_');
		if (name.length() == 0)
			name = "ROOT";
		return key == null ? name : name + "." + key;
	}
}
