/*
 * Unchecked exception that pairs an error-code enum constant with an optional detail. The message
 * and getMsg both come from the constant's toString, and getDetail falls back to the cause's text.
 */
package bof;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 系统的业务异常，带有错误码（CommonErrorCode、IndexServerErrorCode 等枚举）和错误详情。
 */
public class BOFException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Enum<?> errorCode;

	/**
	 * Mutable and not set by the constructors; setDetail returns this so a throw can set it
	 * inline.
	 */
	private String detail;

	public BOFException(Enum<?> errorCode) {
		this(errorCode, null);
	}

	public BOFException(Enum<?> errorCode, Throwable cause) {
		super(errorCode.toString(), cause);
		this.errorCode = errorCode;
	}

	public BOFException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public Enum<?> getErrorCode() {
		return errorCode;
	}

	/**
	 * 错误码对应的消息。
	 */
	public String getMsg() {
		return errorCode.toString();
	}

	/**
	 * 未设置详情时取引起异常的原因。
	 */
	public String getDetail() {
		if (detail == null && getCause() != null)
			return getCause().toString();
		return detail;
	}

	public String getStackTraceInfo() {
		StringWriter writer = new StringWriter();
		printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
