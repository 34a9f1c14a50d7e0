/*
 * Wraps android.util.Log with a default tag and a debug switch, both taken once from the given
 * context at construction. The default tag is the context's class simple name. Debug output
 * appears only when the app's debuggable flag is set; info, error and warn always log. Each
 * tagless overload passes a null tag, and any null or empty tag falls back to the default.
 * Messages are turned into strings by concatenation, so a null message prints as "null".
 */
package dk.velrilia.projects.midttrafik.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Logger
{

	/**
	 * Stays false when the context or its application info is null, so debug calls then print
	 * nothing.
	 */
	private boolean isDebuggable = false;

	private String tagName = "Logger";

	private static final String TAG = "Logger";

	private Context mContext;

	public Logger(final Context context)
	{
		mContext = context;
		// Without a context the tag stays "Logger", and a warning explains why.
		if (mContext != null && mContext.getApplicationInfo() != null)
		{
			// Tests the debuggable bit in the application flags.
			isDebuggable = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			tagName = mContext.getClass().getSimpleName();
		} else
		{
			Log.w(TAG, "Context or ApplicationInfo is null so debug log is disabled and Log tag set to "
					+ tagName + ". Is Logger class initialized in onCreate()");
		}

	}

	public void debug(Object message)
	{
		debug(null, message);
	}

	public void debug(String tag, Object message)
	{
		// The flag is read on every call but never changes after construction.
		if (!isDebuggable)
			return;
		if (tag != null && tag.length() > 0)
		{
			Log.d(tag, "" + message);
		} else
		{
			Log.d(tagName, "" + message);
		}
	}

	public void debug(Object message, Exception e)
	{
		debug(null, message, e);
	}

	public void debug(String tag, Object message, Exception e)
	{
		if (!isDebuggable)
			return;
		if (tag != null && tag.length() > 0)
		{
			Log.d(tag, "" + message, e);
		} else
		{
			Log.d(tagName, "" + message, e);
		}
	}

	public void info(Object message)
	{
		info(null, message);
	}

	public void info(String tag, Object message)
	{
		if (tag != null && tag.length() > 0)
		{
			Log.i(tag, "" + message);
		} else
		{
			Log.i(tagName, "" + message);
		}
	}

	public void info(Object message, Exception e)
	{
		info(null, message, e);
	}

	public void info(String tag, Object message, Exception e)
	{
		if (tag != null && tag.length() > 0)
		{
			Log.i(tag, "" + message, e);
		} else
		{
			Log.i(tagName, "" + message, e);
		}
	}

	public void error(Object message)
	{
		error(null, message);
	}

	public void error(String tag, Object message)
	{

		if (tag != null && tag.length() > 0)
		{
			Log.e(tag, "" + message);
		} else
		{
			Log.e(tagName, "" + message);
		}
	}

	public void error(Object message, Exception e)
	{
		error(null, message, e);
	}

	public void error(String tag, Object message, Exception e)
	{

		if (tag != null && tag.length() > 0)
		{
			Log.e(tag, "" + message, e);
		} else
		{
			Log.e(tagName, "" + message, e);
		}
	}

	public void warn(Object message)
	{
		warn(null, message);
	}

	public void warn(String tag, Object message)
	{
		if (tag != null && tag.length() > 0)
		{
			// Warnings are written at debug level with Log.d, and unlike debug they are not gated
			// by the debuggable flag.
			Log.d(tag, "" + message);
		} else
		{
			Log.d(tagName, "" + message);
		}
	}

	public void warn(Object message, Exception e)
	{
		warn(null, message, e);
	}

	public void warn(String tag, Object message, Exception e)
	{
		if (tag != null && tag.length() > 0)
		{
			Log.d(tag, "" + message, e);
		} else
		{
			Log.d(tagName, "" + message, e);
		}
	}
}
