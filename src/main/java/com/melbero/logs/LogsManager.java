package com.melbero.logs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class LogsManager {

    static {
        System.loadLibrary("logsC");
    }

    //=================================================================================================================
    // native methods
    //=================================================================================================================
    // Use these LogXX when logs need to be saved // SLogXX otherwise
    public static native void LogDebug(String msg);
    public static native void LogInfo(String msg);
    public static native void LogWarning(String msg);
    public static native void LogError(String msg);
    public static native void SLogDebug(String msg);
    public static native void SLogInfo(String msg);
    public static native void SLogWarning(String msg);
    public static native void SLogError(String msg);

    // min_level: enum DEBUG=0, INFO=1, WARNING=2, ERROR=3, NONE=4
    public static native void MinLevel(int min_level, String regex_path); // set ths minimum logs level for a specific file

    // Sync logs to the disk
    public static native void Sync();

    // Write prioritized logs in android
    public static native void AddLogAndroid(String regexLogName, String tag);

    // Write logs in network streams
    // Parameters:
    //  regex_log_name    : Regular expression to filter the ouputs in this log
    //  template_host     : Template used to generate the remote name
    //  host              : Host ip or domain
    public static native void AddLogNetwork(String regex_log_name, String template_host, String host, boolean flag);

    // Write logs in network streams over HTTP
    public static native void AddLogNetworkHTTP(String regex_log_name, String template_host, String host, String path, boolean flag);

    // Write logs on disk
    // Parameters:
    //  regex_log_name : Regular expression to filter the outputs in this log. each log line will be prefixed with "#\n\d+\n# " { \n number of line in the log, filname: ${regex_log_name}-nb.ext
    //  template_path  : May contain the following tags: ${word} (word could be whatever), they will be replace with corresponding env variables or if they don't exist with ${word} (Used to generate path).
    //  log_size       : Maximum log size for a file before incrementing the number (difference between the number of lines of the smallest to the biggest file <= 1)
    //  allocation     : Amount of memory to reserve for allocate the log during an execution, it may help to speed up a little bit, if it is not enought more allocated will be made.
    // Return: NULL if every thing is ok, otherwise it returns an error message if the log doesn't exist or something goes wrong, the log is added only if rw access is ok.
    public static native String AddLogFile(String regex_log_name, String template_path, String timestamp_format, int log_size, int allocation); // filname: errors-nb.ext (errors-1.ext, errors-2.ext, etc.)

    // Write logs in a buffer in memory
    // Parameters:
    //  regex_log_name : Regular expression to filter the outputs in this log. each log line will be prefixed with "#\n\d+\n# ", \n number of line in the log
    //  log_size       : Maximum log size for a file, when we reach that size we start from the beginning of the allocated block.
    public static native void AddLogBufferLogs(String regex_log_name, int log_size);

    // Write logs in a buffer in memory
    // Parameters:
    //  regex_log_name : Regular expression to filter the outputs in this log
    //  page_size      : Size of a page (in number of lines of 1024 chars): 10000 = 10 Mb
    public static native void AddLogBufferMemory(String regex_log_name, int page_size);

    // Remove a log object
    public static native void Remove(String regex_log_name);

    // Remove all the logs object
    public static native void RemoveAll();

    // Get the list of all logs names
    public static native String[] List();

    // Get the remote name corresponding to the regexName (regex)
    public static native String GetRemoteName(String regexName);

    // Get a log buffer
    public static native String GetString(String regexName);

    //=================================================================================================================
    // Additional functions
    //=================================================================================================================

    // List the log files of a directory whose name starts with "prefix-"
    public static ArrayList<String> LogFileList(String path, String prefix)
    {
        ArrayList<String> logFileList = new ArrayList<String>();

        File f = new File(path);
        File[] files = f.listFiles();

        if (files == null)
            return logFileList;

        Arrays.sort(files);

        for (int i=0; i<files.length; ++i) {
            if (files[i].isFile()) {
                String fileName = files[i].getName();
                if (fileName.startsWith(prefix + "-")) {
                    logFileList.add(fileName);
                }
            }
        }

        return logFileList;
    }

    // Register a log file to backup it in the preferences
    // Params:
    //    regex_log_name: regular expression for matching the name of the output log
    //    log_shared_prefs_name: the log is saved inside a share android shared preference with the following name
    public static void SaveBufferLogInPreferences(Context context, String regexLogName, String logSharedPrefsName)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("logs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(logSharedPrefsName, LogsManager.GetString(regexLogName));
        editor.commit();
    }

    // private => use getLastLog(Context context, String logName)
    private static String ReadFile(String path)
    {
        String file_content = "";
        try {
            FileInputStream fis = new FileInputStream(path);
            int c;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while((c = fis.read(buffer)) != -1){
                bytes.write(buffer, 0, c);
            }
            file_content = bytes.toString();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file_content;
    }

    public static String GetLastLog(Context context, String logName)
    {
        String result = "No log found";

        final String absolutePath = context.getCacheDir().getAbsolutePath();
        ArrayList<String> list = LogFileList(absolutePath, logName);
        if (list.size() > 0) {
            int i = list.size() - 1;
            result = "File: " + list.get(i) + "\n";
            result += ReadFile(absolutePath + "/" + list.get(i));
            if (i > 0 && list.get(i).endsWith("-1.log")) {
                --i;
                result += ReadFile(absolutePath + "/" + list.get(i));
                result += "End file: " + list.get(i) + "\n";
            }
        }

        return result;
    }
}
