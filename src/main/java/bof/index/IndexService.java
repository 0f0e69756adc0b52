/*
 * Keeps a Lucene full-text index on disk of document descriptions and answers keyword, id,
 * field-value and reference-graph searches over it. Writes (add, delete, clean) take the write
 * lock and go through one shared IndexWriter. Reads take the read lock and go through one shared
 * IndexSearcher. Opening either one closes the other, so switching between writing and searching
 * reopens index handles. Most changes arrive as commands on a blocking queue that a background
 * thread, started in the constructor, drains and commits. A rebuild is bracketed by begin and end
 * commands that set a static reindexing flag; searches are refused while it is set, and progress
 * is reported as a percent.
 */
package bof.index;

import bof.BOFException;
import bof.index.util.Utils;
import bof.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriter.MaxFieldLength;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;

/**
 * Singleton reached through getInstance; the protected constructor opens the index and starts the
 * command thread.
 */
public class IndexService extends AbstractIndexService implements IIndexService
{
	/**
	 * Used for parse errors, commit warnings and setup failures; the command thread prints its
	 * exceptions to stderr instead.
	 */
	private static final Logger log = Logger.getLogger(IndexService.class);

	private static IndexService instance = null;
	
	/**
	 * Writers take writeLock and searches share readLock. The lock is reentrant, so addDocuments
	 * can call deleteDocument and changeOptimizeCounter while already holding the write lock.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();
	
	/**
	 * One analyzer is used for indexing, query parsing and highlighting, so query terms are
	 * tokenized the same way as the indexed text.
	 */
	private static StandardAnalyzer standardAnalyzer = new StandardAnalyzer();
		
	private static final String FILE_NAME = "bioffice.properties";
	/**
	 * Once this many counted changes have piled up, changeOptimizeCounter optimizes the index.
	 */
	private static final int OPTIMIZE_NUM = 200;

	/**
	 * Both tuning values are applied to every writer through updateIndexParameter.
	 */
	private static final int MERGE_FACTOR = 100;
	private static final int RAM_BUFFER_SIZE_MB = 300;

	/**
	 * Counts changes since the last optimize or clean; it is reset to 0 by either.
	 */
	private static int optimizeCounter = 0;
	/**
	 * A value of -1 in both means no rebuild has begun since the class loaded; REBUILDINDEX_BEGIN
	 * sets both to 0.
	 */
	private static int rebuildCount = -1;
	private static int rebuildIndex = -1;

	/**
	 * At most one of indexWriter and indexSearcher is open at a time; getIndexWriter and
	 * getIndexSearcher each close the other first.
	 */
	private FSDirectory directory = null;
	private IndexWriter indexWriter = null;
	private IndexSearcher indexSearcher = null;
	/**
	 * Filled by addCommandQueue and drained only by the Executor thread.
	 */
	public BlockingQueue<IIndexCommand> commandQueue;
	
	/**
	 * Static, so it is shared by all callers; assertReindexing and getIndexStatus read it.
	 */
	private static boolean reindexing = false;
	private static String indexConfigFile = null;
	private static String indexDirKey = null;
	private static String indexDir = null;
	
	//This Set is used to check whether the document belongs to the element types(BASETABLE,BASETABLE_REF,BASEVIEW,BASEVIEW_REF,FIELD)
	private static final Set<String> nameCheckTypeSet = new HashSet<String>(Arrays.asList(
			new String[] { "BASETABLE", "BASETABLE_REF", "BASEVIEW", "BASEVIEW_REF", "FIELD", "USER_PROPERTY"}));
	
	//This Set is used to check whether the searched field belongs to the element types(TEXT_BUSINESS_VIEW,RAWSQL_BUSINESS_VIEW,PARAM,CALC_FIELD,USER_PROPERTY)
	private static final Set<String> searchContentTypeSet = new HashSet<String>(Arrays.asList(
			new String[] { "TEXT_BUSINESS_VIEW", "RAWSQL_BUSINESS_VIEW", "PARAM", "CALC_FIELD", "USER_PROPERTY"}));
	
	protected IndexService()
	{
		init();
	}
	
