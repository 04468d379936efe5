package com.melbero.cgxlib.bench;

import app.player.BenchFrameTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melbero.cgxlib.R;
import com.melbero.logs.LogsManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity for CGXbench
 */
public class ActivityBench extends AppCompatActivity {

    /** The URI to the starting config */
    public String configUri = null;
    /** The username to the start config */
    public String configUriUsername = null;
    /** The password to the start config */
    public String configUriPassword = null;
    /** The start config as JSON configString. (is "null" if started "config-uri" is set) */
    public JSONObject configJson = null;

    /** The manager for the benchmark */
    public BenchmarkManager benchmarkManager = null;

    /** The video surfaceView */
    public SurfaceView surfaceView = null;
    /** The x offset of the animation (surface width minus 128) */
    public int offsetX = 0;
    /** The y offset of the animation (surface height minus 128) */
    public int offsetY = 0;

    /** The receiver for the benchmark manager broadcasts */
    public BroadcastReceiver receiver = null;
    /** The dialog used to show the download information */
    public AlertDialog downloadDialog = null;
    /** The dialog progress bar (current file) */
    public ProgressBar detailProgressBar = null;
    /** The dialog progress bar (overall) */
    public ProgressBar globalProgressBar = null;
    /** The imageView used for showing the animation during running */
    public ImageView animationView = null;

    /** The timer (to schedule the animation) */
    public Timer timer = null;
    /** The resource id of the animation frames */
    public int FRAMES[] = {
            R.drawable.flowhammer00,
            R.drawable.flowhammer01,
            R.drawable.flowhammer02,
            R.drawable.flowhammer01
    };
    /** The current animation frame index */
    public int frameIndex = 0;
    /** The animation task */
    public TimerTask animationTask = null;

    /**
     * Callback for a creating an activity. Take the config from the intent
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Reset the logs and log to the Android logcat
        if( LogsManager.List().length != 0 ) LogsManager.RemoveAll();
        // The logs are cleared first, so a second onCreate does not add a second logcat output.
        LogsManager.AddLogAndroid( "Android", "CGXB" );
        LogsManager.MinLevel( 0, "" );

        super.onCreate( savedInstanceState );
        // Any end before DONE (back, an error, a missing config) answers 2: not all bench run.
        setResult( 2 );

        setContentView( R.layout.cgxlib_activity_bench );

        // Create the receiver (to get the download event)
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                handleIntent( intent );
            }
        };

        // Get the config from the intent
        Intent intent = getIntent();
        final String configString = intent.getStringExtra( "config-json" );
        if( configString != null ) {
            try{
                this.configJson = new JSONObject( configString );
            }catch(JSONException e){
                e.printStackTrace();
            }
        } else {
            this.configUri = intent.getStringExtra( "config-uri" );
            this.configUriUsername = intent.getStringExtra( "config-uri-username" );
            this.configUriPassword = intent.getStringExtra( "config-uri-password" );
            // Missing credentials become empty strings, so the manager never receives null for
            // them.
            if( this.configUriUsername == null ) {
                this.configUriUsername = "";
            }
            if( this.configUriPassword == null ) {
                this.configUriPassword = "";
            }
        }
        // Both stay null when the JSON extra fails to parse. finish() does not return, so the rest
        // of onCreate still runs.
        if( this.configUri == null && this.configJson == null ) {
            // Close the activity
            ActivityBench.this.finish();
        }

        // Register a listener to get the surface of the screen on which to display the video
        this.surfaceView = findViewById( R.id.svBenchVideo );
        this.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated( SurfaceHolder surfaceHolder ) {
                LogsManager.LogDebug( "surfaceCreated" );
            }
            @Override
            public void surfaceChanged( SurfaceHolder surfaceHolder, int pixelFormat,int width, int height ) {
                LogsManager.LogDebug( "surfaceChanged" );
                // Surface size minus 128; both offsets go back to 0 when the surface is destroyed.
                ActivityBench.this.offsetX = width - 128 ;
                ActivityBench.this.offsetY = height - 128 ;
            }
            @Override
            public void surfaceDestroyed( SurfaceHolder surfaceHolder ) {
                LogsManager.LogDebug( "surfaceDestroyed" );
                ActivityBench.this.offsetX = 0 ;
                ActivityBench.this.offsetY = 0 ;
            }
        });

        // Create the downloading dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( ActivityBench.this, R.style.CGXDialog );
        LayoutInflater li = getLayoutInflater();
        // And its content
        View myView = li.inflate(R.layout.cgxlib_activity_bench_downloadinfo, null );
        // And set the view of the dialog
        dialogBuilder.setView(myView);
        this.detailProgressBar = myView.findViewById( R.id.pbDownloadDetail );
        this.globalProgressBar = myView.findViewById( R.id.pbDownloadGlobal );
        dialogBuilder.setTitle( getString( R.string.downloading_test ) );
        // The dialog closes only on a finished download or an interrupt broadcast.
        dialogBuilder.setCancelable( false );

        this.downloadDialog = dialogBuilder.create();

        this.timer = new Timer();
        this.animationView = findViewById( R.id.ivBenchAnimation );
    }

    /**
     * Callback for the application when it is not focused anymore.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stop the benchmark thread if there is one
        if( this.benchmarkManager != null ) {
            this.benchmarkManager.interrupt();
        }
        // Pairs with the registration in onResume, so broadcasts arrive only while the activity is
        // resumed.
        unregisterReceiver( this.receiver );
    }

    /**
     * The animation timer ends with the activity.
     */
    @Override
    public void onDestroy() {
        this.timer.cancel();
        super.onDestroy();
    }

