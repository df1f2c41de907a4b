/*
 * Drives the test from one URL, where request parameters choose between running the client bean,
 * deleting every table row, or listing the rows. An execute request calls TestClientBean with
 * flags set by whether parameters are present and replies with plain text. A delete request clears
 * the table and redirects back. Any other request loads the rows into a request attribute and
 * forwards to a JSP.
 */
package jp.co.evnotec.jboss;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class TestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// サーブレット開始
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Only whether a parameter is present matters, and execute wins when both are given:
		// ?execute=1&delete=1 runs the bean and deletes nothing.
		if (request.getParameter("execute") != null) {
			// 実行要求

			// エラー指定の有無
			boolean remoteError = request.getParameter("remoteError") != null;
			// For example, ?execute=1&localError=1 gives localError true and remoteError false.
			boolean localError = request.getParameter("localError") != null;
			// クライアントBeanを実行
			testClientBean.execute(remoteError, localError);

			// Reached only if execute returned normally; a thrown RuntimeException leaves service
			// without printing success.
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print("success");
			out.flush();
		} else if (request.getParameter("delete") != null) {
			// 削除要求
			deleteData();
			// 再表示するため
			response.sendRedirect(request.getContextPath() + "/test");
		} else {
			// JSPを表示
			loadData(request);
			getServletContext().getRequestDispatcher("/WEB-INF/execute.jsp").forward(request, response);
		}
	}

	private void deleteData() {
		Connection conn = null;
		try {
			conn = ds.getConnection();
			// Autocommit makes the delete take effect without a surrounding transaction.
			conn.setAutoCommit(true);
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("delete from xa_test_table");
			conn.close();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	private void loadData(HttpServletRequest request) {
		Connection conn = null;
		try {
			conn = ds.getConnection();
			conn.setAutoCommit(true);
			Statement stmt = conn.createStatement();
			// Rows are ordered by id, and each column is read as a string into a map keyed by
			// column name; the JSP receives the list as the attribute data.
			ResultSet rs = stmt.executeQuery("select id, uid, val from xa_test_table order by id");
			List<Map> data = new ArrayList<Map>();
			while (rs.next()) {
				Map row = new HashMap();
				row.put("id", rs.getString("id"));
				row.put("uid", rs.getString("uid"));
				row.put("val", rs.getString("val"));
				data.add(row);
			}
			request.setAttribute("data", data);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The client bean is injected through its local JNDI name.
	 */
	@Resource(mappedName = "ejb-client-ear/TestClientBean/local")
	protected TestClientBeanLocal testClientBean;

	@Resource(mappedName = "java:/TestDS")
	protected DataSource ds;
}
