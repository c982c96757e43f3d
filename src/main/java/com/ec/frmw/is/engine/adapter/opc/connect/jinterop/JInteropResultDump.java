/*
 * Writes debug-level log output describing DCOM call results and handle mappings. dumpResult walks
 * a top-level result array and hands each element to dumpResultObject, which recurses through
 * structs, pointer referents, arrays and variants until it reaches plain values. debugMappings
 * prints the client and server handle stored for each tag. Each method returns at once unless
 * debug logging is enabled, so callers can invoke them without checking the log level themselves.
 */
package com.ec.frmw.is.engine.adapter.opc.connect.jinterop;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIPointer;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIStruct;
import org.jinterop.dcom.core.JIVariant;

public class JInteropResultDump {

	private final Logger log = Logger.getLogger(JInteropResultDump.class);
	

	/**
	 * Walk an array in a debugging manner
	 * @param result
	 */
	public void dumpResult(Object[] result){
		// With debug disabled nothing is read from result, so even a null array returns quietly.
		if(!this.log.isDebugEnabled())
			return;
		this.log.debug("-------Got objectarrayresponse of size:"+result.length+"-------------");
		for (Object o : result)
			try {
				dumpResultObject(o);
			} catch (JIException e) {
				log.error(e);
			}
		this.log.debug("----------------------------------------------------------------");
	}
	
	/**
	 * Dump an object, walking structs, arrays and pointers which may be encountered
	 * @param o
	 * @throws JIException 
	 */
	private void dumpResultObject(Object o) throws JIException{
		if (!this.log.isDebugEnabled())
			return;
		if (o instanceof JIStruct){
			JIStruct struct = (JIStruct)o;
			this.log.debug("<struct loop>");
			Object[] structValues = struct.getMembers().toArray();
			for (Object nO : structValues)
				dumpResultObject(nO);
			this.log.debug("</struct loop>");
		}else if (o instanceof JIPointer){
			this.log.debug("<referent resolving>");
			Object nO = ((JIPointer)o).getReferent();
			dumpResultObject(nO);
			this.log.debug("</referent resolving>");
		}else if(o instanceof JIString){
			// Each character is also logged as its hex code, e.g. "AB" gives AB==>(-41--42-), so
			// invisible characters become visible; a null string logs nothing.
			String string = ((JIString)o).getString();
			StringBuffer sb = new StringBuffer();
			sb.append(string);
			if(string != null){
				char[] chars = string.toCharArray();
				sb.append("==>(");
				for (char c : chars)
					sb.append("-"+Integer.toHexString(c)+"-");
				sb.append(")");
				this.log.debug(sb.toString());
			}
		}else if (o instanceof Integer)
			this.log.debug(((Integer)o).intValue());
		else if(o instanceof JIArray){
			JIArray jiArray = (JIArray)o;
			Object arrayInstance = jiArray.getArrayInstance();
			// Arrays of primitives are not Object[], so they are logged as a single object instead
			// of being walked.
			if(arrayInstance instanceof Object[]){
				Object[] array = (Object[])arrayInstance;
				this.log.debug("<array loop> size="+array.length);
				for (Object obj : array)
					dumpResultObject(obj);
				this.log.debug("</array loop>");
			}else
				this.log.debug(arrayInstance);
		}else if (o instanceof JIVariant)
			dumpResultObject(((JIVariant)o).getObject());
		else if(o != null)
			this.log.debug(o.toString());
		else
			this.log.debug("received null");
	}

	/**
	 * debugging handle mappings
	 * @param handleMapping
	 */
	public void debugMappings(Map<String,Integer[]> handleMapping){
		if(!this.log.isDebugEnabled())
			return;
		// Index 0 of each entry is read as the client handle and index 1 as the server handle, the
		// layout that convertItemHandleResult builds.
		for (String tag : handleMapping.keySet()){
			this.log.debug("======tag="+tag+"========");
			this.log.debug("clientHandle="+handleMapping.get(tag)[0]);
			this.log.debug("serverHandle="+handleMapping.get(tag)[1]);
		}
	}
	
}
