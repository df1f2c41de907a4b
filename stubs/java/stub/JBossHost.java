package stub;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;

import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.InstanceManager;
import org.h2.jdbcx.JdbcDataSource;
import org.jboss.util.naming.NonSerializableFactory;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jms.AtomikosConnectionFactoryBean;

import sun.misc.Signal;

import jp.co.evnotec.jboss.TestClientBean;
import jp.co.evnotec.jboss.TestServerBean;

/**
 * Stand-in for the two JBoss AS 5 nodes that host this project, in one JVM: node1 runs
 * ejb-client-ear (TestClientBean and the web module) and holds JmsXA and queue/testQueue, node2
 * runs ejb-server-ear (TestServerBean), and both have TestDS. Built on JNP naming, Atomikos
 * transactions, H2, ActiveMQ and embedded Tomcat; it is not JBoss and does only what these beans
 * and the servlet use.
 */
public class JBossHost {
	/**
	 * The transaction manager of both nodes, so that one transaction spans them.
	 */
	private static final UserTransactionManager tm = new UserTransactionManager();

	/**
	 * The @PreDestroy calls of the deployed beans.
	 */
	private static final List<Runnable> destroy = new ArrayList<Runnable>();

	/**
	 * What a bean's @Resource SessionContext answers; only getRollbackOnly is used.
	 */
	private static final SessionContext sessionContext = (SessionContext)Proxy.newProxyInstance(
			JBossHost.class.getClassLoader(), new Class<?>[] {SessionContext.class}, (proxy, m, args) -> {
				if (!m.getName().equals("getRollbackOnly")) {
					throw new UnsupportedOperationException(m.getName());
				}
				if (tm.getTransaction() == null) {
					throw new IllegalStateException("No transaction.");
				}
				return tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
			});

	/**
	 * Starts both nodes and serves until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		// Stopped by Ctrl-C or kill: @PreDestroy runs before the JVM's shutdown hooks close the log.
		for (String name : new String[] {"INT", "TERM"}) {
			Signal.handle(new Signal(name), signal -> {
				destroy.forEach(Runnable::run);
				System.exit(0);
			});
		}
		start().getServer().await();
	}

	/**
	 * Starts naming, TestDS, JMS, the two beans and the web module on port 8080, in that order.
	 */
	public static Tomcat start() throws Exception {
		// The JNDI properties of a JBoss server's jndi.properties.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		Context node1 = node("node1.example", 1098, true);
		Context node2 = node("node2.example", 1097, false);

		tm.init();
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:TestDS;DB_CLOSE_DELAY=-1");
		AtomikosDataSourceBean ds = new AtomikosDataSourceBean();
		ds.setUniqueResourceName("TestDS");
		ds.setXaDataSource(h2);
		try (Connection conn = ds.getConnection()) {
			conn.createStatement().execute("RUNSCRIPT FROM 'src/main/resources/schema.sql'");
		}
		bind(node1, "java:/TestDS", ds);

		BrokerService broker = new BrokerService();
		broker.setBrokerName("node1");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		AtomikosConnectionFactoryBean cf = new AtomikosConnectionFactoryBean();
		cf.setUniqueResourceName("JmsXA");
		cf.setXaConnectionFactory(new ActiveMQXAConnectionFactory("vm://node1?create=false"));
		bind(node1, "java:/JmsXA", cf);
		bind(node1, "queue/testQueue", new ActiveMQQueue("testQueue"));

		Object server = deploy(new TestServerBean());
		bind(node2, "ejb-server-ear/TestServerBean/remote", server);
		bind(node2, "ejb-server-ear/TestServerBean/local", server);
		Object client = deploy(new TestClientBean());
		bind(node1, "ejb-client-ear/TestClientBean/local", client);
		bind(node1, "TestClientBean", client);

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(8080);
		tomcat.getConnector();
		tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath()).setInstanceManager(new Injector());
		tomcat.start();
		return tomcat;
	}

	/**
	 * Starts one node's JNP naming service on port 1099 of host and answers a context on it.
	 */
	private static Context node(String host, int rmiPort, boolean global) throws Exception {
		NamingBeanImpl naming = new NamingBeanImpl();
		naming.setInstallGlobalService(global);
		naming.setUseGlobalService(global);
		naming.start();
		Main main = new Main();
		main.setNamingInfo(naming);
		main.setBindAddress(host);
		main.setPort(1099);
		main.setRmiBindAddress("127.0.0.1");
		main.setRmiPort(rmiPort);
		main.start();
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.PROVIDER_URL, "jnp://" + host + ":1099");
		return new InitialContext(env);
	}

	/**
	 * Binds what cannot be serialized; a lookup in this JVM answers the object itself.
	 */
	private static void bind(Context node, String name, Object target) throws NamingException {
		NonSerializableFactory.rebind(node, name, target, true);
	}

	/**
	 * Deploys a stateless bean as JBoss does: fills its @Resource fields, calls its @PostConstruct
	 * and, when the server stops, its @PreDestroy, and answers a view on which every business call
	 * runs in a transaction (REQUIRED).
	 */
	private static Object deploy(Object bean) throws Exception {
		inject(bean);
		for (Method m : bean.getClass().getMethods()) {
			if (m.isAnnotationPresent(PostConstruct.class)) {
				m.invoke(bean);
			}
			if (m.isAnnotationPresent(PreDestroy.class)) {
				destroy.add(() -> {
					try {
						m.invoke(bean);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				});
			}
		}
		return Proxy.newProxyInstance(bean.getClass().getClassLoader(), bean.getClass().getInterfaces(),
				(proxy, m, args) -> {
					boolean begun = tm.getTransaction() == null;
					if (begun) {
						tm.begin();
					}
					try {
						Object result = m.invoke(bean, args);
						if (begun) {
							tm.commit();
						}
						return result;
					} catch (InvocationTargetException e) {
						// A system exception: the whole transaction rolls back.
						if (begun) {
							tm.rollback();
						} else {
							tm.setRollbackOnly();
						}
						throw new EJBException((Exception)e.getCause());
					}
				});
	}

	/**
	 * Fills each @Resource field: a SessionContext, or else the JNDI lookup of its mappedName.
	 */
	private static Object inject(Object o) throws IllegalAccessException, NamingException {
		for (Field f : o.getClass().getDeclaredFields()) {
			Resource r = f.getAnnotation(Resource.class);
			if (r != null) {
				f.setAccessible(true);
				f.set(o, f.getType() == SessionContext.class ? sessionContext : new InitialContext().lookup(r.mappedName()));
			}
		}
		return o;
	}

	/**
	 * Creates the web module's servlets and JSPs with their @Resource fields filled.
	 */
	private static class Injector implements InstanceManager {
		public Object newInstance(Class<?> c) throws IllegalAccessException, InvocationTargetException,
				NamingException, InstantiationException, NoSuchMethodException {
			return inject(c.getConstructor().newInstance());
		}

		public Object newInstance(String name) throws IllegalAccessException, InvocationTargetException,
				NamingException, InstantiationException, ClassNotFoundException, NoSuchMethodException {
			return newInstance(name, getClass().getClassLoader());
		}

		public Object newInstance(String name, ClassLoader loader) throws IllegalAccessException,
				InvocationTargetException, NamingException, InstantiationException, ClassNotFoundException,
				NoSuchMethodException {
			return newInstance(loader.loadClass(name));
		}

		public void newInstance(Object o) throws IllegalAccessException, NamingException {
			inject(o);
		}

		public void destroyInstance(Object o) {
		}
	}
}
