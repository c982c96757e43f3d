/*
 * Integer constants for ADO command types, carrying ADO's own values.
 */
package com.ec.frmw.is.engine.adapter.pi.jinterop;

public interface CommandTypeEnum {

	int adCmdUnspecified = -1;
	int adCmdUnknown = 8;
	int adCmdText = 1;
	int adCmdTable = 2;
	int adCmdStoredProc = 4;
	int adCmdFile = 256;
	int adCmdTableDirect = 512;

}
