/*
 * Wraps a Lucene Document as an IDocument, reading each field by name from it. Id, name, alias,
 * desc and content can be overridden through setters, and a getter returns the override only when
 * it holds non-blank text, otherwise the stored field. Flag, path, type and the id lists always
 * come straight from the wrapped document; docOrder is held locally.
 */
package bof.index;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * 包装 Lucene Document 的索引文档。
 * 
 */
public class IndexDocument implements IDocument {
    private static final long serialVersionUID = 1L;
    private Document doc;
    private int docOrder;
    private String id, name, alias, desc, content;

    public IndexDocument(Document doc) {
	// Order defaults to -1 when none is given.
	this(doc, -1);
    }

    public IndexDocument(Document doc, int order) {
	this.doc = doc;
	this.docOrder = order;
    }

    /**
     * 优先返回设置的值，未设置时取 doc 中对应字段的值
     */
    public String getId() {
	return this.containsValue(id) ? id : doc.get("id");
    }

    public String getName() {
	return this.containsValue(name) ? name : doc.get("name");
    }

    public String getAlias() {
	return this.containsValue(alias) ? alias : doc.get("alias");
    }

    public String getDesc(){
	return this.containsValue(desc) ? desc : doc.get("desc");
    }

    public String getContent() {
	return this.containsValue(content) ? content : doc.get("content");
    }

    public String getFlag() {
	return doc.get("flag");
    }

    public String getPath() {
	return doc.get("path");
    }

    public List<String> getRefid() {
	// A field stored several times under "refid" yields one entry per occurrence, in the
	// document's order.
	Field[] fields = doc.getFields("refid");
	if (fields != null && fields.length > 0) {
	    int len = fields.length;
	    List<String> rtn = new ArrayList<String>();
	    for (int i = 0; i < len; i++) {
		rtn.add(fields[i].stringValue());
	    }
	    return rtn;
	}
	// Null, not an empty list, when the document has no refid field, so callers must check.
	return null;
    }

    public List<String> getAffid() {
	Field[] fields = doc.getFields("affid");
	if (fields != null && fields.length > 0) {
	    int len = fields.length;
	    List<String> rtn = new ArrayList<String>();
	    for (int i = 0; i < len; i++) {
		rtn.add(fields[i].stringValue());
	    }
	    return rtn;
	}
	// Same null result as getRefid when no affid field exists.
	return null;
    }

    public String getType() {
	return doc.get("type");
    }

    public void setDocOrder(int docOrder) {
        this.docOrder = docOrder;
    }

    public int getDocOrder() {
	return docOrder;
    }

    //------------Setter-------设置的值优先于原始 doc 中的值，
    //------------------------未设置的字段仍取自原始 doc。
    public void setId(String id) {
	this.id = id;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setAlias(String alias) {
	this.alias = alias;
    }

    public void setDesc(String desc) {
	this.desc = desc;
    }

    public void setContent(String content) {
	this.content = content;
    }

    //---------------private method------------------------
    private boolean containsValue(String s) {
	// null, "" and whitespace-only all count as unset, so setName("  ") still lets getName return
	// the document's "name" field.
	return s != null && !"".equals(s.trim());
    }
}
