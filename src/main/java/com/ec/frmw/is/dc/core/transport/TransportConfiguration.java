/*
 * Describes a named transport by a class name and a parameter map, each readable and replaceable.
 */
package com.ec.frmw.is.dc.core.transport;

import java.util.Map;

public interface TransportConfiguration {
	
	public Map<String, Object> getTransportParameters();
	public String getTransportClass();
	public String getName();
	
	public void setName(String name);
	public void setTransportClass(String className);
	public void setTransportParameters(Map<String, Object> transportParameters);

}
