/*
 * Drains messages from one queue, optionally filtered by a JMS selector, as one worker sharing the
 * run-wide quota in MessageAction; each received message is discarded once AUTO_ACKNOWLEDGE
 * removes it from the queue.
 */
package com.galberio.activemq.messageactions;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class MessageRemover extends MessageAction{

    private Connection connection;
    private String queueName;
    private String selector;

    public MessageRemover(Connection conn, String queueName, String selector) {
        connection = conn;
        this.queueName = queueName;
        this.selector = selector;
    }

    public void run() {
        Session session = null;
        Destination destination = null;
        MessageConsumer consumer = null;
        try{
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            destination = session.createQueue(queueName);
            // An empty selector means no filter; the selector must not be null.
            if(selector.isEmpty()) {
                consumer = session.createConsumer(destination);
            } else {
                consumer = session.createConsumer(destination, selector);
            }

            while (messagesLeft.decrementAndGet() >= 0) {
                // receive() has no timeout, so if the queue holds fewer matching messages than
                // this thread has claimed, the thread waits until one arrives.
                consumer.receive();
                messagesConsumed.incrementAndGet();
           }

        }catch (JMSException e) {
            System.out.println("Caught JMSException: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Counted as finished even after a JMS failure, so the completion count can still
            // reach numberOfThreads.
            incrementCompletedCount();
            try {
                if(session != null) {
                    session.close();
                }
            } catch (JMSException e) {
                System.out.println("Cannot close JMS Session: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
