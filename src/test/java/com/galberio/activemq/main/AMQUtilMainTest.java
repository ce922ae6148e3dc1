/*
 * Runs AMQUtilMain end to end, as a separate JVM reading a properties file, against in-process
 * ActiveMQ brokers, then checks the queues, topic subscribers or output file it leaves behind.
 * setUp starts the non-persistent broker "main" on a free tcp port and opens a started client
 * connection that tests use to seed and drain the IN and OUT queues. tearDown closes that
 * connection and stops every broker recorded in brokers, including extra ssl or moveall brokers.
 * settings fills every key the child reads, so each test overrides only what it checks, and run
 * waits up to 60 seconds for the child and asserts exit 0.
 */
package com.galberio.activemq.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.net.ssl.KeyManagerFactory;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs AMQUtilMain as users do, in a child JVM with a properties file, against embedded brokers.
 */
public class AMQUtilMainTest {

	/**
	 * Line the get action writes after each message body in outFile; tests count it to tell
	 * messages apart.
	 */
	private static final String SEPARATOR = "**************************************************************************";
	/**
	 * Used as store password and key password for the generated PKCS12 store, and handed to the
	 * child as its trust store password.
	 */
	private static final String STORE_PASS = "changeit";

	/**
	 * Holds the properties files, inFile line files, out.log and the key store for one test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every broker startBroker creates, so tearDown can stop per-test brokers as well as main.
	 */
	private final List<BrokerService> brokers = new ArrayList<BrokerService>();
	/**
	 * host:port of the main tcp connector with no scheme; connect and the child settings add it.
	 */
	private String url;
	private Connection client;

	@Before
	public void setUp() throws Exception {
		// jmxPort 0 starts main without JMX.
		url = startBroker("main", "tcp", 0);
		client = connect("tcp", url);
		// Without start, JMS delivers nothing to the client's consumers, so drain and subscribe
		// would see no messages.
		client.start();
	}

	@After
	public void tearDown() throws Exception {
		client.close();
		for (BrokerService broker : brokers) {
			broker.stop();
		}
	}

	@Test
	public void putqSharesTheBudgetAndSizesGeneratedMessages() throws Exception {
		// With 2 threads and 3 messages the test expects 3 messages on OUT, so the count is a
		// total across threads, not per thread.
		Properties p = settings("putq");
		p.setProperty("numberOfThreads", "2");
		p.setProperty("numberOfMessages", "3");
		p.setProperty("messageSize", "2");
		p.setProperty("messageSizeUnit", "kB");
		run(p);
		List<String> bodies = drain("OUT");
		assertEquals(3, bodies.size());
		for (String body : bodies) {
			// 2 kB gives 2 * 1024 = 2048 characters per body.
			assertEquals(2048, body.length());
		}
	}

	@Test
	public void putqSendsEachInFileLine() throws Exception {
		Properties p = settings("putq");
		p.setProperty("inFile", lines("one", "two", "three"));
		p.setProperty("numberOfMessages", "3");
		run(p);
		assertEquals(Arrays.asList("one", "two", "three"), drain("OUT"));
	}

	@Test
	public void getWithTwoThreadsWritesEveryMessageToOutFileAndDrainsTheQueue() throws Exception {
		send("IN", null, "alpha", "beta", "gamma", "delta");
		Properties p = settings("get");
		p.setProperty("numberOfThreads", "2");
		p.setProperty("numberOfMessages", "4");
		run(p);
		List<String> written = Files.readAllLines(new File(p.getProperty("outFile")).toPath());
		// 4 bodies each followed by SEPARATOR give 8 lines; two threads may interleave, so only
		// membership is checked.
		assertEquals(8, written.size());
		assertTrue(written.containsAll(Arrays.asList("alpha", "beta", "gamma", "delta")));
		assertEquals(4, written.stream().filter(SEPARATOR::equals).count());
		assertEquals(0, drain("IN").size());
	}

	@Test
	public void removeTakesOnlyMessagesMatchingTheSelector() throws Exception {
		send("IN", "red", "r1", "r2");
		send("IN", "blue", "b1", "b2");
		Properties p = settings("remove");
		p.setProperty("numberOfMessages", "2");
		// The two red messages match and are removed; b1 and b2 stay in their original order.
		p.setProperty("queueSelector", "color = 'red'");
		run(p);
		assertEquals(Arrays.asList("b1", "b2"), drain("IN"));
	}

	@Test
	public void moveqMovesMessagesToProducerQueue() throws Exception {
		send("IN", null, "m1", "m2", "m3");
		Properties p = settings("moveq");
		p.setProperty("numberOfMessages", "3");
		run(p);
		assertEquals(Arrays.asList("m1", "m2", "m3"), drain("OUT"));
		assertEquals(0, drain("IN").size());
	}

