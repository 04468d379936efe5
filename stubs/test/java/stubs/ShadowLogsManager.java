// Stands in for liblogsC, the native logging library behind com.melbero.logs.LogsManager.
// Named outputs: the Android output writes through android.util.Log with its tag; the file output writes
// <dir>/<prefix>-<k>.log and, past <size> bytes, goes on in the next of its n files (emptied first);
// the buffer output keeps its last <size> chars for GetString. MinLevel (DEBUG 0, INFO 1, WARNING 2,
// ERROR 3, NONE 4) drops the lower lines of the outputs whose name matches. SLog* lines are not saved:
// only the Android outputs get them. Lines are written at once, so Sync has nothing left to do.
package stubs;

import android.util.Log;

import com.melbero.logs.LogsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Implements(value = LogsManager.class, isInAndroidSdk = false)
public class ShadowLogsManager {

    private static final String[] LEVELS = {"DEBUG", "INFO", "WARNING", "ERROR"};
    private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};

    private static class Output {
        String name, tag, dir, prefix;
        int minLevel, size, files, current;
        StringBuilder buffer;
    }

    private static final List<Output> outputs = new ArrayList<>();
    private static Object process; // each test's application is a new process: the outputs start empty

    private static synchronized List<Output> outputs() {
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            outputs.clear();
        }
        return outputs;
    }

    @Implementation protected static void LogDebug(String msg) { log(0, msg, true); }
    @Implementation protected static void LogInfo(String msg) { log(1, msg, true); }
    @Implementation protected static void LogWarning(String msg) { log(2, msg, true); }
    @Implementation protected static void LogError(String msg) { log(3, msg, true); }
    @Implementation protected static void SLogDebug(String msg) { log(0, msg, false); }
    @Implementation protected static void SLogInfo(String msg) { log(1, msg, false); }
    @Implementation protected static void SLogWarning(String msg) { log(2, msg, false); }
    @Implementation protected static void SLogError(String msg) { log(3, msg, false); }

    @Implementation
    protected static synchronized void MinLevel(int minLevel, String regex) {
        for (Output o : outputs())
            if (regex.isEmpty() || o.name.matches(regex)) o.minLevel = minLevel;
    }

    @Implementation
    protected static synchronized void AddLogAndroid(String name, String tag) {
        add(name).tag = tag;
    }

    @Implementation
    protected static synchronized String AddLogFile(String name, String dir, String prefix, int size, int files) {
        if (!new File(dir).isDirectory() || !new File(dir).canWrite()) return "Cannot write to " + dir;
        Output o = add(name);
        o.dir = dir;
        o.prefix = prefix;
        o.size = size;
        o.files = Math.max(files, 2);
        return null;
    }

    @Implementation
    protected static synchronized void AddLogBufferLogs(String name, int size) {
        Output o = add(name);
        o.buffer = new StringBuilder();
        o.size = size;
    }

    @Implementation
    protected static synchronized void Remove(String regex) {
        outputs().removeIf(o -> o.name.matches(regex));
    }

    @Implementation
    protected static synchronized void RemoveAll() {
        outputs().clear();
    }

    @Implementation
    protected static synchronized String[] List() {
        return outputs().stream().map(o -> o.name).toArray(String[]::new);
    }

    @Implementation
    protected static synchronized String GetString(String regex) {
        for (Output o : outputs())
            if (o.buffer != null && o.name.matches(regex)) return o.buffer.toString();
        return null;
    }

    private static Output add(String name) {
        Output o = new Output();
        o.name = name;
        outputs().add(o);
        return o;
    }

    private static synchronized void log(int level, String msg, boolean saved) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + LEVELS[level] + " " + msg + "\n";
        for (Output o : outputs()) {
            if (level < o.minLevel) continue;
            if (o.tag != null) {
                Log.println(PRIORITIES[level], o.tag, String.valueOf(msg));
            } else if (saved && o.buffer != null) {
                o.buffer.append(line);
                if (o.buffer.length() > o.size) o.buffer.delete(0, o.buffer.length() - o.size);
            } else if (saved) {
                write(o, line);
            }
        }
    }

    private static void write(Output o, String line) {
        File f = new File(o.dir, o.prefix + "-" + o.current + ".log");
        boolean roll = f.length() > 0 && f.length() + line.length() > o.size;
        if (roll) {
            o.current = (o.current + 1) % o.files;
            f = new File(o.dir, o.prefix + "-" + o.current + ".log");
        }
        try (FileWriter w = new FileWriter(f, !roll)) {
            w.write(line);
        } catch (IOException e) {
            Log.e("liblogsC", "Cannot write " + f, e);
        }
    }
}
