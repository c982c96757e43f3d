/*
 * Declares the serializable target-side settings of a tag, close to I_TCTarget but adding an int
 * data type, an expected-values setting and a boolean updateLastTransfer flag. Most other settings
 * are Strings; time correction is an int and primary-key values are a String-to-String map.
 */
package com.ec.frmw.is.engine.model;

import java.io.Serializable;
import java.util.Map;

public interface I_TargetTag extends Serializable {
	public String getTagId();

	public void setTagId(String tagId);

	public String getDataClass();

	public void setDataClass(String dataClass);

	public String getAttribute();

	public void setAttribute(String attribute);

	public int getDataType();

	public void setDataType(int dataType);

	public int getTimeCorrection();

	public void setTimeCorrection(int timeCorrection);

	public String getTargetInterval();

	public void setTargetInterval(String targetInterval);

	public String getTargetFunction();

	public void setTargetFunction(String targetFUnction);

	public String getTargetDayTime();

	public void setTargetDayTime(String targetDayTime);

	public String getSummerTime();

	/**
	 * Summer time is written only through setSummerTimeUsage and read through getSummerTime.
	 */
	public void setSummerTimeUsage(String summerTime);

	/**
	 * getLastTransferDate is the only last-transfer getter, and setLastTransfer is the only
	 * last-transfer setter declared.
	 */
	public String getLastTransferDate();

	public String getTargetTagId();

	/**
	 * Expected values are read by getExpectedValues and written by setExpectedValue, both as a
	 * String.
	 */
	public String getExpectedValues();

	public String getMinimumSamples();

	public void setMinimumSamples(String minimumSamples);

	public String getFromUnit();

	public void setFromUnit(String fromUnit);

	public String getToUnit();

	public void setToUnit(String toUnit);

	/**
	 * setTargetTimeCorrection takes an int alongside setTimeCorrection, but getTimeCorrection is
	 * the only time-correction getter declared.
	 */
	public void setTargetTimeCorrection(int targetTimeCorrection);

	public void setPKValues(Map<String, String> pkValues);

	public void setLastTransfer(String lastTransfer);

	public Map<String, String> getPkValues();

	public void setTargetTagId(String targetTagId);

	public void setExpectedValue(String expectedValues);

	/**
	 * setTargetDatetime has no matching getter in this interface.
	 */
	public void setTargetDatetime(String datetime);

	public void setDSTRegion(String dstRegion);

	public String getDSTRegion();

	public String getTargetTruncate();

	public void setTargetTruncate(String targetTruncate);

	public boolean isUpdateLastTransfer();

	public void setUpdateLastTransfer(boolean updateLastTransfer);
}
