package pl.solnelix.gonetdroid;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import pl.solnelix.gonetdroid.ui.base.BaseActivity;

/**
 * The Class Log.
 */
public final class Log {
	
	/** The instance. */
	private static volatile Log instance = null;
	
	/** The level. */
	public static volatile int level = Const.Log.INFO;
	
	/** The log level. */
	private volatile int logLevel = Const.Log.INFO; // default
	
	/** The log buffer. */
	private StringBuilder logBuffer;
	
	/** The date format. */
	private SimpleDateFormat dateFormat;
	
	/** The time format. */
	private SimpleDateFormat timeFormat;
	
	/**
	 * This class implements the Singleton pattern.
	 *
	 * @return true, if initialized
	 */
	public static synchronized boolean initialized() {
		return instance != null;
	}
	
	/**
	 * Inits the Log instance.
	 *
	 * @param level the log level
	 * @return the log
	 */
	public static synchronized Log init(int level) {
		if(instance == null) {
			instance = new Log();
			instance._init(level);
		}
		return instance;
	}
	
	/**
	 * Logging.
	 *
	 * @param level the log level to check
	 * @return true, if the defined log level is lower or equal to the given level
	 */
	public static synchronized boolean logging(int level) {
		return Log.level <= level;
	}
	
	/**
	 * Clear the log buffer.
	 */
	public static synchronized void clear() {
		if(instance != null) {
			instance._clear();
		}
	}
	
	/**
	 * Save the log buffer to the file.
	 */
	public static synchronized void save() {
		if(instance != null) {
			instance._save();
		}
	}
	
	/**
	 * Write a json message to the log.
	 * @param object the object
	 * @param message the message
	 */
	public static synchronized void logJSON(Object object, String message) {
		if(instance != null) {
			instance.log(object, message, Const.Log.JSON);
		}
	}
	
	/**
	 * Write a debug message to the log.
	 * @param object the object
	 * @param message the message
	 */
	public static synchronized void logDebug(Object object, String message) {
		if(instance != null) {
			instance.log(object, message, Const.Log.DEBUG);
		}
	}
	
	/**
	 * Write an error message to the log.
	 * @param object the object
	 * @param message the message
	 */
	public static synchronized void logError(Object object, String message) {
		if(instance != null) {
			instance.log(object, message, Const.Log.ERROR);
		}
	}
	
	/**
	 * Write a stack trace of the current thread to the log.
	 */
	public static synchronized void logStackTrace() {
		if(instance != null) {
			StackTraceElement []sts = Thread.currentThread().getStackTrace();
			StringBuilder sb = new StringBuilder();
			int count = 0;
			for(StackTraceElement ste: sts) {
				count++;
				if(count > 3) {
					sb.append(ste.toString() + "\r");
				}
			}
			instance.log(null, sb.toString(), Const.Log.ERROR);
		}
	}
	
	/**
	 * Write a warning message to the log.
	 * @param object the object
	 * @param message the message
	 */
	public static synchronized void logWarn(Object object, String message) {
		if(instance != null) {
			instance.log(object, message, Const.Log.WARN);
		}
	}
	
	/**
	 * Write an info message to the log.
	 * @param object the object
	 * @param message the message
	 */
	public static synchronized void logInfo(Object object, String message) {
		if(instance != null) {
			instance.log(object, message, Const.Log.INFO);
		}
	}
	
	/**
	 * Get the log directory.
	 *
	 * @return the log directory
	 */
	public static synchronized String logDir() {
		return BaseActivity.getExternalFilesDir() + "log/";
	}
	
	/**
	 * Inits the instance of the Log class.
	 *
	 * @param level the log level
	 */
	private void _init(int level) {
		logBuffer = new StringBuilder();
		dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", new Locale("pl"));
		timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", new Locale("pl"));
		logLevel = level;
		Log.level = level;
	}
	
