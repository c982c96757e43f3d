/*
 * Static factory for file navigators. Delimited text, CSV, fixed-width and XML each get a plain
 * and a chunked variant, and Excel gets a single one. Each call returns a new instance built only
 * from the arguments given. The caller's statusMessages set is passed unchanged into every
 * navigator's constructor, so the caller and the navigator hold the same set. No method keeps
 * state between calls.
 */
package com.ec.ecdm.is.advancedexcel.factory;

import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.CSVNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.CSVNavigatorChunked;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.ExcelNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FileNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FixedWidthNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FixedWidthNavigatorChunked;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.TextNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.TextNavigatorChunked;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.XMLNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.XMLNavigatorChunked;

import java.util.Set;

public class NavigatorFactory {
	
	/**
	 * CSV needs a date format, a field delimiter and a text qualifier, all passed through in the
	 * same order.
	 */
	public static CSVNavigator createCSVNavigator(String dateFormat, String delimiter, String textQualifier, Set<String> statusMessages) {
		return new CSVNavigator(dateFormat, delimiter,  textQualifier, statusMessages);
	}
	
	/**
	 * Excel is the only format built without a date format or delimiter settings; it receives just
	 * the status set.
	 */
	public static ExcelNavigator createExcelNavigator(Set<String> statusMessages) {
		return new ExcelNavigator(statusMessages);
	};
	
	public static FixedWidthNavigator createFixedWidthNavigator(String dateFormat, Set<String> statusMessages) {
		return new FixedWidthNavigator(dateFormat, statusMessages);
	};
	
	/**
	 * Delimited plain text takes the same three settings as CSV, in the same order.
	 */
	public static TextNavigator createPlainTextNavigator(String dateFormat, String delimiter, String textQualifier, Set<String> statusMessages) {
		return new TextNavigator(dateFormat, delimiter,  textQualifier, statusMessages);
	};
	
	public static XMLNavigator createXMLNavigator(String dateFormat, Set<String> statusMessages) {
		return new XMLNavigator(dateFormat, statusMessages);
	};
	
	/**
	 * Declared to return the FileNavigator supertype, while the CSV and fixed-width chunked
	 * methods return their concrete classes.
	 */
	public static FileNavigator createPlainTextNavigatorChunked(String dateFormat, String delimiter, String textQualifier, Set<String> statusMessages) {
		return new TextNavigatorChunked(dateFormat, delimiter,  textQualifier, statusMessages);
	};
	
	public static CSVNavigatorChunked createCSVNavigatorChunked(String dateFormat, String delimiter, String textQualifier, Set<String> statusMessages) {
		return new CSVNavigatorChunked(dateFormat, delimiter,  textQualifier, statusMessages);
	}
	
	/**
	 * Fixed-width navigators take a date format but no delimiter or qualifier, in both variants.
	 */
	public static FixedWidthNavigatorChunked createFixedWidthNavigatorChunked(String dateFormat, Set<String> statusMessages) {
		return new FixedWidthNavigatorChunked(dateFormat, statusMessages);
	};

	/**
	 * Also returns the FileNavigator supertype. The word order in its name differs from the other
	 * chunked creators.
	 */
	public static FileNavigator createXMLChunkedNavigator(String dateFormat, Set<String> statusMessages) {
		return new XMLNavigatorChunked(dateFormat, statusMessages);
	}
	
}
