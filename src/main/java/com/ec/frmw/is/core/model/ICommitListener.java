package com.ec.frmw.is.core.model;

import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;

/**
 * Implementations receive the shared configuration object. A commit can fail with either
 * ExecutionException or ConfigurationException, so callers must handle both.
 */
public interface ICommitListener {
    /**
     * <p>This method commits data via the underling configuration object to the
     * configuration process for later consumption by services.
     *
     * </p>Use this for... JobProperties, ProcessProperties and ServiceProperties.</p>
     * <pre>
     * The single object parameter passed in should <b>NOT</b> be changed unless you really
     * know what you are doing!!!!!!
     * </p>This is interchangeable from the next service because from a copy of the previous
     * services passes this.<b>NOT</b> this object instance.<b></b>
     * </pre>
     * @param config
     * @throws ExecutionException
     */
	public void commit(IConfig config) throws ExecutionException, ConfigurationException;
}
