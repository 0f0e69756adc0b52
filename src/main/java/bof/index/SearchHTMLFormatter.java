/*
 * Lucene highlighter formatter that wraps only token groups with a positive score, meaning they
 * matched the query, in red font tags.
 */
package bof.index;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

/**
 * 搜索结果高亮：命中的词用 HTML 标出，其他文字不变。
 */
public class SearchHTMLFormatter implements Formatter {
	public String highlightTerm(String originalText, TokenGroup tokenGroup) {
		if (tokenGroup.getTotalScore() <= 0)
			return originalText;
		return "<font color=\"red\">" + originalText + "</font>";
	}
}
