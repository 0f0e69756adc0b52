/*
 * Index server error codes; toString returns the message MessageHelper holds under each constant's
 * name.
 */
package bof.index;

import bof.util.MessageHelper;

public enum IndexServerErrorCode {
	UNKNOWN_ERROR,
	INDEX_DIRECTORY_INVALID,
	REBUILD_INDEX_IS_RUNNING,
	INDEX_NOT_INIT,
	PARAMETER_VALUE_INVALID;
	
	private static final MessageHelper helper = MessageHelper.getInstance(IndexServerErrorCode.class);

	public String toString() {
		return helper.getMessage(this.name());
	}
}
