/*
 * Stateless data-access bean that maps an AggServiceEntityPK to the TransTagAggregationEntity row
 * keyed by system id and configuration id, and finds, updates, inserts or deletes that row through
 * the "frmw-core" persistence unit. Each method throws EJBException when either key part is null.
 * The update method returns 0 when no row exists and 1 otherwise, and the persist method returns
 * 1, which lets AggServiceEJB.ejbStore choose between inserting and updating. Because the
 * transaction attribute is REQUIRED, the work joins the caller's transaction, so changes reach the
 * database when it flushes or commits.
 */
package com.ec.frmw.is.engine.process.ejb;

import com.ec.frmw.is.engine.process.entities.TransTagAggregationEntity;
import com.ec.frmw.is.engine.process.entities.TransTagAggregationPK;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;

@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@RolesAllowed("WEB")
public class AggServiceHelperEJB {
	
	public static final String JNDI_GLOBAL_NAME = "java:global/FRMW-ear/frmw-ecis/"
		+ AggServiceHelperEJB.class.getSimpleName();
	public static final String JNDI_APP_NAME = "java:app/frmw-ecis/"
		+ AggServiceHelperEJB.class.getSimpleName();
	public static final String JNDI_MODULE_NAME = "java:module/"
		+ AggServiceHelperEJB.class.getSimpleName();
	
	Logger cat = Logger.getLogger(getClass());
	private static String hintName = "org.hibernate.cacheable";
	
	@PersistenceContext (unitName = "frmw-core")
	EntityManager entityManager;

	/**
	 * Select DB record based on primary key
	 * @param pk
	 * @return
	 */
	public TransTagAggregationEntity findTranTagAggregationEntity(AggServiceEntityPK pk) {
		
		TransTagAggregationEntity transTagAggregationEntity = null;
		
		String systemId = pk.getEcSystem();
		String configId = pk.getConfigurationId();
		
		// Both parts are required because together they form the composite key; a missing row
		// gives a null result, not an exception.
		if(systemId != null && configId != null) {
			
			
			
			TransTagAggregationPK transTagAggregationPK = new TransTagAggregationPK();
			
			transTagAggregationPK.setSystem_id(systemId);
			transTagAggregationPK.setConfig_id(configId);
			
			transTagAggregationEntity = 
				entityManager.find(TransTagAggregationEntity.class, 
						transTagAggregationPK);
			
			return transTagAggregationEntity;
		} else {
			throw new EJBException("Incorrect key for AggServiceEntity. System ID: " + systemId +
					", Config ID: " + configId);
		}
	}
	
	public int updateTransTagAggregateEntity(byte [] aggFile, AggServiceEntityPK pk) {
		
		TransTagAggregationEntity updateEntity = null;
		
		String systemId = pk.getEcSystem();
		String configId = pk.getConfigurationId();
		
		if(systemId != null && configId != null) {
			
			TransTagAggregationPK transTagAggregationPK = new TransTagAggregationPK();
		
			transTagAggregationPK.setSystem_id(systemId);
			transTagAggregationPK.setConfig_id(configId);
			
			updateEntity = 
				entityManager.find(TransTagAggregationEntity.class, 
						transTagAggregationPK);
			
			if(updateEntity == null) {
				// Zero tells the caller that nothing was updated, so it should insert a new row
				// instead.
				return 0;
			}
			
			// No merge call is needed: the entity returned by find is managed, so the new bytes
			// are written when the transaction flushes.
			updateEntity.setAgg_file(aggFile);

		} else {
			throw new EJBException("Incorrect key for AggServiceEntity. System ID: " + systemId +
					", Config ID: " + configId);
		}

		return 1;
	}
	
	/**
	 * Persist teh TagAggregationService
	 * @param aggFile
	 * @param pk
	 * @return
	 */
	public int persistTransTagAggregateEntity(byte [] aggFile, AggServiceEntityPK pk) {
		
		TransTagAggregationEntity transTagAggregationEntity = null;
		int persist = 0;
		
		String systemId = pk.getEcSystem();
		String configId = pk.getConfigurationId();
		
		if(systemId != null && configId != null) {

		
			transTagAggregationEntity = new TransTagAggregationEntity();
			transTagAggregationEntity.setAgg_file(aggFile);
			transTagAggregationEntity.setSystem_id(systemId);
			transTagAggregationEntity.setConfig_id(configId);
			
			// A row that already exists for the same key makes persist or the later flush fail, so
			// callers insert only after an update has returned 0.
			entityManager.persist(transTagAggregationEntity);
			
			persist = 1;
		} else {
			throw new EJBException("Incorrect key for AggServiceEntity. System ID: " + systemId +
					", Config ID: " + configId);
		}
		return persist;
	}
	
	/**
	 * Delete TagAggregationService
	 * @param pk
	 */
	public void deleteTransTagAggregateEntity(AggServiceEntityPK pk) {
		
		TransTagAggregationEntity deleteEntity = null;
		
		String systemId = pk.getEcSystem();
		String configId = pk.getConfigurationId();
		
		if(systemId != null && configId != null) {

			TransTagAggregationPK transTagAggregationPK = new TransTagAggregationPK();
		
			transTagAggregationPK.setSystem_id(systemId);
			transTagAggregationPK.setConfig_id(configId);
			
			deleteEntity = 
				entityManager.find(TransTagAggregationEntity.class, 
					transTagAggregationPK);
			
			// A missing row is ignored, so deleting a key that was never stored, or deleting it
			// twice, does not throw.
			if(deleteEntity != null) {
				entityManager.remove(deleteEntity);
			}
		} else {
			throw new EJBException("Unable to delete. Incorrect key for AggServiceEntity. System ID: " + 
					systemId + ", Config ID: " + configId);
		}
	}
	
	

}
