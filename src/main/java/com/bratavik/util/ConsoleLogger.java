/*
 * Logger that prints each message passing its level check to standard output.
 */
package com.bratavik.util;

public class ConsoleLogger extends Logger {
	public ConsoleLogger(int level) {
		super(level);
	}
	
	public ConsoleLogger() {
		super();
	}

	public void log(String msg) {
		System.out.println(msg);
	}
}
