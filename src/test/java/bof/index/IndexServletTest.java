/*
 * Runs the web app in an embedded Jetty on a free port and drives IndexService over HTTP. Each
 * call posts className, methodName and a JSON params array, then checks retCode, result and detail
 * in the JSON answer. All tests share one server and one index directory, and JUnit fixes no
 * order, so tests that need known contents first clean the index and reload SAMPLE. Some tests
 * restart the server to check what survives on disk. Bodies and answers are encoded as GBK.
 */
package bof.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app (web.xml, its own classes) in an embedded Jetty and calls IndexService over
 * HTTP as a client does. The working directory is target/test-run (see pom.xml).
 */
public class IndexServletTest {
	/**
	 * Four linked documents in single-quoted JSON: f1 refers to t1, v1 refers to f1 and names m1
	 * in affid, and only m1 has flag '1'. The expected ids, counts and highlights below depend on
	 * these exact texts.
	 */
	private static final String SAMPLE = "[{'id':'t1','name':'orders table','alias':'ord','desc':'customer orders',"
			+ "'type':'BASETABLE','path':'/db/orders','flag':'0'},"
			+ "{'id':'f1','name':'amount','type':'FIELD','refid':['t1'],'content':'order amount'},"
			+ "{'id':'v1','name':'order view','type':'TEXT_BUSINESS_VIEW','refid':['f1'],'affid':['m1'],"
			+ "'content':'select amount from orders'},"
			+ "{'id':'m1','name':'manual note','type':'NOTE','flag':'1','content':'a manual note'}]";

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		String basedir = System.getProperty("basedir", "../..");
		// Port 0 lets the system choose a free port, which is read back from the connector to
		// rebuild url on every start.
		server = new Server(0);
		// The root context path is what gives the index folder Index-ROOT and the property prefix
		// ROOT in the fresh-start test.
		WebAppContext webapp = new WebAppContext(basedir + "/src/main/webapp", "/");
		// the web app's own class loader, as in a container, so each start has its own statics
		webapp.setExtraClasspath(basedir + "/target/classes");
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/IndexServlet";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * A fresh start builds a new web app class loader, so only what was written to disk carries
	 * over.
	 */
	private static void restart() throws Exception {
		stop();
		start();
	}

	private static String post(String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A null body sends a plain GET with no parameters.
		connection.setDoOutput(body != null);
		if (body != null) {
			connection.setRequestProperty("Content-Type", contentType);
			connection.getOutputStream().write(body.getBytes("GBK"));
		}
		// An HTTP error status makes getInputStream throw, so the test fails instead of reading a
		// body.
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		return out.toString("GBK");
	}

	/**
	 * params is URL-encoded, so the body is plain ASCII and GBK leaves it unchanged; className and
	 * methodName must already be URL-safe.
	 */
	private static JSONObject call(String className, String methodName, String params) throws IOException {
		return JSONObject.fromObject(post("application/x-www-form-urlencoded", "className=" + className
				+ "&methodName=" + methodName + "&params=" + URLEncoder.encode(params, "UTF-8")));
	}

	/** The result of a call that must succeed. */
	private static Object result(String methodName, String params) throws IOException {
		JSONObject answer = call("IndexService", methodName, params);
		// Success is the integer 0, while errors carry the code name as a string; the detail, or
		// null, becomes the failure message.
		assertEquals(answer.opt("detail") + "", 0, answer.get("retCode"));
		return answer.opt("result");
	}

	/** The sorted ids of the documents in a result. */
	private static String ids(Object documents) {
		List<String> ids = new ArrayList<String>();
		for (Object document : (JSONArray) documents)
			ids.add(((JSONObject) document).getString("id"));
		// Sorting makes the comparison independent of hit order, giving for example [f1, v1].
		Collections.sort(ids);
		return ids.toString();
	}

	private static void addSample() throws IOException {
		// Cleaning first drops documents left by other tests, so each caller sees exactly the four
		// committed SAMPLE documents.
		result("cleanIndex", "[]");
		result("addDocuments", "[" + SAMPLE + "]");
		result("commit", "[]");
	}

