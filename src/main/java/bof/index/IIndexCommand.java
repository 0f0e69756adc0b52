/*
 * Carries one index command: its type, an int, a string, documents.
 */
package bof.index;

import java.util.List;

/**
 * 这个类用于存放创建索引时用到的各类数据
 * 
 */
public interface  IIndexCommand {
	
	public IndexCommandType getIndexCommandType();
	
	public int getIntValue();
	
	public String getStringValue();
	
	public List<IDocument> getDocumnetList();
}
