/*
 * Publishes persistent text messages to a named topic over the given JMS connection, as a Runnable
 * run on its own thread. With an empty inFile it sends generated payloads of messageSize units;
 * otherwise it sends one message per line of that file. Both loops draw on the inherited
 * messagesLeft counter and bump messagesProduced after each send. The finally block calls
 * incrementCompletedCount, so each run is counted once whatever its outcome.
 */
package com.galberio.activemq.messageactions;

import com.galberio.activemq.utils.MessageCreator;

import java.io.IOException;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class PutToTopic extends MessageAction implements Runnable {
  private Connection connection;
  private String topicName;
  private String inFile;
  private String messageSizeUnit;
  private int messageSize;

  public PutToTopic(Connection conn, String topicName, String inFile, int messageSize, String messageSizeUnit) {
    super();
    this.connection = conn;
    this.topicName = topicName;
    this.inFile = inFile;
    this.messageSize = messageSize;
    this.messageSizeUnit = messageSizeUnit;
  }

  @Override
  public void run() {
	  TextMessage message = null;
	  Session session = null;
	  Destination destination = null;
	  MessageProducer producer = null;
	  
	  try {
	      session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	      destination = session.createTopic(topicName);
	      producer = session.createProducer(destination);
	      // PERSISTENT asks the broker to store each message so it is not lost if the broker
	      // restarts.
	      producer.setDeliveryMode(DeliveryMode.PERSISTENT);
	      if (inFile.isEmpty()) {
	    	  // decrementAndGet reserves a slot before each send: with 3 left, sends happen at 2,
	    	  // 1 and 0, and the fourth call gives -1, which ends the loop.
	    	  while (messagesLeft.decrementAndGet() >= 0) {
	    		  message = session.createTextMessage(MessageCreator.createMessage(messageSize, messageSizeUnit));
	    		  producer.send(message);
	    		  messagesProduced.incrementAndGet();
	    	  }
	      } else {
	    	  // openFileForRead returns 1 on success; a failed open ends the run, and the finally
	    	  // block still runs.
	    	  if (openFileForRead(inFile) != 1) {
	    		  return;
	    	  }
	    	  String nextLine = null;
	    	  // The counter is decremented before the line is read, so if the file ends first, one
	    	  // slot is used up without a send.
	    	  while ((messagesLeft.decrementAndGet() >= 0) && ((nextLine = buffReader.readLine()) != null)) {
	    		  message = session.createTextMessage(nextLine);
	    		  producer.send(message);
	    		  messagesProduced.incrementAndGet();
	    	  }
	      }
	      // The session is closed again in finally; JMS lets a second close of a session return
	      // without doing anything.
	      session.close();
	      closeFiles();
	  }
	  catch (JMSException e) {
	      System.out.println("Caught JMSException: " + e.getMessage());
	      e.printStackTrace();
	  }
	  catch (IOException e) {
	      System.out.println("Caught IOException: " + e.getMessage());
	      e.printStackTrace();
	  }
	  finally {
		  incrementCompletedCount();
		  closeFiles();
		  try {
	    	 if (null != session) {
	    		 session.close();
	    	 }
	      }
	      catch (JMSException e) {
	    	  System.out.println("Cannot close JMS Session: " + e.getMessage());
	    	  e.printStackTrace();
	      }
	  }
  }
}
