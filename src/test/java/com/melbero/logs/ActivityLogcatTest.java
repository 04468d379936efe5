package com.melbero.logs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melbero.cgxlib.ActivitySplashscreen;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogcatTest {
    private static final String EMAIL = "support@example.ch";
    private static final List<ActivityController<ActivityLogcat>> opened = new ArrayList<>();

    // a screen left open would go on posting its log updates into the next test
    @After
    public void closeScreens() {
        // Screens already destroyed, like the one the first test closes itself, are skipped.
        for (ActivityController<ActivityLogcat> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        opened.clear();
    }

    @Test
    public void logsfullDeeplinkShowsLogcatAndClearsView() throws Exception {
        Log.i("LogsTest", "line for logcat");
        // Child processes are counted first, so the final check shows the logcat process started
        // by the screen has gone.
        long processes = ProcessHandle.current().descendants().count();
        ActivityController<ActivityLogcat> controller = open("", "");
        ActivityLogcat activity = controller.get();
        TextView logs = activity.findViewById(R.id.tvLogs);
        await(() -> logs.getText().toString().contains("LogsTest: line for logcat"));
        Log.i("LogsTest", "line while open");
        await(() -> logs.getText().toString().contains("LogsTest: line while open"));
        activity.findViewById(R.id.btClearView).performClick();
        assertEquals("", logs.getText().toString());
        // no logcat left once the screen is gone
        controller.pause().stop().destroy();
        await(() -> ProcessHandle.current().descendants().count() <= processes);
    }

    @Test
    public void saveWithUploadUrlPostsTheLog() throws Exception {
        // Capacity one; each upload body is taken before the next one can arrive.
        ArrayBlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Log.i("LogsTest", "line to upload");
        ActivityLogcat activity = open("", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload").get();
        TextView logs = activity.findViewById(R.id.tvLogs);
        await(() -> logs.getText().toString().contains("line to upload"));
        activity.findViewById(R.id.btSave).performClick();
        // The first upload is taken before the second screen starts, so the two bodies are not
        // confused.
        String body = bodies.poll(10, TimeUnit.SECONDS);
        // without the display flag it sends on its own, once the logcat lines are in
        ActivityController<ActivityLogcat> controller = Robolectric.buildActivity(ActivityLogcat.class, new Intent(activity, ActivityLogcat.class)
                .putExtra("uploadURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload"));
        // Recorded so closeScreens destroys the screen even if an assertion fails first.
        opened.add(controller);
        ActivityLogcat unseen = controller.setup().get();
        // Without display=true, the screen uploads once the logcat lines are in and then finishes
        // itself.
        await(unseen::isFinishing);
        String sent = bodies.poll(10, TimeUnit.SECONDS);
        server.stop(0);
        // The multipart body carries a "logs-" file name, the device model field and the logged
        // line.
        assertTrue(body, body.contains("filename=\"logs-") && body.contains("Model_value") && body.contains("line to upload"));
        assertTrue(activity.isFinishing());
        assertTrue(sent, sent.contains("line to upload"));
    }

    @Test
    public void saveWithEmailStartsChooser() {
        ActivityLogcat activity = open(mailApp(), "").get();
        activity.findViewById(R.id.btSave).performClick();
        assertChooser(activity);
    }

    @Test
    public void saveWithBothOffersTheTwoMethods() {
        // The port-1 URL is never contacted, because the test picks the email method.
        ActivityLogcat activity = open(mailApp(), "http://127.0.0.1:1/upload").get();
        activity.findViewById(R.id.btSave).performClick();
        ListView methods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, methods.getAdapter().getCount());
        // Item 0 is the email method, so the mail chooser follows.
        methods.performItemClick(null, 0, 0);
        assertChooser(activity);
    }

    private static String mailApp() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Compose";
        // The package manager now has an app for SENDTO on this mailto address, so the screen
        // finds a mail app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", EMAIL, null)), mail);
        return EMAIL;
    }

    private static void assertChooser(ActivityLogcat activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {EMAIL}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static ActivityController<ActivityLogcat> open(String email, String uploadUrl) {
        // Empty strings give empty parameters, so open("", "") enables neither saving method.
        Uri deeplink = Uri.parse("cgx://logsfull?display=true&email=" + base64(email) + "&uploadURL=" + base64(uploadUrl));
        ActivitySplashscreen splash = Robolectric.buildActivity(ActivitySplashscreen.class, new Intent(Intent.ACTION_VIEW, deeplink)).setup().get();
        ActivityController<ActivityLogcat> controller = Robolectric.buildActivity(ActivityLogcat.class, shadowOf(splash).getNextStartedActivity());
        opened.add(controller);
        return controller.setup();
    }

    private static String base64(String text) {
        // URL_SAFE and NO_WRAP keep the encoded value free of characters that would break the
        // query string.
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 100 ms, idling the looper so posted log updates reach the view.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
