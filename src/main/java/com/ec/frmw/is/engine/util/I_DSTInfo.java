/*
 * Contract for daylight-saving lookups where the zone name is passed with every call. Every method
 * except setDefaultOffset and addTime may raise ConfigurationException, and addTime raises
 * ParseException instead. It extends Serializable, so implementations can be carried inside
 * serialized objects.
 */
package com.ec.frmw.is.engine.util;

import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public interface I_DSTInfo extends Serializable {

	int getPeriodOffsetAtTime(Date time, String zone) throws ConfigurationException;
	int getPeriodOffsetInIntervalIncludingEnd(Date startTime, Date endTime, String zone) throws ConfigurationException;
	int getPeriodOffsetInInterval(Date startTime, Date endTime, String zone) throws ConfigurationException;
	Calendar getNextDST(Calendar cal, String zone) throws ConfigurationException;	 
	Calendar getLastDST(Calendar cal, String zone) throws ConfigurationException;	
	void setDefaultOffset(double def, String zone);
	double getDefaultOffset(String zone) throws ConfigurationException;
	double getUTC2LocalOffset(Date date, String zone) throws ConfigurationException;
	public void addTime(final Date date, final int amount, String zone) throws ParseException;
	String getSummerTimeFlag(Date date, String zone) throws ConfigurationException;
	
}
