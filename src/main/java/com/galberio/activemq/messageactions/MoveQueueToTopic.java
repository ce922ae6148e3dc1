/*
 * Publishes messages taken from one queue, optionally filtered by a selector, to a topic on a
 * destination connection, as one worker sharing the run-wide quota in MessageAction. Each claimed
 * message is received, sent persistently and acknowledged on the source, then counted as consumed
 * and produced. A JMS failure ends the loop through the outer catch without a call to recover, and
 * the finally block reports completion and closes both sessions.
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

/**
 * Same flow as MoveQueueToQueue but publishes to a topic.
 */
public class MoveQueueToTopic extends MessageAction implements Runnable {

    private String sourceQueueName;
    private String queueSelector;
    private String destinationTopicName;
    private Connection sourceConnection;
    private Connection destinationConnection;

    public MoveQueueToTopic(Connection sourceConnection, String sourceQueue, String queueSelector, Connection destinationConnection, String destTopic) {
        this.sourceConnection = sourceConnection;
        this.sourceQueueName = sourceQueue;
        this.queueSelector = queueSelector;
        this.destinationConnection = destinationConnection;
        this.destinationTopicName = destTopic;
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
            // CLIENT_ACKNOWLEDGE on the source, so a message is acknowledged only after its send;
            // after a failed send, closing the session returns it to the queue.
            sourceSession = sourceConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            moveToSession = destinationConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            sourceDestination = sourceSession.createQueue(sourceQueueName);
            // queueSelector must not be null; empty means no filter.
            if(queueSelector.isEmpty()) {
                consumer = sourceSession.createConsumer(sourceDestination);
            } else {
                consumer = sourceSession.createConsumer(sourceDestination, queueSelector);
            }
            // A message published to a topic reaches only the subscribers registered at send time,
            // durable ones included.
            moveToDestination = moveToSession.createTopic(destinationTopicName);
            producer = moveToSession.createProducer(moveToDestination);
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            // One shared claim per message; receive() waits without timeout, so this thread blocks
            // if the queue empties before its claims run out.
            while(messagesLeft.decrementAndGet() >= 0) {
                  message = consumer.receive();
                  producer.send(message);
                  message.acknowledge();
                  messagesConsumed.incrementAndGet();
                  messagesProduced.incrementAndGet();

            }
        }catch (JMSException e) {
            System.out.println("Caught JMSException: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Counted before the sessions close, so isComplete and endTime can be set while this
            // worker is still closing them.
            incrementCompletedCount();
            try {
                if(sourceSession != null){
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
