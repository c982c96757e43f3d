package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.exception.SkipSourceMappingException;
import com.ec.ecdm.is.advancedexcel.factory.DAOFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.FileDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.FileNavigator;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.DataRow;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Key;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.RowValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingInputDTOBody;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.ecdm.is.common.model.FileExtended;
import com.ec.ecdm.is.common.service.FileDropService;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOHeader;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTO;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTOHeader;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * A DTO Iterator that creates DTOs (Data Transfer Objects) from files read
 * thru the FileNavigator for the supplied SourceMappings.
 * 
 * Any files to be read thru the FileNavigator must have been moved into a drop
 * folder in the file system. The FileDropService retrieves all read candidates
 * from the drop folder when the iterator is created.
 * 
 * If any infrastructural problems such as io errors are found while reading
 * files the DTO Iterator will move the file to the error folder, throw an
 * IllegalStateException and expect that the JobAction calling it will do a
 * force stop of ETL.
 */
public class DTOIterator implements IDTOIterator
{

    // Constants
    /**
	 * The logger for the class
	 */
    private static Logger log = Logger.getLogger(DTOIterator.class);

    /**
	 * The drop folder (@see {@link FileDropService}
	 */
	private String dropFolder;

	/**
	 * The error folder (@see {@link FileDropService}
	 */
	private String errorFolder;

	/**
	 * The FileDropService that will be called to handle file moves and get
	 * other information about the files read thru the FileNavigator.
	 */
	private FileDropService fileDropService;

	/**
	 * The FileNavigator that will be used to read files to Data Transfer Object
	 * (DTO)
	 */
	private FileNavigator fileNavigator = null;

	/**
	 * The files iterator from {@link #fileDropService}, created at the time the
	 * iterator is created.
	 */
	private Iterator<File> filesIterator = null;

	/**
	 * A counter that keeps track of number of staging rows produced.
	 */
	private int nRowsProduced = 0;

	/**
	 * The source mappings to use for parsing the files.
	 */
	private List<SourceMapping> sourceMappings = null;
    
    /**
     * Holder of status CODES and MESSAGES that will be passed to handle error,
     * warning and success updates to the schedule using the ETL Api.
     */
    private FileJobAction fileJobAction;

	/*
	 * ========================================= CONSTRUCTORS =======================
	 */

	/**
	 * Creates and initiate the DTO Iterator.
	 * 
	 * @param fileDropService
	 *            the file drop service.
	 * @param fileNavigator
	 *            the file navigator.
	 * @param dropFolder
	 *            the name (directory) of the folder in the file system that the
	 *            import processor will read files from.
	 * @param errorFolder
	 *            the name (directory) of the folder in the file system that the
	 *            import processor will move files to if an error occurs during
	 *            parsing of the files in the dropFolder.
	 */
    public DTOIterator(String interfaceCode, FileDropService fileDropService,
            FileNavigator fileNavigator, String dropFolder,
            String errorFolder, List<SourceMapping> sourceMappings,
            FileJobAction fileJobAction, String fileDropServiceType)
		    throws DAOException
	{
		this.dropFolder = dropFolder;
		this.errorFolder = errorFolder;
		this.fileDropService = fileDropService;
		this.fileNavigator = fileNavigator;
		this.sourceMappings = sourceMappings;
        this.fileJobAction = fileJobAction;

		if (log.isDebugEnabled())
		{
			log.debug("DTOIterator is being created");
		}
        // Files are listed once, here; files dropped later are not seen by this iterator.
        List<File> files = fileDropService.getDroppedFiles();
        if ("FILE".equalsIgnoreCase(fileDropServiceType))
        {
            // Only the FILE drop service type is sorted; other types keep the order returned by
            // getDroppedFiles.
            File[] fileList = files.toArray(new File[files.size()]);
            String importSorting = getImportSorting(interfaceCode);
            // FILE_NAME and any unrecognized value sort by File's natural pathname order.
            // CREATED_DATE sorts by last-modified time.
            if (importSorting.equals("FILE_NAME"))
            {
                    Arrays.sort(fileList);
            } else if (importSorting.equals("CREATED_DATE"))
            {
                    fileList = sortByAscendingDate(fileList);
            } else
            {
                    // Default sort
                    Arrays.sort(fileList);
            }
            files = Arrays.asList(fileList);
        } 

		filesIterator = files.iterator();

		// Signal that there was not found any files matching the file pattern in
		// File Drop Service
		if (files.size() > 0)
		{
			log.info("Found " + files.size()
					+ " matching files in filedrop directory");
		} else
		{
			// No files matched the file name pattern in the filedrop service,
			// report this as a status message.
			String strInfo = "Could not find any files in the filedrop area. Please check that filedrop folder '"
					+ dropFolder
					+ "' contains file matching the file filter.";

			log.info(strInfo);
            // An empty drop folder is only reported as a status message. The status code is
            // untouched, and hasNext() is false from the start.
            fileJobAction.getStatusMessages().add(strInfo);
		}
	}

	/*
	 * ========================================= PUBLIC METHODS =======================
	 */

