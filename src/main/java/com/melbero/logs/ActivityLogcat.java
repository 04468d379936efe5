/*
 * Streams the device logcat into a TextView and sends it, prefixed with device and codec details,
 * by e-mail or HTTP upload. onCreate starts a Logcat reader thread and a Timer whose task drains
 * the reader's buffer every 400 ms into the shared UpdateLog, which the UI thread appends to the
 * view. The save button, or UpdateLog itself when no display was requested, goes through OnClick,
 * which picks e-mail, upload, or a dialog offering both whose choice comes back through onClick.
 * Each send path builds its text with BuildInfos and then finishes the activity; onDestroy stops
 * the timer and the reader.
 */
package com.melbero.logs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityLogcat extends AppCompatActivity implements DialogInterface.OnClickListener {

    /**
     * One instance is shared by the timer thread, which fills it, and the UI thread, which runs
     * it; its synchronized methods guard the pending text between them.
     */
    private UpdateLog updateLog = new UpdateLog();
    private String email_ = null;
    private String uploadURL_ = null;
    private Logcat logcat_ = null;
    private TextView logs_ = null;
    private Button btClearView_ = null, btClearDevice_ = null, btSave_ = null;
    private Timer timer_ = null;
    private AlertDialog sendMethodDialog_ = null;
    /**
     * Set in onCreate when display is false and cleared by UpdateLog.run right before it triggers
     * the save, so the automatic save happens once.
     */
    private boolean saveOnLogs_ = false;

    /**
     * The file name carries a timestamp down to the millisecond plus the zone offset, so
     * successive uploads get distinct names; up to 10485760 log characters are kept. The activity
     * finishes right after the upload object is constructed.
     */
    private void SendByUpload() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSSS-Z");
        String strDate = sdf.format(new Date());
        String logs = BuildInfos(10485760); // 10 Mio chars
        new WebRequest.UploadStringThread(logs,
                "logs-" + strDate + ".txt",
                uploadURL_);
        finish();
    }

    private void SendByEmail() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSSS-Z");
        String strDate = sdf.format(new Date());
        // The e-mail text is limited to 512000 chars, the beginning of the log is cut.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        Intent emailIntent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_EMAIL, new String[] {email_})
                .putExtra(Intent.EXTRA_SUBJECT, "Log: " + strDate)
                .putExtra(Intent.EXTRA_TEXT, BuildInfos(512000));
        // The selector makes only apps that handle the mailto SENDTO intent resolve the
        // ACTION_SEND, while the ACTION_SEND intent still carries the address, subject and text
        // extras.
        emailIntent.setSelector(intent);

        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.emailSelectorLabel)));
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the send-method dialog is handled; which is the item index in {"E-Mail", "HTTPS"},
        // so 0 sends by e-mail, 1 uploads, and any other value does nothing.
        if (sendMethodDialog_ == dialog) {
            switch (which)
            {
                case 0 :
                    SendByEmail();
                    break;
                case 1 :
                    SendByUpload();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The reader starts before the layout is set so output accumulates from the first moment.
        logcat_ = new Logcat();
        logcat_.start();

        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) extras = intent.getExtras();
        if (extras == null) extras = new Bundle();
        // Missing extras default to "", so email_ and uploadURL_ are never null; with useDecode64
        // only values actually present are decoded as URL-safe Base64.
        boolean useDecode64 = extras.getBoolean("useDecode64", false);
        email_ = extras.getString("email", "");
        if (useDecode64 && (extras.getString("email") != null)) {
            email_ = new String(Base64.decode(email_, Base64.URL_SAFE));
        }
        uploadURL_ = extras.getString("uploadURL", "");
        if (useDecode64 && (extras.getString("uploadURL") != null)) {
            uploadURL_ = new String(Base64.decode(uploadURL_, Base64.URL_SAFE));
        }
        setContentView(R.layout.activity_logcat);

        logs_ = findViewById(R.id.tvLogs);
        btClearView_ = findViewById(R.id.btClearView);
        btClearDevice_ = findViewById(R.id.btClearDevice);
        btSave_ = findViewById(R.id.btSave);

        timer_ = new Timer();
        // First run after 100 ms, then every 400 ms, on the Timer's own thread rather than the UI
        // thread.
        timer_.schedule(new UpdateTimeTask(), 100, 400);

        // display is read as a string, so only a string extra equal to "true" in any case keeps
        // the screen from saving on its own.
        boolean display = Boolean.parseBoolean(extras.getString("display", "false"));
        // Without display, the log is saved once logcat output has reached the view
        if (!display) saveOnLogs_ = true;
    }

    @Override
    protected void onDestroy()
    {
        // the reader stops with the screen
        timer_.cancel();
        // The timer is cancelled first so no further drains touch the reader after it is
        // interrupted.
        logcat_.interrupt();
        super.onDestroy();
    }

    /**
     * Dispatches by comparing the view with the three buttons; UpdateLog also calls it with
     * btSave_ to save automatically.
     */
    public void OnClick(View v)
    {
        if( v == btClearView_ ) {
            logs_.setText("");
        } else if( v == btClearDevice_ ){
            logcat_.ClearDeviceLog();
        }else if(v == btSave_ ){
            // Check if email is available
            boolean emailSupported = false;
            // E-mail counts as available only when an address is set and at least one activity
            // resolves a mailto SENDTO for it.
            if (!email_.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", email_, null));
                if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    emailSupported = true;
                }
            }

            // The dialog is kept in sendMethodDialog_ so onClick can tell it apart from other
            // dialogs.
            if (emailSupported && !uploadURL_.isEmpty()) {
                // Build an array of items that need to be displayed
                String[] c = { "E-Mail", "HTTPS" };
                // Create the alert dialog builder
                final AlertDialog.Builder sendMethodBuilder = new AlertDialog.Builder(this);
                // Set the dialog title
                sendMethodBuilder.setTitle("Pick a send method")
                        .setItems(c, this);

                // Create the alert dialog from the builder
                sendMethodDialog_ = sendMethodBuilder.show();
            } else if (!uploadURL_.isEmpty()) {
                SendByUpload();
            } else if (emailSupported) {
                SendByEmail();
            } else {
                // With neither channel available the activity closes without sending anything.
                finish();
            }
        }
    }

    /**
     * Builds the report: build and device properties, screen data, the decoder list, a blank line,
     * then the end of the view's text; maxLen limits only the log part.
     */
    private String BuildInfos(int maxLen)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);  // Get size of screen
        int width=metrics.widthPixels;
        int height=metrics.heightPixels;

        // The diagonal is sqrt((w/xdpi)² + (h/ydpi)²); for 1080 × 1920 pixels at 420 dpi that is
        // sqrt(6.61 + 20.90) ≈ 5.245, formatted as "5.2".
        double x = Math.pow(width/metrics.xdpi,2);
        double y = Math.pow(height/metrics.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        DecimalFormat fnum =  new DecimalFormat("0.0");
        String outputDia = fnum.format(screenInches);

        // density is a scale factor relative to 160 dpi, so 2.625 gives 420.
        int  screen_density = (int) (metrics.density * 160f);

        String sManufacturer = "Manufacturer_value " + Build.MANUFACTURER + "\n";
        String sBrand = "Brand_value " + Build.BRAND + "\n";
        String sModel = "Model_value " + Build.MODEL + "\n";
        String sBoard = "Board_value " + Build.BOARD + "\n";
        String sHardware = "Hardware_value " + Build.HARDWARE + "\n";
        String sSerial = "Serial_nO_value " + Build.SERIAL + "\n";
        String sAndroidId = "android_id " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "\n";
        String sResolution = "ScreenResolution_value " + height + " * " + width + " Pixels\n";
        String sSize = "screen_size " + outputDia + " Inches\n";
        String sDensity = "screen_density " + String.valueOf(screen_density) + " dpi\n";
        String sBootLoader = "BootLoader_value " + Build.BOOTLOADER + "\n";
        String sUser = "User_value " + Build.USER + "\n";
        String sHost = "Host_value " + Build.HOST + "\n";
        String sVersion ="Version " + Build.VERSION.RELEASE + "\n";
        String sLevel ="API_level " + Build.VERSION.SDK_INT + "\n";
        String sId ="Build_ID " + Build.ID + "\n";
        String sTime ="Build_Time " + Build.TIME + "\n";
        String sFingerprint ="Fingerprint " + Build.FINGERPRINT + "\n";


        // more infos
        int NBCodec = MediaCodecList.getCodecCount();
        String LogCodec = "Codec list:\n";
        for (int i=0; i<NBCodec;i++)
        {
            MediaCodecInfo codecI = MediaCodecList.getCodecInfoAt(i);
            // Each decoder line holds its name, its supported MIME types and, from API 29 on,
            // whether it is hardware accelerated.
            if (!codecI.isEncoder()) // we add only decoder
            {
                // get caps
                LogCodec += "  " + codecI.getName();
                String[] codecISupportedTypes = codecI.getSupportedTypes();
                for (String type : codecISupportedTypes) {
                    LogCodec += "  " + type;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    LogCodec += " " + codecI.isHardwareAccelerated();
                }
                LogCodec += "\n";
            }
        }

        String logs = logs_.getText().toString();
        if (logs.length() > maxLen) // cut the beggining of the logs
        {
            // Keeps the last maxLen characters; 600000 characters with maxLen 512000 start from
            // index 88000.
            logs = logs.substring(logs.length()-maxLen);
        }
        return "" + sManufacturer + sBrand + sModel + sBoard + sHardware + sSerial + sAndroidId
                + sResolution + sSize +  sDensity + sBootLoader + sUser + sHost + sVersion + sLevel
                + sId + sTime + sFingerprint
                + LogCodec
                + "\n"
                + logs;
    }



    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            // Draining empties the reader's buffer, so each chunk reaches the view only once.
            updateLog.SetLogsMsg(logcat_.GetAndResetLogs());
            runOnUiThread(updateLog);
        }
    }


    class UpdateLog implements Runnable
    {
        private String logsMsg_ = "";

        // Chunks add up until the UI thread appends them
        private synchronized void SetLogsMsg(String logsMsg)
        {
                logsMsg_ = logsMsg_ + logsMsg;
        }

        public synchronized void run() {
            // saved at the update after the one that brought the first logcat output
            boolean collected = logs_.length() > 0;
            logs_.append(logsMsg_);
            logsMsg_ = "";
            if (saveOnLogs_ && collected) {
                saveOnLogs_ = false;
                // Saves through the same path as pressing the save button.
                OnClick(btSave_);
            }
        }
    }
}
