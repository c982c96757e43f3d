package com.ec.frmw.is.dc.core.data.impl;

import com.ec.frmw.is.dc.core.data.DTOBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The role, responsibility and design intent of this class is to provide implementation of a class capable of holding
 * a simple DTOBody object, which means it is capable of holding a list of data with the same underlying type
 * 
 * Furthermore the class also support the possibility of adding meta data to the body.
 * 
 * The class implements the DTOBody interface.
 * 
 */
public class DefaultDTOBody implements DTOBody {

	private Map<String, Object> metaAttributes = new HashMap<String, Object>();
	/**
	 * classes and names are parallel arrays with one entry per column, and every sample must have
	 * that same length. The no-arg constructor sets one Object column named "default", so its
	 * samples hold exactly one value.
	 */
	private Class[] classes;
	private String[] names;

	// The data as a List of Objects[]
	private List<Object[]> samples = new ArrayList<Object[]>();

	/**
	 * Creates a very basic Body which has default meta data and empty body data
	 */
	public DefaultDTOBody() {
		// TODO: Fix this to be more general, and perhaps more precise informational wise
		this(new Class[] { Object.class }, new String[] { "default" });
	}

	/**
	 * Creates a specific DTOBodyValue object from the basic meta data. The data will be set-able after initialization.
	 * The format will be either valid or invalid, and data inserted with the SAME length as the format indicates.
	 * 
	 * @param classes
	 *            Contains the classes of the data entities (which is used to verfiy equality between values)
	 * @param names
	 *            Contains the names of the data entitites (used to lookup an attribute while executing the job action)
	 */
	public DefaultDTOBody(Class[] classes, String[] names) {
		// Assign the classes and names to the body
		this.classes = classes;
		this.names = names;

		// TODO: Find where to place inner implementation of this validation to always revalidate when classes and names
		// are changed.

		// Ensure the validity of the combination of classes and names being present
		if (!isValid(classes, names)) {
			throw new IllegalArgumentException("The classes and names does not match");
		}
	}

	/**
	 * Valid when both arrays are null, or when both are set with equal length. Element types are
	 * not compared.
	 */
	protected boolean isValid(Class[] classes, String[] names) {
		// Ensure both are either set or not
		if ((classes == null) ^ (names == null)) {
			return false;
		}
		// Check that the classes and names is of equal length
		if (!(classes == null || names == null) && classes.length != names.length) {
			return false;
		}
		return true;
	}

	/**
	 * Only lengths are compared; the values in the sample are not checked against classes.
	 */
	protected boolean isValid(Class[] classes, String[] names, Object[] sample) {
		// Ensure equility of classes and names
		if (!isValid(classes, names)) {
			return false;
		}
		// Ensure equility of classes/names and the sample
		if (classes == null || sample.length != classes.length) {
			return false;
		}
		return true;
	}

	/*
	 * TODO: Find a better general verification that does not need brute forcing all samples.
	 */
	protected boolean isValid(Class[] classes, String[] names, List<Object[]> samples) {
		for (Object[] sample : samples) {
			if (!isValid(classes, names, sample)) {
				return false;
			}
		}
		return true;
	}

	public String[] getNames() {
		return names;
	}

	public Class[] getClasses() {
		return classes;
	}

	/*
	 * TODO: Revisit if this is the best signature for getSamples.
	 */
	public List<Object[]> getSamples() {
		// Returns the internal list, not a copy.
		return samples;
	}

	/**
	 * Rejects a sample whose length differs from the column count, e.g. a three-value sample for
	 * two columns.
	 */
	public void addSample(Object[] sample) {
		if (isValid(classes, names, sample)) {
			samples.add(sample);
		} else {
			throw new IllegalArgumentException(
					"The sample added does not match the classes and names specified during creation of the DefaultDTOValue");
		}
	}

	public void addMetaAttribute(String attributeName, Object attributeValue) {
		metaAttributes.put(attributeName, attributeValue);
	}

	public Object getMetaAttribute(String attributeName) {
		return metaAttributes.get(attributeName);
	}

	@Override
	public String getBodyAsString() {
		StringBuilder sb = new StringBuilder();
		for (Object[] sample : samples) {
			sb.append("Sample\t\t");
			for (int i = 0; i < sample.length; i++) {
				sb.append(sample[i] + "\t\t");
			}

			// Stop appending, to avoid log flooding
			if (sb.length() > 10000) {
				// The limit is checked only after each whole sample, so the text can pass 10000
				// characters by one sample plus this note.
				sb.append(".... There is " + samples.size()
						+ " samples in total. Stopping here to avoid log flooding");
				break;
			}
		}
		return sb.toString();
	}

}