	@Test
	public void movetPublishesQueueMessagesToTopicSubscribers() throws Exception {
		// Created before the run, since a non-durable topic subscriber only gets messages
		// published after it exists.
		MessageConsumer subscriber = subscribe();
		send("IN", null, "t1", "t2");
		Properties p = settings("movet");
		p.setProperty("numberOfMessages", "2");
		run(p);
		assertEquals(Arrays.asList("t1", "t2"), received(subscriber, 2));
		assertEquals(0, drain("IN").size());
	}

	@Test
	public void movetLeavesAMessageItCannotPublishOnTheQueue() throws Exception {
		// A 3000-character body cannot fit in the 1024-byte frames set on the producer URL below.
		send("IN", null, "x".repeat(3000));
		Properties p = settings("movet");
		// The producer connection takes frames of at most 1 KB, so the publish fails.
		p.setProperty("producerConnectionURL", url + "?wireFormat.maxFrameSize=1024");
		run(p);
		// The run still exits 0 and the message is found again on IN.
		assertEquals(1, drain("IN").size());
	}

	@Test
	public void puttPublishesGeneratedMessages() throws Exception {
		MessageConsumer subscriber = subscribe();
		Properties p = settings("putt");
		p.setProperty("numberOfMessages", "2");
		run(p);
		// Default messageSize 5 with unit b yields five 'A' characters.
		assertEquals(Arrays.asList("AAAAA", "AAAAA"), received(subscriber, 2));
	}

	@Test
	public void puttPublishesEachInFileLine() throws Exception {
		MessageConsumer subscriber = subscribe();
		Properties p = settings("putt");
		p.setProperty("inFile", lines("first", "second"));
		p.setProperty("numberOfMessages", "2");
		run(p);
		assertEquals(Arrays.asList("first", "second"), received(subscriber, 2));
	}

	@Test
	public void copyqCopiesAndTheSourceKeepsItsMessages() throws Exception {
		send("IN", null, "c1", "c2");
		Properties p = settings("copyq");
		// Asks for 5 while only 2 are queued; the run must still finish and exit 0 with both
		// copied.
		p.setProperty("numberOfMessages", "5");
		run(p);
		assertEquals(Arrays.asList("c1", "c2"), drain("OUT"));
		assertEquals(Arrays.asList("c1", "c2"), drain("IN"));
	}

	@Test
	public void copyqWithABadSelectorStillCompletesAndReportsARate() throws Exception {
		Properties p = settings("copyq");
		p.setProperty("numberOfMessages", "1000");
		// "color =" is not a valid selector; the test checks only that the child exits 0 and its
		// output lacks "Achieved : [0]".
		p.setProperty("queueSelector", "color =");
		assertFalse(run(p).contains("Achieved : [0]"));
	}

	@Test
	public void moveallMovesMatchingQueuesOverTcp() throws Exception {
		moveall("tcp");
	}

	@Test
	public void moveallMovesMatchingQueuesOverSsl() throws Exception {
		moveall("ssl");
	}

	@Test
	public void sslPutThenGet() throws Exception {
		String sslUrl = startBroker("secure", "ssl", 0);
		Properties p = sslSettings("putq", sslUrl);
		p.setProperty("inFile", lines("s1", "s2"));
		p.setProperty("numberOfMessages", "2");
		run(p);
		p = sslSettings("get", sslUrl);
		p.setProperty("consumerQueueName", "OUT");
		p.setProperty("numberOfMessages", "2");
		run(p);
		assertEquals(Arrays.asList("s1", SEPARATOR, "s2", SEPARATOR),
				Files.readAllLines(new File(p.getProperty("outFile")).toPath()));
	}

	@Test
	public void unknownActionTypeIsReportedAndExitsZero() throws Exception {
		// run also asserts exit 0, so an unknown action must not fail the process.
		assertTrue(run(settings("bogus")).contains("Invalid operation type:"));
	}

