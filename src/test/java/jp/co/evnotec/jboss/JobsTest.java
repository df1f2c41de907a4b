/*
 * Integration tests that start the in-process host once, then drive each job either over HTTP on
 * localhost:8080 or through JNP lookups on node1 and node2. Each test checks its outcome by
 * reading xa_test_table directly through TestDS and by draining testQueue. Before each test the
 * table is emptied and the queue drained, so every test starts with no rows and no messages. Rows
 * from the page and from the table are both rendered as "uid val" in list form, so they can be
 * compared with the same expected strings.
 */
package jp.co.evnotec.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.JBossHost;

/**
 * One test for each job, against the started host stand-in: over HTTP as a user, or through JNP as
 * a caller.
 */
public class JobsTest {
	/**
	 * Looked up once after the host starts, and shared by clear and rows.
	 */
	private static DataSource ds;

	@BeforeClass
	public static void startHost() throws Exception {
		// start sets the JNDI system properties and binds java:/TestDS, so the lookup with a
		// default InitialContext must follow it.
		JBossHost.start();
		ds = (DataSource)new InitialContext().lookup("java:/TestDS");
	}

	@Before
	public void clear() throws Exception {
		try (Connection conn = ds.getConnection()) {
			conn.createStatement().executeUpdate("delete from xa_test_table");
		}
		// Draining discards messages left by an earlier test; the returned list is ignored.
		messages();
	}

	@Test
	public void pageListsTheRowsInIdOrder() throws Exception {
		// getResponseCode on the next line is what sends the request; openConnection alone sends
		// nothing.
		assertEquals("[]", page());
		get("?execute").getResponseCode();
		assertEquals("[1 aaa, 2 bbb]", page());
	}

	@Test
	public void executeCommitsBothRowsAndTheMessage() throws Exception {
		HttpURLConnection c = get("?execute=0");
		assertEquals("success", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(c.getContentType().startsWith("text/plain"));
		assertEquals("[1 aaa, 2 bbb]", rows());
		assertEquals("[Text Message.|stringValue|123.456|Double]", messages().toString());
	}

	@Test
	public void remoteOrLocalErrorRollsBackTheWholeCall() throws Exception {
		// Each flag makes the call end in 500, and neither the rows nor the message may remain, so
		// one transaction covers the database and the queue.
		for (String flag : new String[] {"&remoteError", "&localError=false"}) {
			assertEquals(500, get("?execute" + flag).getResponseCode());
			assertEquals("[]", rows());
			assertEquals("[]", messages().toString());
		}
	}

	@Test
	public void deleteEmptiesTheTableAndRedirects() throws Exception {
		get("?execute").getResponseCode();
		HttpURLConnection c = get("?delete");
		assertEquals(302, c.getResponseCode());
		assertEquals("/test", c.getHeaderField("Location"));
		assertEquals("[]", rows());
	}

	@Test
	public void clientBeanRemoteViewExecutes() throws Exception {
		((TestClientBeanRemote)node(1).lookup("TestClientBean")).execute(false, false);
		assertEquals("[1 aaa, 2 bbb]", rows());
		assertEquals(1, messages().size());
	}

	@Test
	public void serverBeanViewsInsertInTheirOwnTransaction() throws Exception {
		((TestServerBeanRemote)node(2).lookup("ejb-server-ear/TestServerBean/remote")).execute(false);
		assertEquals("[2 bbb]", rows());
		try {
			((TestServerBeanLocal)node(2).lookup("ejb-server-ear/TestServerBean/local")).execute(true);
			fail();
		} catch (EJBException expected) {
		}
		// The failed local call must leave the remote call's row alone and add none of its own.
		assertEquals("[2 bbb]", rows());
	}

	private static HttpURLConnection get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:8080/test" + query).openConnection();
		// Redirects are not followed, so that delete's 302 and its Location header can be
		// asserted.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	/**
	 * The rows that the page shows, as uid and val.
	 */
	private static String page() throws Exception {
		String html = new String(get("").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The first cell is skipped, so "<td>5</td><td>1</td><td>aaa</td>" yields "1 aaa", the
		// same form that rows() builds.
		Matcher m = Pattern.compile("<td>\\d+</td><td>(\\d+)</td><td>(\\w+)</td>").matcher(html);
		List<String> rows = new ArrayList<String>();
		while (m.find()) {
			rows.add(m.group(1) + " " + m.group(2));
		}
		return rows.toString();
	}

	private static String rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = ds.getConnection()) {
			// Ordered by id, the same order that the page is expected to show.
			ResultSet rs = conn.createStatement().executeQuery("select uid, val from xa_test_table order by id");
			while (rs.next()) {
				rows.add(rs.getInt(1) + " " + rs.getString(2));
			}
		}
		return rows.toString();
	}

	/**
	 * Takes every message off testQueue.
	 */
	private static List<String> messages() throws Exception {
		// create=false connects to the broker named node1 that the host already runs, instead of
		// starting a new one.
		javax.jms.Connection conn = new ActiveMQConnectionFactory("vm://node1?create=false").createConnection();
		conn.start();
		MessageConsumer consumer = conn.createSession(false, Session.AUTO_ACKNOWLEDGE)
				.createConsumer(new ActiveMQQueue("testQueue"));
		List<String> messages = new ArrayList<String>();
		// Each receive waits up to 500 ms, and a null ends the loop, so every call takes at least
		// that long.
		for (Message m; (m = consumer.receive(500)) != null;) {
			// The class name is recorded so that a test can check the property's type, as in
			// "123.456|Double".
			Object number = m.getObjectProperty("objectkey");
			messages.add(((TextMessage)m).getText() + "|" + m.getStringProperty("stringkey") + "|" + number + "|"
					+ number.getClass().getSimpleName());
		}
		conn.close();
		return messages;
	}

	private static Context node(int n) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		// Each node's JNP service listens on port 1099 of its own host name.
		env.put(Context.PROVIDER_URL, "jnp://node" + n + ".example:1099");
		return new InitialContext(env);
	}
}
