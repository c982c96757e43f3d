package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Workbook;

import java.io.InputStream;

/**
 * The workbook every part of the integration opens spreadsheets through.
 */
public class LicensedWorkbook extends Workbook {

	public LicensedWorkbook(InputStream in) throws Exception {
		super(in);
	}
}
