/*
 * Base for services whose public methods are called by name with JSON arguments. At construction
 * it stores the concrete class's own public methods by name. execute then looks one up, checks the
 * argument count, converts each JSON element to its parameter type through JSONUtil, and invokes
 * it on this object, turning failures into BOFException codes.
 */
package bof.index;

import bof.BOFException;
import net.sf.json.JSONArray;
import bof.util.CommonErrorCode;
import bof.util.JSONUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Index Service 的基类。作用是获取方法信息。
 * 
 */
public abstract class AbstractIndexService {
	/**
	 * Keyed by name only, so of overloaded public methods just one is kept, whichever
	 * getDeclaredMethods lists last.
	 */
	protected Map<String, Method> methodList = new HashMap<String, Method>();

	protected AbstractIndexService() {
		this.registerMethods();
	}

	private void registerMethods() {
		Class clz = this.getClass();
		// Any class whose name starts with this text is reflected as that named class; if it
		// cannot be loaded, the runtime class is kept.
		if (clz.getName().startsWith("bof.usermanager.UserManagerModule")) {
			try {
				clz = Class.forName("bof.usermanager.UserManagerModule");
			} catch (ClassNotFoundException e) {
			}
		}
		// Declared methods only: inherited public methods, execute included, are not registered
		// unless redeclared.
		Method[] methods = clz.getDeclaredMethods();
		Method method = null;
		for (int i = 0; i < methods.length; i++) {
			method = methods[i];
			if ((method.getModifiers() & Modifier.PUBLIC) != 0) {
				methodList.put(method.getName(), methods[i]);
			}
		}
	}

	public Object execute(String methodName, JSONArray jsonParams) {
		try {
			Method method = methodList.get(methodName);
			if (method == null)
				throw new BOFException(CommonErrorCode.METHOD_NAME_ERROR)
						.setDetail(methodName);

			Class[] clsParams = method.getParameterTypes();
			if (clsParams.length != jsonParams.length()) {
				throw new BOFException(CommonErrorCode.PARAM_COUNT_ERROR).setDetail("方法\"" + methodName
								+ "\"的参数的个数为 " + clsParams.length
								+ " ,但传进来的参数的个数为 " + jsonParams.length() + " .");
			}

			// 把Json格式的参数转换成具体的类型
			Object[] params = new Object[jsonParams.length()];
			if (clsParams.length != jsonParams.length()) {
				throw new BOFException(CommonErrorCode.PARAM_COUNT_ERROR).setDetail("期望的参数的个数为 "
								+ clsParams.length + " ,但传进来的参数的个数为 "
								+ jsonParams.length() + " .");
			}
			try {
				for (int i = 0; i < params.length; i++) {
					Object jsonParam = jsonParams.get(i);
					Class targetClass = clsParams[i];
					// The generic type lets JSONUtil build typed elements, such as List<String>,
					// which the raw class alone does not describe.
					Type genericType = method.getGenericParameterTypes()[i];
					params[i] = JSONUtil.jsonToObject(jsonParam, targetClass, genericType);
				}
			} catch (Exception e) {
				if (e instanceof BOFException)
					throw e;
				else
					throw new BOFException(CommonErrorCode.PARAM_TYPE_ERROR, e);
			}
			// 执行method
			return method.invoke(this, params);
		} catch (InvocationTargetException ex) {
			// The invoked method's own exception arrives wrapped; its cause is mapped:
			// BOFException as is, then null pointer, any class simply named HibernateException,
			// illegal argument, else unknown.
			if (ex.getCause() instanceof BOFException)
				throw (BOFException) ex.getCause();
			else if (ex.getCause() instanceof NullPointerException)
				throw new BOFException(CommonErrorCode.NULL_POINTER_ERROR, ex
						.getCause());
			else if (ex.getCause().getClass().getSimpleName().equals(
					"HibernateException"))
				throw new BOFException(CommonErrorCode.HIBERNATE_EXCEPTION, ex
						.getCause());
			else if (ex.getCause() instanceof IllegalArgumentException)
				throw new BOFException(CommonErrorCode.PARAM_TYPE_ERROR, ex
						.getCause());
			else
				throw new BOFException(CommonErrorCode.UNKOWN_ERROR, ex
						.getCause());
		} catch (BOFException e) {
			// Rethrown so the general catch below does not rewrap it as UNKOWN_ERROR.
			throw e;
		} catch (Exception ex) {
			throw new BOFException(CommonErrorCode.UNKOWN_ERROR, ex);
		}
	}
}
