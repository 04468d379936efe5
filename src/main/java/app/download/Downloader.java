/*
 * Fetches a URL over one URLConnection and streams the body in chunks to a subclass through
 * writeData, then lets the subclass record the outcome through updateStatus. download wraps
 * doDownload so updateStatus runs even when an exception escapes. Subclasses may refuse a body by
 * its announced length through acceptLength. Failures other than an interrupted read are logged
 * and returned as false instead of thrown.
 */
package app.download;

import android.util.Base64;

import com.melbero.logs.LogsManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public abstract class Downloader
{
    public String user = "";
    public String password = "";
    public Boolean trustAllHosts = false;
    public DownloadTarget target = null;

    public Downloader(DownloadTarget target, String u, String p, boolean trust)
    {
        this.target = target;
        // Null credentials become empty strings, so doDownload can compare them without a null
        // test.
        this.user = u == null ? "" : u;
        this.password = p == null ? "" : p;
        this.trustAllHosts = trust;
    }

    /**
     * Returns the target it was built with, marked by updateStatus; noCallback decides whether
     * this method sends onFinished.
     */
    public DownloadTarget download(DownloadListener listener, boolean noCallback) throws IOException
    {
        boolean succeeded = false;
        try {
            succeeded = doDownload(listener);
        }
        finally {
            // In finally so an InterruptedIOException from doDownload still records failure, with
            // succeeded still false, and still notifies the listener before it propagates.
            updateStatus(succeeded);
            if (noCallback && listener != null)
                listener.onFinished(target);
        }
        return target;
    }

    /**
     * Accepts any length, including -1 when the server sends no Content-Length; subclasses
     * override this to cap the body.
     */
    public boolean acceptLength(int length)
    {
        return true;
    }

    /**
     * Receives the first read bytes of buffer; the same array is refilled for the next chunk, so
     * an implementation must copy what it keeps.
     */
    public abstract void writeData(byte[] buffer, int read) throws IOException;

    public abstract void updateStatus(boolean success);

    /**
     * Downloads the url content, handing it to writeData; returns true on success.
     */
    public final boolean doDownload(DownloadListener listener) throws IOException {
        URLConnection c = null;
        InputStream is = null;
        try
        {
            LogsManager.LogDebug("Downloader:DoDownload connecting to " + target.url);
            URL url = new URL(target.url);

            c = url.openConnection();
            if (trustAllHosts && url.getProtocol().compareTo("https") == 0)
            {
                HttpsURLConnection hc = (HttpsURLConnection)c;
                final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                hc.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return defaultVerifier.verify(s, sslSession);
                    }
                });
            }
            // Basic authentication is added when either part is non-empty; user "a" with an empty
            // password encodes "a:".
            if (user.compareTo("") != 0 || password.compareTo("") != 0)
            {
                String userpassword = user + ":" + password;
                // NO_WRAP leaves out the trailing newline, which a header value cannot hold.
                String encodedAuthorization = Base64.encodeToString( userpassword.getBytes(),Base64.NO_WRAP);
                c.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
            }

            c.connect();
            // A non-HTTP URL makes this cast throw ClassCastException, which the general catch
            // below turns into false.
            int responseCode = ((HttpURLConnection) c).getResponseCode();

            // Only 200 counts; any other status, other 2xx codes included, fails without reading
            // the body.
            if (responseCode != 200) {
                LogsManager.LogError("Downloader:DoDownload connection to " + target.url
                                                    + " responseCode=" + responseCode);
                return false;
            }

            int len = c.getContentLength();
            if (!acceptLength(len)) {
                LogsManager.LogError("Downloader:DoDownload too much data size= " + c.getContentLength() + " in " + target.url);
                return false;
            }

            if (listener != null)
                listener.onStarted(target.url, len);

            is = c.getInputStream();

            byte[] buffer = new byte[4096];
            int readCount = 0;

            LogsManager.LogDebug("Downloader:DoDownload getting data for " + target.url);
            int read;
            // readCount is a running total: a 10000-byte body read in full chunks reports 4096,
            // 8192, then 10000, though a read may return fewer bytes.
            while ((read = is.read(buffer)) != -1)
            {
                writeData(buffer, read);
                readCount += read;
                if (listener != null)
                    listener.onProgress(target.url, readCount);
            }
            LogsManager.LogDebug("Downloader:DoDownload successfully " + target.url);
        }
        catch (FileNotFoundException e)
        {
            LogsManager.LogError("Downloader:DoDownload for " + target.url  + " FileNotFoundException " + e.toString());
            return false;
        }
        catch (IOException e) {
            LogsManager.LogError("Downloader:DoDownload for " + target.url + " IOException " + e.toString());

            // An interrupted read is rethrown instead of returned as false, so download and its
            // caller see the interruption.
            if (e instanceof InterruptedIOException)
            {
                LogsManager.LogError("Downloader:DoDownload IOException because Thread interrupted");
                throw e;
            }
            return false;
        }
        catch (Exception e)
        {
            LogsManager.LogError("Downloader:DoDownload Exception for " + target.url + " Exception " + e.toString());
            return false;
        }
        finally
        {
            // Close errors are ignored so they cannot replace the result or an exception already
            // on its way.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (c instanceof HttpURLConnection)
            {
                ((HttpURLConnection)c).disconnect();
            }
        }
        return true;
    }
}
