package com.ec.ecdm.is.advancedexcel.validation.dao;

import com.ec.ecdm.is.advancedexcel.exception.ValidationException;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * This class contains all the validation done on the source system.
 */
public class DefaultValidationServiceDAO {

    private static final Logger log = Logger.getLogger(DefaultValidationServiceDAO.class);

    /**
     * Shared by every validate method on this instance. Once any check stores a message, all later
     * checks on the same instance are skipped and that same message is returned, so each
     * validation run needs a new instance.
     */
    private String statusInfo;
    /**
     * Validate the source mappings.
     *
     * @param con
     *            - The database connection.
     * @param interfaceCode
     *            - The source interface code.
     *
     * @return - Null if successful and the error message if not successful.
     */
    public String validateSourceMappings(Connection con, String interfaceCode) {

        log.debug(">> In validateSourceMappings...");
        log.debug("- interfaceCode: " + interfaceCode);

        SourceMappingValidation smv = new SourceMappingValidation();
        // Each step runs only while no earlier step has failed. The first failure in this order is
        // the one reported, and the remaining checks never query the database.
        if(this.statusInfo == null){
        	this.statusInfo = smv.validateSourceTypes(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = smv.validateKeyList(con, interfaceCode);
        }
        if(this.statusInfo == null){
	        this.statusInfo = smv.validatePathOrigin(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = smv.validateEcKeysPrStagingGroup(con, interfaceCode);
        }
        if(this.statusInfo == null){
	        this.statusInfo = smv.validateValueType(con, interfaceCode);
        }
        if(this.statusInfo == null){
        this.statusInfo = smv.validateMappingType(con, interfaceCode);
        }

        if(this.statusInfo == null){
        	this.statusInfo = smv.validateMappingTypeDataECKeyExpected(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = smv.validateKeySpecifiedECKeyExpected(con, interfaceCode);
        }
        if(this.statusInfo == null){
	        this.statusInfo = smv.validateCommands(con, interfaceCode);
        }

        // Null means every source mapping check ran and passed.
        return this.statusInfo;
    }


    /**
     * Validate the target mappings.
     *
     * @param con
     *            - The database connection.
     * @param interfaceCode
     *            - The source interface code.
     *
     * @return - Null if successful and the error message if not successful.
     */
    public String validateTargetMappings(Connection con, String interfaceCode) {

        log.debug(">> In validateTargetMappings...");
        log.debug("- interfaceCode: " + interfaceCode);

        TargetMappingValidation tmv = new TargetMappingValidation();
  	    // This is also skipped when an earlier call on this instance, such as
  	    // validateSourceMappings, has already stored a failure.
  	    if(this.statusInfo == null){
        	this.statusInfo = tmv.validateClassAttribute(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = tmv.validateTargetKey(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = tmv.validateTargetECKeyExist(con, interfaceCode);
        }
        if(this.statusInfo == null) {
            this.statusInfo = tmv.validateUOMS(con, interfaceCode);
        }

        return this.statusInfo;
    }

    /**
     * Validate the interface config.
     *
     * @param con
     *            - The database connection.
     * @param interfaceCode
     *            - The source interface code.
     *
     * @return - Null if successful and the error message if not successful.
     */
	public String validateInterfaceConfig(Connection con, String interfaceCode) {

        log.debug(">> In validateInterfaceConfig...");
        log.debug("- interfaceCode: " + interfaceCode);

        // The static checks run in this order. After a failure, the checks that follow it return
        // without querying.
        if(this.statusInfo == null){
        	this.statusInfo = InterfaceValidation.validateInterfaceType(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = InterfaceValidation.validateTransactionType(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = InterfaceValidation.validateIND(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = InterfaceValidation.validateValidLevel(con, interfaceCode);
        }
        if(this.statusInfo == null){
        	this.statusInfo = InterfaceValidation.validateDataLevel(con, interfaceCode);
        }

        return this.statusInfo;
    }

	/**
     * Validate the staging data contained in the @Xchange Excel file based on the
     * source mappings.
     *
     * @param con
     *            - The database connection.
     * @param interfaceCode
     *            - The source interface code.
     * @param filename
     *            - The name of the XML file.
     *
     * @return - Null if successful and the error message if not successful.
     * @throws ValidationException
     *            - If the staging data cannot be validated.
     */
    public String validateStagingData(Connection con, String interfaceCode, String filename) throws ValidationException {

        log.debug(">> In validateStagingData...");
        log.debug("- interfaceCode: " + interfaceCode);
        log.debug("- filename: " + filename);

        StagingDataValidation sv = new StagingDataValidation();
  	    // If any earlier validation on this instance has failed, the staging check is skipped and
  	    // its ValidationException cannot be thrown.
  	    if(this.statusInfo == null){
        	this.statusInfo = sv.validateStagingData(con, interfaceCode, filename);
        }

        return this.statusInfo;
    }

	/**
	 * Validate the data section contained in the source XML file based on the
     * source mappings.
     *
     * @param con
     *            - The database connection.
     * @param interfaceCode
     *            - The source interface code.
     * @param filename
     *            - The name of the source XML file.
     * @param dataSection
     *            - The data section.
     * @param doc
     *            - The XML document.
     *
     * @return - The resulting document.
     */
	public Document validateDataSection(Connection con, String interfaceCode, String filename, String dataSection, Document doc) {

        log.debug(">> In validateDataSection...");
        log.debug("- interfaceCode: " + interfaceCode);
        log.debug("- filename: " + filename);
        log.debug("- dataSection: " + dataSection);

        // Unlike the other methods, this one ignores statusInfo and always runs, even after an
        // earlier failure.
        Document resultDoc = null;
        StagingDataValidation sv = new StagingDataValidation();
        resultDoc = sv.validateStagingDataSection(con, interfaceCode, filename, dataSection, doc);

        return resultDoc;
    }
}
