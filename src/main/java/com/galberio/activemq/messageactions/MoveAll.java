/*
 * Moves messages, optionally filtered by a selector, from each broker queue whose name matches a
 * regular expression to a queue of the same name on a destination broker. run first asks JMX for
 * the broker MBean and collects the matching queue names, then opens source and destination
 * connections over TCP or SSL depending on the constructor used. For each queue it sends messages
 * with a persistent producer and acknowledges each on the source only after its send. It ignores
 * the shared quota and completion count; a queue ends once it stays idle. The JMX connector opened
 * by the constructor is closed at the end of run.
 */
package com.galberio.activemq.messageactions;

import com.galberio.activemq.utils.ConnectionHelper;

import java.util.ArrayList;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.StringValueExp;
import javax.management.remote.JMXConnector;

import org.apache.activemq.broker.jmx.BrokerViewMBean;
import org.apache.activemq.broker.jmx.DestinationViewMBean;

public class MoveAll extends MessageAction{

    /**
     * URLs and credentials of the broker messages are read from; queueSelector filters messages
     * and moveAllPattern filters queue names.
     */
    private String sourceConnectionURL;
    private String sourceJmsUsername;
    private String sourceJmsPassword;
    private String queueSelector;
    private String moveAllPattern;
    private String destinationConnectionURL;
    private String destinationJmsUsername;
    private String destinationJmsPassword;
    private String sourceTrustStoreFile;        // ssl source connector
    private String sourceTrustStorePass;        // ssl source connector
    private String sourceKeyStoreFile;        // ssl source connector
    private String sourceKeyStorePass;        // ssl source connector
    private String destinationTrustStoreFile;   // ssl destination connector
    private String destinationTrustStorePass;   // ssl destination connector
    private String destinationKeyStoreFile;   // ssl destination connector
    private String destinationKeyStorePass;   // ssl destination connector
    private int prefetchSize;
    /**
     * Set only by the SSL constructor; run uses it to choose between TCP and SSL connections.
     */
    private boolean isSSL = false;
    private JMXConnector jmxc;

    // Contructor for non-SSL (TCP) connections
    public MoveAll(  String sourceURL,
                     String sourceUsername,
                     String sourcePassword,
                     String queueSelector,
                     int prefetchSize,
                     String destURL,
                     String destUsername,
                     String destPassword,
                     String jmxUsername,
                     String jmxPassword,
                     String jmxUrl,
                     String moveAllPattern){
            // Leaves the store fields null and isSSL false, so run opens TCP connections.
            this.sourceConnectionURL = sourceURL;
            this.sourceJmsUsername = sourceUsername;
            this.sourceJmsPassword = sourcePassword;
            this.queueSelector = queueSelector;
            this.moveAllPattern = moveAllPattern;
            this.prefetchSize = prefetchSize;
            this.destinationConnectionURL = destURL;
            this.destinationJmsUsername = destUsername;
            this.destinationJmsPassword = destPassword;
            // run() lists queues through jmxc, which both constructors set.
            this.jmxc = ConnectionHelper.getJMXConnector(jmxUsername, jmxPassword, jmxUrl);
    }

    // Constructor for SSL connections
    public MoveAll(  String sourceURL,
                     String sourceUsername,
                     String sourcePassword,
                     String queueSelector,
                     int prefetchSize,
                     String destURL,
                     String destUsername,
                     String destPassword,
                     String jmxUsername,
                     String jmxPassword,
                     String jmxUrl,
                     String moveAllPattern,
                     String sourceTrustStoreFile,
                     String sourceTrustStorePass,
                     String sourceKeyStoreFile,
                     String sourceKeyStorePass,
                     String destinationTrustStoreFile,
                     String destinationTrustStorePass,
                     String destinationKeyStoreFile,
                     String destinationKeyStorePass){

        this.sourceConnectionURL = sourceURL;
        this.sourceJmsUsername = sourceUsername;
        this.sourceJmsPassword = sourcePassword;
        this.queueSelector = queueSelector;
        this.prefetchSize = prefetchSize;
        this.destinationConnectionURL = destURL;
        this.destinationJmsUsername = destUsername;
        this.destinationJmsPassword = destPassword;
        this.moveAllPattern = moveAllPattern;
        this.sourceTrustStoreFile = sourceTrustStoreFile;
        this.sourceTrustStorePass = sourceTrustStorePass;
        this.sourceKeyStoreFile = sourceKeyStoreFile;
        this.sourceKeyStorePass = sourceKeyStorePass;
        this.destinationTrustStoreFile = destinationTrustStoreFile;
        this.destinationTrustStorePass = destinationTrustStorePass;
        this.destinationKeyStoreFile = destinationKeyStoreFile;
        this.destinationKeyStorePass = destinationKeyStorePass;
        this.jmxc = ConnectionHelper.getJMXConnector(jmxUsername, jmxPassword, jmxUrl);
        // The store files and passwords above are handed to ConnectionHelper.getSSLConnection in
        // run.
        isSSL = true;
    }

