/*
 * Copies messages from one queue to another by browsing the source, so the source queue keeps its
 * messages. Each run opens its own source and destination connections, over TCP or SSL depending
 * on which constructor built the object, browses the source with an optional selector and sends
 * each browsed message to the destination queue as persistent. The number of messages sent is
 * bounded by the messagesLeft counter inherited from MessageAction, which the loop decrements once
 * per pass.
 */
package com.galberio.activemq.messageactions;

import com.galberio.activemq.utils.ConnectionHelper;

import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

/**
 * CopyQueueToQueue.java copies messages from a source queue to a destination queue.
 */

public class CopyQueueToQueue extends MessageAction implements Runnable
{

	private String sourceConnectionURL;
	private String sourceQueueName;
	private String sourceJmsUsername;
	private String sourceJmsPassword;
	private String queueSelector;
	private String destinationConnectionURL;
	private String destinationQueueName;
	private String destinationJmsUsername;
	private String destinationJmsPassword;
	/**
	 * The trust and key store fields are filled only by the SSL constructor and are read only when
	 * isSSL is true; after the TCP constructor they stay null.
	 */
	private String sourceTrustStoreFile;
	private String sourceTrustStorePass;
	private String sourceKeyStoreFile;
	private String sourceKeyStorePass;
	private String destinationTrustStoreFile;
	private String destinationTrustStorePass;
	private String destinationKeyStoreFile;
	private String destinationKeyStorePass;
	/**
	 * Passed to both the source and the destination connection helpers.
	 */
	private int prefetchSize;
	/**
	 * Set to true only by the SSL constructor; run reads it to choose between getTCPConnection and
	 * getSSLConnection.
	 */
	private boolean isSSL=false;
	/**
	 * Constructor for TCP connections
	 */
	public CopyQueueToQueue(String sourceURL, String sourceQueue,
							String sourceUsername, String sourcePassword,String queueSelector,
							int prefetchSize, String destURL, String destQueue, 
							String destUsername,String destPassword)
	{
		// Leaves the store fields and isSSL at their defaults, so run takes the TCP branch.
		this.sourceConnectionURL=sourceURL;
		this.sourceQueueName=sourceQueue;
		this.sourceJmsUsername=sourceUsername;
		this.sourceJmsPassword=sourcePassword;
		this.queueSelector=queueSelector;
		this.prefetchSize=prefetchSize;
		this.destinationConnectionURL=destURL;
		this.destinationQueueName=destQueue;
		this.destinationJmsUsername=destUsername;
		this.destinationJmsPassword=destPassword;
	}
	
	/**
	 * Constructor for SSL connections
	 */
	public CopyQueueToQueue(String sourceURL, String sourceQueue,
							String sourceUsername, String sourcePassword,String queueSelector,
							int prefetchSize, String destURL, String destQueue, 
							String destUsername,String destPassword,
							String sourceTrustStoreFile,String sourceTrustStorePass,
							String sourceKeyStoreFile,String sourceKeyStorePass,
							String destinationTrustStoreFile,String destinationTrustStorePass,
							String destinationKeyStoreFile,String destinationKeyStorePass)
							
	{
		// Takes the same ten values as the TCP constructor, plus the source and destination trust
		// and key stores.
		this.sourceConnectionURL=sourceURL;
		this.sourceQueueName=sourceQueue;
		this.sourceJmsUsername=sourceUsername;
		this.sourceJmsPassword=sourcePassword;
		this.queueSelector=queueSelector;
		this.prefetchSize=prefetchSize;
		this.destinationConnectionURL=destURL;
		this.destinationQueueName=destQueue;
		this.destinationJmsUsername=destUsername;
		this.destinationJmsPassword=destPassword;
		this.sourceTrustStoreFile=sourceTrustStoreFile;
		this.sourceTrustStorePass=sourceTrustStorePass;
		this.sourceKeyStoreFile=sourceKeyStoreFile;
		this.sourceKeyStorePass=sourceKeyStorePass;
		this.destinationTrustStoreFile=destinationTrustStoreFile;
		this.destinationTrustStorePass=destinationTrustStorePass;
		this.destinationKeyStoreFile=destinationKeyStoreFile;
		this.destinationKeyStorePass=destinationKeyStorePass;
		isSSL=true;		
	}
	/**
	 * Thread run() Method
	 */
	
