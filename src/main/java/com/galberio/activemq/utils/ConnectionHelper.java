package com.galberio.activemq.utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQPrefetchPolicy;
import org.apache.activemq.ActiveMQSslConnectionFactory;

/**
 * Static helpers for broker and JMX connections. Setup failures print the error and exit the JVM
 * with status 1 rather than return.
 */
public class ConnectionHelper {
	
	private ConnectionHelper() {		
	}
	
	/**
	 * Creates, initializes, and returns an ActiveMQ connection
	 * @param connectionURL, e.g., tcp://localhost:61616 or failover:(tcp://localhost:0).
	 * @param jmsUsername, optional, 
	 * @param jmsPassword, optional, 
	 * @param prefetchSize, mandatory, 0, 1, 10, etc....
	 * @return initialized ActiveMQConnection
	 */
	public static Connection getTCPConnection(String connectionURL, String jmsUsername, String jmsPassword, int prefetchSize) {
		Connection connection = null;
	    try {
	    	ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(connectionURL);
	        ActiveMQPrefetchPolicy prefetchPolicy = new ActiveMQPrefetchPolicy();
	        // setAll applies the same prefetch to every consumer kind. With 0, consumers fetch
	        // messages one at a time on demand.
	        prefetchPolicy.setAll(prefetchSize);
	        
	        connectionFactory.setPrefetchPolicy(prefetchPolicy);
	        connection = connectionFactory.createConnection(jmsUsername, jmsPassword);
	    }
	    catch (JMSException e) {
	      System.out.println(e.getMessage());
	      e.printStackTrace();
	      System.exit(1);
	    }
	    
	    return connection;
	}
	
	/**
	 * Creates, initializes, and returns an SSL ActiveMQ connection
	 * @param connectionURL, e.g., ssl://localhost:61616 or failover:(ssl://localhost:0).
	 * @param jmsUsername, optional, 
	 * @param jmsPassword, optional, 
	 * @param prefetchSize, mandatory, 0, 1, 10, etc....
	 * @param trustStoreFile, path to trust store file, used only if it is an existing file.
	 * @param trustStorePass, trust store password.
	 * @param keyStoreFile, path to key store file, used only if it is an existing file.
	 * @param keyStorePass, key store file password.
	 * @return initialized ActiveMQConnection
	 */
	public static Connection getSSLConnection(String connectionURL, String jmsUsername, String jmsPassword, int prefetchSize, 
			String trustStoreFile, String trustStorePass, String keyStoreFile, String keyStorePass) {
		Connection connection = null;
		try {
			ActiveMQSslConnectionFactory connectionFactory = new ActiveMQSslConnectionFactory(connectionURL);
	        ActiveMQPrefetchPolicy prefetchPolicy = new ActiveMQPrefetchPolicy();
	        prefetchPolicy.setAll(prefetchSize);	        
	        connectionFactory.setPrefetchPolicy(prefetchPolicy);
	        
	        // A null path throws NullPointerException here, which the catch below turns into an
	        // exit.
	        File trustStore = new File(trustStoreFile);
	        // A missing path or a directory is skipped, leaving the factory's own trust settings
	        // in place.
	        if (trustStore.isFile()) {
	        	// The factory takes a location string, so the path is passed as a file: URI.
	        	connectionFactory.setTrustStore(trustStore.toURI().toString());
	        	connectionFactory.setTrustStorePassword(trustStorePass);
	        }
	        File keyStore = new File(keyStoreFile);
	        if (keyStore.isFile()) {
	        	connectionFactory.setKeyStore(keyStore.toURI().toString());
	        	connectionFactory.setKeyStorePassword(keyStorePass);
	        }
	        
	        connection = connectionFactory.createConnection(jmsUsername, jmsPassword);
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		
		return connection;
	}

	/**
	 * Starts ActiveMQ connection
	 * @param connection
	 * @return, true on success, false otherwise
	 */
	public static boolean startConnection(Connection connection) {
		// A null connection is reported as success and nothing is started.
		if (null != connection) {
	    	try {
	    		connection.start();
	    	}
	    	catch (JMSException e) {
	    		System.out.println(e.getMessage());
	    		e.printStackTrace();
	    		System.exit(1);
	    		return false;
	    	}
    	}
		return true;
	}

	/**
	 * Stops ActiveMQ connection
	 * @param connection
	 * @return, true on success, false otherwise
	 */
	public static boolean stopConnection(Connection connection) {
	    if (null != connection) {
	    	try {
	    		// Closing a JMS connection also stops it and closes its sessions.
	    		connection.close();
	    	}
	    	catch (JMSException e) {
	    		System.out.println(e.getMessage());
	    		e.printStackTrace();
	    		System.exit(1);
	    		return false;
	    	}
	    }
	    return true;
	}

	
	/**
	 * Returns JMXConnection
	 * @param jmxUsername, mandatory
	 * @param jmxPassword, mandatory
	 * @param jmxUrl, JMX service URL
	 * @return connector, or null if the URL is malformed or the connection fails
	 */
	public static JMXConnector getJMXConnector(String jmxUsername, String jmxPassword, String jmxUrl) {
		
		JMXServiceURL url = null;
		JMXConnector jmxc = null;
		// The standard JMX client reads the username and password as a two-element array under
		// JMXConnector.CREDENTIALS.
		String[] creds = {jmxUsername, jmxPassword};
		HashMap<String, String[]> env = new HashMap<String, String[]>();

		try {
			url = new JMXServiceURL(jmxUrl);
			env.put(JMXConnector.CREDENTIALS, creds);
			jmxc = JMXConnectorFactory.connect(url, env);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		catch (SecurityException e) {
			// The connector stays null here, so rejected credentials also return null after the
			// message.
			System.out.println("Invalid Credentials...");
		}
		
		return jmxc;
	}
}
