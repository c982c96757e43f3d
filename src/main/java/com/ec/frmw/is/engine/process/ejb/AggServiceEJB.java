/*
 * Keeps one TagAggregationService per key in memory for the life of a stateful session, loading it
 * from and saving it to a database row as Java-serialized bytes through AggServiceHelperEJB. A
 * caller sets the key with setPrimaryKey and then calls ejbLoad, which deserializes the stored
 * bytes or starts a new service when no row exists. retrieveAggService and updateAggService then
 * read and replace the instance, and ejbStore writes it back only when updateAggService has marked
 * it modified. The flags load, store and serviceModified enforce that order: ejbLoad does nothing
 * before a key is set, and ejbStore does nothing before a load.
 */
package com.ec.frmw.is.engine.process.ejb;

import com.ec.frmw.is.engine.process.entities.TransTagAggregationEntity;
import com.ec.frmw.is.engine.process.service.TagAggregationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.Remove;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.log4j.Logger;

/**
 * Stateful holder of the Aggregation service, which is serialized and
 * persisted to the database through the AggServiceHelperEJB.
 */

@Stateful
@LocalBean
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@DeclareRoles("WEB")
@RolesAllowed("WEB")
public class AggServiceEJB implements AggServiceEntity {
	
	/**
	 * Lookup names under the global, application and module JNDI scopes, each ending in the simple
	 * class name, for example "java:module/AggServiceEJB".
	 */
	public static final String JNDI_GLOBAL_NAME = "java:global/FRMW-ear/frmw-ecis/"
		+ AggServiceEJB.class.getSimpleName();
	public static final String JNDI_APP_NAME = "java:app/frmw-ecis/"
		+ AggServiceEJB.class.getSimpleName();
	public static final String JNDI_MODULE_NAME = "java:module/"
		+ AggServiceEJB.class.getSimpleName();

	Logger cat = Logger.getLogger(getClass());

	private static final String aggFilePrefix = "#AggService_";

	/**
	 * Null until ejbLoad runs, and still null afterwards if the row exists but its byte column is
	 * null, because then no stream is opened.
	 */
	private TagAggregationService aggService = null;
	
	@Resource
	private SessionContext ctx;
	
	@EJB
	AggServiceHelperEJB aggServiceHelperEJB;

	/**
	 * Composite key of system id and configuration id; the helper throws EJBException if either
	 * part is null.
	 */
	private AggServiceEntityPK pk = null;
	
	/* flag for modification of TagAggregationService */
	private boolean serviceModified = false;
	
	/* flag to check if the method setPrimaryKey has been called */
	private boolean load = false;
	
	/* flag to check if the method ejbLoad has been executed */
	private boolean store = false;
	
	/**
	 * Set primary key.
	 */
	public void setPrimaryKey(AggServiceEntityPK primaryKey) {
		pk = primaryKey;
		// Arms ejbLoad; until this runs, both ejbLoad and ejbStore only log a debug line and
		// return.
		load = true;
	}
	
	/**
	 * Read TagAggregationService from the database.
	 */
	public void ejbLoad() throws EJBException {
		if(load) {
			String systemId = pk.getEcSystem();
			try {
				
				// A null result means no row exists yet for the key, so a fresh service is
				// created, and the first ejbStore after a change inserts it.
				TransTagAggregationEntity transTagAggregationEntity = aggServiceHelperEJB.findTranTagAggregationEntity(pk);

				if(transTagAggregationEntity != null) {
					byte [] aggFile = transTagAggregationEntity.getAgg_file();
	
					InputStream ais = getByteArrayInputStream(aggFile);
					
					if(ais != null) {
						ObjectInputStream ois = new ObjectInputStream(ais);
						aggService = (TagAggregationService) ois.readObject();
					}
				} else {
					aggService = new TagAggregationService();
				}
			
			} catch (ClassNotFoundException ex) {
				String configId = pk.getConfigurationId();
				throw new EJBException(
					"Could not read persistant TagAggregationService. System ID: " + systemId + 
					", Config ID: " + configId,
					ex);
			} catch (IOException ex) {
				String configId = pk.getConfigurationId();
				throw new EJBException(
					"Could not read persistant TagAggregationService. System ID: " + systemId + 
					", Config ID: " + configId,
					ex);
			}
			// Cleared after loading so the just-read state is not written straight back, and store
			// is set so that ejbStore may run from now on.
			serviceModified = false;
			store = true;
		} else {
			cat.debug("AggServiceEntityPK has not yet been set with the method setPrimaryKey");
		}
	}
	
