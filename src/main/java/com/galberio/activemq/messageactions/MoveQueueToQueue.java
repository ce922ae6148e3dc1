/*
 * Moves messages, optionally filtered by a selector, from one queue to a named queue on a
 * destination connection, as one worker sharing the run-wide quota in MessageAction. Each claimed
 * message is received, sent persistently, acknowledged on the source session and only then counted
 * as both consumed and produced. A JMS failure on a message rolls back the source session and ends
 * this worker; in every case the worker reports completion and closes both sessions.
 */
package com.galberio.activemq.messageactions;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class MoveQueueToQueue extends MessageAction {

    private String sourceQueueName;
    private String queueSelector;
    private String destinationQueueName;
    private Connection sourceConnection;
    private Connection destinationConnection;

    /**
     * Connections come from the caller and are neither started nor closed here; only the sessions
     * created in run are closed.
     */
    public MoveQueueToQueue(Connection sourceConnection, String sourceQueue, String queueSelector, Connection destinationConnection, String destQueue) {
        this.sourceConnection = sourceConnection;
        this.sourceQueueName = sourceQueue;
        this.queueSelector = queueSelector;
        this.destinationConnection = destinationConnection;
        this.destinationQueueName = destQueue;
    }

    public void run(){
        Session sourceSession = null;
        Session moveToSession = null;
        Destination sourceDestination = null;
        Destination moveToDestination = null;
        MessageConsumer consumer = null;
        MessageProducer producer = null;
        Message message = null;

       try{
           sourceSession = sourceConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
           moveToSession = destinationConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
           sourceDestination = sourceSession.createQueue(sourceQueueName);
           if(queueSelector.isEmpty()) {
                consumer = sourceSession.createConsumer(sourceDestination);
           } else {
               consumer = sourceSession.createConsumer(sourceDestination, queueSelector);
           }
           moveToDestination = moveToSession.createQueue(destinationQueueName);
           producer = moveToSession.createProducer(moveToDestination);
           producer.setDeliveryMode(DeliveryMode.PERSISTENT);
           // Each pass claims one message from the shared quota before receiving; receive() has no
           // timeout, so a thread blocks if the queue runs out before its claims do.
           while(messagesLeft.decrementAndGet() >= 0) {
                try {

                    message = consumer.receive();
                    producer.send(message);
                    message.acknowledge(); // Only acknowledge the message from sourceSession. Ignore auto-acknowledged messages from destinationSession.
                    messagesConsumed.incrementAndGet();
                    messagesProduced.incrementAndGet();

                } catch (JMSException e) {
                    System.out.println("Caught JMSException, rolling back session: " + e.getMessage());
                    e.printStackTrace();
                    sourceSession.recover(); // rolls back all un-acknowledged messages in this session
                    // Stops only this worker; the claimed slot is not returned, and other threads
                    // keep using the remaining quota.
                    break;
                }
           }
       } catch (Exception e) {
           System.out.println("Caught Generic Exception: " + e.getMessage());
           e.printStackTrace();
       } finally {
           incrementCompletedCount();
           try {
               if (sourceSession != null) {
                   sourceSession.close();
               }
               if(moveToSession != null){
                   moveToSession.close();
               }
           } catch (JMSException e) {
               System.out.println("Cannot close JMS Session: " + e.getMessage());
               e.printStackTrace();
           }
       }
    }
}
