package com.ec.ecdm.is.common.jobaction;

import com.ec.ecdm.is.common.database.ConnectInfo;
import com.ec.ecdm.is.common.database.impl.DefaultConnectInfo;
import com.ec.ecdm.is.common.exception.ECClassException;
import com.ec.ecdm.is.common.model.ClassRecord;
import com.ec.ecdm.is.common.model.ECClassDTOBody;
import com.ec.ecdm.is.common.model.ECClassFormat;
import com.ec.ecdm.is.common.service.ECClassWriteService;
import com.ec.ecdm.is.common.service.ECServiceFactory;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.exception.DataProcessException;
import com.ec.frmw.is.dc.core.job.JobActionTarget;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Writes the data contained in a ECClassRecord from provided via an ECClassDTOBody to an ECClass database table
 */
public class ECClassJobAction extends JobActionTarget {

	/**
	 * Injected through setClassService or created in initializeJobAction. One of these must happen
	 * before processData.
	 */
	private ECClassWriteService classService = null;
	private boolean forceCommit = false;
	
	private static final String CONFIG_DB_DRIVER = "CONFIG_DB_DRIVER";
	private static final String CONFIG_DB_URL = "CONFIG_DB_URL";
	private static final String CONFIG_DB_USERNAME = "CONFIG_DB_USERNAME";
	private static final String CONFIG_DB_PASSWORD = "CONFIG_DB_PASSWORD";
	
	private static final String CONFIG_FORCE_COMMIT = "CONFIG_FORCE_COMMIT";

	public ECClassJobAction(Map<String, Object> configParams) {
		super(configParams);
		// Matched case-insensitively on the first letter. "yes", "Y", "true" and "T..." all enable
		// it. Absent, empty or any other value leaves it false.
		String forceCommitString = (String)configParams.get(CONFIG_FORCE_COMMIT);
		if (forceCommitString != null && 
				(forceCommitString.toUpperCase().startsWith("Y") || forceCommitString.toUpperCase().startsWith("T")))
			forceCommit = true;
	}
	
	/**
         * Enables the JobAction to provide a service through which to insert a
         * class record into a database.
         * 
         * @param classService
         *                service through which ECClass records will be written
         *                to the database
         */
	public void setClassService(ECClassWriteService classService) {
		this.classService = classService;
	}

	@Override
	public DTOBodyFormat getInputFormat() {
		return new ECClassFormat();
	}

	/**
	 * Takes data from the ECClassDTOBody in the provided DTO and writes it to the database
	 * via the class service.
	 */
	@Override
	public Iterator<DTO> processData(DTO dto) throws DataProcessException {
		List<DTO> returningDTOs = new LinkedList<DTO>();
		
		try {
			// The returned DTO keeps the input header but carries only the records the service
			// reported as written.
			DTO returningDTO = getEmptyDTO();
			ECClassDTOBody classDtoBody = (ECClassDTOBody) returningDTO.getBody();
			returningDTO.setHeader(dto.getHeader());
			
			ECClassDTOBody body = (ECClassDTOBody)dto.getBody();
			List<ClassRecord> classRecords = body.getClassRecords();
			
			// Runs once per DTO. finalizeService in the finally block pairs with it even when an
			// insert fails.
			classService.initializeService();
			for(ClassRecord classRecord : classRecords) {
				int status = classService.insertClassRecord(classRecord,forceCommit);
				// Only a status of exactly 1 counts as written. Any other status drops the record
				// from the output silently.
				if (status == 1)
					classDtoBody.addClassRecord(classRecord);
			}
			// A successful call always yields exactly one DTO, which may hold no records.
			returningDTOs.add(returningDTO);
		} catch (ECClassException e) {
			throw new DataProcessException(this, dto, "Could not write record to database", e);
		} catch (InstantiationException ex) {
			throw new DataProcessException(this, dto, ex.getMessage(), ex);
		} catch (IllegalAccessException ex) {
			throw new DataProcessException(this, dto, ex.getMessage(), ex);
		} finally {
			classService.finalizeService();
		}
		
		return returningDTOs.iterator();
	}

	@Override
	public String getName() {
		return "EC Class Writer";
	}

	@Override
	public DTOBodyFormat getOutputFormat() {
		return new ECClassFormat();
	}

	/**
	 * Initializes the job action by obtaining a class service from ECServiceFactory if one
	 * has not already been injected via setClassService()
	 */
	@Override
	public void initializeJobAction() {
		// An injected service takes precedence, and the config parameters are then ignored.
		if (classService == null) {
		// init database connection to EC Class database
			if (configParameters.containsKey(CONFIG_DB_DRIVER) && 
				configParameters.containsKey(CONFIG_DB_URL) && 
				configParameters.containsKey(CONFIG_DB_USERNAME) &&
				configParameters.containsKey(CONFIG_DB_PASSWORD)) {
				//create class service using the DefaultConnectInfo impl
				ConnectInfo dbInfo = new DefaultConnectInfo();
				dbInfo.setDriver((String)configParameters.get(CONFIG_DB_DRIVER));
				dbInfo.setConnectURL((String)configParameters.get(CONFIG_DB_URL));
				dbInfo.setUser((String)configParameters.get(CONFIG_DB_USERNAME));
				dbInfo.setPassword((String)configParameters.get(CONFIG_DB_PASSWORD));
				classService = ECServiceFactory.getClassService(dbInfo);
			} else {
				//create class service using the default connection
				classService = ECServiceFactory.getClassService();
			}
		}		
	}

	@Override
	public void finalizeJobAction() {
		// Do nothing
		
	}

	@Override
	public boolean isValid() {
		return true;
	}

}
