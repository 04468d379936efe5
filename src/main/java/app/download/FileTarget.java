/*
 * A download target that also carries the local file path to write.
 */
package app.download;

public class FileTarget extends DownloadTarget
{
    public String filePath = null;
    public FileTarget(String u, String fp)
    {
        super(u);
        filePath = fp;
    }
}