	/**
	 * Clear the buffer and add the header with estimated data on the running platform for the debug reference.
	 */
	private void _clear() {
		// clear our buffer
		logBuffer.delete(0, logBuffer.length());
		// add header
		logBuffer.append("<!DOCTYPE html>");
		logBuffer.append("<html>");
		logBuffer.append("<head>");
		logBuffer.append("<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />");
		logBuffer.append("<script type=\"text/javascript\">");
		logBuffer.append("<!--\r\n");
		logBuffer.append(" function toggleByName(name) {");
		logBuffer.append("  var welements = document.getElementsByName(name);");
		logBuffer.append("  for(var i=0; i < welements.length; i++){");
		logBuffer.append("   if(welements[i].style.display == 'block' || welements[i].style.display == '')");
		logBuffer.append("    welements[i].style.display = 'none';");	
		logBuffer.append("   else");
		logBuffer.append("    welements[i].style.display = 'block';");
		logBuffer.append("  }");
		logBuffer.append(" }\r\n");
		logBuffer.append(" function toggleById(id) {");
		logBuffer.append("  var element = document.getElementById(id);");
		logBuffer.append("  if(element.style.display == 'block' || element.style.display == '')");
		logBuffer.append("   element.style.display = 'none';");
		logBuffer.append("  else");
		logBuffer.append("   element.style.display = 'block';");
		logBuffer.append(" }\r\n");
		logBuffer.append("-->\r\n");
		logBuffer.append("</script>");
		logBuffer.append("<title>GoNet CRM - application log</title>");
		logBuffer.append("</head>");
		logBuffer.append("<body>");
		logBuffer.append("<h3>Created: " + dateFormat.format(new Date()) + "</h3>");
		logBuffer.append("OS Version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")<br/>"); 
		logBuffer.append("OS release: " + Build.VERSION.RELEASE + "<br/>"); 
		logBuffer.append("OS API Level: " + Build.VERSION.SDK + "<br/>"); 
		logBuffer.append("Device: " + Build.DEVICE + "<br/>"); 
		logBuffer.append("Model: " + Build.MODEL + "<br/>");
		logBuffer.append("Heap size: " + Runtime.getRuntime().maxMemory() + " bytes<br/>");
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager)Utils.getApp().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		logBuffer.append("DisplayMetrics: " + displaymetrics.widthPixels + "x" + displaymetrics.heightPixels + " DPI: " + displaymetrics.densityDpi + "<br/><br/>");
		if(logLevel <= Const.Log.JSON) {
			logBuffer.append("<a href=\"#\" onclick=\"toggleByName('json');\"><b><font color=\"blue\">JSON</font></b></a>&nbsp;");
		}
		if(logLevel <= Const.Log.DEBUG) {
			logBuffer.append("<a href=\"#\" onclick=\"toggleByName('debug');\"><b><font color=\"navy\">DEBUG</font></b></a>&nbsp;");
		}
		if(logLevel <= Const.Log.INFO) {
			logBuffer.append("<a href=\"#\" onclick=\"toggleByName('info');\"><b><font color=\"green\">INFO</font></b></a>&nbsp;");
		}
		if(logLevel <= Const.Log.WARN) {
			logBuffer.append("<a href=\"#\" onclick=\"toggleByName('warn');\"><b><font color=\"#FF9900\">WARNING</font></b></a>&nbsp;");
		}
		if(logLevel <= Const.Log.ERROR) {
			logBuffer.append("<a href=\"#\" onclick=\"toggleByName('error');\"><b><font color=\"red\">ERROR</font></b></a><br/>");
		}
		logBuffer.append("<br/><b>Level Time ThreadId ClassName</b><br/>");
		logBuffer.append("<i>&nbsp;&nbsp;message</i><br/>");
		// remove old logs if we can
		deleteLogs();
	}

	/**
	 * Delete logs.
	 */
	private void deleteLogs() {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// log directory
			File logDir = new File(Log.logDir());
			File []files = logDir.listFiles(new FileFilter() { 
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".html");
				} 
			});
			if(files != null) {
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b)
					{
						return b.compareTo(a);
					} 
				});
				// leave only the first 15 files
				for(int i = Const.Log.FILECOUNT; i < files.length; i++) {
					files[i].delete();
				}
			}	
		}
	}

	/**
	 * Log the pre-formatted message to the buffer at the defined level.
	 *
	 * @param object the object
	 * @param message the message
	 * @param level the level
	 */
	private synchronized void log(Object object, String message, int level) {
		if(level >= logLevel) {
			
			String logString = "<b>";
			switch(level) {
			case Const.Log.JSON:
				logString += "<div name=\"json\"><font color=\"blue\">J ";
				break;
			case Const.Log.DEBUG:
				logString += "<div name=\"debug\"><font color=\"navy\">D ";
				break;
			case Const.Log.INFO:
				logString += "<div name=\"info\"><font color=\"green\">I ";
				break;
			case Const.Log.WARN:
				logString += "<div name=\"warn\"><font color=\"#FF9900\">W ";
				break;
			case Const.Log.ERROR:
				logString += "<div name=\"error\"><font color=\"red\">E ";
				break;
			}

			// add information on the message to the buffer
			if (Utils.isEmpty(message)) {
				message = "empty message";
			}
			String className = "";
			if (object != null) {
				className = " " + object.getClass().getSimpleName();
			}
			logBuffer.append(logString + timeFormat.format(new Date()) + " " + String.format("%04d", Thread.currentThread().getId()) + className + "</b><br/>");
			logBuffer.append("<i>&nbsp;&nbsp;" + Utils.left(message, Const.Log.MAX_ENTRY_LENGTH) + "</font></i></div>");
		}
	}

	/**
	 * Save the log buffer to the file at the external storage device.
	 */
	private void _save() {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// prepare a file
			File logDir = new File(Log.logDir());
			logDir.mkdirs();
			File logFile = new File(logDir, Utils.formatDateTime(new Date(), "yyyy.MM.dd HH.mm.ss") + ".html");
			try {
				// create the file for writing
				logFile.createNewFile();
				// save the log 
				Writer out = new BufferedWriter(new FileWriter(logFile), 10240);
				logBuffer.append("</hr>");
				logBuffer.append("</body>");
				logBuffer.append("</html>");
				try {
					out.write(logBuffer.toString());
				} finally {
					out.close();
				}
				// clear buffer
				logBuffer.delete(0, logBuffer.length());
			} catch(IOException ie) {
			}
		}
		instance = null;
	}
}
