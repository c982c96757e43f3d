/*
 * Shared constants for the aggregation engine: datatype names, aggregation function codes paired
 * with their string names, value status and type codes, period-shift modes and special tag names.
 * Every member is a static final field, so callers read the values directly and the class holds no
 * state.
 */
package com.ec.frmw.is.engine.util;

public class ECISConstants {
	
	public static final int DTO_PACKAGE_SIZE = 1000;
	
	/**
	 * Datatype names are kept as plain strings matching the Java type names Date, Double and
	 * String.
	 */
	public static final String CONSTANT_DATATYPE_DATE = "Date";
	public static final String CONSTANT_DATATYPE_DOUBLE = "Double";
	public static final String CONSTANT_DATATYPE_STRING = "String";
	
	/**
	 * Each function has an int code from 0 to 10 and a matching upper-case name, and the codes run
	 * without gaps, so a new function takes the next free number and needs its own _STRING
	 * partner.
	 */
	public static final int FUNCTION_SAMPLE =0;
	public static final String FUNCTION_SAMPLE_STRING = "SAMPLE";
	public static final int FUNCTION_SUM =1;
	public static final String FUNCTION_SUM_STRING = "SUM";
	public static final int FUNCTION_AVG =2;
	public static final String FUNCTION_AVG_STRING = "AVG";
	public static final int FUNCTION_MIN =3;
	public static final String FUNCTION_MIN_STRING = "MIN";
	public static final int FUNCTION_MAX =4;
	public static final String FUNCTION_MAX_STRING = "MAX";
	public static final int FUNCTION_MEAN =5;
	public static final String FUNCTION_MEAN_STRING = "MEAN";
    public static final int FUNCTION_LATEST =6;
    public static final String FUNCTION_LATEST_STRING = "LATEST";    
    public static final int FUNCTION_VALUE_AT_END =7;
    public static final String FUNCTION_VALUE_AT_END_STRING = "VALUE_AT_END";    
    public static final int FUNCTION_VALUE_AT_START = 8;
    public static final String FUNCTION_VALUE_AT_START_STRING = "VALUE_AT_START";  
    public static final int FUNCTION_COMPRESSED = 9;
    public static final String FUNCTION_COMPRESSED_STRING = "COMPRESSED";
    public static final int FUNCTION_AVG_AT_END = 10;
    public static final String FUNCTION_AVG_AT_END_STRING = "AVG_AT_END";

	/**
	 * ALL has a name but no int code, so it has no counterpart among the numeric function codes
	 * above.
	 */
	public static final String FUNCTION_ALL_STRING = "ALL";
	
	
	/**
	 * Status codes start at 0 for OK, while the value type codes below start at 1, so 0 is not one
	 * of the value types.
	 */
	public static final int VALUE_STATUS_OK = 0;
	public static final int VALUE_STATUS_ERROR = 1;
		
	public static final int VALUE_TYPE_NUMERIC = 1;
	public static final int VALUE_TYPE_DATE = 2;
	public static final int VALUE_TYPE_STRING = 3;


    /**
     * The stored strings differ from the field names: the values are START_INCLUDED and
     * END_INCLUDED.
     */
    public final static String SHIFT_TIME_TO_PERIOD_START_START_INCLUSIVE = "START_INCLUDED";
    public final static String SHIFT_TIME_TO_PERIOD_START_END_INCLUSIVE = "END_INCLUDED";

    public static final String SPECIAL_TAG_WARNING = "SPECIAL_TAG_WARNING";
    public static final String SPECIAL_TAG_FILE_ERROR = "SPECIAL_TAG_FILE_ERROR";



}