	/**
	 * Returns null for a null array, which makes ejbLoad skip deserialization rather than open a
	 * stream over nothing.
	 */
	private InputStream getByteArrayInputStream(byte [] aggFile) {
		
		InputStream in = null;
		if(aggFile != null) {
			in = new ByteArrayInputStream(aggFile);
		}
		return in;
	}

	/**
	 * Write the TagAggregationService out to the database if data 
	 * has been changed.
	 */
	public void ejbStore() throws EJBException {
		if(load && store) {
			if (serviceModified) {
				String systemId = pk.getEcSystem();
				
				try {
					byte [] blob = readObjectAsBlob();
					
					// Tries an update first; the helper returns 0 when no row exists. Example: the
					// first store after a load that found no row gets 0 here, persist then returns
					// 1, and the modified flag is cleared.
					int res = aggServiceHelperEJB.updateTransTagAggregateEntity(blob, pk);
					
					if(res == 0) {
						res = aggServiceHelperEJB.persistTransTagAggregateEntity(blob, pk);
					}
	
					// Any positive count is success; otherwise the flag stays set and an
					// EJBException reports the failure to the caller as a system exception.
					if (res > 0) {
						serviceModified = false;
					} else {
						String configId = pk.getConfigurationId();
						throw new EJBException("Failed to persist TagAggregationService. System ID: " + systemId + 
								", Config ID: " + configId);
					}
				} catch (IOException ex) {
					String configId = pk.getConfigurationId();
					throw new EJBException(
						"Failed to persist TagAggregationService. System ID: " + systemId + 
						", Config ID: " + configId,
						ex);
				}
			}
		} else {
			cat.debug("Only the method setPrimaryKey has been called thus store is false and the logic of ejbStore should not be executed");
		}
	}
	
	/**
	 * Serializes the current aggService with standard Java serialization and returns the bytes
	 * that are stored in the row's byte column.
	 */
	private byte[] readObjectAsBlob() throws IOException {
		
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;

		
		try {
			bos= new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(aggService);
			return bos.toByteArray();
		} finally {
			try {
				if(bos != null) {
					bos.close();
				}
				if(oos != null) {
					oos.close();
				}
			} catch (IOException ex) {
				cat.fatal("Failed to close output streams.", ex);
			}
		}
	}

	/**
	 * Ends the bean. The stored TagAggregationService stays, so the periods still open are taken
	 * up by the next DTO.
	 */
	@Remove
	public void ejbRemove() {
	}

	/**
	 * @see com.ec.frmw.is.engine.process.ejb.AggServiceEntity#retrieveAggService()
	 */
	public TagAggregationService retrieveAggService() throws EJBException {
		return aggService;
	}

	/**
	 * @see com.ec.frmw.is.engine.process.ejb.AggServiceEntity#updateAggService(TagAggregationService)
	 */
	public void updateAggService(TagAggregationService aggService)
			throws EJBException {
		// The whole instance is replaced and flagged, so the next ejbStore writes it even when the
		// same object is passed back after changes made in place.
		this.aggService = aggService;
		serviceModified = true;
	}

	private TagAggregationService readFile(File file) throws IOException,
			ClassNotFoundException {
		TagAggregationService service = null;
		FileInputStream stObjects = null;

			stObjects = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(stObjects);
			service = (TagAggregationService) ois.readObject();

		if (stObjects != null) {
			stObjects.close();
		}
		return service;
	}

	private File getFile(AggServiceEntityPK entPk) {
		return new File(System.getProperty("jboss.server.data.dir") + "/ecis/"
				+ aggFilePrefix.toLowerCase() + pk.getConfigurationId());
	}
}
