// Stand-in for the platform's spreadsheet module: the workbook every part of the integration opens
// spreadsheets through. The spreadsheet stand-in has no licence mechanism, so none is set here.
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Workbook;

import java.io.InputStream;

public class LicensedWorkbook extends Workbook {

	public LicensedWorkbook(InputStream in) throws Exception {
		super(in);
	}
}
