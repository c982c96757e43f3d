package com.ec.frmw.is.core.service;

/**
 * <p>Composite class for most <code>service</code> classes.  Process services are 
 * node specific and can be inserted in any point of a graph network.</p>
 *
 */
public interface IProcessService extends ISourceService, ITargetService {

}