	@Override
	public int getNRowsProduced()
	{
		// Accumulates over every file returned by next(), not per file.
		return nRowsProduced;
	}

	/*
	 * ========================================= INTERFACE METHODS =======================
	 */

	@Override
	public boolean hasNext()
	{
		return filesIterator.hasNext();
	}

	/**
	 * Reads the next dropped file into a DTO whose body holds the staging rows. On failure the job
	 * is marked with status code 4. The method then throws IllegalStateException or rethrows the
	 * RuntimeException. The file status is written in finally on every path.
	 */
	@Override
	public DTO next()
	{

		File file = filesIterator.next();

		DTO dto = null;
		InputStream fStream = null;
            boolean isAtomicTransaction = true;
        FileDAO fileDao = DAOFactory.getFileDAO();

		try
        {
            isAtomicTransaction = getTransactionStatus(sourceMappings);

            // Get input stream for the current files
            fStream = fileDropService.getInputStream(file);
			DTOHeader dtoHeader = new DefaultDTOHeader();
			StagingInputDTOBody dtoBody = new StagingInputDTOBody();

			// Must have SOURCE_FILE_PATH
			dtoHeader.setParameter("SOURCE_FILE_PATH", file);
			dtoHeader.setParameter("FILE_DROP_SERVICE", fileDropService);
			
			dto = new DefaultDTO(dtoHeader, dtoBody);
			
            // Check if we can get the substitude file name for source file.
			String substitutedFileName = fileDao.getSubstitutedFileName(
                    file.getName(), sourceMappings.get(0).getInterfaceCode());
			
			// Track who has uploaded the file
			String owner = ECSessionContext.getUserId();
			// A dropped file that carries its creator keeps that owner; otherwise the current
			// session user is the owner.
			if(file instanceof FileExtended){
				owner = ((FileExtended)file).getCreatedBy();
			}

			// From here on, file carries the substituted name. getName() on this path returns
			// substitutedFileName, so the staging rows and the status update in finally use that
			// name. The SOURCE_FILE_PATH header parameter still holds the original file. An
			// exception before this line leaves the original file for the status update.
			file = new FileExtended(file.getAbsolutePath() + File.separator + substitutedFileName, owner);

			populateDTOBody(dtoBody, dtoHeader, fStream, file, sourceMappings);

			// Add the owner of the dropped file as the created by on the DTO
			String createdBy = fileDropService.getFileOwner(file);
			// The stream is closed here on success and closed again in finally; an IOException
			// from that second close is only logged. The owner is looked up before this close.
			fileDropService.closeInputStream(fStream);
			dtoBody.setCreatedBy(createdBy);
		} catch (FileNotFoundException e)
		{
			// Throw this one on as our configuration can never read them
            String errorMessage = "Could not find or open file "
                    + file.getName();
            String recommendation = "Please check that file exists in the drop folder "
                    + dropFolder;
            SolutionLogger.error(log, errorMessage, recommendation, e);
            fileJobAction.getStatusMessages().add(errorMessage);
			// Status code 4 marks the job as failed. The finally block reads it to record
			// READ_FAILED for this file.
			fileJobAction.setStatusCode(4);
			throw new IllegalStateException(errorMessage, e);
		} catch (IOException e)
		{
			// Move the file to the error folder as we can never read them
			try
			{
				if (fStream != null)
				{
					fileDropService.closeInputStream(fStream);
				}
				// failFile runs before the state is set. If either step raises an IOException, the
				// move error is reported and the read error is not rethrown.
				fileDropService.failFile(file);
				fileDropService.setFileState(file, "READ_FAILED", true);
			} catch (IOException e1)
			{
                String errorMessage = "Could not move file";
                String recommendation = "Please check that the file is not open or that the "
                        + errorFolder + " is not write protected.";
                SolutionLogger.error(log, errorMessage, recommendation, e1);
                fileJobAction.getStatusMessages().add(errorMessage + " - " + recommendation);
                fileJobAction.setStatusCode(4);
				throw new IllegalStateException(errorMessage, e1);
			}

            String errorMessage = "Could not read file";
            String recommendation = "Please check that the file is not open.";
            SolutionLogger.error(log, errorMessage, recommendation, e);
            fileJobAction.getStatusMessages().add(errorMessage + " - " + recommendation);
            fileJobAction.setStatusCode(4);
			throw new IllegalStateException(errorMessage, e);
		} catch (ConfigurationException e)
		{
			// Throw this on as our configuration can never read them
			try
			{
				if (fStream != null)
				{
					fileDropService.closeInputStream(fStream);
				}
				fileDropService.failFile(file);
				fileDropService.setFileState(file, "READ_FAILED", true);
			} catch (IOException e1)
			{
                String errorMessage = "Could not move file";
                String recommendation = "Please check that the file is not open or that the "
                        + errorFolder + " is not write protected.";
                SolutionLogger.error(log, errorMessage, recommendation, e1);
                fileJobAction.getStatusMessages().add(errorMessage + " - " + recommendation);
                fileJobAction.setStatusCode(4);
				throw new IllegalStateException(errorMessage, e1);
			}

            String errorMessage = "Could not read file due to configuration problems";
            String recommendation = "Please check the detailed log and resolve configuration problems";
            SolutionLogger.error(log, errorMessage, recommendation, e);
            fileJobAction.getStatusMessages().add(errorMessage + " - " + recommendation);
            fileJobAction.setStatusCode(4);
			throw new IllegalStateException(errorMessage, e);
		} catch (DAOException e)
		{
			// This exception indicates a infrastrucure or configuration problem
			// with EC.
            String errorMessage = "Could not check if one need to substitute filename for: "
                    + file.getName();
            String recommendation = "Please check detailed logs and resolve problems. ";
            SolutionLogger.error(log, errorMessage, recommendation, e);
            fileJobAction.getStatusMessages().add(errorMessage + " - " + recommendation);
			fileJobAction.setStatusCode(4);
			throw new IllegalStateException(errorMessage, e);
        } catch (RuntimeException e)
        {
            // Exceptions thrown from the catch blocks above are not caught here. This only handles
            // unchecked exceptions from the try body, which are rethrown unchanged once the job is
            // marked failed.
            if (log.isDebugEnabled())
            {
                log.debug("Failed during processing of file: " + e.getMessage(),e);
            }
            String errorMessage = "Failed during processing of files";
            fileJobAction.getStatusMessages().add(errorMessage);
			fileJobAction.setStatusCode(4);
            throw e;
        } finally
		{
			// Any IOException on this close, including one from a stream already closed above, is
			// only logged.
			if (fStream != null)
			{
				try
				{
					fileDropService.closeInputStream(fStream);
				} catch (IOException e)
				{
					if (log.isDebugEnabled())
					{
						log.debug("File is allready closed");
					}
				}
			}
			try
			{
                // This block runs after every outcome, including the exceptions thrown above, and
                // maps the job status code to a file status: 4 gives READ_FAILED, 2 gives
                // READ_WARNING, anything else READ_OK. If this write fails, the
                // IllegalStateException thrown below replaces whichever exception was already in
                // flight.
                if (fileJobAction.getJobActionStatusCode() == 4)
                {
                    fileDao.setFileStatus(file,sourceMappings
                            .get(0).getInterfaceCode(), "READ_FAILED",
                            true);
                }
                else if (fileJobAction.getJobActionStatusCode() == 2)
                {
                    fileDao.setFileStatus(file,sourceMappings
                            .get(0).getInterfaceCode(), "READ_WARNING",
                            true);
                }
                else
                    {
                        fileDao.setFileStatus(file,sourceMappings
                                .get(0).getInterfaceCode(), "READ_OK",
                                true);
                    }
            } catch (DAOException ex)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Failed during updating of file status: " + ex.getMessage(),ex);
                }
                String errorMessage = "Failed during updating of file status";
                fileJobAction.getStatusMessages().add(errorMessage);
                fileJobAction.setStatusCode(4);
                throw new IllegalStateException(errorMessage, ex);
            }
			// Flush any data (buffers) to close and release the reosources
			// connected to any open documents/workbooks etc.
			fileNavigator.flush();
		}
		return dto;
	}

    /**
     * Returns false if any mapping has transaction type ROW (case-insensitive), and true
     * otherwise, including for an empty list. Example: two mappings, one of type ROW, give false.
     */
    private static boolean getTransactionStatus(List<SourceMapping> sourceMappings)
    {
        boolean isAtomicTransaction = true;
        for (Iterator<SourceMapping> iterator = sourceMappings.iterator(); iterator
                .hasNext();)
        {
            SourceMapping sourceMapping = iterator.next();
            String transactionType = sourceMapping.getTransactionType();
            if (transactionType.equalsIgnoreCase("ROW"))
            {
                isAtomicTransaction &= false;
            }
        }
        return isAtomicTransaction;
    }

	@Override
	public void remove()
	{
		// For the FILE type the list comes from Arrays.asList and has a fixed size, so removal
		// through this iterator throws UnsupportedOperationException.
		filesIterator.remove();
	}

	/*
	 * ========================================= PRIVATES METHODS =======================
	 */

	/**
	 * Populates the DTOBody with the staging rows related to the source mappings
	 * passed as argument. The method will deal set and format any values read
	 * thru the file navigator based on the Value types set in the supplied
	 * source mappings.
	 * 
	 * @param dtoBody
	 * @param dtoHeader
	 * @param fileStream
	 * @param file
	 * @param sourceMappings
	 * @throws ConfigurationException
	 */
	private void populateDTOBody(StagingInputDTOBody dtoBody,
			DTOHeader dtoHeader, InputStream fileStream, File file,
			List<SourceMapping> sourceMappings) throws ConfigurationException
	{

		KeyList keyList;
		Map<String, KeyList> keyLists = new HashMap<String, KeyList>();
		Map<String, KeyValue> keyValues = new HashMap<String, KeyValue>();

		// Order matters here. KEY_VALUE and KEY_LIST results go into keyValues and keyLists as
		// they are read, so a mapping can only reference mappings that come before it in the list.
		// A SkipSourceMappingException drops only the current mapping; rows it already added to
		// the body stay.
		for (SourceMapping sourceMapping : sourceMappings)
		{
			try
			{
				if (sourceMapping.getMappingType().equalsIgnoreCase(
						"KEY_VALUE"))
				{

					if (log.isDebugEnabled())
					{
						log.debug("Trying to create key value");
					}

					// Every mapping reads from the same fileStream, which next() opens once per
					// file.
					KeyValue keyValue = fileNavigator.getKeyValue(fileStream,
							sourceMapping);
					if (sourceMapping.getEcKey() != null
							&& !"".equals(sourceMapping.getEcKey()))
					{
						// If the EC key is empty the key value is only used as
						// a reference. Skip the staging row creation.

						StagingRow stagingRow = createStagingRow(dtoHeader,
								file, keyValues, sourceMapping, keyValue);

						if (log.isDebugEnabled())
						{
							log.debug("Adding staging row to DTO body");
						}

						dtoBody.addStagingRow(stagingRow);
					}
					// The key value is recorded even when no staging row was made, so later
					// mappings can use its code as an EC key.
					keyValues.put(sourceMapping.getCode(), keyValue);
					// Counts every KEY_VALUE mapping, including reference-only ones that produced
					// no staging row.
					nRowsProduced++;
				} else if (sourceMapping.getMappingType().equalsIgnoreCase(
						"KEY_LIST"))
				{

					if (log.isDebugEnabled())
					{
						log.debug("Trying to create key list");
					}
					keyList = fileNavigator.getKeyList(fileStream,
							sourceMapping);
					validateKeyList(keyList);
					List<String> ecKeys = sourceMapping.getEcKeys();

					if (sourceMapping.isStageable())
					{
						// Key list rows are numbered from 1 here. Data rows are numbered from 0
						// and shifted by 1 in getStagingRow, so both start at staging row 1.
						int rowIndex = 1;

						if (log.isDebugEnabled())
						{
							log.debug("Preparing Key List for staging");
						}
						for (Key key : keyList.getKeys())
						{

							StagingRow stagingRow = createStagingRow(dtoHeader,
									file, keyValues, sourceMapping, ecKeys,
									rowIndex, key);
							dtoBody.addStagingRow(stagingRow);
							nRowsProduced++;
							rowIndex++;
						}
					}

					if (log.isDebugEnabled())
					{
						log.debug("Adding key list to buffer");
					}
					keyLists.put(sourceMapping.getCode(), keyList);

				} else if (sourceMapping.getMappingType().equalsIgnoreCase(
						"DATA"))
				{

					if (log.isDebugEnabled())
					{
						log.debug("Trying to create data set");
					}
					Data data = fileNavigator.getData(fileStream, sourceMapping);
					List<DataRow> dataRows = data.getRows();

					// Get the EC referenced keys - can be either column or row
					// references, or actual values.
					List<String> ecKeys = sourceMapping.getEcKeys();

					// An empty data set only logs a warning. The mapping produces no rows and
					// processing moves on to the next mapping.
					if (dataRows.size() == 0)
					{

						// The range specified in the data mapping does not find
						// any data, this can be due to range not found in file
						// but it can also be caused by the source mapping path
						// trying to reference more than one cell.
						String warningMessage = "Could not find any data for mapping "
								+ sourceMapping.getCode() + ".";

						String recommendation = "Please check that the file contains the expected data set";

						SolutionLogger
								.warn(log, warningMessage, recommendation);
					} else
					{
						int rowIndex = 0;
						if (log.isDebugEnabled())
						{
							log.debug("Iterating thru each data row");
						}

						for (DataRow dataRow : dataRows)
						{
							if (log.isDebugEnabled())
							{
								log.debug("Data row " + (rowIndex + 1)
										+ " is being processed");
							}

							List<RowValue> rowValues = dataRow.getValues();

							// I am using 0 based count as column index - this
							// is not the same as EC column, so I'll add 1 when
							// creating the staging row
							int columnIndex = 0;
							for (RowValue rowValue : rowValues)
							{

								Object value = rowValue.getValue();

								// set values from key list
								// set values from Key Value objects.
								if (log.isDebugEnabled() )
								{
									log.debug("Staging row for value " + value
											+ " is being created");
								}
                                // The row is built even for invalid values, and both indexes still
                                // advance past them. Every value therefore keeps its position in
                                // the source grid even when it is not staged.
                                StagingRow stagingRow = getStagingRow(dtoHeader,
                                        file, keyLists, keyValues,
                                        sourceMapping, ecKeys, rowIndex,
                                        columnIndex, value);

								// Only values marked as valid are added to the
								// DTO body
								if (rowValue.getIsValid())
								{
									dtoBody.addStagingRow(stagingRow);
									nRowsProduced++;	
									stagingRow.setType(data.getDataType());
								}
								columnIndex++;
							}
							rowIndex++;
						}
					}
				}

			} catch (SkipSourceMappingException ex)
			{
				// This is thrown to signal that we should not try to
				// use the current source mapping for any purpose due to
				// data value problems. Continue with the other
				// source mappings.
			}

		}
	}

    private StagingRow getStagingRow(DTOHeader dtoHeader, File file,
            Map<String, KeyList> keyLists, Map<String, KeyValue> keyValues,
            SourceMapping sourceMapping, List<String> ecKeys, int rowIndex,
            int columnIndex, Object value) throws ConfigurationException
    {
        StagingRow stagingRow;
        stagingRow = new StagingRow();
        stagingRow.setCode(sourceMapping.getCode());
        stagingRow.setEcKey(sourceMapping.getEcKey());
        stagingRow.setFileName(file.getName());
        stagingRow.setInterfaceCode(sourceMapping.getInterfaceCode());
        stagingRow.setInterfaceType(sourceMapping.getInterfaceType());
        stagingRow.setECValidationLevel(sourceMapping.getEcValidationLevel());
        stagingRow.setECDataLevel(sourceMapping.getEcDataLevel());
        stagingRow.setStagingValidation(sourceMapping.isStagingValidation());
        // The row and column indexes are 0 based, staging uses 1 based
        // references.
        stagingRow.setColumn(columnIndex + 1);
        stagingRow.setRow(rowIndex + 1);
        stagingRow.setTransactionType(sourceMapping.getTransactionType());
        stagingRow.setIncrementalWrite(sourceMapping.isIncrementalWrite());
        // Safeguard against empty staging groups
        String stagingGroup = sourceMapping.getStagingGroup() == null
                || "".equals(sourceMapping.getStagingGroup()) ? sourceMapping
                .getCode() : sourceMapping.getStagingGroup();
        // Example: a mapping with code PROD and no staging group is grouped under PROD.
        stagingRow.setStagingGroup(stagingGroup);
        stagingRow.setRevText(sourceMapping.getRevText());
        
        try
        {
            // Implicit ClassCastException if value is not String / Number /
            // Date
            if (sourceMapping.getValueType().equalsIgnoreCase("NUMBER"))
            {
                stagingRow.setNumericValue((Double) value);
                if (log.isDebugEnabled() )
                {
                    log.debug("Setting numeric value: " + value + " ecKey: "
                            + stagingRow.getEcKey() + " Row: "
                            + stagingRow.getRow() + " Col: "
                            + stagingRow.getColumn());
                }
            } else if (sourceMapping.getValueType().equalsIgnoreCase(
                    "DATE"))
            {
                stagingRow.setDateValue((Date) value);
                if (log.isDebugEnabled() )
                {
                    log.debug("Setting date value: " + value + " ecKey: "
                            + stagingRow.getEcKey() + " Row: "
                            + stagingRow.getRow() + " Col: "
                            + stagingRow.getColumn());
                }
            } else if (sourceMapping.getValueType().equalsIgnoreCase(
                    "STRING"))
            {
                stagingRow.setStringValue((String) value);
                if (log.isDebugEnabled() )
                {
                    log.debug("Setting string value: " + value + " ecKey: "
                            + stagingRow.getEcKey() + " Row: "
                            + stagingRow.getRow() + " Col: "
                            + stagingRow.getColumn());
                }
            } else
            {
                // Value types are end-user input, an unknown one is a
                // configuration problem.
                String errorMessage = "Could not find any matching value types for current source mapping";
                String recommendation = "Please check the detailed log and resolve configuration problems";
                SolutionLogger.error(log, errorMessage, recommendation);
                // This is not a ClassCastException, so it passes the catch below and fails the
                // whole file.
                throw new ConfigurationException(errorMessage);
            }
        } catch (ClassCastException e)
        {
            // Fall back to storing the value as a string
            stagingRow.setStringValue(value + "");
        }
        int keyIndex = 1;
        // Process keys, checking if key is a row with a key list or reference to another
        // key value (keys are added with 1 based index)
        for (String ecKey : ecKeys)
        {
            String keyValue = null;

            if (ecKey.contains("ROWS:"))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("ROWS reference found as part of key " + keyIndex);
            }
                // Only the text after the first colon is the key list name, so "ROWS:DATES" looks
                // up "DATES". Because the check is contains, not a prefix test, any EC key holding
                // "ROWS:" takes this branch. The named list must come from a KEY_LIST mapping
                // earlier in sourceMappings.
                String keyListName = ecKey.substring(ecKey.indexOf(":") + 1);
                KeyList keyList = keyLists.get(keyListName);

                // Check if the current row index exists in the actual key list
                // values
                if (rowIndex >= keyList.getKeys().size())
                {
                    String errorMessage = "The data row trying to be converted to staging does find a key reference from the key list "
                            + keyListName + ".";
                    String recommendation = "Please check that the key list mapping is referencing the same number of rows that the data extraction does, or reduce the range of the data set.";
                    SolutionLogger.error(log, errorMessage, recommendation);
                    throw new ConfigurationException(errorMessage);
                }

                keyValue = keyList.getKeys().get(rowIndex).getValueAsString();
            } else if (ecKey.contains("COLUMNS:"))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("ROWS reference found as part of key " + keyIndex);
                }
                String keyListName = ecKey.substring(ecKey.indexOf(":") + 1);
                KeyList keyList = keyLists.get(keyListName);

                // Check if the current column index exists in the actual key
                // list
                // values
                if (columnIndex >= keyList.getKeys().size())
                {
                    String errorMessage = "The data row trying to be converted to staging does not find a key reference from the key list "
                            + keyListName + ".";
                    String recommendation = "Please check that the key list mapping is referencing the same number of columns that the data extraction does, or reduce the range of the data set.";
                    SolutionLogger.error(log, errorMessage, recommendation);
                    throw new ConfigurationException(errorMessage);
                }

                keyValue = keyList.getKeys().get(columnIndex).getValueAsString();

            } else if (keyValues.containsKey(ecKey))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Found key value as part of key " + keyIndex);
                }
                keyValue = keyValues.get(ecKey).getValueAsString();

            } else if (ecKey.equalsIgnoreCase(sourceMapping.getCode())
                    && value != null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Found self referencing value (Code: " + ecKey
                            + " Key: " + ecKey + ") as part of key " + keyIndex);
                }
                keyValue = value.toString();
            } else
            {
                // Literal EC key: store it without its quotes.
                if (log.isDebugEnabled())
                {
                    log.debug("Removing apostophs in ec key " + ecKey);
                }
                keyValue = ecKey.replace("\"","");
                
            }

            switch (keyIndex)
            {
            case 1:
                stagingRow.setKey1(keyValue);
                break;
            case 2:
                stagingRow.setKey2(keyValue);
                break;
            case 3:
                stagingRow.setKey3(keyValue);
                break;
            case 4:
                stagingRow.setKey4(keyValue);
                break;
            case 5:
                stagingRow.setKey5(keyValue);
                break;
            case 6:
                stagingRow.setKey6(keyValue);
                break;
            case 7:
                stagingRow.setKey7(keyValue);
                break;
            case 8:
                stagingRow.setKey8(keyValue);
                break;
            case 9:
                stagingRow.setKey9(keyValue);
                break;
            case 10:
                stagingRow.setKey10(keyValue);
                break;
            // Only ten key slots exist. An eleventh or later EC key is resolved but dropped
            // without notice.
            default:
                break;
            }

            keyIndex++;
        }
        setUserExits(stagingRow, sourceMapping, dtoHeader);
        return stagingRow;
    }

	/**
	 * Creates a staging row for the supplied key from the key list of the
	 * supplied source mapping.
	 * 
	 * @param dtoHeader
	 * @param file
	 * @param keyValues
	 * @param sourceMapping
	 * @param ecKeys
	 * @param rowIndex
	 * @param key
	 * @return the created staging row
	 */
	private StagingRow createStagingRow(DTOHeader dtoHeader, File file,
			Map<String, KeyValue> keyValues, SourceMapping sourceMapping,
			List<String> ecKeys, int rowIndex, Key key)
	{
		StagingRow stagingRow = new StagingRow();
		stagingRow.setInterfaceCode(sourceMapping.getInterfaceCode());
		stagingRow.setInterfaceType(sourceMapping.getInterfaceType());
		stagingRow.setECValidationLevel(sourceMapping.getEcValidationLevel());
		stagingRow.setECDataLevel(sourceMapping.getEcDataLevel());
		stagingRow.setStagingValidation(sourceMapping.isStagingValidation());
		stagingRow.setCode(sourceMapping.getCode());
		stagingRow.setFileName(file.getName());
		stagingRow.setEcKey(sourceMapping.getEcKey());
		stagingRow.setTransactionType(sourceMapping.getTransactionType());
		// Row numbers arrive 1-based from populateDTOBody; the column is always 1.
		stagingRow.setRow(rowIndex++);
		stagingRow.setColumn(1);
		// Safeguard against empty staging groups
		String stagingGroup = sourceMapping.getStagingGroup() == null
				|| "".equals(sourceMapping.getStagingGroup()) ? sourceMapping
				.getCode() : sourceMapping.getStagingGroup();
		stagingRow.setStagingGroup(stagingGroup);
		stagingRow.setType("VALUE");
		stagingRow.setIncrementalWrite(sourceMapping.isIncrementalWrite());
		stagingRow.setRevText(sourceMapping.getRevText());

		// Set the value according to the value type of the source mapping
		if (sourceMapping.getValueType().equalsIgnoreCase(
				"STRING"))
		{
			String stringValue = key.getString();
			stagingRow.setStringValue(stringValue);
		} else if (sourceMapping.getValueType().equalsIgnoreCase(
				"NUMBER"))
		{
			Double numberValue = key.getNumber();
			stagingRow.setNumericValue(numberValue);
		} else if (sourceMapping.getValueType().equalsIgnoreCase(
				"DATE"))
		{
			Date dateValue = key.getDate();
			stagingRow.setDateValue(dateValue);
		}

		int keyIndex = 1;
		// Process keys, checking if key is a self reference or reference to another
		// key value (keys are added with 1 based index)
		for (String ecKey : ecKeys)
		{
			String keyValue = null;

			// Self-reference is checked first here, so a mapping code that is also in keyValues
			// resolves to the key itself. ROWS: and COLUMNS: references get no special handling in
			// this method and fall through to the literal branch.
			if (ecKey.equalsIgnoreCase(sourceMapping.getCode()))
			{
				keyValue = key.toString();
			} else if (keyValues.containsKey(ecKey))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Found key value as part of key " + keyIndex);
				}
				keyValue = keyValues.get(ecKey).getValueAsString();

			} else
			{
				// Literal EC key: store it without its quotes.
				if (log.isDebugEnabled())
				{
					log.debug("Removing apostophs in ec key " + ecKey);
				}
				keyValue = ecKey.replace("\"","");
			}

			// Depending on key index, store the key value.
			switch (keyIndex)
			{
			case 1:
				stagingRow.setKey1(keyValue);
				break;
			case 2:
				stagingRow.setKey2(keyValue);
				break;
			case 3:
				stagingRow.setKey3(keyValue);
				break;
			case 4:
				stagingRow.setKey4(keyValue);
				break;
			case 5:
				stagingRow.setKey5(keyValue);
				break;
			case 6:
				stagingRow.setKey6(keyValue);
				break;
			case 7:
				stagingRow.setKey7(keyValue);
				break;
			case 8:
				stagingRow.setKey8(keyValue);
				break;
			case 9:
				stagingRow.setKey9(keyValue);
				break;
			case 10:
				stagingRow.setKey10(keyValue);
				break;
			default:
				break;
			}

			keyIndex++;
		}
		setUserExits(stagingRow, sourceMapping, dtoHeader);

		if (log.isDebugEnabled() )
		{
			log.debug("Adding staging row to DTO body");
		}
		return stagingRow;
	}

	/**
	 * Creates a staging row for the supplied key value of the supplied source
	 * mapping.
	 * 
	 * @param dtoHeader
	 * @param file
	 * @param keyValues
	 * @param sourceMapping
	 * @param keyValue
	 * @return the created staging row
	 */
	private StagingRow createStagingRow(DTOHeader dtoHeader, File file,
			Map<String, KeyValue> keyValues, SourceMapping sourceMapping,
			KeyValue keyValue)
	{
		StagingRow stagingRow = new StagingRow();
		stagingRow.setInterfaceCode(sourceMapping.getInterfaceCode());
		stagingRow.setInterfaceType(sourceMapping.getInterfaceType());
		stagingRow.setECValidationLevel(sourceMapping.getEcValidationLevel());
		stagingRow.setECDataLevel(sourceMapping.getEcDataLevel());
		stagingRow.setStagingValidation(sourceMapping.isStagingValidation());
		stagingRow.setCode(sourceMapping.getCode());
		stagingRow.setFileName(file.getName());
		stagingRow.setEcKey(sourceMapping.getEcKey());
		stagingRow.setTransactionType(sourceMapping.getTransactionType());
		stagingRow.setIncrementalWrite(sourceMapping.isIncrementalWrite());
		// A key value is a single cell, so it is always staged at row 1, column 1.
		stagingRow.setRow(1);
		stagingRow.setColumn(1);
		// Safeguard against empty staging groups
		String stagingGroup = sourceMapping.getStagingGroup() == null
				|| "".equals(sourceMapping.getStagingGroup()) ? sourceMapping
				.getCode() : sourceMapping.getStagingGroup();
		stagingRow.setStagingGroup(stagingGroup);
		stagingRow.setType("VALUE");
		stagingRow.setRevText(sourceMapping.getRevText());

		// The value slot is chosen by what the key value holds: number first, then date, then
		// string. If all three are null, no value is set.
		if (keyValue.getNumber() != null)
		{
			stagingRow.setNumericValue(keyValue.getNumber());
		} else if (keyValue.getDate() != null)
		{
			stagingRow.setDateValue(keyValue.getDate());
		} else if (keyValue.getString() != null)
		{
			stagingRow.setStringValue(keyValue.getString());
		}
		setUserExits(stagingRow, sourceMapping, dtoHeader);
		return stagingRow;
	}

	/**
	 * Sets the user exits of the supplied source mapping: mapping level user
	 * exits on the staging row, interface level user exits on the DTO header.
	 * 
	 * @param stagingRow
	 * @param sourceMapping
	 * @param dtoHeader
	 */
	private void setUserExits(StagingRow stagingRow, SourceMapping sourceMapping, DTOHeader dtoHeader)
	{
		// Each user exit is applied only when both its type and its path are set; mapping-level
		// exits go on the row itself.
		if (sourceMapping.getMappingPreStagingType() != null
                && sourceMapping.getMappingPreStagingPath() != null)
        {
            stagingRow.setPreStagingUserExit(
                    sourceMapping.getMappingPreStagingType(),
                    sourceMapping.getMappingPreStagingPath());
        }

        if (sourceMapping.getMappingPostStagingType() != null
                && sourceMapping.getMappingPostStagingPath() != null)
        {
            stagingRow.setPostStagingUserExit(
                    sourceMapping.getMappingPostStagingType(),
                    sourceMapping.getMappingPostStagingPath());
        }
        
        // Interface-level header parameters are written again for every staging row, so the last
        // mapping that sets both type and path wins.
        if (sourceMapping.getInterfacePreStagingType() != null
                && sourceMapping.getInterfacePreStagingPath() != null)
        {
			dtoHeader.setParameter("USER_EXIT_PRE_STAGING_TYPE", 
					sourceMapping.getInterfacePreStagingType());
			dtoHeader.setParameter("USER_EXIT_PRE_STAGING_PATH", 
					sourceMapping.getInterfacePreStagingPath());
		}
        
        
        if (sourceMapping.getInterfacePostStagingType() != null
                && sourceMapping.getInterfacePostStagingPath() != null) {
			dtoHeader.setParameter(
					"USER_EXIT_POST_STAGING_TYPE",
					sourceMapping.getInterfacePostStagingType());
			dtoHeader.setParameter(
					"USER_EXIT_POST_STAGING_PATH",
					sourceMapping.getInterfacePostStagingPath());
		}

        if (sourceMapping.getInterfacePreTargetType() != null
                && sourceMapping.getInterfacePreTargetPath() != null) {
			dtoHeader.setParameter(
					"USER_EXIT_PRE_TARGET_TYPE",
					sourceMapping.getInterfacePreTargetType());
			dtoHeader.setParameter(
					"USER_EXIT_PRE_TARGET_PATH",
					sourceMapping.getInterfacePreTargetPath());
		}

        if (sourceMapping.getInterfacePostTargetType() != null
                && sourceMapping.getInterfacePostTargetPath() != null) {
			dtoHeader.setParameter(
					"USER_EXIT_POST_TARGET_TYPE",
					sourceMapping.getInterfacePostTargetType());
			dtoHeader.setParameter(
					"USER_EXIT_POST_TARGET_PATH",
					sourceMapping.getInterfacePostTargetPath());
		}

	}

	/**
	 * Simple utility method to check if all the values are empty in a key list.
	 * Logs a warning if all key list values are empty.
	 * 
	 * @param keyList
	 */
    private void validateKeyList(KeyList keyList)
    {
        int nValuesEmpty = 0;
        // Nothing to check without a key list
        if (keyList == null)
        {
            return;
        }

        for (Object value : keyList.getKeys())
        {
            if (value == null)
            {
                nValuesEmpty += 1;
            }
        }

        // An empty key list also triggers the warning, since 0 empty values equals a size of 0.
        // Only null entries count as empty; blank strings do not.
        if (nValuesEmpty == keyList.getKeys().size())
        {
            // All values in the key list were empty.
            String warnMessage = "All values in the key list were empty.";
            String recommendation = "Please recheck that the source mapping paths are selecting the expected key list range.";
            SolutionLogger.warn(log, warnMessage, recommendation);
        }
    }

    /**
     * Get the SORTING type from IMP_SOURCE_INTERFACE
     */
    private String getImportSorting(String interfaceCode)
    {
        log.debug("Retrieves the sorting type");
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;
        String importSorting = null;
        try
        {
            // Get database connection
            con = ConnectionFactory.getConnection();
            // Look up the import sorting of the interface, defaulting to FILE_NAME
            String sql = "SELECT NVL(isi.import_sorting, 'FILE_NAME') IMPORT_SORTING FROM imp_source_interface isi "
                    + "WHERE isi.interface_code= ? ";

            stmt = con.prepareStatement(sql);
            stmt.setString(1, interfaceCode);
            log.debug("Running sql=" + sql);

            rs = stmt.executeQuery();
            // If several rows match, the last one read wins.
            while (rs.next())
            {
                // There should be only one record returned here, but we will just take the last one if multiple matches
                importSorting = rs.getString("IMPORT_SORTING");
            }

        } catch (SQLException e)
        {
            String errorMessage = "Could not connect or retrieve data from database.";
            String recommendation = "Check that the EC application / database is installed correctly.";

            SolutionLogger.error(log, errorMessage, recommendation, e);
            // Wrapped as unchecked because the constructor declares only DAOException.
            throw new IllegalStateException(errorMessage, e);
        } catch (NamingException e)
        {
            String errorMessage = "Could not connect or retrieve data from database.";
            String recommendation = "Check that the EC application / database is installed correctly.";

            SolutionLogger.error(log, errorMessage, recommendation, e);
            throw new IllegalStateException(errorMessage, e);
        } finally
        {
            // Releases the connection, statement and result set on every path, including the
            // exceptions rethrown above.
            ConnectionFactory.cleanUp(con, stmt, rs);
        }
        return importSorting;
    
    }
    
    private File[] sortByAscendingDate(File[] files) {
        Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    // Oldest last-modified time comes first. File.lastModified() returns 0 for a
                    // file that does not exist, so such files sort first. Equal times keep their
                    // input order because Arrays.sort on objects is stable.
                    return new Long(((File) o1).lastModified()).compareTo(

                        new Long(((File) o2).lastModified()));
                }
            });
        return files;
    }

}
