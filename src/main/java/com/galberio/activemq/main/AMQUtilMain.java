package com.galberio.activemq.main;

import com.galberio.activemq.messageactions.ConsumeToFile;
import com.galberio.activemq.messageactions.CopyQueueToQueue;
import com.galberio.activemq.messageactions.MessageAction;
import com.galberio.activemq.messageactions.MessageRemover;
import com.galberio.activemq.messageactions.MoveAll;
import com.galberio.activemq.messageactions.MoveQueueToQueue;
import com.galberio.activemq.messageactions.MoveQueueToTopic;
import com.galberio.activemq.messageactions.PutToQueue;
import com.galberio.activemq.messageactions.PutToTopic;
import com.galberio.activemq.utils.ConnectionHelper;
import com.galberio.activemq.utils.PropertiesLoader;

import javax.jms.Connection;

public class AMQUtilMain 
{
	
	
	/**
	 * Reads the property file named by args[0], opens only the connections the chosen actionType
	 * needs, runs numberOfThreads workers on them, waits for all of them and prints the achieved
	 * rate. Every key except producerJmsUsername is trimmed unconditionally, so each one must be
	 * present in the file.
	 */
	public static void main(String[] args) 
	{
		
		// Read property file
		PropertiesLoader props=new PropertiesLoader(args[0]);
		
		// Get property values
		String actionType=props.getProperty("actionType").trim();
		// Sizes the thread pool, so it must not be negative. Each action fills every slot, and the
		// join loop below waits on every slot.
		int numberOfThreads=Integer.parseInt(props.getProperty("numberOfThreads").trim());
		String transportType=props.getProperty("transportType").trim();
		String consumerConnectionUrl=transportType+props.getProperty("consumerConnectionUrl").trim();
		String consumerJmsUsername=props.getProperty("consumerJmsUsername").trim();
		String consumerJmsPassword=props.getProperty("consumerJmsPassword").trim();
		String consumerQueueName=props.getProperty("consumerQueueName").trim();
		int numberOfMessages=Integer.parseInt(props.getProperty("numberOfMessages").trim());
		int prefetchSize=Integer.parseInt(props.getProperty("prefetchSize").trim());
		String outFile=props.getProperty("outFile").trim();
		String queueSelector=props.getProperty("queueSelector").trim();
		String producerConnectionURL=transportType+props.getProperty("producerConnectionURL").trim();
		String producerJmsUsername=props.getProperty("producerJmsUsername");
		// The producer username is the only value allowed to be absent; it is then passed on as
		// null.
		if(producerJmsUsername!=null)
		{
			producerJmsUsername=producerJmsUsername.trim();
		}
		String producerJmsPassword=props.getProperty("producerJmsPassword").trim();
		String producerQueueName=props.getProperty("producerQueueName").trim();
		String producerTopicName=props.getProperty("producerTopicName").trim();
		String inFile=props.getProperty("inFile").trim();
		int messageSize=Integer.parseInt(props.getProperty("messageSize").trim());
		String messageSizeUnit=props.getProperty("messageSizeUnit").trim();
		String consumerKeyStoreFile=props.getProperty("consumerKeyStoreFile").trim();
		String consumerKeyStorePass=props.getProperty("consumerKeyStorePass").trim();
		String consumerTrustStoreFile=props.getProperty("consumerTrustStoreFile").trim();
		String consumerTrustStorePass=props.getProperty("consumerTrustStorePass").trim();
		String producerKeyStoreFile=props.getProperty("producerKeyStoreFile").trim();
		String producerKeyStorePass=props.getProperty("producerKeyStorePass").trim();
		String producerTrustStoreFile=props.getProperty("producerTrustStoreFile").trim();
		String producerTrustStorePass=props.getProperty("producerTrustStorePass").trim();
		String jmxUsername=props.getProperty("jmxUsername").trim();
		String jmxPassword=props.getProperty("jmxPassword").trim();
		String jmxUrl=props.getProperty("jmxUrl").trim();
		String moveAllPattern=props.getProperty("moveAllPattern").trim();

		// Each action sets only the connections it uses, so one of these may stay null until
		// stopConnection is called on it.
		Connection consumerConn=null;
		Connection producerConn=null;
		Thread threadPool[]=new Thread[numberOfThreads];

		
			
			// Shared static state read by all workers, so it is set before any thread starts. The
			// start time is taken before any connection is opened.
			MessageAction.setNumberOfMessages(numberOfMessages);
			MessageAction.setNumberOfThreads(numberOfThreads);
			MessageAction.setStartTime();
				
			// Lowercased, so actionType matches regardless of case.
			switch(actionType.toLowerCase())
			{
				case("get"):
							
							// Create ConsumerConnection
							// Is this a TCP or SSL Connection?
							if(transportType.compareToIgnoreCase("tcp://")==0)
							{
								//TCP  We don't need a TrustStore or KeyStore to create a TCP connection
								consumerConn=ConnectionHelper.getTCPConnection(consumerConnectionUrl, consumerJmsUsername,
										consumerJmsPassword, prefetchSize);
							}
							else
							{
								//SSL Establish the connection using TrustStore and KeyStore Information
								consumerConn=ConnectionHelper.getSSLConnection(consumerConnectionUrl, consumerJmsUsername,
										consumerJmsPassword, prefetchSize, consumerTrustStoreFile, consumerTrustStorePass, 
										consumerKeyStoreFile, consumerKeyStorePass);
							}
							// Start the Consumer connection
							ConnectionHelper.startConnection(consumerConn);
							// Create a Thread Pool of ConsumeToFile Threads
							for(int i=0;i<numberOfThreads;i++)
							{
								// All workers share the one started connection; each ConsumeToFile
								// opens its own session on it.
								threadPool[i]=new Thread(new ConsumeToFile(consumerConn,consumerQueueName,
										queueSelector,outFile));
								// Daemon workers cannot keep the JVM alive on their own, for
								// example one blocked in receive when the process is interrupted.
								threadPool[i].setDaemon(true);
								threadPool[i].start();
								
							}
							break;
							
				case("putq"):
				
							// Create ProducerConnection
							// Is this a TCP or SSL Connection?
							if(transportType.compareToIgnoreCase("tcp://")==0)
							{
								//TCP  We don't need a TrustStore or KeyStore to create a TCP connection
								producerConn=ConnectionHelper.getTCPConnection(producerConnectionURL, producerJmsUsername,
										producerJmsPassword, prefetchSize);
							}
							else
							{
								//SSL Establish the connection using TrustStore and KeyStore Information
								producerConn=ConnectionHelper.getSSLConnection(producerConnectionURL, producerJmsUsername,
										producerJmsPassword, prefetchSize, producerTrustStoreFile, producerTrustStorePass,
										producerKeyStoreFile, producerKeyStorePass);
							}
							// Start the Producer connection
							ConnectionHelper.startConnection(producerConn);
							// Create a Thread Pool of PutToQueue Threads
							for(int i=0;i<numberOfThreads;i++)
							{
								threadPool[i]=new Thread(new PutToQueue(producerConn,producerQueueName,
										inFile,messageSize,messageSizeUnit));
								threadPool[i].setDaemon(true);
								threadPool[i].start();
								
							}
							break;
							
				case("putt"):

							// Create ProducerConnection
							// Is this a TCP or SSL Connection?
							if(transportType.compareToIgnoreCase("tcp://")==0)
							{
								//TCP  We don't need a TrustStore or KeyStore to create a TCP connection
								producerConn=ConnectionHelper.getTCPConnection(producerConnectionURL, producerJmsUsername,
										producerJmsPassword, prefetchSize);
							}
							else
							{
								//SSL Establish the connection using TrustStore and KeyStore Information
								producerConn=ConnectionHelper.getSSLConnection(producerConnectionURL, producerJmsUsername,
										producerJmsPassword, prefetchSize, producerTrustStoreFile, producerTrustStorePass,
										producerKeyStoreFile, producerKeyStorePass);
							}
							// Start the Producer connection
							ConnectionHelper.startConnection(producerConn);
							// Create a Thread Pool of PutToTopic Threads
							for(int i=0;i<numberOfThreads;i++)
							{
								threadPool[i]=new Thread(new PutToTopic(producerConn,producerTopicName,
										inFile,messageSize,messageSizeUnit));
								threadPool[i].setDaemon(true);
								threadPool[i].start();
								
							}
							break;
							
				case("remove"):
							
							// Create ConsumerConnection
							// Is this a TCP or SSL Connection?
							if(transportType.compareToIgnoreCase("tcp://")==0)
							{
								//TCP  We don't need a TrustStore or KeyStore to create a TCP connection
								consumerConn=ConnectionHelper.getTCPConnection(consumerConnectionUrl, consumerJmsUsername,
										consumerJmsPassword, prefetchSize);
							}
							else
							{
								//SSL Establish the connection using TrustStore and KeyStore Information
								consumerConn=ConnectionHelper.getSSLConnection(consumerConnectionUrl, consumerJmsUsername,
										consumerJmsPassword, prefetchSize, consumerTrustStoreFile, consumerTrustStorePass,
										consumerKeyStoreFile, consumerKeyStorePass);
							}
							// Start the Consumer connection
							ConnectionHelper.startConnection(consumerConn);
							// Create a Thread Pool of MessageRemover
							for(int i=0;i<numberOfThreads;i++)
							{
								threadPool[i]=new Thread(new MessageRemover(consumerConn,consumerQueueName,
										queueSelector));
								threadPool[i].setDaemon(true);
								threadPool[i].start();
				
							}
							break;
							
			case("moveq"):

							// Create Consumer and Producer Connections
							// Is this a TCP or SSL Connection?
							if(transportType.compareToIgnoreCase("tcp://")==0)
							{
								//TCP  We don't need a TrustStore or KeyStore to create a TCP connection
								consumerConn=ConnectionHelper.getTCPConnection(consumerConnectionUrl, consumerJmsUsername,
										consumerJmsPassword, prefetchSize);
								// Both connections use the same prefetchSize and the same
								// transport prefix.
								producerConn=ConnectionHelper.getTCPConnection(producerConnectionURL, producerJmsUsername,
										producerJmsPassword, prefetchSize);
							}
							else
							{
								//SSL Establish the connection using TrustStore and KeyStore Information
								consumerConn=ConnectionHelper.getSSLConnection(consumerConnectionUrl, consumerJmsUsername,
										consumerJmsPassword, prefetchSize, consumerTrustStoreFile, consumerTrustStorePass,
										consumerKeyStoreFile, consumerKeyStorePass);
								producerConn=ConnectionHelper.getSSLConnection(producerConnectionURL, producerJmsUsername,
										producerJmsPassword, prefetchSize, producerTrustStoreFile, producerTrustStorePass,
										producerKeyStoreFile, producerKeyStorePass);
								
							}
							// Start the Consumer and Producer connections
							ConnectionHelper.startConnection(consumerConn);
							ConnectionHelper.startConnection(producerConn);
							// Create a Thread Pool of MoveQueueToQueue Threads
							for(int i=0;i<numberOfThreads;i++)
							{
								threadPool[i]=new Thread(new MoveQueueToQueue(consumerConn,consumerQueueName,
										queueSelector,producerConn,producerQueueName));
								threadPool[i].setDaemon(true);
								threadPool[i].start();
								
							}
							break;
							
			case("movet"):

							// Create Consumer and Producer Connections
							// Is this a TCP or SSL Connection?
							if(transportType.compareToIgnoreCase("tcp://")==0)
							{
								//TCP  We don't need a TrustStore or KeyStore to create a TCP connection
								consumerConn=ConnectionHelper.getTCPConnection(consumerConnectionUrl, consumerJmsUsername,
										consumerJmsPassword, prefetchSize);
								producerConn=ConnectionHelper.getTCPConnection(producerConnectionURL, producerJmsUsername,
										producerJmsPassword, prefetchSize);
							}
							else
							{
								//SSL Establish the connection using TrustStore and KeyStore Information
								consumerConn=ConnectionHelper.getSSLConnection(consumerConnectionUrl, consumerJmsUsername,
										consumerJmsPassword, prefetchSize, consumerTrustStoreFile, consumerTrustStorePass,
										consumerKeyStoreFile, consumerKeyStorePass);
								producerConn=ConnectionHelper.getSSLConnection(producerConnectionURL, producerJmsUsername,
										producerJmsPassword, prefetchSize, producerTrustStoreFile, producerTrustStorePass,
										producerKeyStoreFile, producerKeyStorePass);
								
							}
							// Start the Consumer and Producer connections
							ConnectionHelper.startConnection(consumerConn);
							ConnectionHelper.startConnection(producerConn);
							// Create a Thread Pool of MoveQueueToTopic Threads
							for(int i=0;i<numberOfThreads;i++)
							{
								threadPool[i]=new Thread(new MoveQueueToTopic(consumerConn,consumerQueueName,
										queueSelector,producerConn,producerTopicName));
								threadPool[i].setDaemon(true);
								threadPool[i].start();
								
							}
							break;
							
			case("copyq"):

							// Each CopyQueueToQueue opens its own connections, so none is opened here
							for(int i=0;i<numberOfThreads;i++)
							{
								if(transportType.compareToIgnoreCase("tcp://")==0)
								{
									threadPool[i]=new Thread(new CopyQueueToQueue(consumerConnectionUrl,consumerQueueName,
											consumerJmsUsername,consumerJmsPassword,queueSelector,prefetchSize,
											producerConnectionURL,producerQueueName,producerJmsUsername,producerJmsPassword));
								}
								else
								{
									threadPool[i]=new Thread(new CopyQueueToQueue(consumerConnectionUrl,consumerQueueName,
											consumerJmsUsername,consumerJmsPassword,queueSelector,prefetchSize,
											producerConnectionURL,producerQueueName,producerJmsUsername,producerJmsPassword,
											consumerTrustStoreFile,consumerTrustStorePass,consumerKeyStoreFile,consumerKeyStorePass,
											producerTrustStoreFile,producerTrustStorePass,producerKeyStoreFile,producerKeyStorePass));
								}
								threadPool[i].setDaemon(true);
								threadPool[i].start();

							}
							break;

			case("moveall"):

							// Each MoveAll opens its own connections, so none is opened here
							for(int i=0;i<numberOfThreads;i++)
							{
								if(transportType.compareToIgnoreCase("tcp://")==0)
								{
									threadPool[i]=new Thread(new MoveAll(consumerConnectionUrl,consumerJmsUsername,
											consumerJmsPassword,queueSelector,prefetchSize,producerConnectionURL,
											producerJmsUsername,producerJmsPassword,jmxUsername,jmxPassword,jmxUrl,moveAllPattern));
								}
								else
								{
									threadPool[i]=new Thread(new MoveAll(consumerConnectionUrl,consumerJmsUsername,
											consumerJmsPassword,queueSelector,prefetchSize,producerConnectionURL,
											producerJmsUsername,producerJmsPassword,jmxUsername,jmxPassword,jmxUrl,moveAllPattern,
											consumerTrustStoreFile,consumerTrustStorePass,consumerKeyStoreFile,consumerKeyStorePass,
											producerTrustStoreFile,producerTrustStorePass,producerKeyStoreFile,producerKeyStorePass));
								}
								threadPool[i].setDaemon(true);
								threadPool[i].start();

							}
							break;

			default:
							// Exits with status 0 before any connection is opened or any thread is
							// started.
							System.out.println("Invalid operation type: Check property file and make sure actionType is correct");
							System.exit(0);
							
			}
			
			// Blocks until every worker returns, so a consumer still waiting for a message keeps
			// this join waiting. An interrupted join is printed and the loop moves on to the next
			// thread.
			for(int j=0;j<threadPool.length;j++)
			{
				try {
					threadPool[j].join();
				} catch (InterruptedException e) 
				{
					
					e.printStackTrace();
				}
			}
			
			// Close the connections that were established
			
			
			ConnectionHelper.stopConnection(consumerConn);
			// For get and remove producerConn is null here; for putq and putt consumerConn is.
			ConnectionHelper.stopConnection(producerConn);
			// The rate is printed only after every worker has been joined and the connections
			// stopped.
			System.out.println("Achieved : ["+MessageAction.messagesPerSecond()+"] messages per second.");
			System.exit(0);
	
	}
	
	
	/**
	 * Escapes the dots in a destination name pattern
	 * @param pattern
	 * @return the escaped pattern
	 */
	public static String parsePattern(String pattern)
	{
		// Literal replacement, not a regex: "a.b.c" becomes "a\.b\.c".
		return pattern.replace(".", "\\.");
	}

}
