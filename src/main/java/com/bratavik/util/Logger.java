/*
 * Filters messages by a severity threshold: each public method sends its message to the subclass's
 * log only when the stored level is at or below that method's severity. With the default ERROR,
 * only error and fatal print.
 */
package com.bratavik.util;

public abstract class Logger {
	public static final int DEBUG = 0;
	public static final int VERBOSE = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;
	public static final int FATAL = 5;
	
	private int level;
	public abstract void log(String msg);

	public Logger(int level) {
		this.level = level;
	}
	
	public Logger() {
		this(ERROR);
	}

	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public void debug(String msg) {
		if (isDebugEnabled()) {
			log(msg);
		}
	}

	public void verbose(String msg) {
		if (isVerboseEnabled()) {
			log(msg);
		}
	}

	public void info(String msg) {
		if (isInfoEnabled()) {
			log(msg);
		}
	}

	public void warn(String msg) {
		if (isWarnEnabled()) {
			log(msg);
		}
	}
	
	public void error(String msg) {
		if (isErrorEnabled()) {
			log(msg);
		}
	}
	
	public void fatal(String msg) {
		if (isFatalEnabled()) {
			log(msg);
		}
	}

	public boolean isDebugEnabled() {
		// Each check tests level below the next constant, which is the same as level at most this
		// severity; with level WARN (3), 3 < 1 fails here while isWarnEnabled's 3 < 4 passes.
		return level < VERBOSE;
	}

	public boolean isVerboseEnabled() {
		return level < INFO;
	}

	public boolean isInfoEnabled() {
		return level < WARN;
	}

	public boolean isWarnEnabled() {
		return level < ERROR;
	}
	
	public boolean isErrorEnabled() {
		return level < FATAL;
	}
	
	public boolean isFatalEnabled() {
		// A level above FATAL, such as 6, turns off every message.
		return level <= FATAL;
	}

}
