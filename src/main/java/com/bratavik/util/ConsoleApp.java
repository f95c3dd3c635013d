package com.bratavik.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of a command-line program. An argument starting with '-' is an option, "-name" or
 * "-name:value", split at the first ':'; every other argument is a file argument.
 */
public class ConsoleApp {
	private Map<String, String> options;
	private List<String> arguments;

	public ConsoleApp(String[] args) {
		parseArguments(args);
	}

	/**
	 * Replaces the options and arguments with those of args. An option given without a value maps
	 * to an empty string.
	 */
	protected void parseArguments(String[] args) {
		options = new HashMap<String, String>();
		arguments = new ArrayList<String>();
		for (String arg : args) {
			if (arg.startsWith("-")) {
				int idx = arg.indexOf(':');
				if (idx < 0) {
					options.put(arg.substring(1), "");
				} else {
					options.put(arg.substring(1, idx), arg.substring(idx + 1));
				}
			} else {
				arguments.add(arg);
			}
		}
	}

	public boolean hasOption(String name) {
		return options.containsKey(name);
	}

	/**
	 * Returns the option's value, or null if it was not given.
	 */
	public String getOption(String name) {
		return options.get(name);
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public List<String> getArguments() {
		return arguments;
	}
}
