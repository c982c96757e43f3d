package com.ec.ecdm.is.advancedexcel.utils;

/**
 * Splits a line at each occurrence of a delimiter. Unlike StringTokenizer, empty fields are kept:
 * "a;;b" gives "a", "" and "b", and "a;" gives "a" and "".
 */
public class EnhancedStringTokenizer {

	private final String line;
	private final String delimiter;
	private int position = 0;
	private boolean done = false;

	public EnhancedStringTokenizer(String line, String delimiter) {
		this.line = line;
		this.delimiter = delimiter;
	}

	public boolean hasMoreTokens() {
		return !done;
	}

	public String nextToken() {
		int end = line.indexOf(delimiter, position);
		String token;
		if (end < 0) {
			token = line.substring(position);
			done = true;
		} else {
			token = line.substring(position, end);
			position = end + delimiter.length();
		}
		return token;
	}
}
