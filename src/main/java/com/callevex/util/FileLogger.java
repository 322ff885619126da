/*
 * A static logger that appends tagged lines to files in a shows_logs folder under the app's
 * external files directory. init must run first to set logsDir, which appendLog and getFileLogPath
 * build on.
 */
package com.callevex.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

	private static String indent = "           ";

	private static String logsDir;
	private static String  newline = "\n";
	private static String logFileName;

	private static void writeLine(File file, String divider, String tag, String log)
	{
		try
		{
			// The file is opened in append mode, so each call adds to the end; any failure is
			// swallowed and callers never see an exception.
			FileOutputStream fout = new FileOutputStream(file, true);

			// With a divider, tag T and log L, this writes a newline, indent, divider, indent,
			// "T:", indent, then L, which appendLog has already ended with a newline.
			String line = divider != null? newline + indent + divider + indent + tag + ":" + indent + log : newline + indent + tag + ":" + indent + log;
			fout.write(line.getBytes());

			fout.flush();
			fout.close();
		}catch(Exception e) { }
	}

	public static void appendLog(String fileName, String tag, String log)
	{
		log += "\n";

		File file = new File(FileLogger.getLogsDir(), fileName);

		writeLine(file, " ----- ", tag, log);
	}

	public static String getFileLogPath() {
		return getLogsDir() + File.separator + getLogFileName();
	}

	public static String getLogsDir() {
		return logsDir;
	}

	public static void log(String tag, String log, String logDivider)
	{
	}

	public static void init(Context context) {

		if (context == null)
			return;

		File dir = new File(context.getExternalFilesDir(null), "shows_logs");

		if (!dir.exists())
			dir.mkdirs();

		FileLogger.logsDir = dir.getAbsolutePath();

		// recomputed on next use
		logFileName = null;
	}

	private static String getLogFileName() {

		// The name is built once and reused until init clears it.
		if (logFileName == null) {
			final String name = "logs";
			if (name.length() == 0) {
				logFileName = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss") .format(new Date()) + ".txt";
			} else
				logFileName = name + "_lime";
		}

		return logFileName;
	}
}