	public void run()
	{
		Connection sourceConnection = null;
		Connection destinationConnection=null;
			
			try
			{
				// Both connections use the same transport, since one flag decides for source and
				// destination.
				if(!isSSL)
				{
					sourceConnection=ConnectionHelper.getTCPConnection(sourceConnectionURL, sourceJmsUsername,
							sourceJmsPassword, prefetchSize);
					destinationConnection=
						ConnectionHelper.getTCPConnection(destinationConnectionURL, destinationJmsUsername, 
								destinationJmsPassword, prefetchSize);
				}
				else
				{
					sourceConnection=ConnectionHelper.getSSLConnection(sourceConnectionURL, sourceJmsUsername,
							sourceJmsPassword, prefetchSize, sourceTrustStoreFile, sourceTrustStorePass,
							sourceKeyStoreFile, sourceKeyStorePass);
					destinationConnection=
							ConnectionHelper.getSSLConnection(destinationConnectionURL, destinationJmsUsername, 
									destinationJmsPassword, prefetchSize, destinationTrustStoreFile, destinationTrustStorePass,
									destinationKeyStoreFile, destinationKeyStorePass);
				}

				// Create Source Session
				Session sourceSession=sourceConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				
				// Create Destination Session
				Session destinationSession=destinationConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		
				// Start Connections
				sourceConnection.start();
				// Both sessions are created and both connections started before the browser and
				// producer exist.
				destinationConnection.start();
				
				// Create Queue to Copy From
				Queue copyFrom=sourceSession.createQueue(sourceQueueName);
				QueueBrowser browser=null;
				// queueSelector must not be null; an empty string browses every message on the
				// source queue.
				if(queueSelector.isEmpty())
				{
					browser=sourceSession.createBrowser(copyFrom);
				}
				else
				{
					browser=sourceSession.createBrowser(copyFrom,queueSelector);
				}
				
				// Create Queue to Copy To
				Destination moveToDestination=destinationSession.createQueue(destinationQueueName);
												
				MessageProducer producer=destinationSession.createProducer(moveToDestination);
				
				// Set the delivery mode to PERSISTENT
				producer.setDeliveryMode(DeliveryMode.PERSISTENT);
												
				// Browsing does not consume, so every copied message also stays on the source
				// queue.
				Enumeration<Message> browseEnum=browser.getEnumeration();
				// While there are more elements to browse put them on the other queue
				while(messagesLeft.decrementAndGet()>=0)		
				{
					if(browseEnum.hasMoreElements())
					{
						Message message=browseEnum.nextElement();
						producer.send(message);
						//increment messages produced
						messagesProduced.incrementAndGet();
					}
					else
					{
						// The source ran out of messages before the counter did.
						break;
					}
				}

				// Close Sessions and Connections
				sourceSession.close();
				destinationSession.close();
				sourceConnection.close();
				destinationConnection.close();
		
			} catch(JMSException e)
			{
				// On failure only the connections are stopped, and whichever ones were never
				// opened are still null when passed to stopConnection.
				System.out.println("JMS exception Caught: "+e.getMessage());
				e.printStackTrace();
				// Closing the connections also closes their sessions.
				ConnectionHelper.stopConnection(sourceConnection);
				ConnectionHelper.stopConnection(destinationConnection);
			} finally
			{
				// Increment the number of completed threads, even after an exception, so
				// completion can still be reached.
				incrementCompletedCount();
			}
		}
	

	
}
