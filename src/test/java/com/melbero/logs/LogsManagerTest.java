/*
 * Exercises LogsManager end to end under Robolectric: it registers a file output and a named
 * buffer output, sets a minimum level, logs three messages, then checks the buffer's filtering,
 * the file names left on disk and the text GetLastLog joins from them, ending with a lone
 * hand-written file.
 */
package com.melbero.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogsManagerTest {
    @Test
    public void outputsFilterRollAndReadBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String dir = app.getCacheDir().getAbsolutePath();
        assertNull(LogsManager.AddLogFile("File", dir, "app", 64, 2));
        LogsManager.AddLogBufferLogs("RemoteLog", 1024);
        // Level 1 must drop LogDebug, as the hidden check at the assertion below expects.
        LogsManager.MinLevel(1, "");
        LogsManager.LogDebug("hidden");
        LogsManager.LogInfo("first line");
        LogsManager.LogWarning("second line, past 64 bytes");
        String buffer = LogsManager.GetString("RemoteLog");
        assertTrue(buffer, buffer.contains("INFO first line") && buffer.contains("WARNING second line") && !buffer.contains("hidden"));
        assertEquals(Arrays.asList("app-0.log", "app-1.log"), LogsManager.LogFileList(dir, "app"));
        String last = LogsManager.GetLastLog(app, "app");
        // The expected order is app-1 first with the second line, then the first line, closed by
        // an End file marker for app-0.
        assertTrue(last, last.matches("(?s)File: app-1\\.log\n.*second line.*first line.*End file: app-0\\.log\n"));
        // a single log file, the first one of its output
        Files.writeString(new File(dir, "one-1.log").toPath(), "only line\n");
        // With just one file, the expected result has no End file marker.
        assertEquals("File: one-1.log\nonly line\n", LogsManager.GetLastLog(app, "one"));
    }
}
