/*
 * Abstract base for navigators that pull key lists, key values and data out of a file stream for a
 * source mapping, with a flush hook. It holds sorted maps of per-mapping results and a chunk size
 * shared with subclasses.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public abstract class FileNavigator {

	// Map for keeping track of multiple records pr key set.
	Map<String, KeyList> keyLists = new TreeMap<String, KeyList>();
	Map<String, KeyValue> keyValues = new TreeMap<String, KeyValue>();
	
	/**
	 * Default cap of 500 cells per chunked getKeyList call; ExcelNavigatorChunked reads and
	 * changes it through getMaxRowsAtOnce and setMaxRowsAtOnce.
	 */
	protected int max_rows_at_once = 500;

	
	public abstract KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException ;

	public abstract KeyValue getKeyValue(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException ;

	public abstract Data getData(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException ;

	public abstract void flush();
	
}
