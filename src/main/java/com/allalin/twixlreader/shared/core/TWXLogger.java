/*
 * Static logger that sends each message to Android's log under a tag taken from the calling class.
 * It also appends the message, with timestamp and level, to a text file in the app's files
 * directory, and forwards non-debug messages to Crashlytics when enabled. performStartupTasks sets
 * the file path, app identifier and Crashlytics flag, and until it runs nothing is written to the
 * file. All writes share one lazily opened writer, flushed after each line, and the file is
 * deleted and restarted once it grows past about one megabyte.
 */
package com.allalin.twixlreader.shared.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Logging class. Writes messages to an internal log file too.
 * */
public final class TWXLogger {

    //region Variables
    private static boolean          crashlyticsEnabled;

    /**
     * Created from logPath on the first write and then kept for every later write.
     */
    private static File             logFile = null;
    /**
     * Gives timestamps as year-month-day and 24-hour time down to seconds, with English locale
     * rules.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Opened in append mode and kept open between writes; it is closed and set to null only when
     * the file is rotated.
     */
    private static BufferedWriter   writer = null;

    private static String           logPath;
    private static String           appIdentifier;
    //endregion

    private TWXLogger() { }

    //region Public
    /** Sets up the log file path, the app identifier and whether crash reporting is enabled. */
    public static void performStartupTasks(Context context) {
        // Only the path string is set here; the file itself is created on the first write.
        logPath = context.getFilesDir() + "/twixl-reader.log";

        appIdentifier = TWXReaderSettings.appIdentifier(context);

        // The flag is recomputed whenever this method runs, which also happens on each return to
        // the foreground.
        crashlyticsEnabled = TWXReaderSettings.enableCrashReporting(context) && Fabric.isInitialized();
    }

    private static String getTag() {
        // Frame 0 is getTag and frame 1 is the level method that called it, so frame 2 is that
        // method's caller. When the call goes through a formatted or throwable overload, frame 2
        // is TWXLogger itself, so such messages are tagged with TWXLogger.
        String tag = new Throwable().getStackTrace()[2].getClassName();
        // Strips the identifier plus a dot wherever it appears. For example, with identifier
        // "com.x.app", "com.x.app.ui.Reader" becomes "ui.Reader".
        return tag.replace(appIdentifier + ".", "");
    }

    // DEBUG
    public static void debug(String message) {
        if (TWXDebugKit.isDebugMode()) {
            String tag = getTag();
            Log.d(tag, message);
            logToFile("DEBUG", tag, message);
        }
    }

    public static void debug(String stringFormat, Object... varargs) {
        // Formatting happens before the debug-mode check, so it still runs, and can still throw,
        // when debug output is off.
        String message = String.format(stringFormat, varargs);
        debug(message);
    }

    // INFO
    public static void info(String message) {
        String tag = getTag();
        Log.i(tag, message);
        // The level is padded to five characters so its column lines up with "DEBUG" and "ERROR"
        // in the file.
        logToFile("INFO ", tag, message);
    }

    public static void info(String stringFormat, Object... varargs) {
        String message = String.format(stringFormat, varargs);
        info(message);
    }

    // WARNING
    public static void warn(String message) {
        String tag = getTag();
        Log.w(tag, message);
        logToFile("WARN ", tag, message);
    }

    public static void warn(String stringFormat, Object... varargs) {
        String message = String.format(stringFormat, varargs);
        warn(message);
    }

    // ERROR
    public static void error(String message) {
        String tag = getTag();
        Log.e(tag, message);
        logToFile("ERROR", tag, message);
    }

    public static void error(String stringFormat, Object... varargs) {
        String message = String.format(stringFormat, varargs);
        error(message);
    }

    public static void error(String message, Throwable throwable) {
        // The message and the stack trace become two separate entries, each with its own
        // timestamp.
        error(message);
        error(formatThrowable(throwable));
    }

    public static void error(Exception exception) {
        // A null exception formats to "", which still reaches Log.e but is skipped by logToFile's
        // empty check.
        error(formatException(exception));
    }

    public static void error(String message, Exception exception) {
        error(message);
        error(formatException(exception));
    }
    //endregion

    //region Convenience Methods
    private static String getDateTimeStamp(){
        Date dateNow = Calendar.getInstance().getTime();
        return dateFormat.format(dateNow);
    }

    private static void logToFile(String logLevel, String logMessageTag, String logMessage) {
        try {
            // Empty messages reach neither Crashlytics nor the file, though the caller has already
            // sent them to Log.
            if (TextUtils.isEmpty(logMessage)) {
                return;
            }

            if (!logLevel.equalsIgnoreCase("DEBUG") && crashlyticsEnabled) {
                Crashlytics.log(logLevel + " | " + logMessage);
            }

            if (logFile == null && logPath != null) {
                logFile = new File(logPath);
            }

            if (logFile != null) {
                // Size is checked before each write, and past 1,000,000 bytes the whole file is
                // discarded rather than truncated. The field is cleared before close so that, if
                // close throws, the next call opens a fresh writer.
                if (logFile.exists() && logFile.length() > 1000000) {
                    if (writer != null) {
                        BufferedWriter oldWriter = writer;
                        writer = null;
                        oldWriter.close();
                    }
                    logFile.delete();
                }

                if (!logFile.exists()) {
                    Log.i("TWXLogger", "Creating log file: " + logFile);
                    logFile.createNewFile();
                }

                if (writer == null) {
                    writer = new BufferedWriter(new FileWriter(logFile, true));
                }

                // Keeps only the text after the last dot, so "ui.Reader" becomes "Reader". A tag
                // with no dot gives -1 and is kept whole.
                int pos = logMessageTag.lastIndexOf('.');
                String _className = logMessageTag.substring(pos + 1);
                // Lines are separated by CRLF. The digits in the format are minimum widths, not
                // argument indexes, so non-empty values get no padding.
                writer.write(String.format("%1s | %2s | %3s | %4s\r\n", getDateTimeStamp(), logLevel, _className, logMessage));

                // Flushing after every line keeps the file current if the process dies, at the
                // cost of a disk write per message.
                flush();
            }
        }
        catch (IOException ioe) {
            Log.e("TWXLogger", "Unable to flush the logfile.", ioe);
        }
        catch (Exception e) {
            Log.e("TWXLogger", Log.getStackTraceString(e));
        }
    }

    public static void flush(){
        if(writer != null) {
            try {
                writer.flush();
            }
            catch (IOException ioe) {
                Log.e("TWXLogger", "Unable to flush the logfile.", ioe);
            }
        }
    }

    public static String getLogText() {
        String logText;

        try {
            // Buffered lines are flushed first so they are included. Before the first write
            // logFile is null, the call throws, and an empty string is returned.
            TWXLogger.flush();
            logText = TWXFileKit.readTextFile(logFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e("TWXLogger", "Failed to get log text.", e);
            logText = "";
        }

        return logText;
    }

    /**
     * printStackTrace output includes the cause chain, and any failure while formatting yields "".
     */
    private static String formatThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        String formatted = "";
        try {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            formatted = sw.toString();
        } catch (Exception ex) {
        }
        return formatted;
    }

    private static String formatException(Exception exception) {
        if (exception == null) {
            return "";
        }

        String formatted = "";
        try {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            formatted = sw.toString();
        } catch (Exception ex) {
        }
        return formatted;
    }
    //endregion

}
