/*
 * Routes every log call through one shared LogBridge instance, forwarding info, warning and error
 * messages to Android's Log. Verbose and debug calls reach the same dispatcher but match no case
 * on the logcat path, so they are dropped. The five-argument log method can instead append
 * formatted lines to a text file. It opens that file lazily under the app's external files folder
 * or, failing that, private storage, and falls back to logcat on an I/O error. init swaps in an
 * instance carrying a Context, which supplies the package name and private storage.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogBridge {
	
	public static final boolean DEBUGLOG = false;
	public static final boolean VERBOSELOG = false;
	
	private static final boolean USE_EXTERNAL_LOGFILE = false;
	
	/**
	 * Holds no Context until init runs, so the file path then takes the package name from this
	 * class and has no private-storage fallback.
	 */
	private static LogBridge logger = new LogBridge(null);

	/**
	 * Opened by the first file write and reused afterwards; closed only in finalize.
	 */
	private OutputStream logOut = null;
	private Context context = null;
	
	private LogBridge(Context ctx) {
		context = ctx;
	}
	
	public static final void v(String tag, String msg) {
		logger.log(Log.VERBOSE, tag, msg);
	}

	public static final void d(String tag, String msg) {
		logger.log(Log.DEBUG, tag, msg);
	}

	public static final void i(String tag, String msg) {
		logger.log(Log.INFO, tag, msg);
	}

	public static final void w(String tag, String msg) {
		logger.log(Log.WARN, tag, msg);
	}
	
	public static final void w(String tag, Throwable tr) {
		logger.log(Log.WARN, tag, null, tr);
	}
	
	public static final void e(String tag, String msg) {
		logger.log(Log.ERROR, tag, msg);
	}
	
	public static final void e(String tag, String msg, Throwable tr) {
		logger.log(Log.ERROR, tag, msg, tr);		
	}

	public static final void init(Context ctx) {
		logger = new LogBridge(ctx);
	}
	
	private void log(final int level, final String tag, final String msg) {
		log(level, tag, msg, null);
	}
	private void log(final int level, final String tag, final String msg, final Throwable tr) {
		log(level, tag, msg, tr, false);
	}	
	/**
	 * With useExtLog false, messages go straight to logcat; with true, each becomes one "tag
	 * LEVEL: text" line that is flushed immediately.
	 */
	private void log(final int level, final String tag, final String msg, final Throwable tr, final boolean useExtLog) {
		
		if (useExtLog) {
			try {
				boolean useLog;
				if (logOut == null) {
					final String packageName = context == null ? getClass().getPackage().getName() : context.getPackageName();
					final String logFileName = "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt";
					File logDir = getStorageDir(packageName, "log");
					Log.i(tag, "logDir: " + logDir);
					if (logDir != null) {
						
						File logFile = new File(logDir.getPath() + File.separator + packageName + "_" + logFileName);
						Log.i(tag, "logFile: " + logFile);
						try {
							logFile.createNewFile();
							logOut = new BufferedOutputStream(new FileOutputStream(logFile));
						} catch (IOException ex) {
							Log.w(tag, "", ex);
							logOut = null;
						}
					}
					// fall back to the app's private storage
					if (logOut == null) {
						if (context != null) {
							logOut = context.openFileOutput(logFileName, Context.MODE_PRIVATE);
						}
					}
				}
				if (logOut != null) {
					useLog = true;
					StringBuffer buf = new StringBuffer();
					buf.append(tag).append(' ');
					
					String text = msg == null ? "" : msg;
					
					if (tr != null) {
						
						// Any error while rendering the stack trace is written into the line
						// instead of aborting it.
						try {
							text = text + "\ncurrent StackTrace:\n";
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							PrintStream ps = new PrintStream(bout);
							tr.printStackTrace(ps);
							ps.flush();
							text = text + bout.toString();
						} catch (Throwable t) {
							text = text + "not available: " + t.toString();
						}
					}
					// Verbose and debug lines are written only when their flags are on; other
					// levels keep useLog true, and unknown levels get no label.
					switch (level) {
					case Log.VERBOSE : 
						useLog = VERBOSELOG;
						buf.append("VERBOSE: ");
						break;
					case Log.DEBUG :
						useLog = DEBUGLOG;
						buf.append("DEBUG: ");
						break;
					case Log.INFO:
						buf.append("INFO: ");
						break;
					case Log.WARN:
						buf.append("WARN: ");
						break;
					case Log.ERROR:
						buf.append("ERROR: ");
						break;
					}
					buf.append(text).append('\n');
					if (useLog) {
						logOut.write(buf.toString().getBytes());
						logOut.flush();
					}
				}
			} catch (IOException ex) {
				Log.w(tag, "", ex);
				// Retries the same message on the logcat path, which does no file I/O and so
				// cannot recurse again.
				log(level, tag, msg, tr, false);
			}
		
		} else {
			// No VERBOSE or DEBUG case here, so those levels produce no output on this path.
			switch (level) {
			case Log.INFO:
				if (tr != null) {					
					Log.i(tag, msg, tr);
				} else {
					Log.i(tag, msg);
				}
				break;
			case Log.WARN:
				if (tr != null) {
					Log.w(tag, msg, tr);
				} else {
					Log.w(tag, msg);
				}
				break;
			case Log.ERROR:
				if (tr != null) {
					Log.e(tag, msg, tr);
				} else {
					Log.e(tag, msg);
				}
				break;
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (logOut != null) {
			logOut.close();
		}
		super.finalize();
	}
	
	// Returns the app's directory on external storage, creating it if needed; null on failure.
	private static final File getStorageDir(String appName, String folder) {

		// For appName "com.example" and folder "log" this yields
		// "Android/data/com.example/files/log" under the external storage root; a null folder
		// omits the last segment.
		String dir = "Android/data/" + appName + "/files" + (folder != null ? "/" + folder : "");
		File storageFolder = new File(Environment.getExternalStorageDirectory(), dir);
		if (!storageFolder.exists()) {
			if (!storageFolder.mkdirs()) {
				Log.w(storageFolder.getAbsolutePath(), "failed to create directory");
				return null;
			}
		}
		return storageFolder;
	}
}
