/*
 * Looks up message text by key in a resource bundle named after a class, caching one helper per
 * class so each bundle is loaded once.
 */
package bof.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 读取与类同名的资源文件中的消息，每个类一个实例。
 */
public class MessageHelper {
	private static final Map<Class<?>, MessageHelper> helpers = new HashMap<Class<?>, MessageHelper>();

	private ResourceBundle bundle;

	private MessageHelper(Class<?> clz) {
		try {
			// If the bundle is missing, bundle stays null and getMessage returns every key
			// unchanged.
			bundle = ResourceBundle.getBundle(clz.getName(), Locale.getDefault(), clz.getClassLoader());
		} catch (MissingResourceException e) {
		}
	}

	/**
	 * Synchronized because the shared HashMap is both read and filled here.
	 */
	public static synchronized MessageHelper getInstance(Class<?> clz) {
		MessageHelper helper = helpers.get(clz);
		if (helper == null) {
			helper = new MessageHelper(clz);
			helpers.put(clz, helper);
		}
		return helper;
	}

	/**
	 * 没有对应的消息时返回 key 本身。
	 */
	public String getMessage(String key) {
		if (bundle != null && bundle.containsKey(key))
			return bundle.getString(key);
		return key;
	}
}
