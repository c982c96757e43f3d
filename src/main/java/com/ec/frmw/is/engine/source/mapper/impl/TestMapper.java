/*
 * Replaces the value of each sample that has a non-null value with the constant 222.0, in place,
 * and returns the same list; each value is logged at info level before and after.
 */
package com.ec.frmw.is.engine.source.mapper.impl;

import com.ec.frmw.is.engine.model.I_Sample;
import com.ec.frmw.is.engine.model.I_TagValue;
import com.ec.frmw.is.engine.model.impl.TagValue;
import com.ec.frmw.is.engine.source.mapper.I_SrcMapper;

import java.util.List;

import org.apache.log4j.Logger;

public class TestMapper implements I_SrcMapper {

	private Logger log = Logger.getLogger(getClass());

	@Override
	public List<I_Sample> convert(List<I_Sample> samples) {
		for (I_Sample sample : samples) {

			I_TagValue sampleValue = sample.getValue();
			I_TagValue newSampleValue = null;

			log.info("sampleValue before: " + sampleValue.getValue());
			if (sampleValue.getValue() != null) {

				sample.setValue(new TagValue(222.0));

			}
			// Reads the value again through the sample, so the log shows 222.0 whenever a
			// replacement was made.
			log.info("sampleValue after: " + sample.getValue().getValue());
		}
		return samples;
	}

}
