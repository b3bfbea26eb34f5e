/*
 * Runs an external command, optionally feeds it one line of text on standard input, and collects
 * its standard output and standard error as strings. exec starts the process and closes its input.
 * It then starts one reader thread per output stream and waits for both before it waits for the
 * exit value. Each thread writes into a one-element array field that the getters return
 * afterwards. Call setStandardInput before exec for the input to be sent. A read error in either
 * thread is kept and rethrown by exec once the process has ended.
 */
package com.landanex.ubutils.system;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class UBSystemCommand {
    private String         gStandardInput  = null;
    /**
     * One-element array so the inner reader thread can replace the text the outer object returns;
     * it stays null until the first exec.
     */
    private final String[] gStandardOutput = new String [1];
    private final String[] gStandardError  = new String [1];

    /**
     * Reads one stream to its end on a separate thread, so the output and error streams are
     * drained at the same time and neither pipe can fill up and stall the process.
     */
    private class UBStreamThread extends Thread {
        private IOException         gException = null;
        private final InputStream   cInputStream;
        private final String []     gProcessOutput;

        private UBStreamThread (InputStream pInputStream, String[] pProcessOutput) {
            cInputStream = pInputStream;
            gProcessOutput = pProcessOutput;
        } 
          
        private IOException getException () {
            return gException;
        }

        /**
         * Every line gets the platform line separator appended, so "a" then "b" becomes
         * "a"+sep+"b"+sep, and an empty stream leaves "".
         */
        private void readStream() throws IOException {
            String lineBuffer;

            // clear buffer
            gProcessOutput[0] = "";

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(cInputStream));

            try {
                while ((lineBuffer = bufferedReader.readLine()) != null) {
                    gProcessOutput[0] = new StringBuffer().append(gProcessOutput[0]).append(lineBuffer).append(UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR).toString();
                } 
            } finally {
                bufferedReader.close();
            }
        }

        /**
         * run cannot throw a checked exception, so the IOException is stored for exec to inspect
         * after join.
         */
        public void run() {
            try {
                readStream();
            }  catch (IOException e) {
                gException = e;
            } 
        }
    }

    /**
     * The value is kept and sent again on every later exec until it is replaced.
     */
    public String setStandardInput (String pStandardInput) {
        gStandardInput = pStandardInput;
        return pStandardInput;
    }

    public String getStandardOutput () {
        return gStandardOutput[0];
    }

    public String getStandardError () {
        return gStandardError[0];
    }

    /**
     * Runtime.exec splits pCommand on whitespace, so quoted arguments are not grouped. Returns the
     * process exit value.
     */
    public int exec (String pCommand) throws IOException, InterruptedException {
        Process process = null;
        PrintWriter printWriter = null;
        process = Runtime.getRuntime().exec(pCommand);

        if (gStandardInput != null) {
            printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())));
            // println adds a line separator, so the command receives exactly one terminated line.
            printWriter.println(gStandardInput);
            printWriter.flush();
        }
        // Closing the process's input gives the command end of file, with or without input.
        process.getOutputStream().close();


        UBStreamThread ubInputStreamThread  = new UBStreamThread(process.getInputStream(), gStandardOutput);
        UBStreamThread ubErrorStreamThread  = new UBStreamThread(process.getErrorStream(), gStandardError);

        // Both threads are started before either is joined, so the two streams are read
        // concurrently.
        ubInputStreamThread.start();
        ubErrorStreamThread.start();
        ubInputStreamThread.join();
        ubErrorStreamThread.join(); 

        if (printWriter != null) {
            printWriter.close();
        }

        // Runs after both joins, by which time both streams have reached end of file.
        int exitValue = process.waitFor();

        // An output-stream error is reported before an error-stream one, and only its toString
        // text is carried over.
        if (ubInputStreamThread.getException() != null) {
            throw new IOException (ubInputStreamThread.getException().toString());
        }

        if (ubErrorStreamThread.getException() != null) {
            throw new IOException (ubErrorStreamThread.getException().toString());
        }

        return exitValue;
    } // method exec 
} // class UBSystemCommand
