package com.ec.frmw.is.engine.config;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.util.I_DSTInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The component ConfigService is responsible for delivering the configuration for the 
 * current interface (This means a interface in the OOP sense. An instance of the interface framework can
 * have multiple configs). </br>
 * 
 *
 */
public interface I_ConfigService extends Serializable{
    
    
    /**
     * Interface constants are compile-time constants and are inlined into the classes that use
     * them. Changing a value therefore requires recompiling those classes.
     */
    public final static String CONTENT_TYPE_ROW			= "I_ROW";
    public final static String CONTENT_TYPE_CLASSROW		= "CLASS_ROW";
    public final static String CONTENT_TYPE_SAMPLE	= "I_SAMPLE";

    /**
     * Keys for DTO meta attributes. ConfigServiceFactory reads META_ATTR_CONFIG_ID from a DTO to
     * decide which configuration a new ConfigService represents.
     */
    public final static String META_ATTR_CONFIG_ID = "META_ATTR_CONFIG_ID";
    public final static String META_ATTR_CONTENT_TYPE = "META_ATTR_CONTENT_TYPE";
	public final static String META_ATTR_DB_PACKAGE_NAME = "META_ATTR_DB_PACKAGE_NAME";
	
	/**
	 * Values describe the shape of a source system parameter. A "single" parameter holds one
	 * String and a "list" parameter holds a List of Strings, matching the value types
	 * getSourceSystemParameters returns.
	 */
	public final static String PARAMETER_TYPE_LIST = "list";
	public final static String PARAMETER_TYPE_SINGLE = "single";
	public final static String META_ATTR_EC_CLASS_NAME = "META_ATTR_EC_CLASS_NAME";
	public final static String META_ATTR_EC_CLASS_ATTRIBUTES_TOWRITETO	= "META_ATTR_EC_CLASS_ATTRIBUTES_TOWRITETO";
	/**
	 * This name starts with META_ATTRIBUTE_ rather than META_ATTR_. Search for it by its full
	 * name.
	 */
	public final static String META_ATTRIBUTE_EXT_JDBC_PARAMS="META_ATTRIBUTE_EXT_JDBC_PARAMS";

	/**
	 * Key under which a source tag's next-read information travels as a meta attribute.
	 */
	public final static String META_ATTR_NEXT_READ = "META_ATTR_NEXT_READ";
	public final static String META_ATTR_EC_CLASS_ATTRIBUTES_PROCEDURE = "META_ATTR_EC_CLASS_ATTRIBUTES_PROCEDURE";
	
	/**
	 * Error file settings. META_ATTR_ERROR_FILE names the file, and the next key marks whether
	 * that file is static.
	 */
	public final static String META_ATTR_ERROR_FILE = "META_ATTR_ERROR_FILE";
	/**
	 * The constant name and its string value differ: the value is META_ATTR_STATIC_ERROR_FILE.
	 * Look for stored data or lookups by the value, not the constant name.
	 */
	public final static String META_ATTR_ERROR_FILE_IS_STATIC = "META_ATTR_STATIC_ERROR_FILE";
	
	/**
	 * Key for whether an error code is appended. The value type is not fixed by this interface.
	 */
	public final static String META_ATTR_APPEND_ERROR_CODE = "META_ATTR_APPEND_ERROR_CODE";
		
	//A transient marker to indicate that the flag has already been changed in this read cycle. 
	public final static String META_ATTR_HALT_ENCOUNTERED = "META_ATTR_HALT_ENCOUNTERED";
	
	/**
	 * The key string lacks the META_ATTR_ prefix used by most keys here. Code matching keys by
	 * prefix will not see it.
	 */
	public final static String META_ATTR_CALLBACK_CLASSPATH = "CALLBACK_CLASSPATH";
    
	/**
	 * Key carrying the id of a DTO. Other meta attributes here are set per DTO as well.
	 */
	public final static String META_ATTR_DTO_ID = "META_ATTR_DTO_ID";
	
	//used to store the range (for recapture)
	public final static String META_ATTR_RECAPTURE_RANGE ="META_ATTR_RECAPTURE_RANGE";
	//user meta attributes
	public final static String META_ATTR_USER ="META_ATTR_USER";
	//meta parameter historical tags.
	public final static String META_ATTR_EC_HISTORICAL_TAGS ="META_ATTR_EC_HISTORICAL_TAGS";
	/**
	 * Returns the id of the job this config service belongs to.
	 * */
	public String getJobId();

    /**
     * Returns a list of targettags from the configuration this config service
     * represents. Expects connections to the EC-database has already been
     * configured.
     * <p>
     * 
     * @return List of I_TargetTags from the MP_TARGET,SST_TARGET and
     *         DST_TARGET tables in the configuration database
     * @throws ConfigurationException:
     *             if the config service was unable to read target tag
     *             information from the configuration tables.
     * @throws SystemException:
     *             Is thrown when unexpected errors happen.
     */
    public List<I_TargetTag> getTargetTagList() throws ConfigurationException, SystemException;

    /**
     * Returns a list of sourcetags from the configuration this config service
     * represents. Expects connections to the EC-database has already been
     * configured.
     * <p>
     * 
     * @return List of I_SourceTags from the MP_SOURCE,SST_SOURCE and
     *         DST_SOURCE tables in the configuration database
     * @throws ConfigurationException:
     *             if the config service was unable to read source tag
     *             information from the configuration tables.
     * @throws SystemException:
     *             Is thrown when unexpected errors happen.
     */
    public List<I_SourceTag> getSourceTagList() throws ConfigurationException, SystemException;