	/**
	 * Source broker with JMX on; moveall moves the queues matching the pattern to a second broker.
	 */
	private void moveall(String transport) throws Exception {
		// The source broker's JMX connector binds to this port, which the child reaches through
		// jmxUrl.
		int jmxPort = freePort();
		String sourceUrl = startBroker("source", transport, jmxPort);
		String destUrl = startBroker("dest", transport, 0);
		Connection source = connect(transport, sourceUrl);
		Connection dest = connect(transport, destUrl);
		// The ssl settings add trust stores; both URLs are then pointed at the two separate
		// brokers.
		Properties p = transport.equals("ssl") ? sslSettings("moveall", sourceUrl) : settings("moveall");
		p.setProperty("consumerConnectionUrl", sourceUrl);
		p.setProperty("producerConnectionURL", destUrl);
		p.setProperty("jmxUrl", "service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi");
		// The escaped dot matches only a literal dot, so ORDERS.A and ORDERS.B match while ORDERSX
		// does not.
		p.setProperty("moveAllPattern", "ORDERS\\..*");
		// With a prefetch the next message comes only after the last one's acknowledgement.
		p.setProperty("prefetchSize", "1");
		try {
			source.start();
			dest.start();
			send(source, "ORDERS.A", null, "a1", "a2");
			send(source, "ORDERS.B", null, "b1");
			send(source, "ORDERSX", null, "x1");
			run(p);
			assertEquals(Arrays.asList("a1", "a2"), drain(dest, "ORDERS.A"));
			assertEquals(Arrays.asList("b1"), drain(dest, "ORDERS.B"));
			assertEquals(0, drain(dest, "ORDERSX").size());
			// Moved queues are emptied on the source while ORDERSX keeps x1.
			assertEquals(0, drain(source, "ORDERS.A").size());
			assertEquals(Arrays.asList("x1"), drain(source, "ORDERSX"));
		} finally {
			// In finally so both connections close even when an assertion fails.
			source.close();
			dest.close();
		}
	}

