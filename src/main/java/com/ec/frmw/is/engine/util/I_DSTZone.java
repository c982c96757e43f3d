/*
 * Per-zone daylight-saving contract that shares most method names with I_DSTInfo but drops the
 * zone argument, so one instance answers for one zone. Only the two period-offset methods throw
 * ConfigurationException, and addTime throws ParseException.
 */
package com.ec.frmw.is.engine.util;

import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public interface I_DSTZone extends Serializable {

	public int getPeriodOffset(Date startTime, Date endTime) throws ConfigurationException;
	public int getPeriodOffsetIncludingEnd(Date startTime, Date endTime) throws ConfigurationException;
	public Calendar getNextDST(Calendar cal);	 
	public Calendar getLastDST(Calendar cal);	
	public void setDefaultOffset(double def);
	public double getDefaultOffset();
	public double getUTC2LocalOffset(Date date);
	public void addTime(final Date date, final int amount) throws ParseException;
	public String getSummerTimeFlag(Date date);
	
}
