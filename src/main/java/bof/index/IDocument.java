/*
 * Read-only view of an indexed document: text fields, reference id lists, flag and order.
 */
package bof.index;

import java.io.Serializable;
import java.util.List;

public interface IDocument extends Serializable{

	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getType();

	String getPath();

	String getContent();

	List<String> getRefid();

	List<String> getAffid();

	String getFlag();
	
	int getDocOrder();
}
