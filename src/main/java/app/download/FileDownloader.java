/*
 * Writes the downloaded body into the file named by its FileTarget, opening the file only when the
 * first chunk arrives. updateStatus closes the file and deletes it when the download failed, so a
 * failed download leaves no partial file behind.
 */
package app.download;

import com.melbero.logs.LogsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileDownloader extends Downloader
{
    public OutputStream stream = null;

    public FileDownloader(String url, String filePath, String user, String password, boolean trustAllHosts)
    {
        super(new FileTarget(url, filePath), user, password, trustAllHosts);
    }

    @Override
    public void writeData(byte[] buffer, int read) throws IOException
    {
        FileTarget ft = (FileTarget) target;

        // An empty body never calls writeData, so no file is created or replaced in that case.
        if (stream == null)
            stream = new FileOutputStream(ft.filePath);
        stream.write(buffer, 0, read);
    }

    @Override
    public void updateStatus(boolean success)
    {
        FileTarget ft = (FileTarget) target;

        try {
            if (stream != null)
                stream.close();
            target.succeeded = success;
            if (success)
                return;
        } catch (IOException e) {
            LogsManager.LogError("DownloaderToFile:UpdateStatus IOException " + e.toString());
            target.succeeded = false;
        }
        finally
        {
            if (!success)
                (new File(ft.filePath)).delete();
        }
    }
}
