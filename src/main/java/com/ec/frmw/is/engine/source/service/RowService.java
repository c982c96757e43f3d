/*
 * Turns the rows fetched from a row adapter into batches of data transfer objects, each holding
 * one "Row" sample per input row plus meta attributes copied from the configured parameters.
 * getRows pulls the rows from the adapter and hands them to createDTOs, which cuts a new batch
 * after 1000 rows and at each separator row, and builds every batch through createDTO. createDTO
 * attaches an optional target JDBC connector, the EC class and column attribute mappings, and the
 * output and error-code settings. setParameters and setAdapter must be called before getRows,
 * since both fields start null and are read without checks.
 */
package com.ec.frmw.is.engine.source.service;

import com.ec.frmw.is.engine.adapter.I_RowAdapter;
import com.ec.frmw.is.engine.adapter.jdbc.DTOSeperator;
import com.ec.frmw.is.engine.adapter.jdbc.connect.ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.source.I_RowService;
import com.ec.frmw.is.engine.util.DateHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RowService implements I_RowService{


	/**
	 * Supplies the connector used for target database access; the factory field below is
	 * package-visible, so code in the same package can replace the connector source.
	 */
	class ConnectorFactory {
		I_ECJdbcAdapterConnector createConnector() {
			return new ECJdbcAdapterConnector();
		}
	}

	ConnectorFactory innerConnectorFactory = new ConnectorFactory();
	// parameter names
	static final String PARAMETER_DB_PACKAGE_NAME = "DbPackageProcedure";
	static final String PARAMETER_EC_CLASS_ATTRIBUTE = "EcClassAttribute";
	static final String PARAMETER_EC_CLASS_NAME = "EcClass";
	static final String PARAMETER_ERROR_FILE = "ErrorFile";
	static final String PARAMETER_TARGET_DB_PWD = "TargetDbPassword";
	static final String PARAMETER_TARGET_DB_URL = "TargetDbURL";
	static final String PARAMETER_TARGET_DB_USER = "TargetDbUser";
	static final String PARAMETER_TARGET_DRIVER = "TargetDriver";
	static final String PARAMETER_EC_CLASS_ATTRIBUTE_PROCEDURE = "EcAttributeFunction";
	static final Object PARAMETER_APPEND_ERROR_CODE  = "AppendErrorCode";
	static final String PARAMETER_SEND_USER = "SendUser";
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * the parameters
	 */
	private Map<String,Object> parameters = null;

	/**
	 * the needed row adapter
	 */
	private I_RowAdapter rowAdapter = null;


	/**
	 * creates one data transfer object with the given sample names and types,
	 * configured from the given parameters
	 *
	 * @param names
	 * @param types
	 * @param params
	 * @return
	 * @throws ConfigurationException
	 */
	private I_DataTransferObject createDTO(String[] names, Class[] types,Map<String,Object> params) throws ConfigurationException{

		//runtime setup
		I_DataTransferObject dto = new DataTransferObject();
		// Reads the driver, URL and credentials from the service parameters, not from params, so
		// every DTO gets a freshly initialised connector built from the same settings.
		this.createJDBCTargetAttributeWrapper(dto);


		// The user meta attribute is set only when a package procedure is configured; SendUser on
		// its own is ignored.
		if(params.containsKey(PARAMETER_DB_PACKAGE_NAME)){
			String dbPackageName = (String) params.get(PARAMETER_DB_PACKAGE_NAME);
			if(log.isDebugEnabled())
				log.debug("Setting dbPackageName to : "+dbPackageName);
			dto.setMetaAttribute("META_ATTR_DB_PACKAGE_NAME",dbPackageName);

			if(params.containsKey(PARAMETER_SEND_USER)){
				String sendUser = (String) params.get(PARAMETER_SEND_USER);
				if(log.isDebugEnabled())
					log.debug("Setting SendUser to : "+sendUser);
				dto.setMetaAttribute("META_ATTR_USER",sendUser);
			}

		}

		String ecClassName="";
		List<String> attributeList = null;
		Map<Integer,String> procedureMap = null;
		// Column mappings are read only when EcClass is present; without it, col_ entries are not
		// examined at all.
		if(params.containsKey(PARAMETER_EC_CLASS_NAME)){
			ecClassName = (String) params.get(PARAMETER_EC_CLASS_NAME);
			if(log.isDebugEnabled())
				log.debug("Setting ecClassName to : "+ecClassName);
			dto.setMetaAttribute("META_ATTR_EC_CLASS_NAME",ecClassName);

			attributeList = new LinkedList<String>();

			// zero-based column index -> attribute function
			procedureMap = new HashMap<Integer, String>();
			Set<String> keySet = params.keySet();
			for (String key : keySet) {
				// The prefix test ignores case, so "COL_2" and "col_2" both match, and each
				// matching value must itself be a map of sub-parameters.
				if (key.toLowerCase().startsWith("col_")) {
					Map<String,Object> subParameters = (Map<String,Object>) params.get(key);
					String ecClassAttribute = null;
					if (subParameters.containsKey(PARAMETER_EC_CLASS_ATTRIBUTE)) {
						ecClassAttribute = (String) subParameters.get(PARAMETER_EC_CLASS_ATTRIBUTE);
						// Attributes are appended in the order the key set yields them, which the
						// col_ number does not control.
						attributeList.add(ecClassAttribute);
						if (subParameters.containsKey(PARAMETER_EC_CLASS_ATTRIBUTE_PROCEDURE)) {
							try {
								// The suffix after "col_" becomes a zero-based index, so "col_3"
								// stores its function under key 2; a suffix such as "col_x" fails
								// to parse and aborts the whole DTO build.
								procedureMap.put(new Integer(Integer.parseInt(key.substring("col_".length()))-1), (String) subParameters.get(PARAMETER_EC_CLASS_ATTRIBUTE_PROCEDURE));
							} catch (NumberFormatException nfe) {
								log.error("invalid param naming col_ does not parse to int for: " + key, nfe);
								throw new ConfigurationException("invalid param naming col_ does not parse to int for: " + key, nfe);
							}
						}

					} else {
						// Once EcClass is set, every col_ entry must name its target attribute,
						// and a single missing one rejects the configuration.
						throw new ConfigurationException("Parameter '" + PARAMETER_EC_CLASS_NAME + "' is specified in the " +
								"configuration, but parameter'" + PARAMETER_EC_CLASS_ATTRIBUTE + "' is not set for a connected Col parameter.");
					}
				}
			}
			dto.setMetaAttribute("META_ATTR_EC_CLASS_ATTRIBUTES_TOWRITETO",
					attributeList.toArray(new String[attributeList.size()]));

			// The procedure map is attached only when at least one column names a function, so
			// consumers find it absent rather than empty.
			if(procedureMap.size() > 0){
				dto.setMetaAttribute("META_ATTR_EC_CLASS_ATTRIBUTES_PROCEDURE",
						procedureMap);
			}

		}

		// These three settings and AppendErrorCode come from the service parameters rather than
		// params, so separator target properties cannot change them.
		if(parameters.containsKey("CSV_OUTFILE")){
			dto.setMetaAttribute("CSV_OUTFILE",
					parameters.get("CSV_OUTFILE"));
		}

		if(parameters.containsKey("OVERWRITE_OUTFILE")){
			dto.setMetaAttribute("OVERWRITE_OUTFILE",
					parameters.get("OVERWRITE_OUTFILE"));
		}

		if(parameters.containsKey("CSV_DELIMITER")){
			dto.setMetaAttribute("CSV_DELIMITER",
					parameters.get("CSV_DELIMITER"));
		}

		if(parameters.containsKey(PARAMETER_APPEND_ERROR_CODE)){
			String appendErrorCode = (String) this.parameters.get(PARAMETER_APPEND_ERROR_CODE);
			// Only "true" or "y", in any case, enables the flag; any other value, including
			// "false", leaves the attribute unset.
			if("true".equalsIgnoreCase(appendErrorCode) || "y".equalsIgnoreCase(appendErrorCode)){
				dto.setMetaAttribute("META_ATTR_APPEND_ERROR_CODE","true");
			}
		}



		dto.setSampleTypes(names, types);

		return dto;

	}

	/**
	 * method creates data transfer Objects for given rows
	 * @param rows
	 * @return
	 * @throws ConfigurationException
	 */
	private List<I_DataTransferObject> createDTOs(List<I_Row> rows) throws ConfigurationException{

		List<I_DataTransferObject> dtos = new LinkedList<I_DataTransferObject>();

		String names[] = {"Row"}; //TODO defining attrubutes xml
		Class types[] = {I_Row.class};


		//runtime setup
		I_DataTransferObject dto = this.createDTO(names, types, parameters);

		//FIXME move to targetAdapter setup
		String errorFile = null;
		// The timestamped error file name is computed once here and reused by every later batch,
		// so all DTOs of one call share the same file.
		errorFile = getErrorFile(dto, errorFile);



		// i counts the samples in the current dto; currentTargetProps holds the properties of the
		// most recent separator and stays empty until one is seen.
		int i = 0;
		Map<String,Object> currentTargetProps = new HashMap<String,Object>();
		for (I_Row row:rows){
			// Evaluated before the row is added, so a dto is closed once it already holds 1000
			// samples: 2500 plain rows give batches of 1000, 1000 and 500.
			boolean newDto = i == 1000;
			// A separator row is not stored; it closes the current batch if that batch has samples
			// and switches the properties used for the batches that follow.
			if(row instanceof DTOSeperator){
				if(log.isDebugEnabled())
					log.debug("Found DTOSeparator!");
				DTOSeperator dtoSep = (DTOSeperator)row;
				currentTargetProps = dtoSep.getTargetProperties();
				// When the separator comes before any sample, the pending dto, including the first
				// one built above, is dropped without being added.
				if(i >0){
					dtos.add(dto);
				}
				dto = null;
				i=0;
				continue;
			}
			if(newDto){
				if(i >0){
					dtos.add(dto);
				}
				dto = null;
				i=0;
			}
			// A new dto is built lazily on the next real row, so a trailing separator never
			// produces an empty dto.
			if(dto == null){
				if(log.isDebugEnabled())
					log.debug("dto is null, creating a new");
				// A null or empty property map from a separator falls back to the plain service
				// parameters.
				if(currentTargetProps == null ||currentTargetProps.size() == 0){
					dto = this.createDTO(names, types, parameters);
				}else{
					// The service parameters are copied into the separator properties, so on a
					// shared key the service value wins.
					currentTargetProps.putAll(parameters);
					dto = this.createDTO(names, types, currentTargetProps);
				}
				// Batches after the first get the error file name here, because createDTO does not
				// set it.
				if(errorFile != null){
					dto.setMetaAttribute("META_ATTR_ERROR_FILE",errorFile);
				}
			}
			Object[] sampleObject = {row};
			dto.addSample(sampleObject);
			i++;
		}

		// The last open batch is added only if it holds samples; with no rows the initial dto
		// stays empty and an empty list is returned.
		if(dto != null && dto.getSampleSize() > 0){
			dtos.add(dto);
		}

		return dtos;
	}

	/**
	 * The errorFile argument is overwritten when ErrorFile is set and returned unchanged
	 * otherwise, which is null from the only caller. The formatted current time is put in front of
	 * the file name while the directory is kept: "logs/err.txt" becomes "logs" + separator + time
	 * + "err.txt", and a bare "err.txt" becomes time + "err.txt".
	 */
	private String getErrorFile(I_DataTransferObject dto, String errorFile) {
		/* Retrieve the error output filename if specified and prefix it with the current time */
		if (parameters.containsKey(PARAMETER_ERROR_FILE)) {
			errorFile = (String) parameters.get(PARAMETER_ERROR_FILE);
			File errorF = new File(errorFile);
			String directory = errorF.getParent();
			String fileName = errorF.getName();

			Date currentTime = new Date(System.currentTimeMillis());
			String currTime = DateHelper.getSimpleDateFormater().format(currentTime);
			// Colons from the date format are replaced with underscores so the time can be part of
			// a file name.
			currTime = currTime.replace(':', '_');
			errorFile = (directory == null ? "" : directory+File.separator)+currTime+fileName;

			if(log.isDebugEnabled())
				log.debug("Setting errorFile to : "+errorFile);

			dto.setMetaAttribute("META_ATTR_ERROR_FILE",errorFile);
		}
		return errorFile;
	}


	/**
	 * creating a target DB connector and attaching it to the dto
	 * @param dto
	 * @throws ConfigurationException
	 */
	private void createJDBCTargetAttributeWrapper(I_DataTransferObject dto) throws ConfigurationException {
		// A connector is created only when TargetDriver is set; the URL is then required, while
		// user and password may stay null.
		if(this.parameters.containsKey(PARAMETER_TARGET_DRIVER)){  //TODO new connector, check if conf is cool

			//check if target url is set
			if(!(this.parameters.containsKey(PARAMETER_TARGET_DB_URL))){
				throw new ConfigurationException("When parameter '"+PARAMETER_TARGET_DRIVER+"' is set, you also need to set parameter '"+PARAMETER_TARGET_DB_URL);
			}

			// Get username and password for target db
			//TODO use encrypted passwords here
			String dbUser = null;
			String dbPwd = null;
			if(this.parameters.containsKey(PARAMETER_TARGET_DB_USER)){
				dbUser = (String) this.parameters.get(PARAMETER_TARGET_DB_USER);
			}
			if(this.parameters.containsKey(PARAMETER_TARGET_DB_PWD)){
				dbPwd = (String) this.parameters.get(PARAMETER_TARGET_DB_PWD);
			}

			//one connector per DB for now
			I_ECJdbcAdapterConnector connector = this.innerConnectorFactory.createConnector();
			try {
				connector.init((String)this.parameters.get(PARAMETER_TARGET_DRIVER),
						(String)this.parameters.get(PARAMETER_TARGET_DB_URL),
						dbUser,
						dbPwd);
			} catch (SQLException e) {
				// SQL failures while opening the connection are reported as configuration errors,
				// which getRows in turn wraps in an AdapterException.
				throw new ConfigurationException("Unable to setup connection to a target database: ",e);
			}

			dto.setMetaAttribute("META_ATTRIBUTE_EXT_JDBC_PARAMS", connector);
		}
	}

	@Override
	public void finalizeService() throws ConfigurationException {}

	@Override
	public List<I_CommandObject> getCommands() {
		return null;
	}

	@Override
	public List<I_DataTransferObject>getRows() throws AdapterException{
		List<I_Row> rows = rowAdapter.getRows();

		if(rows != null){
			if(log.isDebugEnabled())
				log.debug("Retrieved "+rows.size()+" rows from adapter");
		}else{
			if(log.isDebugEnabled())
				log.debug("Row list returned from adapter was null");
		}


		try {
			// A null row list from the adapter is treated as empty, giving an empty result.
			List<I_DataTransferObject> dtos = this.createDTOs(rows == null ? new LinkedList<I_Row>() : rows);
			return dtos;
		} catch (ConfigurationException e) {
			throw new AdapterException("Could not create Data Transfer Object",e);
		}
	}

	@Override
	public void setAdapter(I_RowAdapter adapter) {
		this.rowAdapter = adapter;

	}

	@Override
	public void setParameters(Map<String,Object> parameters) {
		this.parameters = parameters;

	}

	@Override
	public void setUserEventParameters(Map<String,String> valueByName) {
		// Forwards to the adapter, so setAdapter must come first.
		this.rowAdapter.setUserEventParameters(valueByName);
	}

}
