/*
 * Holds a transport's class name, parameter map and name as plain fields behind the configuration
 * interface.
 */
package com.ec.frmw.is.dc.core.transport.impl;

import com.ec.frmw.is.dc.core.transport.TransportConfiguration;

import java.util.Map;

public class DefaultTransportConfiguration implements TransportConfiguration {
	
	private String transportClass;
	private Map<String, Object> transportParameters;
	private String name;
	
	/**
	 * The name is not set here, so getName returns null until setName is called. The parameter map
	 * is kept by reference, not copied.
	 */
	public DefaultTransportConfiguration (String transportClass, Map<String, Object> parameters){
		this.transportClass = transportClass;
		this.transportParameters = parameters;
	}
	public Map<String, Object> getTransportParameters() {
	
		return transportParameters;
	}

	public String getTransportClass() {
		
		return transportClass;
	}
	public String getName() {
		
		return name;
	}
	
	public void setName(String name) {
		
		this.name = name;
	}
	
	public void setTransportClass(String transportClass) {
		this.transportClass = transportClass;
	}
	
	public void setTransportParameters(Map<String, Object> transportParameters) {
		this.transportParameters = transportParameters;
	}

}
