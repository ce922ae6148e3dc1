package com.galberio.activemq.messageactions;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * 
 * Consume message from specified Queue and write it to a File
 *
 */


public class ConsumeToFile extends MessageAction
{
	
	/**
	 * Shared with the other workers. This class opens its own session on it and never closes the
	 * connection itself.
	 */
	private Connection connection;
	
	private String queueName;
	private String queueSelector;
	private String outFile;
		
	/**
	 * Constructor
	 */
	public ConsumeToFile(Connection connection, String queueName, 
			String queueSelector,String outFile)
	{
		this.connection=connection;
		this.queueName=queueName;
		this.queueSelector=queueSelector;
		this.outFile=outFile;
	}
		
	/**
	 * Thread run() method
	 */
	public void run() 
	{
			Session session=null;
			Destination destination=null;
			MessageConsumer consumer=null;
			Message message=null;
			TextMessage txtMsg=null;
			Enumeration propsEnum=null;
			String propName=null;
			BytesMessage bytesMsg=null;
			
			// The early return after a failed file open still runs the finally block, so the
			// thread is counted as completed and closeFiles runs.
			try
			{
				
				// Create FileWriter and BufferedWriters for Writing Messages and Properties to File
				if(openFileForWrite(outFile)!=0)		
				{
					// There was a problem opening file for writing do not continue.
					return;
				}
					
				//Create Session
				session=connection.createSession(false,Session.CLIENT_ACKNOWLEDGE);
					
				// Create Queue Destination
				destination=session.createQueue(queueName);

					
				// A null selector throws here; an empty one means no selector.
				if(queueSelector.isEmpty())
				{
					consumer=session.createConsumer(destination);
				}
				else
				{
					consumer=session.createConsumer(destination, queueSelector);
				}
				
				// Each pass claims one slot from the counter shared by all workers before
				// receiving. With numberOfMessages 10 and three threads, ten claims succeed in
				// total and every later one ends its thread. A claimed message that is neither
				// text nor bytes is received but not written, counted or acknowledged.
				while(true)
				{
				
					// Decrement the number of messages left to for all Threads
					// If the result drops below 0, that thread is done and need to close
					if(messagesLeft.decrementAndGet()>=0)		
					{
						
					
						// This blocks indefinitely until producers start sending something.
						// No problem there, threads are started as daemons. At this point if you hit ctrl-c
						// there are no active threads, and you can close your console.
						message=consumer.receive();
							
							
						if(message instanceof TextMessage)
						{
							txtMsg=(TextMessage)message;
							
							propsEnum=txtMsg.getPropertyNames();
							while(propsEnum.hasMoreElements())
							{
								// Get the Property Name
								propName=(String)propsEnum.nextElement();
								// Write Property Name to File
								buffWriter.write(propName+": "+txtMsg.getStringProperty(propName));
								buffWriter.newLine();
							}
							// Write Message Body
							buffWriter.write(txtMsg.getText());
							buffWriter.newLine();
							// Write Separator
							buffWriter.write("**************************************************************************");
							buffWriter.newLine();
							// Flushed before acknowledging, so an acknowledged text message has
							// already been written out.
							buffWriter.flush();
							
							//increment messages consumed
							messagesConsumed.incrementAndGet();
							// Acknowledge Message
							message.acknowledge();
							
						}
						else if (message instanceof BytesMessage)
							{
								// Only the timestamp and message ID are written for byte messages;
								// the body and properties are not, and nothing is flushed here.
								bytesMsg=(BytesMessage)message;
								long time=bytesMsg.getJMSTimestamp();
								String id=bytesMsg.getJMSMessageID();
								Date date=new Date(time);
								// Write Message Properties to File
								buffWriter.write("Timestamp = "+date.toString()+", JMSSMessageID =  "+id);
								buffWriter.newLine();
								
								//increment messages consumed
								messagesConsumed.incrementAndGet();
								// Acknolwedge Message
								message.acknowledge();
								
							}
					}		// if decrementAndGet >= 0
					else	// Thread is done; the finally block closes file and session
					{
						return;
					}
							
				}
				
			} catch(JMSException e)
			{
				System.out.println("Caught JMSException: "+e.getMessage());
				e.printStackTrace();
			}
			catch(IOException e)
			{
				System.out.println("Caught IOException: "+e.getMessage());
				e.printStackTrace();
				
			}
			 finally
			{
				// Increment the number of completed threads
				incrementCompletedCount();
				
				//close the output files;
				closeFiles();
				try
				{
					// Null when the file open failed or createSession threw.
					if(session != null) session.close();
				} catch (JMSException e) 
				{
					System.out.println("Cannot close JMS Session: "+e.getMessage());
					e.printStackTrace();
				}
			}
	}
}
