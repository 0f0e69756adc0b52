package bof.index;

/**
 * 索引库目前的状态。
 * 
 */
public enum IndexStatus {
	/**
	 * 索引目录不存在。
	 */
	INVALID,
	/**
	 * 索引目录为空。
	 */
	EMPTY,
	/**
	 * 索引重建中。
	 */
	REINDEXING,
	/**
	 * 目录可用。
	 */
	AVAILABLE, UNKNOWN;
}