    /**
     * Gets a I_DSTInfo object with all the basic info about the dst config represented by this
     * configservice. 
     * 
     * @return Returns a object implementing I_DSTInfo.
     * @throws ConfigurationException : If the data in the configuration database wasn't adequate.
     * @see  com.ec.frmw.is.engine.util.I_DSTInfo
     *  @throws SystemException:
     *             Is thrown when unexpected errors happen.
     */
    public I_DSTInfo getDSTInfo() throws ConfigurationException, SystemException;
    
    /**
     * Returns the configId of the Source System Adapter that to set up.
     * 
     * Expects ConfigService to have been initialized and connection to config database
     * established.
     *  
     *  @return source system adapter's config id
     */
    public String getSourceSystemConfigId();
    /**
     * Returns the source system adapter's class name as specified in the source system adapter configuration.
     * This will just be deliver the class name; making sure that the class exists is up to 
     * ConfigService or the calleers responsibilit. 
     * <p> 
     * NOTE: Implementers of I_ConfigService **must** make sure that the class implements I_SourceSystemAdapter.  
     * 
     * @return Classname of a class implementing I_SourceSystemAdapter
     * @see com.ec.frmw.is.engine.adapter.external.I_SourceSystemAdapter
     */
    public String getSourceSystemAdapterClassName();
    /**
     * Returns the source system adapter's library (path and name of a Jar containing this adapter) 
     * of the source system adapter.
     * <p> 
     * NOTE: Implementers of I_ConfigService must make sure that the library exists. 
     * <p>
     * This will just be deliver the library name; making sure that the class exists is up to 
     * ConfigService or the callers responsibility. 
     *  
     * @return Library that contains the source system adapter
     */
    public String getSourceSystemLibrary();
    /**
     * Returns the source system adapter's parameters as specified in the source system adapter configuration.
     * 
     * @return Map from parameter name (String) to value to a String or a List of Strings
     */
    public Map<String, Object> getSourceSystemParameters();
    /**
     * Returns the source system adapter's EC_SYSTEM
     * 
     * Expects ConfigService to have been initialized and connection to config database
     * established.
     *  
     *  @return EC_SYSTEM for the source system that adapter were configured
     */
    public String getEcSystem();
    /**
     * Degrades the configuration.
     */
    public boolean degradeConfiguration();
    
    /**
     * Resets a degrade configuration. Changes the degraded configuration back
     * to it's the true values.
     */
    public void resetDegrade();
    
    /**
     * This function returns a map of all the attributes of the source system
     * adapter as set in the configuration
     * 
     * @return The attributes as a map of string to Object
     */
    public Map<String, Object> getSourceSystemAttributes();
    
    /**
     * Returns a boolean that has been read from the EC_SAMPLE_ATTR where the
     * name = EC_SEQUENTIAL_SAMPLE this property indicates whether or not samples
     * should be dealt with sequentially Sequentitally means that a second sample
     * should not be processed if the first has not yet been successfully handled
     * It is usally these samples flow from the same time series.
     * <p> 
     * Default value is true. 
     * 
     * @return Boolean indicating if samples are to be handled sequentially.
     */
    public boolean isSamplesSequential();
    /**
     * Returns a boolean indicating whether or not DTO merging is enabled.
     * DTO merging is enabled if there is a sample or source tag attr named
     * EC_MERGE_DTOs with value TRUE.
     */
    public boolean isDTOMergingEnabled();
    
    
    /**
     * Returns an interval as a number of seconds. If this interval
     * has been exceeded, adapter should return all rows in the 
     * DTO and exit the read method for this cycle. 
     */
    public int getMaxRequestInterval() throws ConfigurationException;
    
	/**
	 * Returns the value of the meta attribute EC_RECAPTURE_RANGE,
	 * this is the value is the number of minutes before the last processed 
	 * timestamp the read should start from on the first read cycle, if not set it return -1.
	 */
	public int getRecaptureRange() throws ConfigurationException;
    
	/**
	 * Returns the value of the parameter EC_MAX_ROWS_IN_DTO, if not set -1 is returned.
	 * 
	 * @throws ConfigurationException
	 */
	public int getMaxRowsInDTO() throws ConfigurationException;
	
	/**
	 * Sets the source system parameters. You can change the values in the config service.
	 * However, you are overwriting any change message that should have changed it. 
	 * <p>
	 * @param parameters
	 */
	public void setSourceSystemParameters(Map parameters);
	
	
	/**
	 * Returns true if JMS is used for ingoing and outgoing messages.
	 */
	public boolean getUseJMS();
	
	/**
	 * Going to clear all properties FROM_TIME & TO_TIME FROM all SST and DST source tags 
	 * 
	 * @param dtosAndStt
	 */
	public void clearFromAndToTime(Map<String, I_SourceTag> dtosAndStt) throws ConfigurationException, SystemException;
	
    /**
     * This function reads all the source tags with given identifiers and changes the NEXT_READ property accordingly
     */
	public void changeNextRead(Map<String, I_SourceTag> sourceTags) throws ConfigurationException, SystemException;
	
}
