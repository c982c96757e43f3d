/*
 * Describes the staging output DTO body and converts staging rows into DefaultDTOBody tables for
 * the framework. Both overloads use the same 17 parallel columns: interface code, code, file name,
 * ecKey, key_1 to key_10, then a Double numeric value, a Date value and a string value. Unlike the
 * input format's list overload, rows are not deduplicated or regrouped: each StagingRow becomes
 * exactly one sample. The column order must stay aligned with the values read from each row,
 * because samples are matched to classes and names purely by position.
 */
package com.ec.ecdm.is.advancedexcel.staging.model;

import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTOBody;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StagingOutputBodyFormat implements DTOBodyFormat {

	@Override
	public Class getDTOBodyClass() {
		return StagingOutputDTOBody.class;
	}

	@Override
	public String getName() {
		return "Staging output format";
	}

	@Override
	public Integer getVersion() {
		return 1;
	}

	/**
	 * Samples follow the iteration order of the given list, one per row, so duplicates in the
	 * input produce duplicate samples; an empty list yields a body with the 17 columns and no
	 * samples.
	 */
	public static DefaultDTOBody toDefaultDTOBody(List<StagingRow> stagingRows) {

		Class[] classes = new Class[] { String.class, String.class, String.class, String.class, String.class,
				String.class, String.class, String.class, String.class, String.class, String.class, String.class,
				String.class, String.class, Double.class, Date.class, String.class };

		String[] names = new String[] { "interface_code", "code", "file_name", "ec_key", "key_1", "key_2", "key_3",
				"key_4", "key_5", "key_6", "key_7", "key_8", "key_9", "key_10", "numeric_value", "date_value",
				"string_value" };

		Map<String, Set<String>> interfaceData = new HashMap<String, Set<String>>();

		DefaultDTOBody dtoBody = new DefaultDTOBody(classes, names);
		for (StagingRow stagingRow : stagingRows) {
			String interfaceCode = stagingRow.getInterfaceCode();
			String code = stagingRow.getCode();
			String fileName = stagingRow.getFileName();
			String ecKey = stagingRow.getEcKey();
			String key1 = stagingRow.getKey1();
			String key2 = stagingRow.getKey2();
			String key3 = stagingRow.getKey3();
			String key4 = stagingRow.getKey4();
			String key5 = stagingRow.getKey5();
			String key6 = stagingRow.getKey6();
			String key7 = stagingRow.getKey7();
			String key8 = stagingRow.getKey8();
			String key9 = stagingRow.getKey9();
			String key10 = stagingRow.getKey10();
			Double numValue = stagingRow.getNumericValue();
			Date dateValue = stagingRow.getDateValue();
			String stringValue = stagingRow.getStringValue();
			// Index 14 must hold a Double and index 15 a Date to match the classes array; a row
			// with no numeric or date value contributes null in those slots.
			Object[] sample = new Object[] { interfaceCode, code, fileName, ecKey, key1, key2, key3, key4, key5, key6,
					key7, key8, key9, key10, numValue, dateValue, stringValue };
			dtoBody.addSample(sample);
		}
		return dtoBody;
	}

	/**
	 * Produces the same columns as the list overload, holding a single sample for the given row.
	 */
	public static DefaultDTOBody toDefaultDTOBody(StagingRow stagingRow) {
		Class[] classes = new Class[] { String.class, String.class, String.class, String.class, String.class,
				String.class, String.class, String.class, String.class, String.class, String.class, String.class,
				String.class, String.class, Double.class, Date.class, String.class };

		String[] names = new String[] { "interface_code", "code", "file_name", "ec_key", "key_1", "key_2", "key_3",
				"key_4", "key_5", "key_6", "key_7", "key_8", "key_9", "key_10", "numeric_value", "date_value",
				"string_value" };

		Map<String, Set<String>> interfaceData = new HashMap<String, Set<String>>();

		DefaultDTOBody dtoBody = new DefaultDTOBody(classes, names);

		String interfaceCode = stagingRow.getInterfaceCode();
		String code = stagingRow.getCode();
		String fileName = stagingRow.getFileName();
		String ecKey = stagingRow.getEcKey();
		String key1 = stagingRow.getKey1();
		String key2 = stagingRow.getKey2();
		String key3 = stagingRow.getKey3();
		String key4 = stagingRow.getKey4();
		String key5 = stagingRow.getKey5();
		String key6 = stagingRow.getKey6();
		String key7 = stagingRow.getKey7();
		String key8 = stagingRow.getKey8();
		String key9 = stagingRow.getKey9();
		String key10 = stagingRow.getKey10();
		Double numValue = stagingRow.getNumericValue();
		Date dateValue = stagingRow.getDateValue();
		String stringValue = stagingRow.getStringValue();

		Object[] sample = new Object[] { interfaceCode, code, fileName, ecKey, key1, key2, key3, key4, key5, key6, key7,
				key8, key9, key10, numValue, dateValue, stringValue };

		dtoBody.addSample(sample);

		return dtoBody;
	}

}