    // Moves every broker queue whose name matches moveAllPattern to a queue of the same name on the destination
    public void run(){
        Connection sourceConnection = null;
        Connection destinationConnection = null;
        ObjectName objectName = null;
        MBeanServerConnection conn = null;
        StringValueExp classNameValue = null;
        QueryExp query = null;
        Set<ObjectName> objectNameSet = null;
        BrokerViewMBean mbean = null;
        DestinationViewMBean destViewMBean = null;
        ArrayList<String> destList = new ArrayList<String>();

        try {
            // Queries MBeans in the org.apache.activemq domain that are instances of BrokerView,
            // which yields the broker's own MBean.
            conn = jmxc.getMBeanServerConnection();
            classNameValue = new StringValueExp("org.apache.activemq.broker.jmx.BrokerView");
            query = Query.isInstanceOf(classNameValue);
            objectNameSet = conn.queryNames(new ObjectName("org.apache.activemq:*"), query);

            // Keeps the last name the set yields: with one broker that is its MBean; with several,
            // the set's iteration order decides.
            for (ObjectName name : objectNameSet) {
                objectName = name;
            }

            mbean = JMX.newMBeanProxy(conn, objectName, BrokerViewMBean.class);

            for (ObjectName name : mbean.getQueues()) {
                destViewMBean = JMX.newMBeanProxy(conn, name, DestinationViewMBean.class);
                // String.matches needs the whole name to match: pattern orders.* accepts
                // orders.eu, while pattern orders does not.
                if (destViewMBean.getName().matches(moveAllPattern)) {
                    destList.add(destViewMBean.getName());
                }
            }

            // Both connections are opened after the queue list is built, and only once for all
            // queues.
            if (isSSL == false) {
                sourceConnection = ConnectionHelper.getTCPConnection(sourceConnectionURL, sourceJmsUsername, sourceJmsPassword, prefetchSize);
                destinationConnection = ConnectionHelper.getTCPConnection(destinationConnectionURL, destinationJmsUsername, destinationJmsPassword, prefetchSize);
            } else {
                sourceConnection = ConnectionHelper.getSSLConnection(sourceConnectionURL, sourceJmsUsername, sourceJmsPassword, prefetchSize, sourceTrustStoreFile, sourceTrustStorePass, sourceKeyStoreFile, sourceKeyStorePass);
                destinationConnection = ConnectionHelper.getSSLConnection(destinationConnectionURL, destinationJmsUsername, destinationJmsPassword, prefetchSize, destinationTrustStoreFile, destinationTrustStorePass, destinationKeyStoreFile, destinationKeyStorePass);
            }

            for (String dest : destList) {
                // New sessions for each queue; CLIENT_ACKNOWLEDGE keeps a source message on its
                // queue until it has been sent to the destination.
                Session sourceSession = sourceConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
                Session destinationSession = destinationConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                // Start Connections
                sourceConnection.start();
                destinationConnection.start();

                Destination destination = sourceSession.createQueue(dest);
                MessageConsumer consumer;

                // queueSelector must not be null; empty means take every message.
                if (queueSelector.isEmpty()) {
                    consumer = sourceSession.createConsumer(destination);
                } else {
                    consumer = sourceSession.createConsumer(destination, queueSelector);
                }

                // The target queue reuses the source queue's name on the destination broker.
                Destination moveToDestination = destinationSession.createQueue(dest);
                MessageProducer producer = destinationSession.createProducer(moveToDestination);
                // Persistent delivery makes the destination broker store the moved messages,
                // whatever mode they were first sent with.
                producer.setDeliveryMode(DeliveryMode.PERSISTENT);

                try {
                    while (true) {
                        // receive returns null when no message has come for a second, which
                        // ends this queue. Messages arriving later stay on the source.
                        Message message = consumer.receive(1000);

                        if(message == null){
                            break;
                        }
                        // Send before acknowledge: if the send fails the message stays on the
                        // source; if the process stops between the two calls, the message is on
                        // both brokers.
                        producer.send(message);
                        message.acknowledge();
                    }
                } catch (JMSException e) {
                    System.out.println("Rolling back session: " + e.getMessage());
                    e.printStackTrace();
                    sourceSession.recover(); // rolls back all un-acknowledged messages in this session
                }
                // Reached after an idle queue and after a rolled-back failure alike, so the next
                // queue is still processed.
                sourceSession.close();
                sourceConnection.stop();
                destinationSession.close();
                destinationConnection.stop();
            }

            // Closed once, after the last queue; an empty list still opens and closes both
            // connections.
            sourceConnection.close();
            destinationConnection.close();
            jmxc.close();

        } catch (Exception e) {
            System.out.println("Caught: " + e);
            e.printStackTrace();
            // Either connection may still be null here if the failure came before it was opened.
            ConnectionHelper.stopConnection(sourceConnection);
            ConnectionHelper.stopConnection(destinationConnection);
        }
    }
}
