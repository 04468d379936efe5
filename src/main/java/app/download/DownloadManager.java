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
            DownloadListener listener, final Runnable act)
    {
        MemoryDownloader downloader = new MemoryDownloader(url, expectedSize, user, password, trustAllHosts);
        // act runs when the download ends, before the listener's onFinished. With a null act, the
        // downloader itself sends onFinished to the listener when it ends.
        DownloadThread download = new DownloadThread(downloader, listener, act);

        threads.add(download);
        download.start();
    }
}