	/** Waits for the command queue to reach the expected answer. */
	private static void await(String methodName, String params, String expected) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, because queued commands run in the
		// background. The final assert reports the last answer on timeout, and String.valueOf
		// turns a missing result into null as text.
		for (int i = 0; i < 100 && !expected.equals(String.valueOf(call("IndexService", methodName, params).opt("result"))); i++)
			Thread.sleep(100);
		assertEquals(expected, String.valueOf(call("IndexService", methodName, params).opt("result")));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// failed deletes are ignored.
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	@Test
	public void getAnswersTestOk() throws IOException {
		assertEquals("Test OK", post(null, null));
	}

	@Test
	public void freshStartHasAnEmptyIndexInItsSavedFolder() throws Exception {
		// Stops first so the running app releases its files, then removes the saved settings and
		// index folder to simulate a first start.
		stop();
		delete(new File("bioffice.properties"));
		delete(new File("Index-ROOT"));
		start();
		// Compares the raw answer text, so key order and the integer retCode are checked as well.
		assertEquals("{\"result\":\"EMPTY\",\"retCode\":0}", post("application/x-www-form-urlencoded",
				"className=IndexService&methodName=getIndexStatus&params=[]"));
		assertTrue(new File("Index-ROOT").isDirectory());
		assertTrue(new String(Files.readAllBytes(new File("bioffice.properties").toPath())).contains("ROOT.indexDir=./Index-ROOT"));
	}

	@Test
	public void indexDirectoryIsSavedUsableAndKeptAfterRestart() throws Exception {
		// Removes the folder from an earlier run so the new directory starts EMPTY.
		delete(new File("Index-moved"));
		result("setIndexDirectory", "['./Index-moved']");
		assertEquals("EMPTY", result("getIndexStatus", "[]"));
		result("addDocument", "[{'id':'moved'}]");
		assertEquals("moved", ((JSONObject) result("searchDocumentById", "['moved']")).get("id"));
		// The added document was never committed, yet after restart the directory setting and a
		// non-empty index must both be back.
		restart();
		assertEquals("./Index-moved", result("getIndexDirectory", "[]"));
		assertEquals("AVAILABLE", result("getIndexStatus", "[]"));
		// Switches back so the other tests keep using Index-ROOT.
		result("setIndexDirectory", "['./Index-ROOT']");
	}

	@Test
	public void multipartCallAnswersAsAFormCall() throws IOException {
		// A non-ASCII id checks that text survives both the GBK body and the URL encoding.
		result("addDocument", "[{'id':'订单'}]");
		String boundary = "b0undary";
		// Builds the multipart body by hand, with one form-data part per field and then the
		// closing boundary; its answer must equal the form call's.
		StringBuilder body = new StringBuilder();
		String[][] fields = { { "className", "IndexService" }, { "methodName", "searchDocumentById" }, { "params", "['订单']" } };
		for (String[] field : fields)
			body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n");
		body.append("--" + boundary + "--\r\n");
		assertEquals(call("IndexService", "searchDocumentById", "['订单']"),
				JSONObject.fromObject(post("multipart/form-data; boundary=" + boundary, body.toString())));
	}

	@Test
	public void mistakesAnswerTheirErrorCode() throws IOException {
		// An unknown class name gives UNKOWN_ERROR with that name in detail.
		JSONObject answer = call("NoSuchService", "getIndexStatus", "[]");
		assertEquals("UNKOWN_ERROR", answer.get("retCode"));
		assertTrue(answer.getString("detail").contains("NoSuchService"));
		answer = call("IndexService", "noSuchMethod", "[]");
		assertEquals("METHOD_NAME_ERROR", answer.get("retCode"));
		assertEquals("方法名错误", answer.get("result"));
		assertEquals("noSuchMethod", answer.get("detail"));
		assertEquals("PARAM_COUNT_ERROR", call("IndexService", "getIndexStatus", "[1]").get("retCode"));
		// The fourth argument is the start offset, given elsewhere as 0 or 1; both text and 1.5
		// are rejected as wrong types.
		answer = call("IndexService", "searchByKeywords", "['a',null,'+','abc',10]");
		assertEquals("PARAM_TYPE_ERROR", answer.get("retCode"));
		assertEquals("参数类型错误", answer.get("result"));
		assertTrue(answer.getString("detail").contains("abc"));
		assertEquals("PARAM_TYPE_ERROR", call("IndexService", "searchByKeywords", "['a',null,'+',1.5,10]").get("retCode"));
	}

