/*
 * Callbacks for a download's start with its size, running byte count, and finished target.
 */
package app.download;

public interface DownloadListener
{
    void onProgress(String url, int readCount);
    void onFinished(DownloadTarget target);
    void onStarted(String url, int total);
}
