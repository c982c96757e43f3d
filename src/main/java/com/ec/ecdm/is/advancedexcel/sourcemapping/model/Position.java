package com.ec.ecdm.is.advancedexcel.sourcemapping.model;

/**
 * A place in a text file: line and column, and for fixed width files the column's width. Each
 * position is its own: the corners of a one-cell range are two positions.
 */
public class Position {

	private final int lineNumber;
	private final int columnNumber;
	private final Integer columnSize;

	public Position(int lineNumber, int columnNumber) {
		this(lineNumber, columnNumber, null);
	}

	public Position(int lineNumber, int columnNumber, int columnSize) {
		this(lineNumber, columnNumber, Integer.valueOf(columnSize));
	}

	private Position(int lineNumber, int columnNumber, Integer columnSize) {
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
		this.columnSize = columnSize;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	/** Null for a delimited file. */
	public Integer getColumnSize() {
		return columnSize;
	}

	@Override
	public String toString() {
		return lineNumber + "." + columnNumber;
	}
}
