/*
 * Local view of the client bean's execute, which TestServlet injects.
 */
package jp.co.evnotec.jboss;

import javax.ejb.Local;

@Local
public interface TestClientBeanLocal {
	void execute(boolean remoteError, boolean localError);
}
