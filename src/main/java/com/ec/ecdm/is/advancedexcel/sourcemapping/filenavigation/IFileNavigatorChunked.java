/*
 * Contract for navigators that read a mapping's range from a given file position, with a settable
 * cap on how many rows one call may collect.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.InputStream;

public interface IFileNavigatorChunked{

	/**
	 * Counts values over the whole range; the fixed-width implementation lifts the row cap while
	 * counting.
	 */
	public abstract int getNumberOfRowsInfile(InputStream file, SourceMapping sourceMapping) throws ConfigurationException;

	public KeyValue getKeyValue(InputStream file, SourceMapping sourceMapping) throws ConfigurationException;

	public abstract Data getData(InputStream file, SourceMapping sourceMapping, int i) throws ConfigurationException;

	public abstract KeyList getKeyList(InputStream file, SourceMapping sourceMapping, int filePosition) throws ConfigurationException;

	public int getMaxRowsAtOnce();

	public void setMaxRowsAtOnce(int max_rows_at_once);
	
	public void flush();
}
