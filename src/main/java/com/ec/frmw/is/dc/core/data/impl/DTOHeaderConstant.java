/*
 * Defines header key names as string constants, each with an ENGINE: prefix, so code that reads or
 * writes these entries can share one spelling of each key.
 */
package com.ec.frmw.is.dc.core.data.impl;

public class DTOHeaderConstant {

	public static final String ENGINE_JOB_ID = "ENGINE:JOB_ID";
	public static final String ENGINE_SOURCE_JOB_ACTION_ID = "ENGINE:SOURCE_JOB_ACTION_ID";
	public static final String ENGINE_DESTINATION_JOB_ACTION_ID = "ENGINE:DESTINATION_JOB_ACTION_ID";
	public static final String ENGINE_TRANSPORT_STATUS = "ENGINE:TRANSPORT_STATUS";
	public static final String ENGINE_DTO_BODY_FORMAT = "ENGINE:DTO_BODY_FORMAT";
	/**
	 * Only the key is fixed here; the type of value stored under it is left to the callers.
	 */
	public static final String ENGINE_DTO_IS_LAST_CHUNK = "ENGINE:DTO_IS_LAST_CHUNK";
	public static final String ENGINE_DTO_FILE_NAME = "ENGINE:DTO_FILE_NAME";
	public static final String ENGINE_DTO_INTERFACE_CODE = "ENGINE:DTO_INTERFACE_CODE";
}
