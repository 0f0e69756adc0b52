/*
 * HTTP entry point that runs a registered service method and answers in JSON. A POST names the
 * service, method and JSON argument array, either as plain parameters or as multipart fields; the
 * servlet picks the service from its map, calls execute, and writes the result or error as a JSON
 * object encoded in GBK. Services are registered once in init. Errors never escape as HTTP
 * failures except multipart parse errors; they become a reply with retCode, result, detail and
 * stackTrace.
 */
package bof.index;

import bof.BOFException;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class IndexServlet
 */
@SuppressWarnings("unchecked")
public class IndexServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(IndexServlet.class);

	/**
	 * Maps the className parameter to a service; filled by init via registerServices, only read on
	 * each POST.
	 */
	private Map<String, AbstractIndexService> services = new HashMap<String, AbstractIndexService>();

	/**
	 * GET only answers a fixed text reply and touches no service.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("text/html; charset=GBK");
			resp.getOutputStream().write("Test OK".getBytes("GBK"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException {
		JSONObject json = null;
		// 下面是从client发来的接口参数信息
		String className = request.getParameter("className");
		String methodName = request.getParameter("methodName");
		String params = request.getParameter("params");
		String resultStr = null;
		// Multipart parsing runs only when all three plain parameters are missing; if any one is
		// present the plain values are used as they are.
		if (StringUtil.isNullOrEmpty(className)
				&& StringUtil.isNullOrEmpty(methodName)
				&& StringUtil.isNullOrEmpty(params)) {// 参数以multipart形式提交
			DiskFileItemFactory dfif = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(dfif);
			Map<String, String> paramsMap = new HashMap<String, String>();
			try {
				List<FileItem> fileItems = upload.parseRequest(request);
				for (FileItem fileItem : fileItems) {
					// 未声明字符集的参数按GBK解码，与应答一致
					String charset = ((DiskFileItem) fileItem).getCharSet();
					paramsMap.put(fileItem.getFieldName(), fileItem.getString(charset == null ? "GBK" : charset));
				}
			} catch (FileUploadException e) {
				throw new ServletException(e);
			}
			className = paramsMap.get("className");
			methodName = paramsMap.get("methodName");
			params = paramsMap.get("params");
		}
		// A null or unknown className yields no service and falls into the error reply below.
		AbstractIndexService service = services.get(className);

		json = new JSONObject();
		try {
			if (service == null)
				throw new BOFException(CommonErrorCode.UNKOWN_ERROR).setDetail(
						className + " 类没有找到，该服务没有被注册。");
			// params must be JSON array text; its elements are matched by position to the target
			// method's parameters.
			Object obj = service.execute(methodName, JSONArray.fromObject(params));
			// Result shape: null gives only retCode; collections and arrays become a JSON array;
			// Boolean, Number and String go in as they are; enums as their name; other objects are
			// serialized by their bean properties.
			if (obj == null)
				json.put("retCode", 0);
			else if (obj instanceof Collection || obj.getClass().isArray()) {
				json.put("result", JSONArray.fromObject(obj));
				json.put("retCode", 0);
			} else if (obj instanceof Boolean || obj instanceof Number
					|| obj instanceof String) { // 基本类型
				json.put("result", obj);
				json.put("retCode", 0);
			} else if (obj.getClass().isEnum()) { // 处理枚举
				json.put("result", ((Enum) obj).name());
			} else { // 简单对象
				json.put("result", JSONObject.fromObject(obj));
				json.put("retCode", 0);

			}
			// Every success path ends with retCode 0, the enum branch included.
			json.put("retCode", 0);
			resultStr = json.toString();
		} catch (BOFException ce) {
			log.error(className + "." + methodName + " error.", ce);
			json.put("retCode", ce.getErrorCode().name()); // retCode存放错误码
			json.put("result", ce.getMsg());
			json.put("detail", ce.getDetail());
			json.put("stackTrace", ce.getStackTraceInfo());
			resultStr = json.toString();
		} catch (JSONException ex) {
			// Serializing the result can fail inside a getter; the loop walks the cause chain to
			// the first InvocationTargetException, whose own cause is then inspected.
			Throwable t = ex.getCause();
			BOFException bofex = null;
			while (!(t == null || (t instanceof InvocationTargetException))) {
				t = t.getCause();
			}
			if (t != null) {
				t = t.getCause();
				// Compared by full class name, so only Hibernate's ObjectNotFoundException gets
				// OBJECT_NOT_FOUND_ERROR; any other cause gets the generic reply below.
				if (t.getClass().getName().equals(
						"org.hibernate.ObjectNotFoundException")) {
					log.error(className + "." + methodName + " error.", t);
					bofex = new BOFException(
							CommonErrorCode.OBJECT_NOT_FOUND_ERROR, t)
							.setDetail(t.getMessage());
					json.put("retCode", bofex.getErrorCode().name());
					json.put("result", bofex.getMsg());
					json.put("detail", bofex.getDetail());
					json.put("stackTrace", bofex.getStackTraceInfo());
					resultStr = json.toString();
				}
			} else {
				// With no InvocationTargetException in the chain, the JSONException itself is
				// reported.
				t = ex;
			}
			if (bofex == null) {
				// The stack trace is printed into memory so it can be sent back as text.
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(bao);
				t.printStackTrace(ps);
				ps.close();
				log.error(className + "." + methodName + " error.", t);
				json.put("retCode", "未知错误");
				json.put("result", "未知错误");
				json.put("detail", t.getMessage());
				json.put("stackTrace", bao.toString());
				resultStr = json.toString();
			}
		} catch (RuntimeException ce) {
			// Other runtime failures get the same generic reply, built from the exception itself.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(bao);
			ce.printStackTrace(ps);
			ps.close();
			log.error(className + "." + methodName + " error.", ce);
			json.put("retCode", "未知错误");
			json.put("result", "未知错误");
			json.put("detail", ce.getMessage());
			json.put("stackTrace", bao.toString());
			resultStr = json.toString();
		}
		// Always GBK, matching the default charset used for multipart fields.
		resp.setContentType("text/html; charset=GBK");
		resp.getOutputStream().write(resultStr.getBytes("GBK"));
	}

	public void register(String serviceName, AbstractIndexService baseService) {
		services.put(serviceName, baseService);
	}

	public void registerServices() {
		register("IndexService", IndexService.getInstance());
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Runs after the base init, so the map is filled before any request is handled.
		this.registerServices();
	}

}
