/*
 * Builds and sends synchronous OPC HDA read requests over DCOM through one COM interface handle
 * given at construction. Each public method fills a fresh JICallBuilder with an operation number
 * and with in and out parameters in the order the remote method expects, then calls the handle and
 * returns the raw unmarshalled result array. When the call throws, any results the builder still
 * captured are returned instead, and only when there are none is the failure raised as an
 * ECOPCException. Errors while building parameters are wrapped the same way. The private
 * attribute-struct helper supplies the result layout for the attribute read.
 */
package com.ec.frmw.is.engine.adapter.opc.connect.jinterop.wrappers;

import com.ec.frmw.is.engine.adapter.opc.connect.ECOPCException;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.struct.OPCHDAItem;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.struct.OPCHDATime;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICallBuilder;
import org.jinterop.dcom.core.JIPointer;
import org.jinterop.dcom.core.JIStruct;
import org.jinterop.dcom.core.JIVariant;

public class OPCHDASyncReadWrapper {
	private final Logger log = Logger.getLogger(OPCHDASyncReadWrapper.class);
	/**
	 * COM interface that every read is sent through; it is set once by the constructor and shared
	 * by all calls, which each build their own call object.
	 */
	private IJIComObject hdaSynchReadHandle;

	public OPCHDASyncReadWrapper(IJIComObject comInterface) {
		hdaSynchReadHandle = comInterface;
	}