	@Test
	public void stoppedWebAppClosesItsIndexAndANewStartOpensIt() throws Exception {
		result("cleanIndex", "[]");
		// Never committed, so the document survives only if stopping the web app saves the index.
		result("addDocument", "[{'id':'kept','name':'not committed'}]");
		restart();
		assertEquals("not committed", ((JSONObject) result("searchDocumentById", "['kept']")).get("name"));
	}

	@Test
	public void addedDocumentsAreFoundWithAllTheirFields() throws IOException {
		addSample();
		JSONObject t1 = (JSONObject) result("searchDocumentById", "['t1']");
		JSONObject added = JSONArray.fromObject(SAMPLE).getJSONObject(0);
		// Every field of the stored t1 must come back with the same value.
		for (Object key : added.keySet())
			assertEquals(key.toString(), added.get(key), t1.get(key));
		JSONObject v1 = (JSONObject) result("searchDocumentById", "['v1']");
		// Multi-valued refid and affid come back as JSON arrays.
		assertEquals("[\"f1\"]", v1.getJSONArray("refid").toString());
		assertEquals("[\"m1\"]", v1.getJSONArray("affid").toString());
		assertEquals("select amount from orders", v1.get("content"));
		assertEquals("[f1]", ids(result("searchByFieldValue", "['type','FIELD']")));
		assertNull(result("searchDocumentById", "['none']"));
	}

	@Test
	public void sameIdReplacesButASingleUnflaggedDocumentKeepsAFlaggedOne() throws IOException {
		addSample();
		// A single unflagged add must not replace the flagged m1. The unflagged f1 below is
		// replaced, and the batch add does replace m1.
		result("addDocument", "[{'id':'m1','name':'automatic'}]");
		assertEquals("manual note", ((JSONObject) result("searchDocumentById", "['m1']")).get("name"));
		JSONObject f1 = (JSONObject) result("searchDocumentById", "['f1']");
		f1.put("name", "sum");
		result("addDocument", "[" + f1 + "]");
		result("addDocuments", "[[{'id':'m1','name':'automatic'},{'id':'n1'}]]");
		assertEquals("automatic", ((JSONObject) result("searchDocumentById", "['m1']")).get("name"));
		assertEquals("sum", ((JSONObject) result("searchDocumentById", "['f1']")).get("name"));
		// f1 was re-added from its stored copy, so its refid to t1 is kept.
		assertEquals("[f1]", ids(result("searchByFieldValue", "['refid','t1']")));
		// The count comes back as a string in the first element; 0 shows the manual note's text
		// left with the replaced m1.
		assertEquals("0", ((JSONArray) result("presearch", "['manual',null,'+']")).get(0));
	}

	@Test
	public void deletedDocumentsAreGone() throws IOException {
		addSample();
		result("deleteDocument", "['t1']");
		result("deleteDocuments", "[[{'id':'f1'},{'id':'m1'}]]");
		assertNull(result("searchDocumentById", "['t1']"));
		// v1 is the only survivor, and its content still contains orders and amount.
		assertEquals("[v1]", ids(result("searchByKeywords", "['orders OR amount OR note',null,'+',0,10]")));
	}

	@Test
	public void cleanIndexEmptiesItAndCleanManualIndexRemovesFlaggedOnly() throws IOException {
		addSample();
		// Only m1 carries flag '1', so it alone is removed; the flag '0' search then finds just
		// t1, because f1 and v1 have no flag.
		assertEquals(true, result("cleanManualIndex", "[]"));
		assertNull(result("searchDocumentById", "['m1']"));
		assertEquals("[t1]", ids(result("searchByFieldValue", "['flag','0']")));
		result("cleanIndex", "[]");
		assertEquals("EMPTY", result("getIndexStatus", "[]"));
	}

