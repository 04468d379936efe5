/*
 * Runs one Downloader on its own thread. With a callback, the thread runs it after the download
 * and then sends onFinished itself; without one, the downloader sends onFinished, so the listener
 * hears it once either way.
 */
package app.download;

import java.io.IOException;

public class DownloadThread extends Thread
{
    public Downloader downloader = null;
    public DownloadListener listener = null;
    public Runnable callback = null;

    public DownloadThread(Downloader d, DownloadListener l, Runnable cb)
    {
        downloader = d;
        listener = l;
        callback = cb;
    }
    @Override
    public void run()
    {
        try {
            downloader.download(listener, callback == null);
        } catch (IOException e) {
            // An interrupted read surfaces here; the callback and onFinished below still run after
            // it.
            e.printStackTrace();
        }
        if (callback != null)
        {
            callback.run();
            if (listener != null)
                listener.onFinished(downloader.target);
        }
    }
}
