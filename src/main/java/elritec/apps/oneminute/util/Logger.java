/*
 * Sends app log messages to Android logcat under one fixed tag. Once init has created the
 * Logentries logger, errors and warnWithRemote messages also go to that remote service. Variadic
 * overloads join their arguments into one string, and debug lines are prefixed with the caller's
 * file and line, read from a fresh stack trace. saveLogfile writes recent logcat output into a
 * timestamped file under the app's external "logs" folder.
 */
package elritec.apps.oneminute.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.logentries.android.AndroidLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Logger {

    private static final String DEFAULT_TAG = "3minapp";

    /**
     * Null until init runs. Both remote paths check for null, so messages logged before init go
     * only to logcat.
     */
    private static AndroidLogger logentriesLogger;

    public static final void init(Context appContext) {
        logentriesLogger = AndroidLogger.getLogger(appContext, "YOUR_LOGENTRIES_TOKEN", false);
    }

    public static int info(Object... msg) {
        return Log.i(DEFAULT_TAG, appendAsString(msg));
    }

    public static int info(String msg) {
        return Log.i(DEFAULT_TAG, msg);
    }

    public static int verbose(String msg) {
        return Log.v(DEFAULT_TAG, msg);
    }

    public static int error(String msg) {
        return error(DEFAULT_TAG, msg);
    }

    public static int error(String tag, String msg) {
        return error(tag, msg, null);
    }

    public static int warn(String msg) {
        return Log.w(DEFAULT_TAG, msg);
    }

    public static int warn(Object... msg) {
        return Log.w(DEFAULT_TAG, appendAsString(msg));
    }

    public static int warnWithRemote(Object... msg) {
        String format = appendAsString(msg);
        if (logentriesLogger != null) {
            logentriesLogger.warn(format);
        }
        return Log.w(DEFAULT_TAG, format);
    }

    /**
     * A null message is dropped with a warning and returns 0. Remotely the tag is prefixed only
     * when it differs from the default, so tag "Net" gives "Net: timeout", and the stack trace is
     * sent as a separate remote message. Locally Log.e receives the throwable itself.
     */
    public static int error(String tag, String format, Throwable e) {
        if (format == null) {
            warn("Log request without message, ignored");
            return 0;
        }
        if (logentriesLogger != null) {
            logentriesLogger.error((DEFAULT_TAG.equals(tag)? "" : tag + ": ") + format);
            if (e != null) {
                logentriesLogger.error(stackTraceToString(e));
            }
        }
        return e == null ? Log.e(tag, format) : Log.e(tag, format, e);
    }

    /**
     * Writes one frame per line, without the exception's message or cause chain.
     */
    private static String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] elements = e.getStackTrace();
        for (StackTraceElement element : elements) {
            sb.append(element.toString()).append(System.lineSeparator());
        }
        return sb.toString();
    }

    public static int error(String format, Throwable e) {
        return error(DEFAULT_TAG, format, e);
    }

    private static String toString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static int debug(String msg) {
        return Log.d(DEFAULT_TAG, calcFileNameAndLineNumberUsingException() + msg);
    }

    public static int debug(Object... msg) {
        return debug(appendAsString(msg));
    }

    public static int debugDeveloperOnly(Object... msg) {
        return 0;
    }

    /**
     * Every element, null included, is followed by a comma, so ("id", 7) becomes "id,7,"; an empty
     * call gives "".
     */
    private static String appendAsString(Object... objects) {
        StringBuilder csv = new StringBuilder();
        for (Object obj : objects) {
            csv.append(obj).append(',');
        }
        return csv.toString();
    }

    /**
     * Each element gets a space and then the separator, so ("a","b") with "|" gives "a |b |".
     */
    public static int debugWithSeparator(CharSequence separator, Object... msg) {
        StringBuilder csv = new StringBuilder();
        for (Object obj : msg) {
            csv.append(obj).append(' ').append(separator);
        }
        return debug(csv.toString());
    }

    public static File saveLogfile(Context context) {
        return saveLogfile(context, null);
    }

    private static File saveLogfile(Context context, String firstLine) {
        // Keeps at most the 4,096 newest logcat lines.
        List<String> logcatEntries = extractLogcat(4 * 1024);

        File parent = context.getApplicationContext().getExternalFilesDir("logs");
        // getExternalFilesDir returns null when external storage is unavailable; in that case no
        // file is made and null is returned.
        File outputFile = parent == null ? null : createFolderAndFile(parent, "log-" + System.currentTimeMillis() + ".txt");
        if (outputFile == null) {
            return null;
        }

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(outputFile));
            if (firstLine != null) {
                writer.append(firstLine);
            }

            for (String line : logcatEntries) {
                writer.append(line).append('\n');
            }
        } catch (IOException e) {
            Logger.error("Failed to write log file", e);
        } finally {
            if (writer != null) try { writer.close(); } catch (IOException ignored) {}
        }

        Logger.debug("finish save log file");
        return outputFile;
    }

    private static List<String> extractLogcat(int maxLines) {
        List<String> logs = new LinkedList<>();
        List<String> commandLine = new ArrayList<>();

        commandLine.add("logcat");
        // -d dumps the buffer and exits instead of streaming. -t, added only from FROYO on, limits
        // output to the last maxLines lines. threadtime adds date, time and thread ids, and *:D
        // keeps debug level and above for every tag.
        commandLine.add("-d");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            commandLine.add("-t");
            commandLine.add(String.valueOf(maxLines));
        }
        commandLine.add("-v");
        commandLine.add("threadtime");

        commandLine.add("*:D");

        BufferedReader reader = null;
        try {
            java.lang.Process process = Runtime.getRuntime().exec(
                    commandLine.toArray(new String[commandLine.size()]));
            reader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()), 8 * 1024);
            debug("Start retrieving logs");
            String line;
            while ((line = reader.readLine()) != null) {
                logs.add(line);
                // Trimming from the head keeps a rolling window of the last maxLines lines even
                // where -t was not passed; on a LinkedList, removing the first element is cheap.
                if (logs.size() > maxLines) {
                    logs.remove(0);
                }
            }
        } catch (IOException e) {
            Logger.error("Error dumping logcat", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        return logs;
    }

    private static final String MY_CLASS_NAME = Logger.class.getSimpleName();

    /**
     * Returns "[File:line] " of the first stack frame outside this class.
     */
    private static String calcFileNameAndLineNumberUsingException() {
        final Exception exception = new Exception();
        final StackTraceElement[] stackTraceElements = exception.getStackTrace();

        String result = "(unknown location)";
        int length = stackTraceElements.length;
        // Index 0 is this method's own frame. Frames from files whose name contains "Logger" are
        // skipped, so the first remaining frame is the caller. If every frame is skipped,
        // "(unknown location)" is returned.
        for (int idx = 1; idx < length; idx++) {
            String fileName = stackTraceElements[idx].getFileName();
            if (fileName != null && fileName.contains(MY_CLASS_NAME)) {
                continue;
            }

            // Stack has been found
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            if (fileName != null && fileName.endsWith(".java")) {
                buf.append(fileName.substring(0, fileName.length() - ".java".length()));
            } else {
                // A missing file name appends "null".
                buf.append(fileName);
            }
            buf.append(':').append(stackTraceElements[idx].getLineNumber()).append("] ");
            result = buf.toString();
            break;
        }
        return result;
    }

    /**
     * Works like FileUtils.createFolderAndFile but without the Crashlytics report; returns null
     * only on IOException.
     */
    public static File createFolderAndFile(File parent, String filename) {
        parent.mkdirs();
        File actualLogFile = new File(parent, filename);
        try {
            actualLogFile.createNewFile();
        }
        catch (IOException e) {
            Logger.error("Failed to create file " + filename + " in " + parent.getAbsolutePath(), e);

            actualLogFile = null;
        }
        return actualLogFile;
    }
}
