/*
 * Common error codes whose toString is the message looked up by constant name, or the name itself
 * when no message exists.
 */
package bof.util;

public enum CommonErrorCode {
	UNKOWN_ERROR,
	METHOD_NAME_ERROR,
	PARAM_COUNT_ERROR,
	PARAM_TYPE_ERROR,
	NULL_POINTER_ERROR,
	HIBERNATE_EXCEPTION,
	OBJECT_NOT_FOUND_ERROR;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	public String toString() {
		return helper.getMessage(this.name());
	}
}
