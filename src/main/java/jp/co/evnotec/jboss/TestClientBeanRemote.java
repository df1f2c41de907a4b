/*
 * Remote view declaring the same execute as the local one.
 */
package jp.co.evnotec.jboss;

import javax.ejb.Remote;

@Remote
public interface TestClientBeanRemote {
	void execute(boolean remoteError, boolean localError);
}
