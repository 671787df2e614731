/*
 * Writes an uncaught exception report to the private file crash.log, then passes the exception to
 * the handler that was the default at construction and exits the process. The report holds the
 * throwable text, session id, time, version, the stack and one level of cause with indented
 * frames. Failures while gathering the extras or writing the file are swallowed, so the handoff to
 * the previous handler still runs.
 */
package pl.solnelix.gonetdroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import pl.solnelix.gonetdroid.entities.Session;

/**
 * Przekazuje wywołany wyjątek do oryginalnego systemowego handlera po wcześniejszym zalogowaniu informacji o nim.
 * @see #uncaughtException(java.lang.Thread, java.lang.Throwable)
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	Thread.UncaughtExceptionHandler def;
	
	public DefaultUncaughtExceptionHandler()
	{
		// Takes the default handler in place when this object is built. That handler receives
		// every exception after logging.
		this.def = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			StringBuffer stackTrace = null;
			StackTraceElement[] arr = ex.getStackTrace();
			stackTrace = new StringBuffer(ex.toString());
			final String lineSeperator = "-------------------------------" + Const.Str.CRLF;
			stackTrace.append(Const.Str.CRLF2);
			
			try
			{
				// The extras sit in their own try, so a failure reading session or app data still
				// leaves the stack trace in the report.
				stackTrace.append("Session id: " + Session.sessionId + Const.Str.CRLF);
				stackTrace.append("Time: " + Utils.formatDateTime(new Date(), "yyyy.MM.dd HH:mm") + Const.Str.CRLF);
				
				final String rev = Utils.getApp().getRevision();
				stackTrace.append("Version: " + Utils.getApp().getVersionName() + (Utils.isEmpty(rev) ? "" : ("." + rev)) + Const.Str.CRLF);
			}
			catch(Exception e) { }
			
			stackTrace.append("Stack trace:" + Const.Str.CRLF);
			
			for(int i = 0; i < arr.length; i++)
			{
				stackTrace.append(arr[i].toString());
				stackTrace.append(Const.Str.CRLF);
			}
			
			// log information about underlying cause 
			Throwable cause = ex.getCause();
			// Only the direct cause is written. Deeper causes are not followed.
			if(cause != null)
			{
				stackTrace.append(lineSeperator);
				stackTrace.append("Cause:" + Const.Str.CRLF);
				stackTrace.append(cause.toString());
				stackTrace.append(Const.Str.CRLF2);
				arr = cause.getStackTrace();
				for(int i = 0; i < arr.length; i++)
				{
					stackTrace.append("    ");
					stackTrace.append(arr[i].toString());
					stackTrace.append(Const.Str.CRLF);
				}
			}
			
			stackTrace.append(lineSeperator);
			
			try
			{
				File old = new File(Utils.getApp().getFilesDir().getAbsolutePath() + "/crash.log");
				try
				{
					// Deleting first, together with the overwrite in openFileOutput, keeps only
					// the latest crash in the file.
					old.delete();
				}
				catch(Exception e) { }
				FileOutputStream fOut = Utils.getApp().openFileOutput("crash.log", Context.MODE_PRIVATE);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
				
				osw.write(stackTrace.toString());
				osw.flush();
				osw.close();
			}
			catch(Exception e) { } //ignorowanie
		}
		finally
		{
			// Runs even if building the report throws. System.exit is reached only if the previous
			// handler returns.
			def.uncaughtException(thread, ex);
			System.exit(0);
		}
	}
}
