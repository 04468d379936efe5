/*
 * Runs "logcat -v time" on a background thread and accumulates its output in a string that
 * consumers drain with GetAndResetLogs, which returns the text gathered since the previous call.
 * The loop polls available() and sleeps 200 ms when nothing is ready, so an interrupt ends it at
 * the next check or during a sleep. ClearDeviceLog launches a separate "logcat -c" process.
 */
package com.melbero.logs;

import java.io.IOException;
import java.io.InputStream;

public class Logcat extends Thread {

    /**
     * Guarded by this: SetLogs and GetAndResetLogs both lock the same object.
     */
    private String logs_ = "";
    private final int byteBufferSize_;


    //=================================================================================================================
    // public
    //=================================================================================================================
    public Logcat()
    {
        // At most 2048 bytes are read per loop pass.
        byteBufferSize_ = 2048;
    }

    public String GetAndResetLogs()
    {
        String result = "";
        // Reading and resetting under one lock keeps a chunk appended in between from being lost.
        synchronized (this) {
                result = logs_;
                logs_ = "";
        }
        return result;
    }

    public void ClearDeviceLog()
    {
        String[] command = new String[]{"logcat", "-c"};
        Runtime rt = Runtime.getRuntime();
        try {
            // The clear command is started without waiting for it to finish.
            rt.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //=================================================================================================================
    // private
    //=================================================================================================================
    private synchronized void SetLogs(String logs)
    {
        logs_ = logs_ + logs;
    }


    //=================================================================================================================
    // Thread
    //=================================================================================================================
    @Override
    public void run()
    {
        String[] command = new String[]{"logcat", "-v", "time" };
        Runtime rt = Runtime.getRuntime();


        Process process = null;
        try {
            process = rt.exec(command);
            InputStream stream = process.getInputStream();

            byte[] byteBuffer = new byte[byteBufferSize_];


            while (!interrupted()) {

                int numBytes = stream.available();

                if (numBytes < 0) {
                    return;
                } else if (numBytes > 0) {
                    // With 5000 bytes available, 2048 are read now and the rest on later passes.
                    numBytes = (numBytes < byteBufferSize_)? numBytes:byteBufferSize_; // numBytes = min(numBytes, BUFFER_SIZE)
                    int bytesRead = stream.read(byteBuffer, 0, numBytes);
                    SetLogs(new String(byteBuffer, 0, bytesRead));
                } else {
                    // An interrupt during the sleep throws InterruptedException, which leaves the
                    // loop and still reaches the finally block.
                    Thread.sleep(200);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
        } finally {
            // the logcat process ends with the reader
            if (process != null)
                process.destroy();
        }
    }
}
