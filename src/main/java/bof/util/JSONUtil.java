/*
 * Converts json-lib values into the Java types a method declares. jsonToObject handles one value
 * and recurses into list elements. For a JSON object it returns a proxy whose JSONObjectHandler
 * converts each property through jsonToObject again, so nested values are converted only when a
 * getter is called.
 */
package bof.util;

import java.beans.Introspector;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 把 JSON 格式的参数转换成方法声明的参数类型。
 */
public class JSONUtil {

	/**
	 * JSON null 转为 null（基本类型为 0 或 false）；字符串、数字、布尔值转为对应的类型，枚举按名字转换；
	 * JSON 数组转为 List，元素按 genericType 的类型参数转换；JSON 对象转为接口的代理，
	 * 每个 getter 返回同名属性的值。不能转换时抛出 IllegalArgumentException。
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object jsonToObject(Object json, Class clz, Type genericType) throws Exception {
		// For a primitive, a one-element array yields its default value and boxed class: int gives
		// 0 and Integer, so the later checks work on wrappers.
		Object primitiveDefault = clz.isPrimitive() ? Array.get(Array.newInstance(clz, 1), 0) : null;
		Class target = clz.isPrimitive() ? primitiveDefault.getClass() : clz;
		if (JSONNull.getInstance().equals(json))
			return primitiveDefault;
		// Taken when an ArrayList fits the declared type, such as List, Collection or Object; a
		// raw type converts its elements as Object.
		if (json instanceof JSONArray && target.isAssignableFrom(ArrayList.class)) {
			Type elementType = genericType instanceof ParameterizedType
					? ((ParameterizedType) genericType).getActualTypeArguments()[0] : Object.class;
			Class elementClass = elementType instanceof Class ? (Class) elementType : Object.class;
			List list = new ArrayList();
			for (Object element : (JSONArray) json)
				list.add(jsonToObject(element, elementClass, elementType));
			return list;
		}
		if (json instanceof JSONObject && target.isInterface())
			return Proxy.newProxyInstance(target.getClassLoader(), new Class[] { target }, new JSONObjectHandler((JSONObject) json));
		// Reached only after the list and proxy cases, so a value that already has the target
		// type, such as an Integer for int, passes unchanged.
		if (target.isInstance(json))
			return json;
		try {
			// Other numeric wrappers go through valueOf(String): 10 to long gives Long 10, but 1.5
			// to Integer throws, and the empty catch turns that into the error below.
			if (json instanceof Number && Number.class.isAssignableFrom(target))
				return target.getMethod("valueOf", String.class).invoke(null, json.toString());
			if (json instanceof String && target.isEnum())
				return Enum.valueOf(target, (String) json);
		} catch (Exception e) {
		}
		throw new IllegalArgumentException(json + " 不能转换为 " + genericType.getTypeName());
	}

	/**
	 * 以 JSON 对象实现接口：getXxx/isXxx 返回属性 xxx 的值，按方法的返回类型转换。
	 */
	private static class JSONObjectHandler implements InvocationHandler {
		private final JSONObject json;

		JSONObjectHandler(JSONObject json) {
			this.json = json;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class)
				return method.invoke(json, args);
			// getName reads property name and isFlag reads flag; any arguments are ignored.
			String property = Introspector.decapitalize(method.getName().replaceFirst("^(get|is)", ""));
			return jsonToObject(json.opt(property), method.getReturnType(), method.getGenericReturnType());
		}
	}
}
