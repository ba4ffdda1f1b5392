package com.weldabex.avarfloatbtn;

import android.util.Log;

/**
 * Static log helpers; every tag collapses to "avarAuto".
 */
public class LogHelper 
{
	private static final int logLevel = 8;

	public static void logError(String tag, Object... msg) {
		printLog(tag, Log.ERROR, null, msg);
	}
	
	public static void logErrorWithCause(String tag, Throwable tr, Object... msg) {
		printLog(tag, Log.ERROR, tr, msg);
	}
	

	/**
	 * Discards its arguments, though callers still evaluate them, string concatenation included.
	 */
	public static void logIgnored(String tag, final Object... msgs) {
		// messages passed here are discarded
	}

	  /**
	   * Helper to get the tag name. All tags are replaced by the common tag.
	   * 
	   * @param logTag
	   *          the initial tag
	   * @return the common tag "avarAuto"
	   * @see #tagOf(Class)
	   */
	  public static String defaultTag(String logTag) {
		  return "avarAuto";
	  }

	  /**
	   * Helper to get the tag name of the given class.
	   * 
	   * @param c
	   *          the class whose {@link Class#getSimpleName() simple name} is passed to {@link #defaultTag(String)}
	   * @return the tag returned by {@link #defaultTag(String)}
	   * @see #defaultTag(String)
	   */
	  public static String tagOf(Class<?> c) {
	    return defaultTag(c.getSimpleName());
	  }
	 
	  /**
	   * Helper to print log out at the given level.
	   * @param tag : String, log tag 
	   * @param level :  the priority/type of this log message, see {@link Log} source code.
	   * @param tr : instance of Throwable,exception 
	   * @param msg : elements of Object  to log out
	   */
	  public static void printLog(String tag, int level,Throwable tr, Object... msg)
	  {
	    // A lone message with no throwable is logged through toString and must not be null;
	    // otherwise parts are concatenated, null ones as "null", and the stack trace follows on a
	    // new line.
	    String log;
	    // if no extra throwable print as is.
	    if(tr==null && msg!=null &&  msg.length ==1)
	      log=msg[0].toString();
	    else
	    {
	      StringBuilder builder = new StringBuilder();
	      if (msg != null) {
	        for (Object m : msg) {
	          builder.append(m);
	        }
	      }
	      if (tr != null) {
	        builder.append("\n").append(Log.getStackTraceString(tr));
	      }

	      log = builder.toString();
	    }
	    Log.println(level, tag, log);
	  }

}