    /**
     * Resume the activity (begin or return from pause state)
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register the receiver
        registerReceiver( this.receiver, BenchmarkManager.benchFilter );

        // Create the manager (if necessary)
        if( this.benchmarkManager == null ) {
            // First time...
            if( this.configJson != null ) {
                this.benchmarkManager = new BenchmarkManager( this.surfaceView, getApplicationContext(), this.configJson );
            }else{
                this.benchmarkManager = new BenchmarkManager( this.surfaceView, getApplicationContext(), this.configUri, this.configUriUsername, this.configUriPassword );
            }
        } else {
            // Resumed
            this.benchmarkManager = new BenchmarkManager( this.benchmarkManager );
        }

        // And start the thread
        this.benchmarkManager.start();
    } // onResume()

    /**
     * Handle the intent to display the progress bar and interrupting the benchmark.
     */
    public final void handleIntent( Intent intent ) {
        // Every benchmark broadcast carries its action as a serializable "Action" extra.
        BenchmarkManager.IntentAction action = (BenchmarkManager.IntentAction)intent.getSerializableExtra("Action");
        if( action == null ) {
            return; // this should never happen...
        }
        // Interpret the action
        switch( action ) {
            case ERROR:
                // Kill the thread (clean way)
                ActivityBench.this.benchmarkManager.interrupt();
                // close the dialog if necessary
                if( ActivityBench.this.downloadDialog.isShowing() ) ActivityBench.this.downloadDialog.dismiss();
                // The result code is 2 when the benchmark is interrupted and 0 when it finishes
                // with DONE.
                ActivityBench.this.setResult( 2 );
                ActivityBench.this.finish();
                break;
            case DONE:
                ActivityBench.this.setResult( 0 );
                ActivityBench.this.finish();
                break;
            case DOWNLOADS_START:
                // Clear all the progress bars
                this.detailProgressBar.setProgress( 0 );
                // The detail bar stays at max 0 until DOWNLOAD_START gives the file
                // size.
                this.detailProgressBar.setMax( 0 );
                this.globalProgressBar.setProgress( 0 );
                // Global progress uses 100 units per file, so 3 files give a max of 300; a missing
                // "GlobalMax" extra gives -100.
                this.globalProgressBar.setMax( intent.getIntExtra( "GlobalMax", -1 ) * 100 );
                // And show the dialog
                this.downloadDialog.show();
                break;
            case DOWNLOAD_START:
                // Set the max of the file progress and the global secondary progress
                this.detailProgressBar.setMax( intent.getIntExtra( "DetailProgressMax", -1 ) );
                // Secondary progress marks the end of the file about to download: progress 200
                // becomes 300.
                this.globalProgressBar.setSecondaryProgress( (this.globalProgressBar.getProgress() / 100 + 1 ) * 100 );
                break;
            case DOWNLOAD_UPDATE:
                // Update using the detailProgressMax value
                this.detailProgressBar.setProgress( intent.getIntExtra("DetailProgress", -1 ) );
                float max = this.detailProgressBar.getMax();
                // Percent of the current file, 0 to 100; 512 of 1024 gives 50.
                int percent = (int)(this.detailProgressBar.getProgress() / max * 100f );
                // Integer division keeps only the completed files, then adds this file's percent,
                // so 237 with percent = 40 becomes 240.
                this.globalProgressBar.setProgress( this.globalProgressBar.getProgress() / 100 * 100 + percent );
                break;
            case DOWNLOAD_DONE:
                // Check whether the global download is finished
                int gProg = this.globalProgressBar.getProgress();
                // The download is complete once progress reaches GlobalMax * 100; until then the
                // detail bar waits for the next file.
                if( gProg < this.globalProgressBar.getMax() ) {
                    // Clear detailed progress bars and set the global progress bars
                    this.detailProgressBar.setProgress( 0 );
                    this.detailProgressBar.setMax( 0 );
                    this.globalProgressBar.setProgress( gProg );
                } else {
                    // finished, close the dialog
                    this.downloadDialog.dismiss();
                }
                break;
            case VIDEO_START:
                ActivityBench.this.animationTask = new BenchFrameTask( this );
                // The first frame comes after 100 ms, then one every 100 ms.
                ActivityBench.this.timer.schedule( ActivityBench.this.animationTask, 100, 100 );
                this.animationView.setVisibility( View.VISIBLE );
                break;
            case VIDEO_STOP:
                this.animationView.setVisibility( View.GONE );
                // The task is cancelled first: purge() removes only cancelled tasks from the timer.
                ActivityBench.this.animationTask.cancel();
                ActivityBench.this.timer.purge();
                break;
        }
    }
}
