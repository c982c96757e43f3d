/*
 * Builds the aggregation, class and mapping services used by the transfer engine, each set up from
 * one ConfigService. The aggregation service comes from an entity bean keyed by job, source
 * configuration and system. It is then wired to the configuration, that bean, the DST info and the
 * target tags. The class service receives a ClassAdapter holding access info, user, system and a
 * revision text. Mapping services are cached per system name in a static map that all instances
 * share and that is reached only under the class lock.
 */
package com.ec.frmw.is.engine.process.factory;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.security.ObjectAccessInfo;
import com.ec.eccore.util.security.ObjectAccessMgr;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.frmw.is.engine.adapter.ec.ClassAdapter;
import com.ec.frmw.is.engine.config.service.ConfigService;
import com.ec.frmw.is.engine.data.TagCollectorDAO;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.process.I_DataTransferServiceFactory;
import com.ec.frmw.is.engine.process.ejb.AggServiceEJB;
import com.ec.frmw.is.engine.process.ejb.AggServiceEntityPK;
import com.ec.frmw.is.engine.process.service.ECClassService;
import com.ec.frmw.is.engine.process.service.TagAggregationService;
import com.ec.frmw.is.engine.process.service.TagMappingService;
import com.ec.frmw.is.engine.util.I_DSTInfo;
import com.ec.frmw.is.engine.util.UtilityFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DataTransferServiceFactory implements I_DataTransferServiceFactory {

	private static Logger log = Logger.getLogger(DataTransferServiceFactory.class);
	/**
	 * Mapping services keyed by system name; null until the first getMappingService call creates
	 * it, and read or written only inside that method's lock on the class.
	 */
	private static Map<String, TagMappingService> mapServices = null;
	
	@Override
	public TagAggregationService getAggregationService(ConfigService ecConfig) throws SystemException, ConfigurationException {
		TagAggregationService aggService = null;
		
		log.info("Retrieving TagAggregationService from entity");

			I_DSTInfo dstInfo = ecConfig.getDSTInfo();
			AggServiceEntityPK primaryKey = new AggServiceEntityPK(ecConfig.getJobId(), ecConfig.getSourceSystemConfigId(), ecConfig.getEcSystem());
			AggServiceEJB aggServiceEJB = UtilityFactory.getAggServiceEJB();
			// Order matters: the key is set before ejbLoad, the service is read after it, and
			// ejbStore follows; the bean then stays attached as the service's entity listener.
			aggServiceEJB.setPrimaryKey(primaryKey);
			aggServiceEJB.ejbLoad();
			aggService = aggServiceEJB.retrieveAggService();
			aggServiceEJB.ejbStore();
			aggService.setConfigListener(ecConfig);
			aggService.setEntityListener(aggServiceEJB);
			aggService.setDstInfo(dstInfo);
			List<I_TargetTag> targetTags = ecConfig.getTargetTagList();
			aggService.setTargetTags(targetTags);
		
		return aggService;
	}
	

	@Override
	public ECClassService getEcClassService(ConfigService ecConfig, DataTransferObjectContext context, boolean isTagBased) throws ConfigurationException, SystemException {
		ECClassService ecService = new ECClassService();
		ecService.setConfigListener(ecConfig);
		ClassAdapter classWriter = null;

		ObjectAccessInfo accessInfo = null;
		// Both lookup failures are logged and rethrown as ConfigurationException with the cause
		// attached, so callers handle a single checked type.
		try {
			accessInfo = ObjectAccessMgr.getObjectAccessInfo();
		} catch (EJBException e) {
			log.error("Could not create Object Access Info object",e);
			throw new ConfigurationException("Could not create Object Access Info object",e);
		} catch (NamingException e) {
			log.error("Could not create Object Access Info object",e);
			throw new ConfigurationException("Could not create Object Access Info object",e);
		}

		classWriter = new ClassAdapter();
		classWriter.setAccessInfo(accessInfo);
		classWriter.setDSTInfo(ecConfig.getDSTInfo());
		classWriter.setUserName( ECSessionContext.getUserId(context.getUserName()));
		classWriter.setSystemName(ecConfig.getEcSystem());
		classWriter.setSourceSystemConfigId(ecConfig.getSourceSystemConfigId());
		
		// Tag-based services use the stored template for this source configuration and system, and
		// get the timestamp only when that template is non-empty, so an empty template leaves
		// empty text. Row-based services get a fixed text plus timestamp. Example: template Import
		// gives Import - followed by DateHelper.getNow().
		StringBuilder revTextTemplateValue = new StringBuilder("");
		if(isTagBased){
			revTextTemplateValue.append(TagCollectorDAO.getRevTextTemplateValue(ecConfig.getSourceSystemConfigId(),ecConfig.getEcSystem()));
			if(revTextTemplateValue.length() > 0)
				revTextTemplateValue.append(" - "+ DateHelper.getNow());
		}else{
			revTextTemplateValue.append("Default RowBased Revision Text - "+ DateHelper.getNow());
		}		
		classWriter.setRevTextTemplateValue(revTextTemplateValue.toString());

		ecService.setSystemName(ecConfig.getEcSystem());

		ecService.setClassAdapter(classWriter);
		log.debug("New ECClassService created");
		return ecService;
	}

	@Override
	@SuppressWarnings("unchecked")
	public TagMappingService getMappingService(ConfigService ecConfig)  throws ConfigurationException, SystemException {
		// The lock is on the class rather than an instance because the cache is static and shared
		// by every factory instance.
		synchronized (DataTransferServiceFactory.class) {

		if (mapServices == null)
			mapServices = new HashMap();

		TagMappingService mapService = null;
		if(log.isDebugEnabled())
			log.debug("Checking if any mappingServices cached with key "+ ecConfig.getEcSystem());
		mapService = mapServices.get(ecConfig.getEcSystem());

		// The first request for a system name creates and caches a service; later requests for
		// that name return the same object.
		if (mapService == null) {
			mapService = new TagMappingService();
			mapServices.put(ecConfig.getEcSystem(), mapService);
			log.debug("New TagMappingService generated and cached");
		} else {
			log.debug("TagMappingService retrieved from cache");
		}

		List<I_TargetTag> targetTags = null;
			// Target tags and DST info are set on every call, cache hits included, so a cached
			// service shared between callers carries the configuration of the most recent call.
			targetTags = ecConfig.getTargetTagList();
			I_DSTInfo dstInfo = ecConfig.getDSTInfo();
			mapService.setDstInfo(dstInfo);


		mapService.setTargetTags(targetTags);
		return mapService;
		}
	}
}
