/*
 * Holds a download's URL and whether it succeeded; subclasses add where the body goes.
 */
package app.download;

public class DownloadTarget
{
    public boolean succeeded = false;
    public String url = null;

    public DownloadTarget(String u)
    {
        succeeded = false;
        url = u;
    }
    public boolean getSucceeded()
    {
        return succeeded;
    }

}
