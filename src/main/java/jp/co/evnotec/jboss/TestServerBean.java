/*
 * Inserts a second row through the same TestDS data source, then optionally fails, serving as the
 * remote side that TestClientBean calls. The insert runs first and the remoteError check last, so
 * a forced failure always follows a completed insert. The injected SessionContext is used only to
 * log whether the current transaction is already marked rollback-only.
 */
package jp.co.evnotec.jboss;

import java.sql.Connection;
import java.sql.Statement;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.jboss.logging.Logger;

@Stateless(name="TestServerBean")
public class TestServerBean implements TestServerBeanRemote, TestServerBeanLocal {
	// debug log
	private static final Logger log = Logger.getLogger(TestServerBean.class);
	/**
	 * SessionContext Bean.
	 */
	@Resource
	SessionContext ctx;

	/* (非 Javadoc)
	 * @see jp.co.evnotec.jboss.TestServerBeanRemote#execute(boolean)
	 */
	@Override
	public void execute(boolean remoteError) {

		// データ更新
		try {
			Connection conn = null;
			Statement stmt = null;
			try {
				conn = ds.getConnection();
				stmt = conn.createStatement();
				int result = stmt.executeUpdate("INSERT INTO xa_test_table (uid, val) VALUES (2, 'bbb')");
				log.info("Alex::K " + result + "rows inserted.");
				// This only logs the transaction state and does not change what the method does.
				if (ctx.getRollbackOnly()) {
					log.info("AlexK::TXN rollbackonly");
				} else {
					log.info("AlexK::TXN ready to commit.");
				}
			} finally {
				if (stmt != null) {
					stmt.close();
					log.info("Statement closed.");
				}
				if (conn != null) {
					conn.close();
					log.info("SQL connection closed.");
				}
			}
		} catch (Exception ex) {
			log.error("Got exception when excuting SQL statement.", ex);
			throw new RuntimeException(ex);
		}

		if (remoteError) {
			// rollbackのテストのためにわざとエラー
			throw new RuntimeException("Exception occured after a record insertion in the remote EJB.");
		}
	}

	/**
	 * DataSource Bean
	 */
	@Resource(mappedName = "java:/TestDS")
	protected DataSource ds;
}
