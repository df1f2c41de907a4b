/*
 * Inserts a row through the TestDS data source, sends a text message to a queue looked up over
 * JNDI on the first node, then calls the server bean's execute on the second node, in that fixed
 * order. Each stage wraps any failure in a RuntimeException, so a later stage runs only when the
 * earlier ones succeeded. The two flags carry forced failures: remoteError is passed to the server
 * bean, and localError is thrown here after the remote call returns. Each stage closes what it
 * opened in a finally block before the next stage starts.
 */
package jp.co.evnotec.jboss;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.jboss.logging.Logger;

@Stateless(mappedName = "TestClientBean")
public class TestClientBean implements TestClientBeanRemote, TestClientBeanLocal {
	// debug log
	private static final Logger log = Logger.getLogger(TestClientBean.class);

	/**
	 * Provider URL for the naming context of the JMS stage; NODE_TWO serves the remote bean
	 * lookup.
	 */
	private final String NODE_ONE = "jnp://node1.example:1099";
	private final String NODE_TWO = "jnp://node2.example:1099";

	/**
	 * ライフサイクルイベント
	 */
	@PostConstruct
	public void init() {
		log.info("AlexK::Post construct method.");
	}

	@PreDestroy
	public void destroy() {
		log.info("AlexK::Predestroy method.");
	}

	/* (非 Javadoc)
	 * @see jp.co.evnotec.jboss.TestClientBeanLocal#execute(boolean, boolean)
	 */
	@Override
	public void execute(boolean remoteError, boolean localError) {
		// SQL操作１
		try {
			Connection conn = null;
			Statement stmt = null;
			try {
				// ds is injected by the container from java:/TestDS, the same name the server bean
				// and the servlet use.
				conn = ds.getConnection();
				stmt = conn.createStatement();
				int result = stmt.executeUpdate("INSERT INTO xa_test_table (uid, val) VALUES (1, 'aaa')");
				log.info("AlexK:: " + result + " - rows incerted.");
			} finally {
				// Each close is guarded because getConnection or createStatement may have thrown
				// and left the variable null; the statement is closed before its connection.
				if (stmt != null) {
					stmt.close();
					log.info("AlexK::SQL statement closed.");
				}
				if (conn != null) {
					conn.close();
					log.info("AlexK::SQL connection closed.");
				}
			}
		} catch (Exception ex) {
			log.error("Got exception in SQL statements.", ex);
			// Rethrowing unchecked ends execute here, so after a failed insert no message is sent
			// and no remote call is made.
			throw new RuntimeException(ex);
		}

		log.info("AlexK::Trying to send a JMS message.");

		// JMSメッセージの送信
		javax.jms.Connection jmsConn = null;
		InitialContext localContext = null;
		try {
			Hashtable<String, String> p = new Hashtable<String, String>();
			p.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
			p.put(Context.PROVIDER_URL, NODE_ONE);
			localContext = new InitialContext(p);
			// The factory and the queue both come from the context built above, so both are
			// resolved by the first node's naming service.
			ConnectionFactory cf = (ConnectionFactory)localContext.lookup("java:/JmsXA");
			Destination dest = (Destination)localContext.lookup("/queue/testQueue");

			jmsConn = cf.createConnection();
			jmsConn.start();
			// A transacted session is requested; JMS ignores the second argument when the first is
			// true.
			Session ss = jmsConn.createSession(true, Session.SESSION_TRANSACTED);
			MessageProducer mp = ss.createProducer(dest);

			TextMessage msg = ss.createTextMessage();
			msg.setText("Text Message.");
			msg.setStringProperty("stringkey", "stringValue");
			msg.setObjectProperty("objectkey", new Double(123.456));
			mp.send(msg);
			log.info("AlexK::Message sent.");
		} catch (Exception ex) {
			log.error("AlexK::Got exception in JMS statements.", ex);
			throw new RuntimeException(ex);
		} finally {
			// The JMS connection is closed before the naming context; a failure to close is logged
			// and does not replace an exception already thrown.
			try {
				if (jmsConn != null) {
					jmsConn.close();
				}
			} catch (JMSException e) {
				log.error("Got JMS exception.", e);
			}
			if (localContext != null) {
				try {
					localContext.close();
				} catch (NamingException ex) {
				}
			}
		}

		log.info("AlexK::Calling remote bean.");

		// リモートBean呼び出し
		InitialContext remoteContext = null;
		try {
			Hashtable<String, String> p = new Hashtable<String, String>();
			p.put(Context.PROVIDER_URL, NODE_TWO);
			// This context uses a different factory class from the JMS stage and adds URL package
			// prefixes.
			p.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.NamingContextFactory");
			p.put(Context.URL_PKG_PREFIXES,"org.jboss.naming.client:org.jnp.interfaces");
			remoteContext = new InitialContext(p);

			TestServerBeanRemote testServerBean = (TestServerBeanRemote)remoteContext.lookup("ejb-server-ear/TestServerBean/remote");
			// remoteError is passed on unchanged; if the server bean throws, the exception is
			// wrapped below and localError is never checked.
			testServerBean.execute(remoteError);
			log.info("AlexK::Remote method called.");
		} catch (Exception ex) {
			log.error("Got exception during remote method call.", ex);
			throw new RuntimeException(ex);
		} finally {
			if (remoteContext != null) {
				try {
					remoteContext.close();
				} catch (NamingException ex) {
				}
			}
		}

		// Reached only after all three stages completed, so the local insert, the message and the
		// remote insert have all run before this failure.
		if (localError) {
			// rollbackのテストのためにわざとエラー
			throw new RuntimeException("Exception occured after the remote EJB invocation.");
		}
	}

	/**
	 * DataSource Bean
	 */
	@Resource(mappedName = "java:/TestDS")
	protected DataSource ds;
}
