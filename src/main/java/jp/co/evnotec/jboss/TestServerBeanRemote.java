/*
 * Remote view that TestClientBean looks up and calls on the second node.
 */
package jp.co.evnotec.jboss;

import javax.ejb.Remote;

@Remote
public interface TestServerBeanRemote {
	void execute(boolean remoteError);
}