	private void init()
	{
		// FSDirectory reads this system property to choose its lock factory, so it must be set
		// before the first getDirectory call below.
		System.setProperty("org.apache.lucene.store.FSDirectoryLockFactoryClass",
				"org.apache.lucene.store.NativeFSLockFactory");
		// The properties file lives in the process working directory, not in the index directory.
		indexConfigFile = System.getProperty("user.dir") + System.getProperty("file.separator") + FILE_NAME;
		// The key under which the index path is stored is derived from the running context.
		indexDirKey = CommonUtil.getInstance().getConfigKeyName(IndexListener.getInstance().getContext(), "indexDir");
		try
		{
			// If reading fails, indexDir stays null, and ensureMakeDir then decides whether an
			// index is opened at all.
			indexDir = loadIndexDirectory();
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
		
		if (Utils.ensureMakeDir(indexDir))
		{
			writeLock.lock();
			try
			{
				directory = FSDirectory.getDirectory(indexDir);
				// With create=false an existing index is opened; if none exists the constructor
				// throws IOException and the catch block builds a fresh, empty one.
				indexWriter = new IndexWriter(directory, standardAnalyzer, false, MaxFieldLength.UNLIMITED);
				updateIndexParameter();
			}
			catch (IOException e)
			{
				try {
					// cleanIndex takes the write lock again, which is allowed because the lock is
					// reentrant.
					cleanIndex();
				} catch (IOException e2) {
					log.error(e2.getMessage(), e2);
				}
			}
			finally
			{
				writeLock.unlock();
			}
		}
		commandQueue = new LinkedBlockingQueue<IIndexCommand>();
		// The thread loops forever and is not a daemon, so it keeps running after setup finishes.
		new Thread(new Executor()).start();
	}

	public static synchronized IndexService getInstance()
	{
		if (instance == null)
		{
			instance = new IndexService();
		}
		return instance;
	}
	
	public void activate()
	{
	}

	/**
	 * Routed through addDocuments as a batch of one, so the flag check there applies to this call.
	 */
	public void addDocument(IDocument doc) throws IOException
	{
		if (doc == null)
		{
			return;
		}
		List<IDocument> docs = new ArrayList<IDocument>();
		docs.add(doc);
		addDocuments(docs);
	}

	/**
	 * Replaces documents by id: each document's old entry is deleted, then the new one is added.
	 * The change counter grows by one per deletion plus the batch size, so a batch of 100 adds 200
	 * and triggers an optimize.
	 */
	public void addDocuments(List<IDocument> docs) throws IOException
	{
		if (docs == null || docs.size() == 0)
		{
			return;
		}
		// A single document without flag "1" is dropped when the index already holds a document
		// with the same id and flag "1". This keeps a flagged entry from being replaced by an
		// unflagged one. Batches of two or more skip this check, and so does a rebuild, where the
		// lookup would be refused (REBUILD_INDEX_IS_RUNNING) and the document lost.
		if (docs.size() == 1 && !reindexing)
		{
			IDocument doc = docs.get(0);
			String flag = doc.getFlag();
			String id = doc.getId();
			if (!"1".equals(flag))
			{
				// searchDocumentById takes the read lock and opens a searcher, which closes the
				// writer before the write lock is taken below.
				doc = searchDocumentById(id);
				if (doc != null && "1".equals(doc.getFlag()))
				{
					return;
				}
			}
		}
		writeLock.lock();
		try
		{
			// Throws BOFException when the directory cannot be made; the finally block still
			// releases the lock.
			assertIndexDir(indexDir);
			// Closes any searcher and opens a writer if none is open, so indexWriter is non-null
			// for the loop.
			getIndexWriter(true);
			for (IDocument doc : docs)
			{
				deleteDocument(doc.getId());
				indexWriter.addDocument(getDocument(doc));
			}
			changeOptimizeCounter(docs.size());
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * Maps an IDocument onto Lucene fields and omits any that are null. id, type, flag, refid and
	 * affid are untokenized so exact TermQuery lookups work. name, alias, desc and content are
	 * analyzed for keyword search. path is stored but not searchable, and content is stored
	 * compressed.
	 */
	private Document getDocument(IDocument doc)
	{
		Document document = new Document();
		if (doc.getId() != null)
		{
			document.add(new Field("id", doc.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		if (doc.getName() != null)
		{
			document.add(new Field("name", doc.getName(), Field.Store.YES, Field.Index.ANALYZED));
		}
		if (doc.getAlias() != null)
		{
			document.add(new Field("alias", doc.getAlias(), Field.Store.YES, Field.Index.ANALYZED));
		}
		if (doc.getDesc() != null)
		{
			document.add(new Field("desc", doc.getDesc(), Field.Store.YES, Field.Index.ANALYZED));
		}
		if (doc.getType() != null)
		{
			document.add(new Field("type", doc.getType(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		if (doc.getPath() != null)
		{
			document.add(new Field("path", doc.getPath(), Field.Store.YES, Field.Index.NO));
		}
		if (doc.getContent() != null)
		{
			document.add(new Field("content", doc.getContent(), Field.Store.COMPRESS, Field.Index.ANALYZED));
		}
		if (doc.getFlag() != null)
		{
			document.add(new Field("flag", doc.getFlag(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		
		List<String> refids = doc.getRefid();
		if (refids != null && refids.size() > 0)
		{
			// Copying into a HashSet drops repeated ids, so each refid is indexed once; the
			// original list order is not kept.
			HashSet<String> refidSet = new HashSet<String>(refids);
			for (String refid : refidSet)
			{
				if (refid == null)
				{
					continue;
				}
				document.add(new Field("refid", refid, Field.Store.YES, Field.Index.NOT_ANALYZED));
			}
		}
		
		List<String> affids = doc.getAffid();
		if (affids != null && affids.size() > 0)
		{
			// Same duplicate and null handling as refid, giving a multi-valued affid field.
			HashSet<String> affidSet = new HashSet<String>(affids);
			for (String affid : affidSet)
			{
				if (affid == null)
				{
					continue;
				}
				document.add(new Field("affid", affid, Field.Store.YES, Field.Index.NOT_ANALYZED));
			}
		}
		
		return document;
	}

	/**
	 * Wipes the index: all handles are closed and a writer with create=true starts an empty index
	 * in the same directory.
	 */
	public void cleanIndex() throws IOException
	{
		writeLock.lock();
		try
		{
			assertIndexDir(indexDir);
			closeAll();
			directory = FSDirectory.getDirectory(indexDir);
			indexWriter = new IndexWriter(directory, standardAnalyzer, true, MaxFieldLength.UNLIMITED);
			updateIndexParameter();
			optimizeCounter = 0;
		}
		finally
		{
			writeLock.unlock();
		}

	}

	/**
	 * Deletes every document whose untokenized id equals documentId and counts as one change.
	 */
	public void deleteDocument(String documentId) throws IOException
	{
		writeLock.lock();
		try
		{
			assertIndexDir(indexDir);
			getIndexWriter(true);
			indexWriter.deleteDocuments(new Term("id", documentId));
			changeOptimizeCounter(1);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Builds one query that matches any of the given ids and deletes all matches in a single call.
	 * The change counter grows by 1 whatever the batch size.
	 */
	public void deleteDocuments(List<IDocument> docs) throws IOException
	{
		if (docs == null || docs.size() == 0)
		{
			return;
		}
		writeLock.lock();
		try
		{
			assertIndexDir(indexDir);
			getIndexWriter(true);
			BooleanQuery booleanQuery = new BooleanQuery();
			BooleanQuery blQuery = new BooleanQuery();
			// The clause limit is global and static. For example, deleting 1500 documents raises
			// it from the default 1024 to 1500, and it stays raised for all later queries.
			if (docs.size() > BooleanQuery.getMaxClauseCount())
			{
				BooleanQuery.setMaxClauseCount(docs.size());
			}
			for (IDocument doc : docs)
			{
				TermQuery idQuery = new TermQuery(new Term("id", doc.getId()));
				blQuery.add(idQuery, Occur.SHOULD);
			}
			booleanQuery.add(blQuery, Occur.MUST);
			indexWriter.deleteDocuments(booleanQuery);
			changeOptimizeCounter(1);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Reopens whichever handle is open so the answer reflects what is on disk. INVALID means no
	 * directory or no handle, or a reopen failure. REINDEXING is reported during a rebuild.
	 * Otherwise the document count chooses between AVAILABLE and EMPTY.
	 */
	public IndexStatus getIndexStatus()
	{
		writeLock.lock();
		try
		{
			if (!Utils.isDirExists(indexDir) || (indexWriter == null && indexSearcher == null))
			{
				return IndexStatus.INVALID;
			}
			if (reindexing)
			{
				return IndexStatus.REINDEXING;
			}
			try
			{
				if (indexSearcher != null)
				{
					// Closing and reopening lets the searcher see changes committed since it was
					// opened.
					indexSearcher.close();
					indexSearcher = new IndexSearcher(directory);
					// maxDoc also counts deleted documents not yet merged away, so an index whose
					// documents were all deleted can still report AVAILABLE here.
					if (indexSearcher.maxDoc() > 0)
					{
						return IndexStatus.AVAILABLE;
					}
					else
					{
						return IndexStatus.EMPTY;
					}
				}
				else if (indexWriter != null)
				{
					// Closing the writer commits its pending changes; the new writer keeps the
					// index, because create is false.
					indexWriter.close();
					indexWriter = new IndexWriter(directory, standardAnalyzer, false, MaxFieldLength.UNLIMITED);
					updateIndexParameter();
					if (indexWriter.numDocs() > 0)
					{
						return IndexStatus.AVAILABLE;
					}
					else
					{
						return IndexStatus.EMPTY;
					}
				}
				else
				{
					return IndexStatus.UNKNOWN;
				}
			}
			catch (IOException e)
			{
				return IndexStatus.INVALID;
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Returns one page of ranked hits with highlighted text. For example, start=10 and size=5 keep
	 * the top 15 hits and return ranks 10 to 14. If only 12 documents match, only ranks 10 and 11
	 * are returned.
	 */
	public List<IDocument> searchByKeywords(String keywords, List<String> filters, String filterType, int start, int size)
			throws IOException
	{
		List<IDocument> rtn = new ArrayList<IDocument>();
		readLock.lock();
		try
		{
			assertIndexDir(indexDir);
			assertReindexing();
			if (start < 0 || size < 0)
			{
				throw new BOFException(IndexServerErrorCode.PARAMETER_VALUE_INVALID);
			}
			getIndexSearcher(true);

			int maxDoc = indexSearcher.maxDoc();
			// The collector is never sized above the number of documents in the index.
			if (size > maxDoc)
			{
				size = maxDoc;
			}
			int topHits = start + size;
			TopDocCollector collector = new TopDocCollector(topHits);

			Query query = getSearchQuery(keywords, filters, filterType);
			// Query terms are marked by SearchHTMLFormatter. The text is cut into fragments of
			// about 100 characters, and up to 3 of them are joined with "..." below.
			Highlighter highlighter = new Highlighter(new SearchHTMLFormatter(), new QueryScorer(query));
			highlighter.setTextFragmenter(new SimpleFragmenter(100));

			indexSearcher.search(query, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;

			int end = Math.min(topHits, hits.length);
			for (int i = start; i < end; i++)
			{
				Document doc = indexSearcher.doc(hits[i].doc);
				// The second argument here is the hit's rank in the result list; the other lookups
				// pass the Lucene document number instead.
				IndexDocument indexDoc = new IndexDocument(doc, i);
				TokenStream tokenStream = null;
				String fn = "id";
				String text = doc.getField(fn).stringValue();
				indexDoc.setId(text);
				fn = "name";
				// Each highlighted field replaces the stored value in the result; fields absent
				// from the stored document are left unset.
				if (doc.getField(fn) != null)
				{
					text = doc.getField(fn).stringValue();
					tokenStream = standardAnalyzer.tokenStream(fn, new StringReader(text));
					text = highlighter.getBestFragments(tokenStream, text, 3, "...");
					indexDoc.setName(text);
				}
				fn = "alias";
				if (doc.getField(fn) != null)
				{
					text = doc.getField(fn).stringValue();
					tokenStream = standardAnalyzer.tokenStream(fn, new StringReader(text));
					text = highlighter.getBestFragments(tokenStream, text, 3, "...");
					indexDoc.setAlias(text);
				}
				fn = "desc";
				if (doc.getField(fn) != null)
				{
					text = doc.getField(fn).stringValue();
					tokenStream = standardAnalyzer.tokenStream(fn, new StringReader(text));
					text = highlighter.getBestFragments(tokenStream, text, 3, "...");
					indexDoc.setDesc(text);
				}
				fn = "content";
				if (doc.getField(fn) != null)
				{
					text = doc.getField(fn).stringValue();
					tokenStream = standardAnalyzer.tokenStream(fn, new StringReader(text));
					text = highlighter.getBestFragments(tokenStream, text, 3, "...");
					indexDoc.setContent(text);
				}
				rtn.add(indexDoc);
			}
		}
		finally
		{
			readLock.unlock();
		}
		return rtn;
	}

	/**
	 * Returns two strings: the total hit count and the elapsed milliseconds. The timer starts
	 * before the searcher is opened and the query is built, so both are included in the time.
	 */
	public List<String> presearch(String keywords, List<String> filters, String filterType) throws IOException
	{
		List<String> result = new ArrayList<String>();

		readLock.lock();
		try {
			assertIndexDir(indexDir);
			assertReindexing();

			Date start = new Date();
			getIndexSearcher(true);

			// Sizing the collector to maxDoc keeps every match, so hits.length is the full count
			// and not one page.
			int topHits = indexSearcher.maxDoc();
			TopDocCollector collector = new TopDocCollector(topHits);

			Query query = getSearchQuery(keywords, filters, filterType);
			
			indexSearcher.search(query, collector);
			Date end = new Date();
			String time = Long.toString(end.getTime() - start.getTime());
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			result.add(Integer.toString(hits.length));
			result.add(time);
		} finally {
			readLock.unlock();
		}
		return result;
	}
	
	/**
	 * Builds: MUST(exact id match OR keywords parsed across name, alias, desc and content), plus a
	 * type filter. For example, "sales" with filters [FIELD, PARAM] and "+" gives (id:sales OR
	 * fields:sales) AND (type:FIELD OR type:PARAM). With "-", each listed type is excluded
	 * instead.
	 */
	private Query getSearchQuery(String keywords, List<String> filters, String filterType){
		BooleanQuery booleanQuery = new BooleanQuery();
		BooleanQuery blQuery = new BooleanQuery();
		// Uses the raw, untokenized keywords, so typing a complete id finds that exact document.
		TermQuery idQuery = new TermQuery(new Term("id", keywords));
		blQuery.add(idQuery, Occur.SHOULD);
		
		Occur[] clauses = { Occur.SHOULD, Occur.SHOULD, Occur.SHOULD,Occur.SHOULD };
		String[] fields = { "name", "alias", "desc", "content" };
		try
		{
			Query keysQuery = MultiFieldQueryParser.parse(keywords, fields, clauses, standardAnalyzer);
			blQuery.add(keysQuery, Occur.SHOULD);
		}
		catch (ParseException e)
		{
			// On a parse failure only the exact-id clause remains, so the search still runs.
			log.error(e.getMessage(), e);
		}
		booleanQuery.add(blQuery, Occur.MUST);
		
		// Any filterType other than "+" or "-" leaves the filters unused.
		if (filters != null && filters.size() > 0)
		{
			if ("-".equals(filterType))
			{
				for (String filter : filters)
				{
					TermQuery typeQuery = new TermQuery(new Term("type", filter));
					booleanQuery.add(typeQuery, Occur.MUST_NOT);
				}
			}
			else if ("+".equals(filterType))
			{
				BooleanQuery boolQuery = new BooleanQuery();
				for (String filter : filters)
				{
					TermQuery typeQuery = new TermQuery(new Term("type", filter));
					boolQuery.add(typeQuery, Occur.SHOULD);
				}
				booleanQuery.add(boolQuery, Occur.MUST);
			}
		}
		return booleanQuery;
	}

	/**
	 * Finds documents that point at srcDoc, optionally following those links repeatedly. The read
	 * lock is held for the whole walk, and duplicate ids are removed afterwards.
	 */
	public List<IDocument> searchByReferenced(IDocument srcDoc, List<String> filters, boolean recursive) throws IOException
	{
		List<IDocument> result = new ArrayList<IDocument>();
		readLock.lock();
		try
		{
			assertIndexDir(indexDir);
			assertReindexing();
			getIndexSearcher(true);
			// A fresh visited-id set per call lets the recursion end on cycles.
			result = searchByReferencedInternal(srcDoc, filters, recursive, new HashSet<String>());
		}
		finally
		{
			readLock.unlock();
		}
		
		return filterSameId(result);
	}
	
	/**
	 * Collects document numbers from three sources: documents whose refid holds this id, documents
	 * listed in this document's affid, and documents whose content contains the id (or the name,
	 * for name-checked types). It then loads them, filters them by type and optionally recurses.
	 */
	private List<IDocument> searchByReferencedInternal(IDocument srcDoc, List<String> filters, boolean recursive, Set<String> doneIdSet)
			throws IOException 
	{
		List<IDocument> result = new ArrayList<IDocument>();
		String id = srcDoc.getId();
		// An id already visited yields an empty list, so each id is expanded at most once per
		// top-level call.
		boolean canAdd = doneIdSet.add(id);
		if(!canAdd) {
			return result;
		}
		
		Query query = new TermQuery(new Term("refid", id));
		final HashSet<Integer> docIndexs = new HashSet<Integer>();
		indexSearcher.search(query, new HitCollector()
		{
			public void collect(int doc, float score)
			{
				docIndexs.add(doc);
			}
		});
		
		// Already under the read lock; getIndexSearcher finds no writer open, so the same searcher
		// is kept.
		IDocument currDoc = searchDocumentById(id);
		if (currDoc != null)
		{
			List<String> affids = currDoc.getAffid();
			if (affids != null)
			{
				for (String affid : affids)
				{
					IDocument affDoc = searchDocumentById(affid);
					if (affDoc != null)
					{
						// getDocOrder holds the Lucene document number set by searchDocumentById,
						// so it can be merged with the collector's numbers.
						docIndexs.add(affDoc.getDocOrder());
					}
				}
			}
		}

		BooleanQuery contentQuery = new BooleanQuery();
		// content is analyzed, so this exact-term query matches the id only in the form it takes
		// after analysis.
		Query idQuery = new TermQuery(new Term("content", id));
		contentQuery.add(idQuery, Occur.SHOULD);
		
		// for name-checked types, also match content-bearing documents whose content contains the source name
		String docType = srcDoc.getType();
		if(nameCheckTypeSet.contains(docType)){
			BooleanQuery mustQuery = new BooleanQuery();

			BooleanQuery shouldQuery = new BooleanQuery();
			for(String contentType: searchContentTypeSet){
				TermQuery typeQuery = new TermQuery(new Term("type", contentType));
				shouldQuery.add(typeQuery, Occur.SHOULD);
			}
			mustQuery.add(shouldQuery, Occur.MUST);
			Query nameQuery = new TermQuery(new Term("content", srcDoc.getName()));
			mustQuery.add(nameQuery, Occur.MUST);
			contentQuery.add(mustQuery, Occur.SHOULD);
		}
		indexSearcher.search(contentQuery, new HitCollector()
		{
			public void collect(int doc, float score)
			{
				docIndexs.add(doc);
			}
		});
		
		if (docIndexs.size() > 0)
		{
			List<IDocument> recursiveDocs = new ArrayList<IDocument>();
			for (Iterator<Integer> iterator = docIndexs.iterator(); iterator.hasNext();)
			{
				int index = iterator.next().intValue();
				Document doc = indexSearcher.doc(index);
				IndexDocument indexDoc = new IndexDocument(doc, index);
				// Recursion candidates are gathered before type filtering, so the walk passes
				// through documents whose type is filtered out of the result.
				if (recursive) {
					recursiveDocs.add(indexDoc);
				}
				if (filters != null && !filters.contains(doc.get("type")))
				{
					continue;// which means: if list filter null, all get
				}
				result.add(indexDoc);
			}
			if (recursive) {
				for (IDocument document : recursiveDocs) {
					// All branches share doneIdSet, so a document reachable by two paths is
					// expanded once.
					result.addAll(searchByReferencedInternal(document, filters, recursive, doneIdSet));
				}
			}
		}
		
		
		return result;
	}

	/**
	 * Follows srcDoc's own refid list outward, the reverse direction of searchByReferenced, with
	 * the same locking, recursion and duplicate removal.
	 */
	public List<IDocument> searchReferringTo(IDocument srcDoc, List<String> filters, boolean recursive) throws IOException
	{
		List<IDocument> result = new ArrayList<IDocument>();
		readLock.lock();
		try
		{
			assertIndexDir(indexDir);
			assertReindexing();
			getIndexSearcher(true);
			result = searchReferringToInternal(srcDoc, filters, recursive, new HashSet<String>());
		}
		finally
		{
			readLock.unlock();
		}
		
		return filterSameId(result);
	}
	
	private List<IDocument> searchReferringToInternal(IDocument srcDoc, List<String> filters, boolean recursive, Set<String> doneIdSet) 
			throws IOException 
	{
		List<IDocument> result = new ArrayList<IDocument>();
		String id = srcDoc.getId();
		boolean canAdd = doneIdSet.add(id);
		if(!canAdd) {
			return result;
		}
		// Re-reads srcDoc from the index, so the stored refids are used rather than the caller's
		// copy.
		IDocument doc = searchDocumentById(id);
		if (doc != null)
		{
			List<String> refids = doc.getRefid();
			if (refids != null)
			{
				List<IDocument> recursiveDocs = new ArrayList<IDocument>();
				for (String refid : refids)
				{
					// Refids with no indexed document are skipped.
					IDocument tempDoc = this.searchDocumentById(refid);
					if (tempDoc != null)
					{	
						if (recursive) {
							recursiveDocs.add(tempDoc);
						}
						if (filters != null && !filters.contains(tempDoc.getType()))
						{
							continue;// which means: if list filter null, all get
						}
						result.add(tempDoc);
					}
				}
				if (recursive) {
					for (IDocument document : recursiveDocs) {
						result.addAll(searchReferringToInternal(document, filters, recursive, doneIdSet));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Removes documents with duplicate ids in place, keeping the last occurrence of each id.
	 */
	private List<IDocument> filterSameId(List<IDocument> docs) 
	{
        if(docs !=null){
            HashSet<String> idSet = new HashSet<String>();
            // Walking backwards lets remove(i) run without shifting entries still to be checked;
            // for example, ids [a, b, a] become [b, a].
            for (int i = docs.size()-1; i >= 0; i--) {
        	   String tempId = docs.get(i).getId();
              if(idSet.contains(tempId)){
            	  docs.remove(i);
              }
              else{
            	  idSet.add(tempId);
              }
            }
       }
      return docs;
	}

	/**
	 * For the current directory, this only repairs an unusable index. For a new directory, it
	 * checks the path, persists it and switches to it; for example, an empty new directory makes
	 * the searcher reopen fail, the status becomes INVALID, and cleanIndex creates a fresh index
	 * there.
	 */
	public void setIndexDirectory(String indexDir) throws IOException
	{
		if (indexDir != null && indexDir.equals(IndexService.indexDir))
		{
			if (IndexStatus.INVALID.equals(getIndexStatus()))
			{
				cleanIndex();
			}
			return;
		}
		assertIndexDir(indexDir);

		// saveIndexDirectory either returns true or throws, so this branch runs whenever no
		// exception occurs.
		if (saveIndexDirectory(indexDir))
		{
			IndexService.indexDir = indexDir;
			if (directory != null)
			{
				directory.close();
			}
			directory = FSDirectory.getDirectory(indexDir);
			if (IndexStatus.INVALID.equals(getIndexStatus()))
			{
				cleanIndex();
			}
		}
		
	}

	/**
	 * Reads the properties file on every call and may write the default path if the key is
	 * missing.
	 */
	public String getIndexDirectory() throws IOException
	{
		return loadIndexDirectory();
	}

	/**
	 * Static, so it toggles the flag for every caller; the command thread sets it during rebuilds.
	 */
	public void setReindexing(boolean reindexing)
	{
		IndexService.reindexing = reindexing;
	}

	/**
	 * Looks up a document by exact id and returns it with its Lucene document number as its order,
	 * or null when none matches.
	 */
	public IDocument searchDocumentById(String docId) throws IOException
	{
		IndexDocument indexDoc = null;
		readLock.lock();
		try
		{
			assertIndexDir(indexDir);
			assertReindexing();
			getIndexSearcher(true);

			Query query = new TermQuery(new Term("id", docId));
			// Only the top hit is kept, so when several documents share an id, just one is
			// returned.
			TopDocs topDocs = indexSearcher.search(query, 1);
			if (topDocs.totalHits > 0)
			{
				int docIndex = topDocs.scoreDocs[0].doc;
				indexDoc = new IndexDocument(indexSearcher.doc(docIndex), docIndex);
			}
		}
		finally
		{
			readLock.unlock();
		}
		return indexDoc;
	}

	/**
	 * Exact-term lookup on any field; for analyzed fields the value must equal a single analyzed
	 * token. Results come from a HashSet, so their order is unspecified.
	 */
	public List<IDocument> searchByFieldValue(String fieldName, String fieldValue) throws IOException
	{
		List<IDocument> result = new ArrayList<IDocument>();

		if (fieldName == null || fieldValue == null)
		{
			return result;
		}

		readLock.lock();
		try
		{
			assertIndexDir(indexDir);
			assertReindexing();
			getIndexSearcher(true);

			Query query = new TermQuery(new Term(fieldName, fieldValue));
			final HashSet<Integer> docIndexs = new HashSet<Integer>();

			indexSearcher.search(query, new HitCollector()
			{
				public void collect(int doc, float score)
				{
					docIndexs.add(doc);
				}
			});

			if (docIndexs.size() > 0)
			{
				for (Iterator<Integer> iterator = docIndexs.iterator(); iterator.hasNext();)
				{
					int index = iterator.next().intValue();
					Document doc = indexSearcher.doc(index);
					IndexDocument indexDoc = new IndexDocument(doc, index);
					result.add(indexDoc);
				}
			}
		}
		finally
		{
			readLock.unlock();
		}
		
		return result;
	}

	public synchronized void commit() throws IOException
	{
		// A writer that is already closed only logs a warning. With no writer open, such as while
		// a searcher is active, nothing is committed. Synchronized with the writer close in
		// getIndexSearcher, so a search never closes the writer in the middle of a commit.
		if (indexWriter != null)
		{
			try
			{
				indexWriter.commit();
			}
			catch (AlreadyClosedException ex)
			{
				log.warn("commit missed: " + ex.getMessage());
			}
		}
	}

	/**
	 * Removes every document flagged "1", which are the entries addDocuments protects from
	 * unflagged replacement; it returns true or throws.
	 */
	public boolean cleanManualIndex() throws IOException
	{
		writeLock.lock();
		try
		{
			assertIndexDir(indexDir);
			getIndexWriter(true);
			indexWriter.deleteDocuments(new Term("flag", "1"));
			changeOptimizeCounter(1);
			return true;
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * getIndexWriter(false) closes the searcher without opening a writer, and
	 * getIndexSearcher(false) closes the writer without opening a searcher, so both end up null.
	 * IOExceptions from closing are ignored.
	 */
	public void closeAll()
	{
		try
		{
			getIndexWriter(false);
			getIndexSearcher(false);
		}
		catch (IOException e){}
		
		if (directory != null)
		{
			directory.close();
			directory = null;
		}
	}

	/**
	 * Falls back to "./Index-" plus the context key name when the file or the key is missing, and
	 * saves that default so later calls read it back.
	 */
	private String loadIndexDirectory() throws IOException
	{
		String result = null;
		File file = new File(indexConfigFile);
		if (file.isFile())
		{
			FileInputStream fis = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(fis);
			fis.close();
			result = prop.getProperty(indexDirKey);
		}
		if (result == null)
		{
			result = "./Index-" + CommonUtil.getInstance().getConfigKeyName(IndexListener.getInstance().getContext(), null);
			saveIndexDirectory(result);
		}
		return result;
	}

	/**
	 * Loads the existing properties before setting the key, so the other entries in the file are
	 * kept when it is rewritten.
	 */
	private boolean saveIndexDirectory(String newDir) throws IOException
	{
		File file = new File(indexConfigFile);
		Properties prop = new Properties();
		if (file.isFile())
		{
			FileInputStream fis = new FileInputStream(file);
			prop.load(fis);
			fis.close();
		}
		else
		{
			file.createNewFile();
		}
		prop.setProperty(indexDirKey, newDir);
	
		FileOutputStream fos = new FileOutputStream(file);
		prop.store(fos, null);
		fos.close();
		return true;
	}

	/**
	 * For example, a counter at 195 plus a batch of 10 reaches 205, which triggers an optimize
	 * that merges segments and resets the counter to 0.
	 */
	private void changeOptimizeCounter(int num) throws IOException
	{
		writeLock.lock();
		try
		{
			optimizeCounter += num;
			if (optimizeCounter >= OPTIMIZE_NUM)
			{
				getIndexWriter(true);
				indexWriter.optimize();
				optimizeCounter = 0;
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * These settings belong to a writer, so they are reapplied each time a new writer is created.
	 */
	private void updateIndexParameter()
	{
		if (indexWriter != null)
		{
			indexWriter.setMergeFactor(MERGE_FACTOR);
			indexWriter.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
		}
	}

	/**
	 * Throws BOFException with the path as detail when Utils.ensureMakeDir reports false.
	 */
	private void assertIndexDir(String dir)
	{
		if (!Utils.ensureMakeDir(dir))
		{
			throw new BOFException(IndexServerErrorCode.INDEX_DIRECTORY_INVALID).setDetail(dir);
		}
	}

	private void assertReindexing()
	{
		if (reindexing)
		{
			throw new BOFException(IndexServerErrorCode.REBUILD_INDEX_IS_RUNNING);
		}
	}

	/**
	 * Closes any open searcher so only the writer remains. With force=false it just closes, and
	 * the returned writer may be null.
	 */
	private IndexWriter getIndexWriter(boolean force) throws IOException
	{
		if (indexSearcher != null)
		{
			indexSearcher.close();
			indexSearcher = null;
		}

		writeLock.lock();
		try
		{
			if (indexWriter == null && force)
			{
				indexWriter = new IndexWriter(directory, standardAnalyzer, false, MaxFieldLength.UNLIMITED);
				updateIndexParameter();
			}
		}
		finally
		{
			writeLock.unlock();
		}

		return indexWriter;
	}

	/**
	 * Opening a searcher always closes and drops any open writer first, so the writer's pending
	 * changes are flushed before the searcher reads the directory. The service holds at most one
	 * of the two open at a time. Searches share the read lock, so both steps are synchronized:
	 * concurrent searches close the writer once and open a single searcher.
	 */
	private IndexSearcher getIndexSearcher(boolean force) throws IOException
	{
		synchronized (this)
		{
			if (indexWriter != null)
			{
				indexWriter.close();
				indexWriter = null;
			}
		}

		readLock.lock();
		try
		{
			synchronized (this)
			{
				if (indexSearcher == null && force)
				{
					indexSearcher = new IndexSearcher(directory);
				}
			}
		}
		finally
		{
			readLock.unlock();
		}

		return indexSearcher;
	}
	
	/**
	 * The queue is unbounded, so put returns at once.
	 */
	public void addCommandQueue(IIndexCommand indexCommand) throws InterruptedException{
		commandQueue.put(indexCommand);
	}
	
	/**
	 * The single consumer thread runs commands one at a time in queue order. An exception is
	 * printed and the loop goes on, so one failed command does not stop later ones.
	 */
	class Executor implements Runnable
	{
		public void run()
		{
            while(true){
			    try
				{
				    IIndexCommand cmd = commandQueue.take();
					execute(cmd);
				}
				catch(Exception e){
			    	e.printStackTrace();
				}
			}
		}	  
	}
	
	/**
	 * A rebuild is expected as BEGIN, COUNT, several REBUILDINDEX batches, then END. Batches are
	 * not committed one by one; END commits once. Every other mutating command commits right after
	 * it runs.
	 */
	public void execute(IIndexCommand cmd) throws IOException 
	{
		IndexCommandType cmdType = cmd.getIndexCommandType();
		List<IDocument> docs = null;
		switch(cmdType)
		{
		    case REBUILDINDEX_BEGIN:
		    	rebuildCount = 0;
				rebuildIndex = 0;
				setReindexing(true);
		    	break;
		    case REBUILDINDEXCOUNT:
		    	rebuildCount = cmd.getIntValue();
		    	break;
		    case REBUILDINDEX_END:
		    	commit();
		    	setReindexing(false);
		    	break;
		    case REBUILDINDEX:
		    	rebuildIndex++;
		    	docs = cmd.getDocumnetList();
		    	// reindexing is true here, so addDocuments skips its flag lookup, which would
		    	// otherwise be refused during a rebuild.
		    	addDocuments(docs);
		    	break;
		    case CLEANINDEX:
		    	cleanIndex();
				commit();
		    	break;
		    case CLEANMANUALINDEX:
		    	cleanManualIndex();
				commit();
				break;
		    case DELETEDOCUMENT:
		    	docs = cmd.getDocumnetList();
		    	deleteDocuments(docs);
				commit();
		    	break;
		    case ADDDOCUMENT:
		    	docs = cmd.getDocumnetList();
		    	addDocuments(docs);
				commit();
		    	break;
		 }
	}	
	
	/**
	 * Returns -1 if no rebuild has started and 100 once it has ended. Otherwise the ratio is
	 * rounded to three decimals and truncated, so 37 of 120 gives 0.308, then 30.
	 */
	public int getRebuildIndexPercent() 
	{
		if (rebuildCount == -1) {
			return -1;
		}
		if (!reindexing) {
			return 100;
		}
		NumberFormat formatter = new DecimalFormat("0.000");
		if (rebuildCount > 0) {
			Float percent = Float.parseFloat(formatter.format((double) rebuildIndex / (double) rebuildCount));
			return (int) (percent * 100);
		}
		else {
			// A count of 0, such as before REBUILDINDEXCOUNT arrives, reports 0 rather than
			// dividing by zero.
			return 0;
		}
	}
}
