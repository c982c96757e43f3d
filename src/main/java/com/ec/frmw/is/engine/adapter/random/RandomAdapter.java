/*
 * Adapter that passes its library name to TagAdapter and otherwise does no work: initialization
 * and finalization are empty, and getStatus yields null.
 */
package com.ec.frmw.is.engine.adapter.random;

import com.ec.frmw.is.engine.adapter.external.TagAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.MissingLibraryException;
import com.ec.frmw.is.engine.model.I_TagStatus;

import java.util.Map;

public class RandomAdapter extends TagAdapter {
	/**
	 * Stays null until setAdapterId is called; getAdapterId returns it as stored.
	 */
	private String adapterId = null;
	
	public RandomAdapter(String library) throws MissingLibraryException {
		super(library);
	}

	@Override
	public void finalizeAdapter() throws ConfigurationException,
			AdapterException {
		// Do nothing
	}

	@Override
	public String getAdapterId() {
		return adapterId;
	}

	@Override
	public I_TagStatus getStatus() {
		// Callers receive null here rather than a status object.
		return null;
	}

	@Override
	public void initializeAdapter(Map<String, Object> instantiationAttributeMap,
			Map<String, Object> runTimeAttributeMap)
			throws ConfigurationException, AdapterException {
		
	}

	@Override
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

}
