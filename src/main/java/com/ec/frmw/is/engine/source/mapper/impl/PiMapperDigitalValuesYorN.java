/*
 * Rewrites digital sample values in place as the strings "N" and "Y". A value whose text starts
 * with the first fixed prefix becomes "N", and one starting with the second becomes "Y". String
 * values are tested directly and Double values through Double.toString. Null or unmatched values
 * stay unchanged, and the same list is returned.
 */
package com.ec.frmw.is.engine.source.mapper.impl;

import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.impl.TagValue;
import com.ec.frmw.is.engine.source.mapper.I_SrcMapper;

import java.util.List;

public class PiMapperDigitalValuesYorN implements I_SrcMapper {

	// N for false and Y for true
	private String digitalValueTrue = "Y";
	private String digitalValueFalse = "N";

	@Override
	public List<I_Sample> convert(List<I_Sample> samples) {

		for (I_Sample sample : samples) {

			I_TagValue sampleValue = sample.getValue();

			I_TagValue newSampleValue = null;

			// samples without a value are left unchanged
			if (sampleValue.getValue() != null) {

				if (sampleValue.getString() != null) {// we are dealing with
														// strings
					if (sampleValue.getString().startsWith("-720896")) {
						sample.setValue(new TagValue(digitalValueFalse));
					} else if (sampleValue.getString().startsWith("-720897")) {
						sample.setValue(new TagValue(digitalValueTrue));
					}

				} else if (sampleValue.getDouble() != null) {
					// we are dealing with Double

					if ((sampleValue.getDouble().toString()).startsWith("-720896")) {
						// Matching Double samples are replaced by string values, so after this
						// mapper the sample's value type changes.
						sample.setValue(new TagValue(digitalValueFalse));

					} else if ((sampleValue.getDouble().toString()).startsWith("-720897")) {
						sample.setValue(new TagValue(digitalValueTrue));
					}

				}
			}
		}

		return samples;
	}

}
