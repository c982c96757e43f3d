/*
 * Reads tag names and time-series values from a server through a native library called with
 * JNative, implementing ITagReader. initializeAdapter must run first: it sets the server node and
 * logs in, and keeps the server-node JNative handle in a field that finalizeAdapter frees after
 * disconnecting. Each query method opens its own JNative function handle, allocates native memory
 * blocks for input and output parameters, invokes the function, and frees everything in a finally
 * block. getTagValues resolves a tag name to a point number. It then either pages through raw
 * archive values or asks for a single summary value, and packs the results into a
 * DataTransferObject whose columns are point number, value, ISO timestamp and quality.
 */
package com.ec.frmw.is.ext.pi;

import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.is.core.adapter.ITagReader;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.impl.DataTransferObject;
import com.ec.frmw.is.core.util.JNativeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.NullPointer;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class PIAdapter implements ITagReader {
	static Logger log = Logger.getLogger(PIAdapter.class);
	/**
	 * Function codes passed to piar_summary; getTagValues maps request types 1 to 5 onto five of
	 * them.
	 */
	private static final int PI_ARCAVERAGE = 5;
	private static final int PI_ARCMAXIMUM = 2;
	private static final int PI_ARCMEAN = 6;
	private static final int PI_ARCMINIMUM = 1;
	private static final int PI_ARCMODE = 64;
	private static final int PI_ARCRANGE = 4;
	private static final int PI_ARCSTDEV = 3;
	private static final int PI_ARCTOTAL = 0;
	private static final int PI_M_QFLAG = 2;

	/**
	 * Column name for the point number, which is the first column of every sample row.
	 */
	private static final String PI_POINT = "PI_POINT";

	/**
	 * Library name handed to every JNative constructor; it must be set before initializeAdapter.
	 */
	private String iswNativeDll = null;
	/**
	 * Server-node handle created in _piut_login and kept open until finalizeAdapter cleans it up.
	 */
	private JNative jNativeServerRef = null;

	private String connectUrl;
	private String password;

	private String userName;

	/**
	 * JNative failures are wrapped in ExecutionException, and the finally block frees the
	 * server-node handle even when disconnecting fails.
	 */
	public void finalizeAdapter() throws ConfigurationException,
			ExecutionException {
		log.debug("Trying to disconnect...");
		try {
			boolean disconnected = _piut_disconnect();
			log.debug("Disconnected: " + disconnected);
		} catch (NativeException e) {
			throw new ExecutionException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new ExecutionException(e.getMessage(), e);
		} finally {
			JNativeHelper.cleanUp(this.jNativeServerRef);
		}
	}

	/**
	 * Lists every tag name by running a wildcard search with the mask "*"; the search builds an
	 * ArrayList, so the cast to List holds.
	 */
	public List<String> getTagList() throws ConfigurationException,
			ExecutionException {
		log.debug("Calling _pipt_wilcardsearch()");
		List<String> tagList;
		try {
			tagList = (List)this._pipt_wilcardsearch("*");
			log.debug("Taglist returned: " + tagList);
			return (tagList);
		} catch (NativeException e) {
			throw new ExecutionException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * requestType 0 reads every archived value between the two times, while 1 to 5 request one
	 * aggregate (average, minimum, maximum, mean, total). Any other value throws
	 * ConfigurationException, but only after the tag lookup has run, so an unknown tag is reported
	 * first.
	 */
	public IDataTransferObject getTagValues(String id, Calendar fromDaytime,
			Calendar toDaytime, String resolution, int requestType)
			throws ConfigurationException, ExecutionException {

		log.debug("Calling _pipt_findpoint()");

		IDataTransferObject dto = null;
		try {
			// Throws ExecutionException if no point exists for the tag name.
			int	pointNumber = this._pipt_findpoint(id);
			if (requestType == 0) {
				dto = this._piar_getarcvaluesx(fromDaytime, toDaytime, pointNumber);
			} else {
				int nativeFunctionType = 0;
				switch (requestType) {
				case 1:		nativeFunctionType = PI_ARCAVERAGE;
				break;
				case 2:		nativeFunctionType = PI_ARCMINIMUM;
				break;
				case 3:		nativeFunctionType = PI_ARCMAXIMUM;
				break;
				case 4:		nativeFunctionType = PI_ARCMEAN;
				break;
				case 5:		nativeFunctionType = PI_ARCTOTAL;
				break;
				default: throw new ConfigurationException("Aggregation function not supported by PI Wrapper");
				}
				dto = _piar_summary(fromDaytime, toDaytime, pointNumber, nativeFunctionType);
			}
			return dto;
		} catch (NativeException e) {
			throw new ExecutionException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * Runs a full wildcard search on every call, then matches the name by exact, case-sensitive
	 * String equality.
	 */
	public boolean isValid(String id) throws ConfigurationException,
			ExecutionException {
		List<String> tagNames = getTagList();
		if(tagNames.contains(id)){
			return true;
		}
		return false;
	}

	/**
	 * Pages through the archive one value per native call, until a call returns a non-zero status.
	 * That final status is not raised as an error, so a range with no values yields a DTO that has
	 * its column types but no rows. The native blocks and both timestamp structures are freed in
	 * finally, also when an exception is thrown.
	 */
	private IDataTransferObject _piar_getarcvaluesx(Calendar startTime, Calendar endTime, int ptNum) throws ExecutionException, NativeException, IllegalAccessException, ConfigurationException {
		JNative jNative = null;

		Pointer count = null;
		Pointer drVal = null;
		Pointer iVal = null;
		NullPointer bVal = null;
		Pointer bSize = null;
		Pointer iStat = null;
		Pointer flags = null;
		PiTimeStamp piStart = null;
		PiTimeStamp piEnd = null;

		IDataTransferObject dto = new DataTransferObject();

		try {
			log.debug("Calling PI piar_getarcvaluesx: " + DateHelper.toIsoDate(startTime) + ", " + DateHelper.toIsoDate(endTime) + ", " + ptNum);
			jNative = new JNative(this.iswNativeDll, "piar_getarcvaluesx");
			jNative.setRetVal(Type.INT);
			
			int arcMode = PI_ARCMODE;
			int funcCode = 0;
			count = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			drVal = new Pointer(MemoryBlockFactory
					.createMemoryBlock(8));
			iVal = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			// No byte buffer is handed over: bVal is a null pointer and its size is set to 0.
			bVal = new NullPointer();
			bSize = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			bSize.setIntAt(0,0);
			iStat = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			// Two bytes are reserved for the flags; only the first byte is read into the quality
			// column.
			flags = new Pointer(MemoryBlockFactory.createMemoryBlock(2));
			// Start and end are passed as 32-byte timestamp structures; each call writes the time
			// of the returned value into piEnd, which is read back for every sample.
			piStart = new PiTimeStamp(startTime);
			piEnd = new PiTimeStamp(endTime);

			jNative.setParameter(0, ptNum);
			jNative.setParameter(1, arcMode);
			jNative.setParameter(2, count);
			jNative.setParameter(3, drVal);
			jNative.setParameter(4, iVal);
			jNative.setParameter(5, bVal);
			jNative.setParameter(6, bSize);
			jNative.setParameter(7, iStat);
			jNative.setParameter(8, flags);
			jNative.setParameter(9, piStart.getPointer());
			jNative.setParameter(10, piEnd.getPointer());
			jNative.setParameter(11, funcCode);

			int status = 0;
			String[] names = { PI_POINT, "DTO_FIELD.TAG_VALUE", "DTO_FIELD.TAG_TIMESTAMP", "DTO_FIELD.TAG_QUALITY" };
			Class<?>[] classes = { Integer.class, Double.class, String.class, Integer.class };

			// Erstelle DTO wie spezifiziert
			dto.setSampleTypes(names, classes);

			// The first call uses function code 0 in parameter 11.
			jNative.invoke();
			status = Integer.parseInt(jNative.getRetVal());
			while (status == 0) {
				// The eight bytes in drVal are read as a long and turned back into a double by
				// their IEEE bits.
				Double dblValue = Double.longBitsToDouble(drVal.getAsLong(0));	// Wert der Zeitreihe
				// The timestamp comes from piEnd as updated by the last call, truncated to whole
				// seconds by getTimestamp.
				String timeStampIso = DateHelper.toIsoDate(piEnd.getTimestamp());	// Zeitstempel des Wertes
				log.debug("Sample -> Timestamp: " + timeStampIso +
						" Value: " + dblValue);
				int flag = flags.getAsByte(0);

				Object[] sample = { ptNum, dblValue, timeStampIso, flag }; // Spalten der Dto Zeile
				dto.addSample(sample); // Wert dem DTO anfügen
				// Code 1 makes the next invoke continue after the value just read.
				funcCode = 1;
				jNative.setParameter(11, funcCode);
				jNative.invoke();
				status = Integer.parseInt(jNative.getRetVal());
			}
			return dto;
		} finally {
			JNativeHelper.cleanUp(jNative);
			JNativeHelper.cleanUp(count, drVal, iVal, bVal, bSize, iStat, flags);
			if (piStart != null) {
				piStart.cleanUp();
			}
			if (piEnd != null) {
				piEnd.cleanUp();
			}
		}
	}

	/**
	 * Requests one aggregate value over the range. Start and end travel as whole seconds since the
	 * epoch in 4-byte ints, so 90,500 ms becomes 90 s and the remainder is dropped. The single
	 * sample takes its timestamp from time1 after the call, and its quality column is fixed at 1.
	 * The status is checked only after the sample is built; a non-zero status throws
	 * ExecutionException and the DTO is discarded.
	 */
	private IDataTransferObject _piar_summary(Calendar startTime, Calendar endTime, int ptNum, int funcCode) throws ExecutionException, NativeException, IllegalAccessException, ConfigurationException {
		JNative jNative = null;
		Pointer rVal = null;
		Pointer pctGood = null;
		Pointer time1 = null;
		Pointer time2 = null;

		IDataTransferObject dto = new DataTransferObject();

		try {
			jNative = new JNative(this.iswNativeDll, "piar_summary");
			jNative.setRetVal(Type.INT);

			rVal = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			pctGood = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			time1 = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			time2 = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			
			int startSeconds = (int)(startTime.getTimeInMillis()/1000);
			int endSeconds = (int)(endTime.getTimeInMillis()/1000);
			
			time1.setIntAt(0, startSeconds);
			time2.setIntAt(0, endSeconds);
			
			jNative.setParameter(0, ptNum);
			jNative.setParameter(1, time1);
			jNative.setParameter(2, time2);
			jNative.setParameter(3, rVal);
			jNative.setParameter(4, pctGood);
			jNative.setParameter(5, funcCode);

			int status = 0;
			String[] names = { PI_POINT, "DTO_FIELD.TAG_VALUE", "DTO_FIELD.TAG_TIMESTAMP", "DTO_FIELD.TAG_QUALITY" };
			Class<?>[] classes = { Integer.class, Double.class, String.class, Integer.class };

			// Erstelle DTO wie spezifiziert
			dto.setSampleTypes(names, classes);

			jNative.invoke();
			// rVal holds 4 bytes, read as float bits and widened to double for the value column.
			Float fltValue = Float.intBitsToFloat(rVal.getAsInt(0));	// Wert der Zeitreihe
			Calendar timeStamp = Calendar.getInstance();	// Zeitstempel des Wertes
			int sampleSeconds = time1.getAsInt(0);
			// 1000L keeps the product in long; 2,000,000 s multiplied by an int 1000 would exceed
			// the int range.
			timeStamp.setTimeInMillis(sampleSeconds * 1000L);
			log.debug("Timestamp: " + timeStamp.getTime() + " Value: " + fltValue);

			Object[] sample = { ptNum, fltValue.doubleValue(), DateHelper.toIsoDate(timeStamp), 1 }; // Spalten der Dto Zeile
			dto.addSample(sample); // Wert dem DTO anfügen
			
			jNative.setParameter(11, funcCode);
			status = Integer.parseInt(jNative.getRetVal());
			if(status != 0){
				throw new ExecutionException("PI function call failed. Status code: " + status);
			}
			return dto;
		} finally {
			JNativeHelper.cleanUp(jNative);
			JNativeHelper.cleanUp(rVal, pctGood, time1, time2);
		}
	}

	/**
	 * Copies the tag name into an 81-byte native block, calls pipt_findpoint, and returns the
	 * point number the call writes into a 4-byte block; a non-zero status throws
	 * ExecutionException.
	 */
	private int _pipt_findpoint(String tagName) throws ExecutionException, NativeException, IllegalAccessException {
		JNative jNative = null;

		Pointer tag = null;
		Pointer pt = null;

		int pointNumber = 0;

		try {
			jNative = new JNative(this.iswNativeDll, "pipt_findpoint");
			jNative.setRetVal(Type.INT);

			tag = new Pointer(MemoryBlockFactory.createMemoryBlock(81));
			tag.setStringAt(0, tagName);
			
			pt = new Pointer(MemoryBlockFactory
					.createMemoryBlock(4));

			jNative.setParameter(0, tag);
			jNative.setParameter(1, pt);
			jNative.invoke();
			int status = Integer.parseInt(jNative.getRetVal());
			if(status != 0){
				throw new ExecutionException("Could not find point for given tag name");
			}
			pointNumber = pt.getAsInt(0);
			return pointNumber;
		} finally {
			JNativeHelper.cleanUp(jNative);
			JNativeHelper.cleanUp(tag, pt);
		}
	}

	/**
	 * Walks all tags matching tagMask. Parameter 1 is 0 for the first hit and 1 for the next. The
	 * loop runs until the native side writes 0 into found or returns a non-zero status. Each
	 * successful match appends the name currently in tagName.
	 */
	private Collection<String> _pipt_wilcardsearch(String tagMask) throws ExecutionException, NativeException, IllegalAccessException {
		List<String> returnValues = new ArrayList<String>();
		JNative jNative = null;
		Pointer found = null;
		Pointer tagName = null;
		Pointer pointNumber = null;
		Pointer numFound = null;

		try {
			jNative = new JNative(this.iswNativeDll, "pipt_wildcardsearch");
			jNative.setRetVal(Type.INT);

			//Suchstring setzen
			jNative.setParameter(0, Type.STRING, tagMask);

			found = new Pointer(MemoryBlockFactory
					.createMemoryBlock(4));
			found.setIntAt(0,1);
			jNative.setParameter(2, found);

			// Every match overwrites this one buffer, so each name is copied out with getAsString
			// before the next call.
			tagName = new Pointer(MemoryBlockFactory.createMemoryBlock(255));
			jNative.setParameter(3, tagName);
			jNative.setParameter(4, tagName.getSize());
			pointNumber = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			jNative.setParameter(5, pointNumber);
			numFound = new Pointer(MemoryBlockFactory.createMemoryBlock(4));
			// numFound is read only for the debug log after the loop.
			jNative.setParameter(6, numFound);

			// 0 = erster Treffer, 1 = nächster Treffer
			int i=0;
			int status;
			
			do{
				jNative.setParameter(1, i);
				jNative.invoke();
				status = Integer.parseInt(jNative.getRetVal());

				if(status == 0 && found.getAsInt(0) != 0){
					returnValues.add(tagName.getAsString());
				}

				// After the first call, every further call asks for the next hit.
				i=1;
			}while(status == 0 && found.getAsInt(0) != 0);


			// The status of the last invoke decides the debug log line.
			status = Integer.parseInt(jNative.getRetVal());
			// Both branches only log; the collected list is returned either way.
			if(status == 0){
				if(found.getAsInt(0) != 0){
					log.debug("Tag : " + tagName.getAsString());
					log.debug("Tag#: " + numFound.getAsInt(0));
				}else{
					log.debug("Tag not found.");
				}
			}
		} finally {
			JNativeHelper.cleanUp(jNative);
			JNativeHelper.cleanUp(found, tagName, pointNumber, numFound);
		}
		return returnValues;
	}

	/**
	 * Calls pitm_formtime, which returns nothing, passing the server time, a 19-character string
	 * and the length 19.
	 */
	@SuppressWarnings("unused")
	private String _pitm_formtime(int servertime) throws ExecutionException, NativeException, IllegalAccessException {
		JNative jNative = null;

		try {
			jNative = new JNative(this.iswNativeDll, "pitm_formtime");
			jNative.setRetVal(Type.VOID);

			String timeString = "1234567890123456789";

			jNative.setParameter(0, servertime);
			jNative.setParameter(1, Type.STRING, timeString);
			jNative.setParameter(2, 19);
			jNative.invoke();
			return timeString;

		} finally {
			JNativeHelper.cleanUp(jNative);
		}
	}

	// Lesen der Servertime vom PI-Server
	@SuppressWarnings("unused")
	private int _pitm_servertime() throws ExecutionException, NativeException, NumberFormatException, IllegalAccessException {
		JNative jNative = null;

		Pointer serverTimeMem = null;
		int serverTime;

		try {
			jNative = new JNative(this.iswNativeDll, "pitm_servertime");
			jNative.setRetVal(Type.INT);

			// The native call writes the server time into this 4-byte block, which is read after
			// invoke.
			serverTimeMem = new Pointer(MemoryBlockFactory.createMemoryBlock(4));

			jNative.setParameter(0, serverTimeMem);
			jNative.invoke();
			Integer.parseInt(jNative.getRetVal());
			serverTime = serverTimeMem.getAsInt(0);
		} finally {
			JNativeHelper.cleanUp(jNative);
			JNativeHelper.cleanUp(serverTimeMem);
		}
		return serverTime;
	}

	// Logout vom PI-Server
	private boolean _piut_disconnect() throws NativeException,
			IllegalAccessException, ExecutionException {
		JNative jNative = null;
		int status = 1;
		try {
			jNative = new JNative(this.iswNativeDll, "piut_disconnect");
			jNative.setRetVal(Type.INT);
			jNative.invoke();
			status = Integer.parseInt(jNative.getRetVal());
			if(status != 0){
				throw new ExecutionException("Could not disconnect from PI server: " + status);
			}
		} finally {
			JNativeHelper.cleanUp(jNative);
		}
		// This line is reached only with status 0, so the method returns true or throws
		// ExecutionException.
		boolean disconnected = status == 0 ? true : false;
		return disconnected;
	}

	/**
	 * Runs two steps in order: piut_setservernode with the server name, then piut_login with user
	 * name and password; a non-zero status from either throws ExecutionException. The login call
	 * writes an int into loginResult, which is returned and used by initializeAdapter as an access
	 * level. The server-node handle stays in jNativeServerRef instead of being freed here.
	 */
	private int _piut_login(String serverName, String userName, String password)
			throws ExecutionException {

		JNative jNative = null;
		Pointer loginResult = null;
		int status = 1;

		try {
			jNativeServerRef = new JNative(this.iswNativeDll,
					"piut_setservernode");
			jNativeServerRef.setRetVal(Type.INT);

			// Server Node setzen
			jNativeServerRef.setParameter(0, Type.STRING, serverName);

			jNativeServerRef.invoke();
			status = Integer.parseInt(jNativeServerRef.getRetVal());
			if (status != 0) {
				throw new ExecutionException("Could not set server node, statuscode: " + status);
			}

			jNative = new JNative(this.iswNativeDll, "piut_login");
			jNative.setParameter(0, Type.STRING, userName);
			jNative.setParameter(1, Type.STRING, password);
			jNative.setRetVal(Type.INT);

			loginResult = new Pointer(MemoryBlockFactory
					.createMemoryBlock(4));

			jNative.setParameter(2, loginResult);
			jNative.invoke();
			status = Integer.parseInt(jNative.getRetVal());
			if(status != 0){
				throw new ExecutionException("Login denied, statuscode: " + status);
			}
			return loginResult.getAsInt(0);
		} catch (NativeException e) {
			throw new ExecutionException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new ExecutionException(e.getMessage(), e);
		} finally {
			JNativeHelper.cleanUp(jNative);
			JNativeHelper.cleanUp(loginResult);
		}
	}

	/**
	 * Must run after the connection properties and library have been set. A failed login already
	 * throws in _piut_login; an access level of 0 or less only skips the "Connected" log line.
	 */
	public void initializeAdapter() throws ConfigurationException, ExecutionException {
		int accessLevel = -999;

		log.debug("Connecting");
		accessLevel = this._piut_login(this.connectUrl, this.userName,
				this.password);
		if (accessLevel > 0) {
			log.debug("Connected");

		}
	}

	public String getConnectUrl() {
		return this.connectUrl;
	}

	public void setConnectUrl(String connectUrl) {
		this.connectUrl = connectUrl;
	}

	public String getIswNativeDll() {
		return iswNativeDll;
	}

	public void setIswNativeDll(String iswNativeDll) {
		this.iswNativeDll = iswNativeDll;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
