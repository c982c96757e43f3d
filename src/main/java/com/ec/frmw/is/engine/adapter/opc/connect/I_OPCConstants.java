/*
 * Shared constants for the OPC HDA client: a simulation server program ID, the COM interface IDs
 * used to fetch server and sync-read interfaces, aggregate function codes, and a status code.
 */
package com.ec.frmw.is.engine.adapter.opc.connect;

public interface I_OPCConstants {

	public static final String matrikonSimProgID = "Matrikon.OPC.Simulation.1";

	public static final String IOPCHDAServer = "1F1217B0-DEE0-11d2-A5E5-000086339399";
	public static final String IOPCHDASyncRead = "1F1217B2-DEE0-11D2-A5E5-000086339399";

	public static final String IOPCDAShutdown = "F31DFDE1-07B6-11D2-B2D8-0060083BA1FB";

	public static final int AGG_INTERPOLATIVE = 1;

	public static final int AGG_TIME_AVG = 4;

	public static final int AGG_MIN_ACT_TIME = 7;

	public static final int AGG_MIN = 8;

	public static final int AGG_MAX_ACT_TIME = 9;

	public static final int AGG_MAX = 10;

	/**
	 * OpcHdaStateHolder.hasMoreValues looks for this code among the per-item statuses at the end
	 * of a read reply to decide whether to keep reading.
	 */
	public static final int OPC_E_MORE_DATA = 0x40041003;

	 
}
