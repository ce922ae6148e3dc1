/*
 * Base for Runnable tasks that move, remove or produce JMS messages; its static fields are one
 * run-wide state shared by all instances in the JVM. Before workers start, setNumberOfMessages
 * must create messagesLeft, setNumberOfThreads must set the completion target and setStartTime
 * must stamp the start. Workers claim messages by decrementing messagesLeft, count traffic in
 * messagesProduced and messagesConsumed, and report finishing through incrementCompletedCount,
 * whose last call records endTime for messagesPerSecond. Each instance also has its own reader and
 * writer, opened by the openFile methods and released by closeFiles.
 */
package com.galberio.activemq.messageactions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

// Parent class for all Tasks

public abstract class MessageAction implements Runnable {

    /**
     * Per-instance streams that stay null until opened; closeFiles skips whichever is still null.
     */
    BufferedReader buffReader = null;
    BufferedWriter buffWriter = null;

    static long startTime;
    static long endTime;
    static int numberOfThreads;
    /**
     * Shared claim counter: a worker may handle one message each time decrementAndGet returns zero
     * or more. With 3 messages and two threads the successful results are 2, 1 and 0 in some
     * split, and the value ends below zero.
     */
    static AtomicInteger messagesLeft;
    static int numberOfMessages;
    static AtomicInteger completedCount = new AtomicInteger(0);
    static AtomicInteger messagesProduced = new AtomicInteger(0);
    static AtomicInteger messagesConsumed = new AtomicInteger(0);
    static volatile String respondText = "";
    static boolean isComplete = false;

    /**
     * Returns 1 on success and 0 if the file cannot be opened, printing the stack trace instead of
     * throwing.
     */
    public int openFileForRead (String inFile){
        try{
            buffReader = new BufferedReader(new FileReader(inFile));
            return 1;
        }catch (IOException ie){
            System.out.println("An IO Exception occured during openFileForRead!");
            ie.printStackTrace();
            return 0;
        }
    }

    /**
     * Opens outFile for appending, so workers writing to the same file each add their records.
     * Returns 0 on success and 1 on failure, the opposite convention to openFileForRead.
     */
    public int openFileForWrite (String outFile){
        try {
            buffWriter = new BufferedWriter(new FileWriter(outFile, true));
            return 0;
        } catch (IOException ie) {
            System.out.println("An IO Exception occured during openFileForWrite!");
            ie.printStackTrace();
            return 1;
        }
    }

    public int closeFiles (){
        try {
            if(buffReader != null) {
                buffReader.close();
            }
            if(buffWriter != null) {
                buffWriter.flush();
                buffWriter.close();
            }
            return 1;
        }catch (IOException e){
            System.out.println("A IO Exception occured during closeFiles: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    public static void incrementCompletedCount () {
        completedCount.getAndIncrement();
        // With numberOfThreads 4, the fourth finishing worker stamps endTime and sets isComplete.
        if (completedCount.get() >= numberOfThreads) {
            endTime = System.currentTimeMillis();
            isComplete = true;
        }
    }

    public  static double getCompletedCount() {
        return completedCount.get();
    }

    public static boolean isComplete(){
        return isComplete;
    }

    public static void setNumberOfMessages(int numberOfMessages){
        messagesLeft = new AtomicInteger(numberOfMessages);
        MessageAction.numberOfMessages = numberOfMessages;
    }

    public static void setNumberOfThreads(int numberOfThreads){
        MessageAction.numberOfThreads = numberOfThreads;
    }

    public static void setStartTime (){
        startTime = System.currentTimeMillis();
    }

    /**
     * Returns 0 until every thread has finished. The rate uses the requested total,
     * numberOfMessages, over the time from setStartTime until the last thread finished; for
     * example 10000 messages in 2500 ms gives 4000. Zero elapsed ms yields Integer.MAX_VALUE.
     */
    public static int messagesPerSecond() {
        double count = completedCount.get();
        if (count >= numberOfThreads) {
            double timeElapsed = endTime - startTime;
            return (int) ((numberOfMessages / timeElapsed) * 1000);
        }
        return 0;
    }

}