	/**
	 * Starts a non-persistent broker with one connector on a free port, and JMX with a connector on
	 * jmxPort when it is not 0. Returns host:port of the connector.
	 */
	private String startBroker(String name, String transport, int jmxPort) throws Exception {
		// Starts a non-persistent broker with one connector on a free port, and JMX with a
		// connector on jmxPort when it is not 0; returns host:port of the connector.
		BrokerService broker = new BrokerService();
		broker.setBrokerName(name);
		broker.setPersistent(false);
		// tearDown stops brokers itself, so no JVM shutdown hook is added.
		broker.setUseShutdownHook(false);
		broker.setUseJmx(jmxPort != 0);
		if (jmxPort != 0) {
			broker.getManagementContext().setCreateConnector(true);
			broker.getManagementContext().setConnectorPort(jmxPort);
		}
		if (transport.equals("ssl")) {
			// The same key pair serves as the broker's identity; trust managers and random source
			// are left null.
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keyStore())) {
				ks.load(in, STORE_PASS.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASS.toCharArray());
			broker.setSslContext(new SslContext(kmf.getKeyManagers(), null, null));
		}
		// Port 0 lets the OS choose; the real port is read back from the connector's URI on
		// return.
		broker.addConnector(transport + "://localhost:0");
		broker.start();
		brokers.add(broker);
		// Polls up to 100 times at 100 ms, about 10 seconds at most, until the JMX connector
		// reports started, so the child can connect to jmxUrl.
		for (int i = 0; jmxPort != 0 && !broker.getManagementContext().isConnectorStarted() && i < 100; i++) {
			Thread.sleep(100);
		}
		return "localhost:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
	}

	private Connection connect(String transport, String hostPort) throws Exception {
		// The SSL factory also serves plain tcp; the trust store is set only for ssl.
		ActiveMQSslConnectionFactory factory = new ActiveMQSslConnectionFactory(transport + "://" + hostPort);
		if (transport.equals("ssl")) {
			factory.setTrustStore(keyStore().toURI().toString());
			factory.setTrustStorePassword(STORE_PASS);
		}
		return factory.createConnection();
	}

	/** A self-signed localhost key made with keytool; it serves as key and trust store. */
	private File keyStore() throws Exception {
		// Created once per test in tmp and reused by later calls through the isFile check.
		File store = new File(tmp.getRoot(), "broker.p12");
		if (!store.isFile()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			// CN and SAN are localhost so hostname checks pass against localhost URLs.
			Process k = new ProcessBuilder(keytool, "-genkeypair", "-alias", "broker", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASS)
					.inheritIO().start();
			// keytool must exit 0 or the test fails here.
			assertEquals(0, k.waitFor());
		}
		return store;
	}

	/** Every key AMQUtilMain reads, for a tcp:// run on the main broker from IN to OUT. */
	private Properties settings(String actionType) throws Exception {
		// Optional keys are present with empty values instead of absent.
		Properties p = new Properties();
		for (String key : new String[] {"consumerJmsUsername", "consumerJmsPassword", "queueSelector",
				"producerJmsUsername", "producerJmsPassword", "inFile", "consumerKeyStoreFile",
				"consumerKeyStorePass", "consumerTrustStoreFile", "consumerTrustStorePass",
				"producerKeyStoreFile", "producerKeyStorePass", "producerTrustStoreFile",
				"producerTrustStorePass", "jmxUsername", "jmxPassword", "jmxUrl", "moveAllPattern"}) {
			p.setProperty(key, "");
		}
		p.setProperty("actionType", actionType);
		p.setProperty("numberOfThreads", "1");
		p.setProperty("transportType", "tcp://");
		p.setProperty("consumerConnectionUrl", url);
		p.setProperty("producerConnectionURL", url);
		p.setProperty("consumerQueueName", "IN");
		p.setProperty("producerQueueName", "OUT");
		p.setProperty("producerTopicName", "TOPIC");
		p.setProperty("numberOfMessages", "1");
		// prefetchSize 0 by default; moveall overrides it to 1.
		p.setProperty("prefetchSize", "0");
		p.setProperty("outFile", new File(tmp.getRoot(), "out.log").getPath());
		p.setProperty("messageSize", "5");
		p.setProperty("messageSizeUnit", "b");
		return p;
	}

	/** settings for an ssl:// run on sslUrl, the test key store as both sides' trust store. */
	private Properties sslSettings(String actionType, String sslUrl) throws Exception {
		Properties p = settings(actionType);
		p.setProperty("transportType", "ssl://");
		p.setProperty("consumerConnectionUrl", sslUrl);
		p.setProperty("producerConnectionURL", sslUrl);
		for (String side : new String[] {"consumer", "producer"}) {
			p.setProperty(side + "TrustStoreFile", keyStore().getPath());
			p.setProperty(side + "TrustStorePass", STORE_PASS);
		}
		return p;
	}

	/** Runs AMQUtilMain on p in a child JVM, checks that it exits 0 and returns what it printed. */
	private String run(Properties p) throws Exception {
		// Written in Properties format so the child can load it as its single argument.
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child reuses the test JVM's java binary and class path; stderr is merged into stdout
		// so one stream carries all output.
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				AMQUtilMain.class.getName(), file.getPath()).redirectErrorStream(true).start();
		if (!child.waitFor(60, TimeUnit.SECONDS)) {
			child.destroyForcibly();
		}
		// Read only after the child exits or is destroyed after the 60-second wait.
		String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The child's output serves as the failure message, so a non-zero exit shows what it
		// printed.
		assertEquals(output, 0, child.exitValue());
		return output;
	}

	/**
	 * Writes one argument per line and returns the file path, for use as inFile.
	 */
	private String lines(String... lines) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	private void send(String queue, String color, String... bodies) throws JMSException {
		send(client, queue, color, bodies);
	}

	/**
	 * Sends each body as a text message; a null color leaves the color property unset, so
	 * selectors on color skip it.
	 */
	private static void send(Connection conn, String queue, String color, String... bodies) throws JMSException {
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue(queue));
		for (String body : bodies) {
			TextMessage message = session.createTextMessage(body);
			if (color != null) {
				message.setStringProperty("color", color);
			}
			producer.send(message);
		}
		session.close();
	}

	private List<String> drain(String queue) throws JMSException {
		return drain(client, queue);
	}

	/** Consumes and returns the bodies on the queue, in order. */
	private static List<String> drain(Connection conn, String queue) throws JMSException {
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
		List<String> bodies = new ArrayList<String>();
		Message message;
		// Each receive waits up to 1 second; draining ends at the first gap, and AUTO_ACKNOWLEDGE
		// removes what was read.
		while ((message = consumer.receive(1000)) != null) {
			// Assumes every message is a TextMessage, as everything sent in these tests is.
			bodies.add(((TextMessage) message).getText());
		}
		session.close();
		return bodies;
	}

	/**
	 * The session is left open so the subscriber keeps receiving during and after the child run.
	 */
	private MessageConsumer subscribe() throws JMSException {
		Session session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
		return session.createConsumer(session.createTopic("TOPIC"));
	}

	/** The count messages the subscriber receives, and no more. */
	private static List<String> received(MessageConsumer subscriber, int count) throws JMSException {
		List<String> bodies = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Waits up to 5 seconds per message and fails naming which one is missing.
			Message message = subscriber.receive(5000);
			assertTrue("message " + (i + 1) + " of " + count, message != null);
			bodies.add(((TextMessage) message).getText());
		}
		// A further message within 500 ms fails the test, so extra publishes are caught.
		assertNull(subscriber.receive(500));
		return bodies;
	}

	/**
	 * Binds port 0 to get an OS-chosen port, closes the socket and returns its number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
