/*
 * Shared string values for the pull mail classes: compare operators, targets, protocols, the zip
 * content type, the message type and file separators.
 */
package com.ec.ecdm.is.advancedexcel.mail;

/**
 * Constant values used by the pull mail classes.
 */
public class PullMailConstants {

	/**
	 * MhmManager matches these operator names against the configured operator case-insensitively.
	 */
	public static final String COMPARE_OPERATOR_EQUALS = "EQUALS";
	public static final String COMPARE_OPERATOR_STARTS_WITH = "STARTS_WITH";
	public static final String COMPARE_OPERATOR_CONTAINS = "CONTAINS";
	public static final String COMPARE_OPERATOR_ENDS_WITH = "ENDS_WITH";
	
	/**
	 * PullMailBusinessAction matches the target parameter against these case-insensitively.
	 */
	public static final String TARGET_DROP_FOLDER = "DROP_FOLDER";
	public static final String TARGET_MHM = "MHM";
	public static final String TARGET_DATABASE = "DATABASE";
	public static final String PROTOCOL_POP3 = "pop3";
	public static final String PROTOCOL_IMAP = "imap";
	public static final String CONTENT_TYPE_ZIP = "application/zip" ;
	/**
	 * Stored as msg_type and used to scope the MAX(MESSAGE_ID) lookup.
	 */
	public static final String MESSAGE_TYPE = "MAIL_MESSAGE";
	public static final String DOS_FILE_SEPARATOR = "\\";
	public static final String UNIX_FILE_SEPARATOR = "/";	
}
