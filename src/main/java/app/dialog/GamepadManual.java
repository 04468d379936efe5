/*
 * Downloads a gamepad manual image and decodes it into a bitmap once the download ends. create
 * chooses a TV or non-TV custom subclass by UI mode, then a generic custom one, each needing a
 * public constructor that takes the file name. It falls back to this class, and any reflection
 * failure moves down one step. The constructor starts the download at once with this object as
 * listener, so bitmap stays null until onFinished decodes a successful result.
 */
package app.dialog;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.download.DownloadListener;
import app.download.DownloadManager;
import app.download.DownloadTarget;
import app.download.MemoryTarget;

import com.melbero.logs.LogsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class GamepadManual implements DownloadListener {
    public DownloadManager loader = null;
    /**
     * Remains null after a failed download, and also when the bytes cannot be decoded as an image.
     */
    public Bitmap bitmap = null;

    static public GamepadManual create(final Context context, final String filename)
    {
        UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        try {
            Class<?> declaredClass = null;

            // Every mode other than television, such as desk or car mode, selects the phone class.
            if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
                declaredClass = Class.forName("com.melbero.cgxlib.GamepadManualCustomPhone");
                LogsManager.LogDebug("Using custom phone gamepad manual object");
            } else {
                declaredClass = Class.forName("com.melbero.cgxlib.GamepadManualCustomTV");
                LogsManager.LogDebug("Using custom tv gamepad manual object");
            }

            Constructor<?> declaredConstructor = declaredClass.getConstructor(String.class);
            Object object = declaredConstructor.newInstance(filename);

            return (GamepadManual)object;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException ignored) {
            // Si ça n'a pas marché, on passe au niveau inférieur.
        }

        try {
            Class<?> declaredClass = Class.forName("com.melbero.cgxlib.GamepadManualCustom");
            Constructor<?> declaredConstructor = declaredClass.getConstructor(String.class);
            LogsManager.LogDebug("Using custom gamepad manual object");
            Object object = declaredConstructor.newInstance(filename);
            return (GamepadManual)object;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException ignored) {
            // Si ça n'a pas marché, on passe au niveau inférieur.
        }

        LogsManager.LogDebug("Using standard gamepad manual object");
        return new GamepadManual(filename);
    }

    public GamepadManual(String filename)
    {
        loader = new DownloadManager();
        // DialogFlags.trustAllHosts is passed through unchanged.
        loader.startDownload( filename, 20971520, null, null, DialogFlags.trustAllHosts, this, null);
    }

    /**
     * Start and progress events are ignored; only the final result is used.
     */
    @Override
    public void onStarted(String file, int expectedSize)
    {
    }

    @Override
    public void onProgress(String file, int currentSize)
    {
    }

    /**
     * Synchronized on this object; it expects a MemoryTarget and decodes only when the download
     * succeeded.
     */
    @Override
    public synchronized void onFinished(DownloadTarget load) {
        MemoryTarget target = (MemoryTarget)load;
        if (!target.succeeded) {
            return;
        }
        // Traitement de l'image.
        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        // Decodes expectedSize bytes from offset 0 of the buffer's backing array.
        bitmap = BitmapFactory.decodeByteArray(target.buffer.array(), 0, target.expectedSize, bitmapOption);
    }
}
