/*
 * Qt-hosted activity that keeps the screen on, records whether the device is in television mode,
 * and exposes static helpers that report device build data and memory figures. The display mode
 * arrives as an intent extra in onCreate, is kept in a static field, and is passed on to the
 * external client that startClient opens by URL. DoBench launches the benchmark activity, and
 * onActivityResult reads the stored results and passes each one to native code as a single line of
 * text.
 */
package ch.sunrise.cloudgaming;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.melbero.cgxlib.bench.ActivityBench;
import com.melbero.cgxlib.bench.BenchmarkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivityTv extends QtActivity {

    private static final String TAG = "Sunrise Game Cloud";
    /**
     * Static, so it survives across instances; it is set only when the launch intent has extras,
     * and is otherwise left at its previous value, which is null on first launch.
     */
    public static String displaymode = null;
    /**
     * Recomputed on every onStart, so it follows UI-mode changes made while the activity was
     * stopped.
     */
    public static boolean isTv = false;

    @Override
    protected void onStart() {
        super.onStart();

        View contentView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Set on the content view, so the screen stays on only while this window is visible.
        contentView.setKeepScreenOn(true);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            isTv = true;
        else
            isTv = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            Log.i(TAG, "onActivityResult");

            // The branch is picked by resultCode alone, and request code 2 from DoBench is not
            // checked; result codes other than 0, 1 and 2 do nothing.
            switch (resultCode) {
                case 0:
                    JSONArray results = BenchmarkManager.BenchResults(getApplicationContext());
                    for (int i=0;i<results.length();i++) {
                        final JSONObject jsonResult = results.getJSONObject(i);
                        // Each entry becomes one line, e.g. width 1920, height 1080, freq 60,
                        // codec "h264", fps 60 and latency 12 give "1920x1080@60 h264 fps=60
                        // videodecoder latency=12".
                        benchResult(
                                jsonResult.getInt("width") + "x" + jsonResult.getInt("height") + "@" + jsonResult.getInt("freq") + " "
                                + jsonResult.getString("codec") + " "
                                + "fps=" + jsonResult.getInt("fps") + " "
                                + "videodecoder latency=" + jsonResult.getInt("videodecoder-latency") + "\n");
                    }
                    break;
                case 1:
                    Log.i(TAG, "Unable to start bench");
                    break;
                case 2:
                    Log.i(TAG, "Not all bench run");
                    break;
            }
        } catch (JSONException e) {
            // A missing key or a wrong type in any entry stops the loop, so entries already sent
            // to native code stay sent and the remaining ones are dropped.
            Log.e(TAG, "Malformed JSON data, aborting");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            displaymode = extras.getString("displaymode");
        }
    }

    // native function declaration

    public static native void benchResult(String result);

    public static native String readGamesToStringArray(String json);

    // -- native function declaration

    public void startClient(String url) {
        // Implicit VIEW intent: the system picks the target by the URL's scheme and host, and
        // displaymode is attached even when it is null.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.putExtra("displaymode", displaymode);
        startActivity(intent);
    }

    public void DoBench(String jsonConfig) {
        Intent intent = new Intent(this, ActivityBench.class);
        intent.putExtra("config-json", jsonConfig);
        // The result comes back through onActivityResult.
        startActivityForResult(intent, 2);
    }

    public static String displaymode() {
        return displaymode;
    }

    // device informations
    public static String model() {
        return Build.MODEL;
    }

    public static String device() {
        return Build.DEVICE;
    }

    public static String brand() {
        return Build.BRAND;
    }

    public static String hardware() {
        return Build.HARDWARE;
    }

    public static String product() {
        return Build.PRODUCT;
    }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }

    public static String version() {
        return Build.VERSION.RELEASE;
    }

    public static String fingerprint() {
        return Build.FINGERPRINT;
    }

    // memory values in MiB
    public static long availableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // 1048576 is 1024*1024, and integer division truncates, e.g. 3,221,225,472 bytes gives
        // 3072 MiB.
        return mi.availMem / 1048576L;
    }

    public static long totalMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.totalMem / 1048576L;
    }

    public static long usedMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // The difference is taken in bytes before dividing, so the result can differ by one from
        // totalMemory minus availableMemory.
        return (mi.totalMem - mi.availMem) / 1048576L;
    }
}
