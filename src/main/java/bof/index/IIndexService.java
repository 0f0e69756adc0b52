package bof.index;

import bof.framework.IModule;

import java.io.IOException;
import java.util.List;

/**
 * 为文档建立索引的服务
 * 
 */
public interface IIndexService extends IModule {
	/**
	 * Declares IOException, so setting the directory may touch the file system.
	 */
	public void setIndexDirectory(String indexDirectory) throws IOException;

	public String getIndexDirectory() throws IOException;

	public IndexStatus getIndexStatus();

	/**
	 * 设置索引是否处于重建状态（IndexStatus#REINDEXING）。
	 */
	public void setReindexing(boolean reindex);

	/**
	 * 删除系统中已存在的索引数据
	 * 
	 * @throws IOException
	 */
	public void cleanIndex() throws IOException;

	/**
	 * 删除相应的人工索引
	 * 
	 * @throws IOException
	 */
	public boolean cleanManualIndex() throws IOException;

	/**
	 * 向索引库增加一个文档
	 * 
	 * @param document
	 * @throws IOException
	 */
	public void addDocument(IDocument document) throws IOException;

	/**
	 * 增加多个文档
	 * 
	 * @param documents
	 * @throws IOException
	 */
	public void addDocuments(List<IDocument> documents) throws IOException;

	/**
	 * 根据id删除索引
	 * 
	 * @param id
	 *            文档id
	 * @throws IOException
	 */
	public void deleteDocument(String id) throws IOException;

	/**
	 * 删除多个文档的索引
	 * 
	 * @param documents
	 *            要删除的文档
	 * @throws IOException
	 */
	public void deleteDocuments(List<IDocument> documents) throws IOException;

	/**
	 * 索引写入硬盘，但未关闭
	 * 
	 * @throws IOException
	 */
	public void commit() throws IOException;

	/**
	 * 根据文档ID获取文档
	 * 
	 * @param id
	 *            文档ID
	 * @throws IOException
	 */
	public IDocument searchDocumentById(String id) throws IOException;

	/**
	 * 根据某一字段值返回所有满足的doc
	 * 
	 * @param field
	 *            字段名
	 * @param value
	 *            准确的字段值
	 * @throws IOException
	 */
	public List<IDocument> searchByFieldValue(String field, String value)
			throws IOException;

	/**
	 * Declares IOException like the other searches; callers must handle it.
	 */
	public List<String> presearch(String keyword, List<String> fields,
			String filter) throws IOException;

	public List<IDocument> searchByKeywords(String word, List<String> fields,
			String flag, int offset, int size) throws IOException;

	/**
	 * searchByReferenced and searchReferringTo share the same flags/all parameters.
	 */
	public List<IDocument> searchByReferenced(IDocument doc,
			List<String> flags, boolean all) throws IOException;

	public List<IDocument> searchReferringTo(IDocument doc,
			List<String> flags, boolean all) throws IOException;

	/**
	 * May block while queuing. Callers must handle InterruptedException.
	 */
	public void addCommandQueue(final IIndexCommand icobj)
			throws InterruptedException;

	public int getRebuildIndexPercent();
}
