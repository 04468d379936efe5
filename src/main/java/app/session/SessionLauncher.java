/*
 * Starts a streaming session on its own thread from a URI. It builds request URLs from the URI's
 * host, port, path, fragment and protocol query parameter, then downloads the session
 * configuration, first as JSON under sgx_files/json and, if that fails, as text under sgx_files.
 * It adds options taken from the launch extras and broadcasts a start request that carries the
 * serialized configuration. Unless the v2 query parameter is present, the thread then requests an
 * updatettl URL every three seconds until the server reports a missing file or the thread is
 * interrupted.
 */
package app.session;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.dialog.DialogFlags;
import app.dialog.GamepadManual;

import com.melbero.cgxlib.CGXSession;
import com.melbero.logs.LogsManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

/**
 * The three public fields are set once by the constructor and only read by run(), so uri must be
 * non-null before the thread starts.
 */
public class SessionLauncher extends Thread {
    public Context context = null;
    public Uri uri = null;
    public Bundle extras = null;

    public SessionLauncher(final Context c, final Uri u, final Bundle b) {
        this.context = c;
        this.uri = u;
        this.extras = b;
    }

    @Override
    public void run() {
        LogsManager.LogDebug("Session url: " + this.uri);

        final String server = this.uri.getHost();
        // getPort() returns -1 when the URI names no port, which is why every URL built below adds
        // ':port' only for other values.
        final int port = this.uri.getPort();
        final String basePath = this.uri.getPath();
        final String uuid = this.uri.getFragment();
        // protocol becomes the scheme of every request; if it is absent the text 'null' is used,
        // new URL fails and run returns at the first try block.
        final String protocol = this.uri.getQueryParameter("protocol");
        // Only the presence of v2 matters, not its value; it decides whether the keep-alive loop
        // runs.
        final boolean devicebuildV2 = (this.uri.getQueryParameter("v2") != null);
        final String gamepadManualURL = this.uri.getQueryParameter("gpURL");

        // Without gpURL the manual stays null and no manual extras or gamepad URL are added later.
        final GamepadManual gamepadManual = (gamepadManualURL != null ? GamepadManual.create(this.context, gamepadManualURL) : null);

        String urlTTL = protocol + "://" + server;
        if (port != -1) {
            urlTTL += ":" + port;
        }
        urlTTL += basePath + "/updatettl/" + uuid;

        URL url = null;

        try {
            url = new URL(urlTTL);
        } catch (final MalformedURLException e) {
            e.printStackTrace();
            // Without a valid TTL URL nothing else is tried, not even the configuration download.
            return;
        }

        Document bundle = null;
        try {
            // First attempt is base/sgx_files/json/<uuid>.sgx read as JSON; a parse failure is
            // handled like a network failure and leads to the text fallback.
            final URL urlConfig = new URL(protocol + "://" + server + (port != -1 ? (":" + port) : "") + basePath + "/sgx_files" + "/" + "json" + "/" + uuid + ".sgx");
            LogsManager.LogDebug("urlConfig: " + urlConfig);

            final URLConnection conn = urlConfig.openConnection();

            if (DialogFlags.trustAllHosts && urlConfig.getProtocol().compareTo("https") == 0) {
                // Platform hostname verification for HTTPS when the flag is set
                ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }

            final InputStream iis = conn.getInputStream();

            // The bytes are decoded once, at the end, so a character cut by a chunk stays whole.
            final ByteArrayOutputStream bundleBytes = new ByteArrayOutputStream();
            final byte[] bundleTextByte = new byte[4096];
            try {
                // read returns -1 at end of stream, which ends the loop; with a 4096-byte buffer
                // it blocks rather than returning 0.
                for (int bundleOctets = iis.read(bundleTextByte); bundleOctets > 0; bundleOctets = iis.read(bundleTextByte)) {
                    bundleBytes.write(bundleTextByte, 0, bundleOctets);
                }
            } finally {
                iis.close();
            }
            // toString() decodes with the platform default charset.
            final String bundleText = bundleBytes.toString();
            bundle = new JsonDocument(bundleText);

            // Log bundle text
            LogsManager.LogDebug("bundle: " + bundleText);
        } catch (final JSONException e) {
            bundle = null;
            e.printStackTrace();
        } catch (final MalformedURLException e) {
            bundle = null;
            e.printStackTrace();
        } catch (final IOException e) {
            bundle = null;
            e.printStackTrace();
        }

        // Runs only when the JSON attempt left bundle null: same host and path without the json
        // directory, and the body is kept as a TextDocument.
        if (bundle == null) try {
            final URL urlConfig = new URL(protocol + "://" + server + (port != -1 ? (":" + port) : "") + basePath + "/sgx_files" + "/" + uuid + ".sgx");

            LogsManager.LogDebug("urlConfig: " + urlConfig);

            final URLConnection conn = urlConfig.openConnection();

            if (DialogFlags.trustAllHosts && urlConfig.getProtocol().compareTo("https") == 0) {
                // Platform hostname verification for HTTPS when the flag is set
                ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }

            final InputStream iis = conn.getInputStream();

            // The bytes are decoded once, at the end, so a character cut by a chunk stays whole.
            final ByteArrayOutputStream bundleBytes = new ByteArrayOutputStream();
            final byte[] bundleTextByte = new byte[4096];
            try {
                for (int bundleOctets = iis.read(bundleTextByte); bundleOctets > 0; bundleOctets = iis.read(bundleTextByte)) {
                    bundleBytes.write(bundleTextByte, 0, bundleOctets);
                }
            } finally {
                iis.close();
            }
            final String bundleText = bundleBytes.toString();
            bundle = new TextDocument(bundleText);

            // Log bundle text
            LogsManager.LogDebug("bundle: " + bundleText);
        } catch (final MalformedURLException e) {
            bundle = null;
            e.printStackTrace();
        } catch (final IOException e) {
            bundle = null;
            e.printStackTrace();
        }

        // If both downloads failed, no start request is broadcast and no TTL request is sent.
        if (bundle == null) {
            return;
        }

        if (this.extras != null) {
            final String displaymode = this.extras.getString("displaymode", null);
            if (displaymode != null) {
                final Pattern pattern = Pattern.compile(".+@(\\d+\\.?\\d*).*");
                final Matcher matcher = pattern.matcher(displaymode);
                if (matcher.matches()) {
                    bundle.setValue("", "display-refresh-rate", matcher.group(1));
                }
            }
            final String inputManagerClass = this.extras.getString("inputManagerClass", null);
            if (inputManagerClass != null) {
                bundle.setValue("", "inputManagerClass", inputManagerClass);
            }
            // display-stats is only ever set to on; false or a missing key leaves the
            // configuration's own value.
            if (this.extras.getBoolean("displayStatistiques", false)) {
                bundle.setValue("", "display-stats", "on");
            }
            // get() tests that the key exists, so an explicit false is sent as 'false' while a
            // missing key leaves the option unchanged.
            if (this.extras.get("disableOpenGL") != null) {
                bundle.setValue("", "disable-opengl-render", this.extras.getBoolean("disableOpenGL") ? "true" : "false");
            }
        }

        Bundle callbackExtras = null;
        if (gamepadManual != null) {
            bundle.setValue("", "sgx_extra_gamepad-manual-url", gamepadManualURL);
            callbackExtras = new Bundle();
            // The manual object goes into the broadcast wrapped in a binder under
            // gamepad-manual-picture, while its URL is written into the configuration.
            callbackExtras.putBinder("gamepad-manual-picture", new ObjectBinder(gamepadManual));
        }

        // Broadcast the session start request with its configuration
        final Intent requestIntent = new Intent("actioncallbackcgxsession_key");
        requestIntent.putExtra("Action", CGXSession.CallbackAction.START);
        requestIntent.putExtra("Config", bundle.serialize());
        // ConfigHolderType carries the format name of whichever document was loaded, JSON or text.
        requestIntent.putExtra("ConfigHolderType", bundle.formatName());
        if (callbackExtras != null) {
            requestIntent.putExtras(callbackExtras);
        }
        this.context.sendBroadcast(requestIntent);

        // With v2 the thread ends right after the broadcast and sends no TTL updates.
        if (devicebuildV2) {
            return;
        }

        // Update time to live cloud session
        long seq = 0;
        try {
            while (!Thread.interrupted()) {
                // seq grows by one per request, so each URL differs: ?rand=0, ?rand=1 and so on.
                final URL ttlRequestUrl = new URL(url.toString() + "?rand=" + seq);
                LogsManager.LogDebug("urlTTL: " + ttlRequestUrl);
                // A failed update is tried again at the next one; only a missing session (404)
                // ends the loop.
                try {
                    final URLConnection urlConnection = ttlRequestUrl.openConnection();
                    final BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    is.close();
                } catch (final FileNotFoundException e) {
                    // HttpURLConnection reports a 404 as FileNotFoundException; rethrowing it
                    // skips the IOException handler below and reaches the outer catch, which ends
                    // the thread.
                    throw e;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                seq++;
                // An interrupt during the sleep throws InterruptedException, and one arriving
                // between requests is seen by Thread.interrupted(), so either way the loop stops.
                Thread.sleep(3000);
            }
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }
}
