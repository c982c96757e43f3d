/*
 * Declares three lookups that each read a stream according to a SourceMapping and report
 * positions: a single key-value position, a set of key-list positions and a set of data positions,
 * any of which may fail with ConfigurationException.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.preview;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Position;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.InputStream;
import java.util.Set;

public interface Previewable {
	Position getKeyValuePosition(InputStream is, SourceMapping sm) throws ConfigurationException;
	/**
	 * Results are sets, so positions that are equal under Position's equals appear once.
	 */
	Set<Position> getKeyListPositions(InputStream is, SourceMapping sm) throws ConfigurationException;
	Set<Position> getDataPositions(InputStream is, SourceMapping sm) throws ConfigurationException;
}
