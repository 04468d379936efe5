/*
 * Runs a list of video decode benchmarks on a background thread and reports to the app through
 * broadcasts whose action benchFilter matches. run() gets the config, either passed in or
 * downloaded from configUrl. For each bench it downloads an index file and a stream file into the
 * cache dir, builds a FrameSource and a VideoPlayerThread, and waits on the semaphore until
 * updatePlayerStatus has started the player on a ready surface. The surface callbacks and run()
 * both call updatePlayerStatus, sharing the player, frameSource, surface and startTime fields.
 * Progress and results are kept in the benchs.dat preferences, so a later run can resume and
 * BenchResults can read the measured fps and latency.
 */
package com.melbero.cgxlib.bench;

import app.dialog.DialogFlags;
import app.download.DownloadListener;
import app.download.DownloadTarget;
import app.download.FileDownloader;
import app.download.MemoryDownloader;
import app.download.MemoryTarget;
import app.player.FrameSource;
import app.player.VideoPlayerThread;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melbero.cgxlib.utils.StreamParser;
import com.melbero.logs.LogsManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenchmarkManager extends Thread {
    /**
     * Uses the same action string as every broadcast this class sends, so one receiver gets all
     * events, each carried in the Action extra as an IntentAction.
     */
    public static IntentFilter benchFilter =new IntentFilter("actioncallbackcgxbenchlib_key");
    /**
     * DOWNLOAD_START, DOWNLOAD_UPDATE and DOWNLOAD_DONE come from ProgressListener. VIDEO_START
     * and VIDEO_STOP bracket each bench's playback, and a run ends with DONE or ERROR.
     */
    public enum IntentAction {
        ERROR,
        DONE,
        DOWNLOADS_START,
        DOWNLOAD_START,
        DOWNLOAD_UPDATE,
        DOWNLOAD_DONE,
        VIDEO_START,
        VIDEO_STOP
    }

    /**
     * Builds but does not start the Intent for ActivityBench, passing the config URL and its
     * credentials as extras; the caller must start it.
     */
    public static Intent StartBenchs(Context context,
                                     String configUrl,
                                     String username,
                                     String password){
        Intent resultIntent = new Intent(context, ActivityBench.class);
        resultIntent.putExtra("config-uri", configUrl);
        resultIntent.putExtra("config-uri-username", username);
        resultIntent.putExtra("config-uri-password", password);
        return resultIntent;
    }

    /**
     * Same as the URL variant, but carries the whole config as a JSON string instead of the three
     * URL extras.
     */
    public static Intent StartBenchs(Context context,
                                     String configJson){
        Intent resultIntent = new Intent(context, ActivityBench.class);
        resultIntent.putExtra("config-json", configJson);
        return resultIntent;
    }

    /**
     * Reads the config that run() saves after each bench, whose benchs entries gain fps and
     * videodecoder-latency keys once measured. Returns null after printing the stack trace when
     * the stored value does not parse or has no benchs array.
     */
    public static JSONArray BenchResults(Context context){
        SharedPreferences settings = context.getSharedPreferences("benchs.dat", Context.MODE_PRIVATE);
        String configJson = settings.getString("config", "");

        JSONArray result = null;
        try {
            JSONObject config = new JSONObject(configJson);
            result = config.getJSONArray("benchs");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void ClearResults(Context context){
        SharedPreferences settings = context.getSharedPreferences("benchs.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("config", "");
        editor.commit();
    }

    /**
     * Deletes the same two cache files that run() downloads into and removes in its finally block.
     */
    public static void DeleteTmpFiles(Context context){
        String cacheDir = context.getCacheDir().getAbsolutePath();
        File file = new File(cacheDir + "/bench.bin");
        file.delete();
        file = new File(cacheDir + "/bench.index");
        file.delete();
    }


    /**
     * An inner class, so each callback can broadcast through the enclosing manager's context. One
     * instance serves both file downloads of every bench.
     */
    public class ProgressListener implements DownloadListener {
        @Override
        public void onStarted(String filename, int max) {
            Intent broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
            broadcastIntent.putExtra("Action", IntentAction.DOWNLOAD_START);
            // A receiver can draw a per-file bar from DetailProgressMax and DetailProgress; the
            // filename argument is not forwarded.
            broadcastIntent.putExtra("DetailProgressMax", max);
            context.sendBroadcast(broadcastIntent);
        }

        @Override
        public void onProgress(String filename, int progress) {
            Intent broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
            broadcastIntent.putExtra("Action", IntentAction.DOWNLOAD_UPDATE);
            broadcastIntent.putExtra("DetailProgress", progress);
            context.sendBroadcast(broadcastIntent);
        }

        @Override
        public void onFinished(DownloadTarget target) {
            Intent broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
            broadcastIntent.putExtra("Action", IntentAction.DOWNLOAD_DONE);
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Registered on the holder in each constructor and removed when run() ends, so surface changes
     * can start the player while run() waits on the semaphore.
     */
    public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogsManager.LogDebug("surfaceChanged");
            // The surface is handed over in surfaceChanged, not surfaceCreated; if run() has
            // already built player and frameSource, this call starts playback.
            surface = holder.getSurface();
            updatePlayerStatus();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogsManager.LogDebug("surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogsManager.LogDebug("surfaceDestroyed");
            // With surface null, later updatePlayerStatus calls return early, so a bench whose
            // player has not started keeps waiting in run() until a new surface arrives.
            surface = null;
            updatePlayerStatus();
        }
    };

    public Context context = null;
    public String configUrl = null;
    public String username = null;
    public String password = null;
    public JSONObject config = null;

    public SurfaceView surfaceView = null;
    public Surface surface = null;
    public String cacheDir = null;
    public FrameSource frameSource = null;
    public VideoPlayerThread player = null;
    /**
     * Time in ms at player start; run() ends a bench once 10 s have passed since this value.
     */
    public long startTime = 0;
    /**
     * Starts with 0 permits. updatePlayerStatus releases one each time it starts a player, and
     * run() acquires one per bench, so run() blocks until playback has actually begun.
     */
    public Semaphore semaphore = null;

    /**
     * Leaves config null, so run() downloads it from configUrl with the given credentials.
     */
    public BenchmarkManager(SurfaceView surfaceView, Context context, String configUrl, String username, String password){
        this.surfaceView = surfaceView;
        this.surface = null;
        surfaceView.getHolder().addCallback(this.surfaceCallback);
        this.context = context;
        this.cacheDir = context.getCacheDir().getAbsolutePath();
        this.configUrl = configUrl;
        this.username = username;
        this.password = password;
        this.semaphore = new Semaphore(0);
        this.config = null;

        SharedPreferences settings = this.context.getSharedPreferences("benchs.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // -1 marks a fresh run: run() starts at bench 0, and since no index equals -1, every bench
        // file is downloaded again rather than reused.
        editor.putInt("currentBench", -1);
        editor.commit();
    }

    /**
     * Uses the given config as is, so run() skips the config download, and the config preference
     * is first written when the first bench finishes.
     */
    public BenchmarkManager(SurfaceView surfaceView, Context context, JSONObject config){
        this.surfaceView = surfaceView;
        this.surface = null;
        surfaceView.getHolder().addCallback(this.surfaceCallback);
        this.context = context;
        this.cacheDir = context.getCacheDir().getAbsolutePath();
        this.semaphore = new Semaphore(0);
        this.config = config;

        SharedPreferences settings = this.context.getSharedPreferences("benchs.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("currentBench", -1);
        editor.commit();
    }

    /**
     * Leaves currentBench as stored, so run() on the copy resumes at the saved bench. player and
     * frameSource are not copied, and the semaphore starts fresh at 0.
     */
    public BenchmarkManager(BenchmarkManager other){
        this.surfaceView = other.surfaceView;
        this.surface = null;
        // The copy registers its own callback object; the original's callback stays registered
        // until the original's run() reaches its finally block.
        surfaceView.getHolder().addCallback(this.surfaceCallback);
        this.context = other.context;
        this.cacheDir = other.cacheDir;
        this.config = other.config;
        this.configUrl = other.configUrl;
        this.username = other.username;
        this.password = other.password;
        this.semaphore = new Semaphore(0);
    }

    /**
     * Starts the player only when player, frameSource and surface are all set and the player is not
     * yet started. Called from run() and from the surface callbacks, hence synchronized. startTime
     * is set before the release, so run() sees it after acquire().
     */
    public final synchronized void updatePlayerStatus(){
        // The NEW-state check stops a second start when surfaceChanged fires again for a running
        // player, since Thread.start on a started thread throws IllegalThreadStateException.
        if (
                player==null ||
                        frameSource==null ||
                        surface==null ||
                        player.getState() != Thread.State.NEW
                ){
            LogsManager.LogDebug("UpdatePlayerStatus player not ready");
            return;
        }
        LogsManager.LogDebug("UpdatePlayerStatus start player");
        player.source = this.frameSource;
        player.surface = this.surface;
        player.frameCount = 0L;
        player.queuedTotal = 0L;
        player.startTime = 0L;
        player.endTime = 0L;
        player.start();
        startTime = SystemClock.elapsedRealtime();
        semaphore.release();
    }

    @Override
    public void run(){
        // downloaded files are kept when the thread was interrupted
        boolean keepFiles = false;
        try {
            ProgressListener listener = new ProgressListener();
            MemoryDownloader configDownloader;
            JSONObject currentBench;
            SharedPreferences settings = this.context.getSharedPreferences("benchs.dat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // A downloaded config is saved and resets currentBench to -1, so such a run starts
            // from bench 0 without reusing files.
            if (config == null) {
                if (configUrl == null) {
                    throw new Exception("");
                }
                configDownloader = new MemoryDownloader(configUrl, -1, username, password, DialogFlags.trustAllHosts);
                // No listener is passed, so no DOWNLOAD_ broadcasts accompany the config fetch.
                MemoryTarget target = (MemoryTarget) configDownloader.download(null, true);
                if (!target.getSucceeded()) {
                    throw new Exception("");
                }
                config = new JSONObject(target.getContent());
                editor.putString("config", config.toString());
                editor.putInt("currentBench", -1);
                editor.commit();
            }

            // The slash added here makes file sources baseURL/file.index and baseURL/file.bin. A
            // missing baseURL throws JSONException and ends the run with ERROR, while a missing
            // username or password does not fail.
            String baseURL = config.getString("baseURL")+"/";
            String baseUsername = config.optString("username");
            String basePassword = config.optString("password");
            JSONArray benchs = config.getJSONArray("benchs");
            // The default 0 applies when nothing is stored, and a stored -1 also maps to 0. A
            // value at or past benchs.length(), such as 3 after three benches finished, runs no
            // bench, and the run ends with DONE.
            int savedBench = settings.getInt("currentBench", 0);
            int startBench = savedBench;
            if (startBench==-1){
                startBench = 0;
            }

            for(int i=startBench; i<benchs.length(); ++i){
                // Saved before the bench runs, so an interrupted run resumes at this bench rather
                // than the next one.
                editor.putInt("currentBench", i);
                editor.commit();

                currentBench = benchs.getJSONObject(i);

                StreamParser.H26XType decoderType;
                // Only "hevc" selects H.265, and any other codec string falls back to H.264. A
                // missing codec key throws JSONException.
                switch (currentBench.getString("codec")) {
                    case "hevc":
                        decoderType = StreamParser.H26XType.H265;
                        break;
                    default:
                        decoderType = StreamParser.H26XType.H264;
                        break;
                }
                int targetFPS = currentBench.getInt("freq");
                String benchFile = currentBench.getString("file");

                boolean download = true;
                // A file is reused only when this is the bench the previous run stopped at, the
                // recorded file name matches, and bench.bin still exists; bench.index is not
                // checked. The key string must stay identical to the one written after the
                // downloads.
                if (i == savedBench && settings.getString("dowloaded-file", "").compareTo(benchFile) == 0) {
                    File f = new File(cacheDir + "/bench.bin");
                    download = !f.exists();
                }

                if (download) {
                    Intent broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
                    broadcastIntent.putExtra("Action", IntentAction.DOWNLOADS_START);
                    // GlobalMax is 2 for the two files fetched below, the index first and then the
                    // stream.
                    broadcastIntent.putExtra("GlobalMax", 2);
                    context.sendBroadcast(broadcastIntent);

                    String source = baseURL + benchFile + ".index";
                    FileDownloader indexBinFD = new FileDownloader(source, cacheDir + "/bench.index", baseUsername, basePassword, DialogFlags.trustAllHosts);
                    if (!indexBinFD.download(listener, true).getSucceeded()) {
                        throw new Exception("");
                    }

                    source = baseURL + benchFile + ".bin";
                    FileDownloader streamBinFD = new FileDownloader(source, cacheDir + "/bench.bin", baseUsername, basePassword, DialogFlags.trustAllHosts);
                    if (!streamBinFD.download(listener, true).getSucceeded()) {
                        throw new Exception("");
                    }
                    // Recorded only after both files succeed, so a failed download does not record
                    // this file name.
                    editor.putString("dowloaded-file", benchFile);
                    editor.commit();
                }

                frameSource = new FrameSource(decoderType, cacheDir + "/bench.index", cacheDir + "/bench.bin", targetFPS);
                player = new VideoPlayerThread();
                // Starts playback now if the surface is already set; otherwise surfaceChanged
                // starts it later.
                updatePlayerStatus();

                // Blocks until this bench's player has started; an interrupt here lands in the
                // InterruptedException catch.
                semaphore.acquire();
                Intent broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
                broadcastIntent.putExtra("Action", IntentAction.VIDEO_START);
                context.sendBroadcast(broadcastIntent);

                // Checks every 5 s. For example, with freq 30, max is 27.0: fps 28 ends the bench
                // at the first check, while fps 20 keeps it going until the 10 s limit, which is
                // normally reached at the second check.
                while (true) {
                    Thread.sleep(5 * 1000);
                    int fps = player.getFps();
                    double max = targetFPS * 0.9;
                    boolean hits = fps >= max;
                    LogsManager.LogDebug("fps = " + fps + " decoder isssues " + hits);

                    if (SystemClock.elapsedRealtime() >= (startTime + 10 * 1000) || hits || !player.isAlive()) {
                        // Read before the player is interrupted and joined; the cast truncates
                        // toward zero.
                        int latency = (int) player.getQueueRatio();
                        player.interrupt();
                        player.join();
                        // Clearing both makes updatePlayerStatus ignore surface events until the
                        // next bench sets new ones.
                        player = null;
                        frameSource = null;
                        broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
                        broadcastIntent.putExtra("Action", IntentAction.VIDEO_STOP);
                        context.sendBroadcast(broadcastIntent);

                        // Results go into the bench object inside config, so saving
                        // config.toString() next stores them for BenchResults.
                        currentBench.put("fps", fps);
                        currentBench.put("videodecoder-latency", latency);

                        editor.putString("config", config.toString());
                        editor.commit();
                        break;
                    }
                }
                LogsManager.LogDebug("End of bench...");
            }

            // Marks every bench as done, so a copy made afterwards runs no bench and only
            // broadcasts DONE.
            editor.putInt("currentBench", benchs.length());
            editor.commit();

        } catch (InterruptedException | InterruptedIOException e) {
            LogsManager.LogDebug("InterruptedException | InterruptedIOException");
            // Files are kept for a resume only on an InterruptedException from sleep, acquire or
            // join; on an InterruptedIOException from a download, finally still deletes them.
            keepFiles = e instanceof InterruptedException;
            // The player is stopped and joined so that no playback thread outlives this run.
            if (player != null) {
                player.interrupt();
                try {
                    player.join();
                } catch (InterruptedException joinError) {
                    joinError.printStackTrace();
                }
                player = null;
            }
            // The finally block still runs, and DONE is not sent: the screen that interrupted
            // the run may be resumed by then, with a new run on the benches.
            frameSource = null;
            return;

        }catch (JSONException | IOException e){
            LogsManager.LogDebug("JSONException | IOException");
            Intent broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
            broadcastIntent.putExtra("Action", IntentAction.ERROR);
            context.sendBroadcast(broadcastIntent);
            return;

        } catch (Exception e) {
            LogsManager.LogDebug("Exception");
            Intent broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
            broadcastIntent.putExtra("Action", IntentAction.ERROR);
            context.sendBroadcast(broadcastIntent);
            return;

        } finally {
            // Runs on every exit path, including the returns in the catches. Removing the callback
            // keeps later surface events from reaching this finished manager.
            LogsManager.LogDebug("Finally");
            if (!keepFiles) {
                LogsManager.LogDebug("Cleaning files");
                File f = new File(cacheDir + "/bench.bin");
                f.delete();
                f = new File(cacheDir + "/bench.index");
                f.delete();
            }
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }

        // Reached only when the try block completes, since each catch returns first.
        Intent broadcastIntent = new Intent("actioncallbackcgxbenchlib_key");
        broadcastIntent.putExtra("Action", IntentAction.DONE);
        context.sendBroadcast(broadcastIntent);
    }
}
