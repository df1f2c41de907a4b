/*
 * Local view of the server bean's single execute operation.
 */
package jp.co.evnotec.jboss;

import javax.ejb.Local;

@Local
public interface TestServerBeanLocal {
	void execute(boolean remoteError);
}
