/*
 * Sends text messages persistently to one queue as one worker sharing the run-wide quota in
 * MessageAction. With an empty inFile it sends one generated message repeatedly; otherwise it
 * sends each line of the file as its own message until the quota or the file runs out.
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

public class PutToQueue extends MessageAction{

    private Connection connection;
    private String queueName;
    private String inFile; // If blank, we default to using MessageCreator to create messages based on user supplied size parameter
    private String messageSizeUnit;
    private int messageSize;



    public PutToQueue(Connection conn, String queueName, String inFile, int messageSize, String messageSizeUnit){
        connection = conn;
        this.queueName = queueName;
        this.inFile = inFile;
        this.messageSize = messageSize;
        this.messageSizeUnit = messageSizeUnit;
    }


    public void run(){
        Session session = null;
        Destination destination = null;
        MessageProducer producer = null;
        TextMessage message = null;
        String nextLine = null;

        try{
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            destination = session.createQueue(queueName);
            producer = session.createProducer(destination);
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);

            if(inFile.isEmpty()){
                // Built once, and the same TextMessage is sent for every claim, so all generated
                // messages carry the same body.
                message = session.createTextMessage(MessageCreator.createMessage(messageSize, messageSizeUnit));

                while(messagesLeft.decrementAndGet() >= 0){
                    producer.send(message);
                    messagesProduced.incrementAndGet();
                }

            }else{
                // openFileForRead returns 1 on success
                if(openFileForRead(inFile) == 1){
                    // Each worker has its own reader, so with several threads each reads the file
                    // from its first line. The claim comes before the read: with quota 5, one
                    // thread and a 3-line file, claims 4, 3 and 2 send lines, claim 1 meets end of
                    // file, and 3 messages are produced.
                    while (messagesLeft.decrementAndGet() >=0 && (nextLine = buffReader.readLine()) != null) {
                        message = session.createTextMessage(nextLine);
                        producer.send(message);
                        messagesProduced.incrementAndGet();
                    }
                }
            }

        }catch(JMSException e){
            System.out.println("Caught JMSException: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Caught IOException:" + e.getMessage());
            e.printStackTrace();
        } finally {

            // Runs even when the file could not be opened, so the completion count still reaches
            // numberOfThreads; closeFiles then releases the reader.
            incrementCompletedCount();
            closeFiles();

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
