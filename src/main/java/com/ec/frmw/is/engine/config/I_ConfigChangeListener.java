package com.ec.frmw.is.engine.config;

import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_TargetTag;

/**
 * I_ConfigChangeListener is used as an interface for when other objects 
 * on a ConfigService object to listen to changes to the ConfigService. 
 * I_ConfigChangeListener registers itself in a list of listeners on
 * the ConfigService object. When the ConfigService
 * Changes they must call those listeners telling them that their values have changed. 
 * 
 * @see com.ec.frmw.is.engine.config.service.ConfigService
 * 
 *
 */
public interface I_ConfigChangeListener {
	/**
	 * This method is invoked when a source tag has been changed.
	 * 
	 * @param sourceTag The I_SourceTag that has been changed. 
	 */
	public void sourceTagChanged(I_SourceTag sourceTag);
	
	/**
	 * This method is invoked when a target tag has been changed.
	 * 
	 * @param targetTag The I_TargetTag that has been changed.
	 */
	public void targetTagChanged(I_TargetTag targetTag);
}