	public Object[] callReadProcessed(long startSeverTime,
			long endpServerTime, long resampleIntervallInMillis,
			Integer[] serverHandles, Integer[] aggregates) throws ECOPCException {
		// A new builder per call, reset and given operation number 1, which this method logs as
		// ReadProcessed, so no call state is shared between reads.
		JICallBuilder callObject = new JICallBuilder(true);
		callObject.reInit();
		callObject.setOpnum(1);
		try {
			OPCHDATime start = new OPCHDATime(startSeverTime);
			start.setUseStringbasedTime(false);

			OPCHDATime end = new OPCHDATime(endpServerTime);
			end.setUseStringbasedTime(false);

			// Parameters are marshalled in the order they are added, so each start and end time
			// goes in as a pointer followed by an empty time struct pointer that receives the time
			// sent back.
			callObject.addInParamAsObject(new JIPointer(start.getStruct(), true),0);
			callObject.addOutParamAsObject(new JIPointer(OPCHDATime.getEmptyStruct(),true),0);
			
			callObject.addInParamAsObject(new JIPointer(end.getStruct(), true),0);
			callObject.addOutParamAsObject(new JIPointer(OPCHDATime.getEmptyStruct(),true),0);
			
			// The resample interval is sent as a FILETIME-style struct built from a millisecond
			// duration rather than from a date.
			OPCHDATime resampleIntervalTimeNotDate = new OPCHDATime();
			resampleIntervalTimeNotDate.setTimeInMillis(resampleIntervallInMillis, false);
			callObject.addInParamAsStruct(resampleIntervalTimeNotDate.getFileTimeStruct(),0);

			// Only this one count is sent, so aggregates must hold one entry per server handle; a
			// null handles array fails here with a NullPointerException that is not wrapped.
			callObject.addInParamAsInt(serverHandles.length,0);
			callObject.addInParamAsArray(new JIArray(serverHandles, true),0);
			callObject.addInParamAsArray(new JIArray(aggregates, true),0);

			// Out params are conformant arrays whose length the response supplies: one item struct
			// per handle, then an Integer array.
			callObject.addOutParamAsObject(new JIPointer(new JIArray(OPCHDAItem.getEmptyStruct(), null, 1, true)),0);
			callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)),0);
		} catch (JIException e) {
			throw new ECOPCException(e);
		}

		try {
			Object[] o = hdaSynchReadHandle.call(callObject);
			log.info("Got result from dcom ReadProcessed="
					+ callObject.getHRESULT());
			return o;
		} catch (Exception e) {
			// The error is logged only when debug logging is on; otherwise it is silently dropped
			// whenever partial results exist.
			if( log.isDebugEnabled() ) {
				log.error("Caught error but continuing. Error is: ",e);
			}			
			// A failing call may still have unmarshalled a response, such as a non-zero HRESULT
			// carrying item data; those results are returned, and the error is thrown only when
			// none exist.
			Object[] o = callObject.getResultsInCaseOfException();
			if (o == null) {
				throw new ECOPCException(e);
			}
			log
					.info("Got exception from dcom ReadProcessed, but returning objects inside response HRES="
							+ callObject.getHRESULT());
			return o;
		}
	}

	public Object[] callReadRaw(long startSeverTime, long endpServerTime,
			Integer[] serverHandles, int numberOfValues) throws ECOPCException {
		JICallBuilder callObject = new JICallBuilder(true);
		callObject.reInit();
		// Operation number 0, logged as ReadRaw.
		callObject.setOpnum(0);
		try {
			OPCHDATime start = new OPCHDATime(startSeverTime);
			start.setUseStringbasedTime(false);

			// -1 means no start time; sent as the string "NULL"
			if (startSeverTime == -1) {
				start.setUseStringbasedTime(true);
				start.setSzTime("NULL");
			}

			OPCHDATime end = new OPCHDATime(endpServerTime);
			end.setUseStringbasedTime(false);

			callObject.addInParamAsObject(new JIPointer(start.getStruct(), true),0);
			callObject.addOutParamAsObject(new JIPointer(OPCHDATime.getEmptyStruct(),true),0);
			
			callObject.addInParamAsObject(new JIPointer(end.getStruct(), true),0);
			callObject.addOutParamAsObject(new JIPointer(OPCHDATime.getEmptyStruct(),true),0);

			// The maximum value count comes first, then the bounds flag, then the handle count
			// followed by the handles themselves.
			callObject.addInParamAsInt(numberOfValues,0);
			callObject.addInParamAsBoolean(false,0);// Bounds of interval
			callObject.addInParamAsInt(serverHandles.length,0);
			callObject.addInParamAsArray(new JIArray(serverHandles, true),0);

			// Add OUT params
			callObject.addOutParamAsObject(new JIPointer(new JIArray(OPCHDAItem.getEmptyStruct(), null, 1, true)),0);
			callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)),0);
		} catch (JIException e) {
			throw new ECOPCException(e);
		}

		try {
			Object[] o = hdaSynchReadHandle.call(callObject);
			log.info("Got result from dcom ReadRaw="
					+ callObject.getHRESULT() + " Starttime was: " + startSeverTime + " endTime was: " + endpServerTime);
			return o;
		} catch (Exception e) {
			Object[] o = callObject.getResultsInCaseOfException();
			if (o == null) {
				throw new ECOPCException(e);
			}
			log
					.info("Got exception from dcom ReadRaw, but returning objects inside response HRES="
							+ callObject.getHRESULT());
			return o;
		}
	}

	public Object[] callReadAttribute(long startTimeStampServerTime,
			long endTimeStampServerTime, Integer[] validServerHandles) throws ECOPCException {
		JICallBuilder callObject = new JICallBuilder(true);
		callObject.reInit();
		// Operation number 4, logged as ReadAttribute; the time window sent is taken from the
		// clock, from 100000 ms (100 seconds) before now up to now.
		callObject.setOpnum(4);
		try {
			OPCHDATime dummyStart = new OPCHDATime(System.currentTimeMillis()
					- 100000);
			OPCHDATime dummyEnd = new OPCHDATime(System.currentTimeMillis());

			// Unlike the other reads, both in times are added before both out time pointers.
			callObject.addInParamAsObject( new JIPointer(dummyStart.getStruct(), true) ,0);
			callObject.addInParamAsObject( new JIPointer(dummyEnd.getStruct(), true) ,0);
			
			callObject.addOutParamAsObject( new JIPointer(OPCHDATime.getEmptyStruct(), true),0);
			callObject.addOutParamAsObject( new JIPointer(OPCHDATime.getEmptyStruct(), true),0);
			
			// only the first handle is read
			callObject.addInParamAsInt(validServerHandles[0],0);
			callObject.addInParamAsInt(1,0); // number of attributes

			// One attribute id, matching the count of 1 sent just before.
			Integer[] dummyatt = new Integer[1];
			dummyatt[0] = -2;

			JIArray tagsInput = new JIArray(dummyatt, true);
			callObject.addInParamAsArray(tagsInput,0);
			// Results are decoded with the layout built by getEmptyAttributeStruct.
			callObject.addOutParamAsObject( new JIPointer(new JIArray( getEmptyAttributeStruct(),null, 1, true)),0);
			callObject.addOutParamAsObject( new JIPointer(new JIArray(Integer.class, null, 1, true)),0);
		} catch (JIException e) {
			throw new ECOPCException(e);
		}
		try {
			Object[] o = hdaSynchReadHandle.call(callObject);
			log.info("Got result from dcom ReadAttribute="
					+ callObject.getHRESULT());
			return o;
		} catch (Exception e) {
			Object[] o = callObject.getResultsInCaseOfException();
			if (o == null) {
				throw new ECOPCException(e);
			}
			log
					.info("Got exception from dcom ReadAttribute, but returning objects inside response HRES="
							+ callObject.getHRESULT());
			return o;
		}
	}

	public Object[] callReadAtTime(long ts, Integer[] validServerHandles)  throws ECOPCException {
		JICallBuilder callObject = new JICallBuilder(true);
		callObject.reInit();
		// Operation number 2, logged as ReadAtTime: one timestamp, converted to a FILETIME struct,
		// is read for every given handle.
		callObject.setOpnum(2);
		try {

			callObject.addInParamAsInt(1,0); // number of timestamps
			callObject.addInParamAsArray(new JIArray(new JIStruct[] { new OPCHDATime(ts).getFileTimeStruct() }, true),0);
			callObject.addInParamAsInt(validServerHandles.length,0);
			callObject.addInParamAsArray(new JIArray(validServerHandles, true),0);

			// A conformant out array whose length comes from the response, one item struct per
			// handle.
			JIArray onlyOneHandle = new JIArray(OPCHDAItem.getEmptyStruct(), null, 1, true);
			JIPointer addr = new JIPointer(onlyOneHandle, false);
			callObject.addOutParamAsObject(addr,0);

			callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true), false),0);
		} catch (JIException e) {
			throw new ECOPCException(e);
		}

		try {
			Object[] o = hdaSynchReadHandle.call(callObject);
			log.info("Got result from dcom ReadAtTime="
					+ callObject.getHRESULT());
			return o;
		} catch (Exception e) {
			Object[] o = callObject.getResultsInCaseOfException();
			if (o == null) {
				throw new ECOPCException(e);
			}
			log.info("Got exception from dcom ReadAtTime, but returning objects inside response HRES="
							+ callObject.getHRESULT());
			return o;
		}
	}

	/**
	 * Builds a fresh template on each call that tells the unmarshaller how to read each attribute
	 * result; the FILETIME and VARIANT arrays are conformant, so their lengths come from the
	 * response.
	 */
	private JIStruct getEmptyAttributeStruct() throws JIException {
		/*
		 * Attribute result: three ints, a pointer to a FILETIME array and a
		 * pointer to a VARIANT array.
		 */
		JIStruct struct = new JIStruct();
		struct.addMember(Integer.class);
		struct.addMember(Integer.class);
		struct.addMember(Integer.class);
		
		
		JIStruct fileTime = new JIStruct();
		fileTime.addMember(Integer.class); // dwLowDateTime 
		fileTime.addMember(Integer.class); // dwHighDateTime
		
		struct.addMember(new JIPointer(new JIArray(fileTime, null, 1, true)));
		
		struct.addMember(new JIPointer(new JIArray(JIVariant.class, null, 1,
				true))); // JIVariant[]

		return struct;
	}
}
