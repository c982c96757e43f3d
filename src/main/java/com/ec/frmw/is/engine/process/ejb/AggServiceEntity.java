package com.ec.frmw.is.engine.process.ejb;

import com.ec.frmw.is.engine.process.service.TagAggregationService;

import javax.ejb.EJBException;
import javax.ejb.Remove;

/** EJB interface to the <code>AggServiceEJB</code>.
 */
public interface AggServiceEntity {

	/**
	 * Set the primary key of the agg service.
	 */
	public void setPrimaryKey(AggServiceEntityPK primaryKey);	
	
	/**
	 * Standard EJB Callback method to handle entity loading of the
	 * aggregation service.
	 * @throws EJBException
	 */	
	public void ejbLoad() throws EJBException;
	
	/**
	 * Standard EJB Callback method to handle entity storing of the
	 * aggregation service.
	 * @throws EJBException
	 */	
	public void ejbStore() throws EJBException;
	
	/**
	 * Standard EJB Callback method to handle entity removal of the
	 * aggregation service.
	 * @throws EJBException
	 */	
    @Remove
	public void ejbRemove() throws EJBException;
    
    /**
     * Retrieves the local <code>AggService</code> instance.
     * @throws EJBException
     */
	public TagAggregationService retrieveAggService() throws EJBException;
    
    /**
     * Updates the <code>AggService</code> instance.
     * @throws EJBException
     */
	public void updateAggService(TagAggregationService aggService) throws EJBException;
}
