package app.download;

import java.util.ArrayList;

/**
 * Starts in-memory downloads on their own threads and keeps every started thread in threads.
 */
public class DownloadManager
{
    public ArrayList<DownloadThread> threads = new ArrayList<>();

    public DownloadManager()
    {
    }

    public void startDownload(
            String url, int expectedSize,
            String user, String password, boolean trustAllHosts,
            DownloadListener listener, final Runnable callback)
    {
        MemoryDownloader downloader = new MemoryDownloader(url, expectedSize, user, password, trustAllHosts);
        // callback runs when the download ends, before the listener's onFinished. Without one, the
        // downloader itself sends onFinished to the listener when it ends.
        DownloadThread download = new DownloadThread(downloader, listener, callback);

        threads.add(download);
        download.start();
    }
}
