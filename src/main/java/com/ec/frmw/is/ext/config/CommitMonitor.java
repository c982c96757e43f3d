/*
 * Commit listener that hands the committed configuration to ConfigurationFactory.updateConfig,
 * letting any execution or configuration exception reach the caller.
 */
package com.ec.frmw.is.ext.config;

import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.ICommitListener;
import com.ec.frmw.is.ext.factory.ConfigurationFactory;

public class CommitMonitor implements ICommitListener {

	@Override
	public void commit(IConfig config) throws ExecutionException, ConfigurationException {
		ConfigurationFactory.updateConfig(config);
	}

}
