/*
 * Groups the fixed string values used as keys and allowed choices, each group sharing a name
 * prefix such as MAPPING_TYPE, STAGING_TYPE or FILE_STATUS. `UserExitFactory` compares a user-exit
 * type against the JAVA and PLSQL values ignoring case.
 */
package com.ec.ecdm.is.advancedexcel.utils;

public class AdvancedExcelConstants {

	/**
	 * Each of these two values is identical to its own constant name.
	 */
	public static final String DTO_PARAM_FILE_DROP_SERVICE = "FILE_DROP_SERVICE";
	public static final String DTO_PARAM_SOURCE_FILE_PATH = "SOURCE_FILE_PATH";

	public static final String MAPPING_TYPE_DATA = "DATA";
	public static final String MAPPING_TYPE_KEY_LIST = "KEY_LIST";
	public static final String MAPPING_TYPE_KEY_VALUE = "KEY_VALUE";

	public static final String TRANSACTION_TYPE_JOB = "JOB";
	public static final String TRANSACTION_TYPE_ROW = "ROW";

	public static final String STAGING_TYPE_TABLE = "TABLE";
	public static final String STAGING_TYPE_VALUE = "VALUE";
	public static final String STAGING_TYPE_CROSSTABLE = "CROSSTABLE";

	public static final String FIND_CELL_INCLUSIVE = "CELL_INCLUSIVE";
	public static final String FIND_CELL_BEFORE = "CELL_BEFORE";
	
	/**
	 * Unlike the upper-case groups, these values are mixed case, so any exact comparison must use
	 * this spelling.
	 */
	public static final String COMMAND_MOVE = "Move";
	public static final String COMMAND_STEP = "Step";
	public static final String COMMAND_FIND_HORIZONTAL = "FindHorizontal";
	public static final String COMMAND_FIND_VERTICAL = "FindVertical";
	
	public static final String VALUE_TYPE_STRING = "STRING";
	public static final String VALUE_TYPE_NUMBER = "NUMBER";
	public static final String VALUE_TYPE_DATE = "DATE";

	public static final String SOURCE_TYPE_XML = "XML";
	public static final String SOURCE_TYPE_EXCEL = "EXCEL";
	public static final String SOURCE_TYPE_TEXT = "TEXT";
	
	public static final String FILE_DROP_SERVICE_DB_BASED = "DB";
	public static final String FILE_DROP_SERVICE_FILE_BASED = "FILE";
	public static final String FILE_DROP_SERVICE_FTP_BASED = "FTP";
		
	/**
	 * Keys come in TYPE/PATH pairs for four points (pre/post staging and pre/post target),
	 * matching the two arguments that `UserExitFactory.getUserExit` takes.
	 */
	public static final String USER_EXIT_PRE_STAGING_TYPE = "USER_EXIT_PRE_STAGING_TYPE";
	public static final String USER_EXIT_PRE_STAGING_PATH = "USER_EXIT_PRE_STAGING_PATH";
	public static final String USER_EXIT_POST_STAGING_TYPE = "USER_EXIT_POST_STAGING_TYPE";
	public static final String USER_EXIT_POST_STAGING_PATH = "USER_EXIT_POST_STAGING_PATH";
	public static final String USER_EXIT_PRE_TARGET_TYPE = "USER_EXIT_PRE_TARGET_TYPE";
	public static final String USER_EXIT_PRE_TARGET_PATH = "USER_EXIT_PRE_TARGET_PATH";
	public static final String USER_EXIT_POST_TARGET_TYPE = "USER_EXIT_POST_TARGET_TYPE";
	public static final String USER_EXIT_POST_TARGET_PATH = "USER_EXIT_POST_TARGET_PATH";
	/**
	 * Matched case-insensitively by `UserExitFactory`; any other type is rejected there as
	 * unsupported.
	 */
	public static final String USER_EXIT_TYPE_JAVA = "JAVA";
	public static final String USER_EXIT_TYPE_PLSQL = "PLSQL";

	public static final String NAVIGATION_METHOD_CSV = "CSV";
	public static final String NAVIGATION_METHOD_FIXED_WIDTH = "FIXED_WIDTH";
	
	/**
	 * READ statuses cover reading the file, and the WRITTEN/WRITE_FAILED pairs record success or
	 * failure of writing to staging and to EC.
	 */
	public static final String FILE_STATUS_READ_OK = "READ_OK";
	public static final String FILE_STATUS_READ_WARNING = "READ_WARNING";
	public static final String FILE_STATUS_READ_FAILED = "READ_FAILED";
	public static final String FILE_STATUS_READ_READY = "READ_READY";
	public static final String FILE_STATUS_WRITTEN_TO_STAGING = "WRITTEN_TO_STAGING";
	public static final String FILE_STATUS_WRITE_TO_STAGING_FAILED = "WRITE_TO_STAGING_FAILED";
	public static final String FILE_STATUS_WRITTEN_TO_EC = "WRITTEN_TO_EC";
	public static final String FILE_STATUS_WRITE_TO_EC_FAILED = "WRITE_TO_EC_FAILED";
	
	public static final String INTERFACE_TYPE_INSERT_UPDATE = "INSERT_UPDATE";
	public static final String INTERFACE_TYPE_UPDATE = "UPDATE";
	public static final String INTERFACE_TYPE_INSERT = "INSERT";
	public static final String INTERFACE_TYPE_MERGE = "MERGE";
	
}
