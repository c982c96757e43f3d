/*
 * Contract for converting a list of samples into a list of samples.
 */
package com.ec.frmw.is.engine.source.mapper;

import com.ec.frmw.is.engine.model.I_Sample;

import java.util.List;

public interface I_SrcMapper {

	public List<I_Sample> convert(List<I_Sample> samples);
}