	@Test
	public void keywordSearchCountsPagesAndFiltersByType() throws Exception {
		addSample();
		// t1, v1 and m1 match, 3 in all. The NOTE list with '+' keeps only NOTE, giving 1, and
		// with '-' excludes it, giving 2.
		assertEquals("3", ((JSONArray) result("presearch", "['orders OR manual',null,'+']")).get(0));
		assertEquals("1", ((JSONArray) result("presearch", "['orders OR manual',['NOTE'],'+']")).get(0));
		assertEquals("2", ((JSONArray) result("presearch", "['orders OR manual',['NOTE'],'-']")).get(0));
		assertEquals("1", ((JSONArray) result("presearch", "['f1',null,'+']")).get(0));
		JSONArray all = (JSONArray) result("searchByKeywords", "['orders OR manual',null,'+',0,10]");
		assertEquals("[m1, t1, v1]", ids(all));
		// Start 1 and size 1 must return the second hit of the full list, so paging keeps the same
		// order.
		JSONArray page = (JSONArray) result("searchByKeywords", "['orders OR manual',null,'+',1,1]");
		assertEquals(all.getJSONObject(1).get("id"), page.getJSONObject(0).get("id"));
		assertEquals(1, page.size());
		// The orders hits are t1 and v1, so excluding both of their types leaves nothing.
		assertEquals("[]", ids(result("searchByKeywords", "['orders',['BASETABLE','TEXT_BUSINESS_VIEW'],'-',0,10]")));
		// A negative start is answered with PARAMETER_VALUE_INVALID instead of a result.
		assertEquals("PARAMETER_VALUE_INVALID", call("IndexService", "searchByKeywords", "['orders',null,'+',-1,10]").get("retCode"));

		// concurrent searches after each write share one searcher, so no index file is open twice
		for (int round = 0; round < 10; round++) {
			result("addDocument", "[{'id':'round" + round + "'}]");
			Thread[] searches = new Thread[16];
			for (int i = 0; i < searches.length; i++) {
				searches[i] = new Thread(() -> {
					// Errors are ignored here because only the open-file check below is asserted.
					try {
						call("IndexService", "presearch", "['orders',null,'+']");
					} catch (IOException e) {
					}
				});
				searches[i].start();
			}
			for (Thread search : searches)
				search.join();
		}
		List<String> open = new ArrayList<String>();
		// Reads this process's open file descriptors on Linux, which include the embedded
		// server's, and keeps the links into Index-ROOT; a duplicate path means an index file is
		// open twice.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String target = Files.readSymbolicLink(fd.toPath()).toString();
				if (target.contains("Index-ROOT"))
					open.add(target);
			} catch (IOException e) { // closed since the listing
			}
		}
		assertEquals(new HashSet<String>(open).size(), open.size());
	}

	@Test
	public void keywordSearchHighlightsMatchedTermsBestFirst() throws IOException {
		addSample();
		// t2 holds orders in two fields and is expected first, followed by t1 and then v1.
		result("addDocument", "[{'id':'t2','name':'orders','desc':'orders'}]");
		JSONArray hits = (JSONArray) result("searchByKeywords", "['orders',null,'+',0,10]");
		assertEquals("t2", hits.getJSONObject(0).get("id"));
		JSONObject t1 = hits.getJSONObject(1);
		assertEquals("<font color=\"red\">orders</font> table", t1.get("name"));
		assertEquals("customer <font color=\"red\">orders</font>", t1.get("desc"));
		// The alias contains no matching term, so it is returned as stored.
		assertEquals("ord", t1.get("alias"));
		assertEquals("select amount from <font color=\"red\">orders</font>", hits.getJSONObject(2).get("content"));
	}

	@Test
	public void referenceSearchesFollowRefidAffidAndContent() throws IOException {
		addSample();
		// The query document is partial, and its name differs from the stored orders table.
		String t1 = "{'id':'t1','name':'orders','type':'BASETABLE'}";
		assertEquals("[f1, v1]", ids(result("searchByReferenced", "[" + t1 + ",null,false]")));
		// With true, the result also holds m1, which is tied to the others only through v1's
		// affid.
		assertEquals("[f1, m1, v1]", ids(result("searchByReferenced", "[" + t1 + ",null,true]")));
		assertEquals("[m1]", ids(result("searchByReferenced", "[" + t1 + ",['NOTE'],true]")));
		assertEquals("[v1]", ids(result("searchByReferenced", "[{'id':'f1','name':'amount','type':'FIELD'},null,false]")));
		assertEquals("[f1]", ids(result("searchReferringTo", "[{'id':'v1'},null,false]")));
		// With true, the chain is followed one step further: t1, which f1 refers to, joins f1.
		assertEquals("[f1, t1]", ids(result("searchReferringTo", "[{'id':'v1'},null,true]")));
		assertEquals("[t1]", ids(result("searchReferringTo", "[{'id':'v1'},['BASETABLE'],true]")));
	}

	@Test
	public void commandQueueRebuildsAndChangesTheIndex() throws Exception {
		result("cleanIndex", "[]");
		// REBUILDINDEXCOUNT announces 2 batches, so after the first REBUILDINDEX batch the percent
		// is 50; while the status is REINDEXING, searches are refused.
		result("addCommandQueue", "[{'indexCommandType':'REBUILDINDEX_BEGIN'}]");
		result("addCommandQueue", "[{'indexCommandType':'REBUILDINDEXCOUNT','intValue':2}]");
		result("addCommandQueue", "[{'indexCommandType':'REBUILDINDEX','documnetList':[{'id':'r1','name':'rebuilt'}]}]");
		await("getRebuildIndexPercent", "[]", "50");
		assertEquals("REINDEXING", result("getIndexStatus", "[]"));
		assertEquals("REBUILD_INDEX_IS_RUNNING", call("IndexService", "searchDocumentById", "['r1']").get("retCode"));
		result("addCommandQueue", "[{'indexCommandType':'REBUILDINDEX','documnetList':[{'id':'r2','name':'rebuilt','flag':'1'},{'id':'r3'}]}]");
		// After the end command, the status returns to AVAILABLE at 100 percent; r3 has no name,
		// so a search for rebuilt finds only r1 and r2.
		result("addCommandQueue", "[{'indexCommandType':'REBUILDINDEX_END'}]");
		await("getIndexStatus", "[]", "AVAILABLE");
		assertEquals(100, result("getRebuildIndexPercent", "[]"));
		assertEquals("[r1, r2]", ids(result("searchByKeywords", "['rebuilt',null,'+',0,10]")));

		result("addCommandQueue", "[{'indexCommandType':'ADDDOCUMENT','documnetList':[{'id':'a1','flag':'0'}]}]");
		result("addCommandQueue", "[{'indexCommandType':'DELETEDOCUMENT','documnetList':[{'id':'r1'}]}]");
		result("addCommandQueue", "[{'indexCommandType':'CLEANMANUALINDEX'}]");
		// The clean-manual command removes the flagged r2. Once r2 is gone, the earlier add and
		// delete are checked, relying on queued commands running in order.
		await("searchDocumentById", "['r2']", "null");
		assertNull(result("searchDocumentById", "['r1']"));
		assertEquals("a1", ((JSONObject) result("searchDocumentById", "['a1']")).get("id"));
		result("addCommandQueue", "[{'indexCommandType':'CLEANINDEX'}]");
		await("getIndexStatus", "[]", "EMPTY");

		// setReindexing alone blocks searches the same way, and false lets them through again.
		result("setReindexing", "[true]");
		assertEquals("REBUILD_INDEX_IS_RUNNING", call("IndexService", "presearch", "['a',null,'+']").get("retCode"));
		result("setReindexing", "[false]");
		result("presearch", "['a',null,'+']");
	}
}
