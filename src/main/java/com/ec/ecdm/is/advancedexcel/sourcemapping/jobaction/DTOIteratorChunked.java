/*
 * Turns the files held by a drop service into a stream of DTOs, each holding the staging rows for
 * one chunk of rows from one file. The constructor lists the dropped files once. When the drop
 * service type is FILE it sorts them by name or by modification time, and next() walks them in
 * that order. The current file, its input stream, the row position, the row count and the key
 * values read from the file are kept between calls. This lets later next() calls resume inside a
 * file until its last chunk, when the stream is closed and a read status is recorded. Each chunk
 * runs every source mapping in list order, so key values and key lists must come before the data
 * mappings that reference them.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.jobaction;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.exception.SkipSourceMappingException;
import com.ec.ecdm.is.advancedexcel.factory.DAOFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.FileDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation.IFileNavigatorChunked;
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

public class DTOIteratorChunked implements IDTOIterator {
	private static Logger log = Logger.getLogger(DTOIteratorChunked.class);

	private String dropFolder;
	private String errorFolder;
	private FileDropService fileDropService;
	private IFileNavigatorChunked fileNavigator = null;
	private Iterator<File> filesIterator = null;
	/**
	 * Incremented for each staging row added to a body, and also once for each key value read,
	 * even when no staging row is made for it.
	 */
	private int nRowsProduced = 0;
	private List<SourceMapping> sourceMappings = null;
	private FileJobAction fileJobAction;
	private File currentFile;
	/**
	 * Starting at Integer.MAX_VALUE makes the first next() see filePosition >= maxFilePosition and
	 * open the first file.
	 */
	private int filePosition = Integer.MAX_VALUE; // Row position within the current file
	/**
	 * Row count of the current file, taken from the first non-KEY_VALUE mapping. It stays 0 when
	 * every mapping is KEY_VALUE, so each such file is a single chunk.
	 */
	private int maxFilePosition = 0;

	/**
	 * Key values read in the first chunk of the current file, keyed by mapping code. The map is
	 * reset per file in prepareNextFile, and later chunks of the same file reuse it to fill
	 * staging keys.
	 */
	Map<String, KeyValue> keyValues = null;
        /**
         * Input stream of the current file, opened in prepareNextFile and closed by fileDone or by
         * the error paths in next().
         */
        private InputStream fStream;
        
	public DTOIteratorChunked(String interfaceCode, FileDropService fileDropService,
								IFileNavigatorChunked fileNavigator, 
                                                                String dropFolder,
								String errorFolder, 
                                                                List<SourceMapping> sourceMappings,
								FileJobAction fileJobAction, String fileDropServiceType)throws DAOException	 {
		this.dropFolder = dropFolder;
		this.errorFolder = errorFolder;
		this.fileDropService = fileDropService;
		this.fileNavigator = fileNavigator;
		this.sourceMappings = sourceMappings;
                this.fileJobAction=fileJobAction;
   		if (log.isDebugEnabled()) {
			log.debug("DTOIteratorChunked is being created");
		}
				
		// Get files in drop
                List<File> files = fileDropService.getDroppedFiles();
                // Only the FILE drop service type is sorted; other types keep the order the
                // service returned.
                if ("FILE".equalsIgnoreCase(fileDropServiceType)) {
                    File[] fileList= files.toArray(new File[files.size()]);
                    // An SQL or naming failure while reading the sorting setting surfaces here as
                    // IllegalStateException and aborts construction.
                    String importSorting=getImportSorting( interfaceCode);
                    // FILE_NAME and any unrecognised value both use the natural File order, which
                    // compares the abstract pathnames. CREATED_DATE orders by last-modified time,
                    // oldest first.
                    if (importSorting.equals("FILE_NAME")) {
                        Arrays.sort(fileList);
                    } else if (importSorting.equals("CREATED_DATE")) {
			fileList= sortByAscendingDate(fileList);
                    } else {
	                Arrays.sort(fileList);
                    }
                    // Arrays.asList wraps the sorted array as a fixed-size list that backs the
                    // files iterator.
                    files=Arrays.asList(fileList);
                }
		filesIterator = files.iterator();
		if (files.size() > 0) {
			log.info("Found " + files.size() + " matching files in filedrop directory");

		} else {
			// An empty drop is not an error: the message is logged and added to the job's status
			// messages. hasNext() then returns false, because filePosition still exceeds a
			// maxFilePosition of 0.
			String strInfo = "Could not find any files in the filedrop area. Please check that filedrop folder '"
					+ dropFolder + "' contains file matching the file filter.";
			log.info(strInfo);
                        fileJobAction.getStatusMessages().add(strInfo);
		}
	}

	public int getNRowsProduced() {
		return nRowsProduced;
	}

	/**
	 * True while files remain or the current file still has rows past filePosition. Example: with
	 * maxFilePosition 250 and filePosition 200 after two chunks of 100, one more next() call is
	 * due even when no files are left.
	 */
	public boolean hasNext() {
		return filesIterator.hasNext() || filePosition < maxFilePosition;
	}

	/**
	 * Returns a DTO holding the staging rows of the next chunk of the current
	 * file, opening the next file when the current one is exhausted.
	 */
	public DTO next() {
                // Obtained on every call and handed to fileDone, which records the file's read
                // status through it.
                FileDAO fileDao= DAOFactory.getFileDAO();
                DTO dto = null;                
		try {
			// a new file needs to be configured
                      log.debug("filePosition "+filePosition+ " maxFilePosition "+maxFilePosition);
                      
                        // Opening the next file resets filePosition to 0, so the first chunk of
                        // every file also reads its KEY_VALUE mappings.
                        if (filePosition >= maxFilePosition) {
                            log.debug("Preparing next File");                            
                            prepareNextFile();
                        }
                        DTOHeader dtoHeader= new DefaultDTOHeader();                         
                        StagingInputDTOBody dtoBody= new StagingInputDTOBody();
                        dtoHeader.setParameter("SOURCE_FILE_PATH", currentFile);
                        dtoHeader.setParameter("FILE_DROP_SERVICE", fileDropService);
			dto = new DefaultDTO(dtoHeader, dtoBody);
			populateDTOBody( dtoBody, dtoHeader,fStream, currentFile, sourceMappings);
                        // Advancing by the navigator's chunk size decides where the file ends.
                        // Example: maxFilePosition 250 with 100 rows at once gives chunks at
                        // positions 0, 100 and 200. After the third, filePosition is 300, which is
                        // at least 250, so that chunk is marked last.
                        filePosition += fileNavigator.getMaxRowsAtOnce();
                        boolean lastChunk = filePosition >= maxFilePosition;
                        if (lastChunk) {
                            // The stream is closed and the READ_OK, READ_WARNING or READ_FAILED
                            // status is written before the DTO is returned. The choice depends on
                            // the job's status code at this moment.
                            fileDone( fStream, fileDao);
                        }
			// Every DTO carries this flag; it is true only for the final chunk of a file.
			dtoHeader.setParameter("ENGINE:DTO_IS_LAST_CHUNK", lastChunk);
                        // The owner is asked of the drop service for the rebuilt currentFile,
                        // separately from the owner resolved in prepareNextFile.
                        String fileOwner= fileDropService.getFileOwner(currentFile);
                        dtoBody.setCreatedBy(fileOwner);
			return dto;
		} catch (FileNotFoundException e) {
			String errorMessage = "Could not find or open file " + currentFile.getName();
			String recommendation = "Please check that file exists in the drop folder "+dropFolder;
                        SolutionLogger.error(log, errorMessage, recommendation, e);
			fileJobAction.getStatusMessages().add(errorMessage);
			fileJobAction.setStatusCode(4);
                        fileDone( fStream, fileDao);
			throw new IllegalStateException(errorMessage, e);
		} catch (IOException e) {
	  	    // On a read error the stream is closed, and the file is failed and marked READ_FAILED
	  	    // through the drop service. fileDone then records the status again.
	  	    try {
                        if (this.fStream!=null) {
                          this.fileDropService.closeInputStream(this.fStream); 
                        }
			fileDropService.failFile(currentFile);
                        fileDropService.setFileState(currentFile,"READ_FAILED",true);
			String errorMessage = "Could not read file";
			String recommendation = "Please check that the file is not open.";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			fileJobAction.getStatusMessages().add(errorMessage + " - " + recommendation);
			fileJobAction.setStatusCode(4);
			fileDone( fStream, fileDao);
			throw new IllegalStateException(errorMessage, e);

			} catch (IOException e1) {
				String errorMessage = "Could not move file";
				String recommendation = "Please check that the file is not open or that the "
						+ errorFolder + " is not write protected.";
				SolutionLogger.error(log, errorMessage, recommendation, e1);
				fileJobAction.getStatusMessages().add(errorMessage + " - " + recommendation);
				fileJobAction.setStatusCode(4);
				throw new IllegalStateException(errorMessage, e1);
			}
		} catch (ConfigurationException e) {
			// The file is failed first; only if that succeeds is the configuration error logged
			// and the status recorded.
			try {
                            if (this.fStream!=null) {
                                this.fileDropService.closeInputStream(this.fStream); 
                            }
                            fileDropService.failFile(currentFile);
                            fileDropService.setFileState(currentFile,"READ_FAILED",true);                           
			} catch (IOException e1) {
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
			fileDone( fStream, fileDao);
			throw new IllegalStateException(errorMessage, e);
		} catch (DAOException e) {
			String errorMessage = "Could not check if one need to substitute filename for: "
					+ currentFile.getName();
			String recommendation = "Please check detailed logs and resolve problems. ";
			SolutionLogger.error(log, errorMessage, recommendation, e);
			fileJobAction.getStatusMessages().add(errorMessage + " - " + recommendation);
			fileJobAction.setStatusCode(4);
			fileDone( fStream, fileDao);
			throw new IllegalStateException(errorMessage, e);
		} catch (RuntimeException e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed during processing of file: " + e.getMessage(), e);
			}
			String errorMessage = "Failed during processing of files";
			fileJobAction.getStatusMessages().add(errorMessage);
			fileJobAction.setStatusCode(4);
			fileDone( fStream, fileDao);
			throw e;

		}

	}

	/**
	 * Moves to the next dropped file and resets all per-file state: stream, file name, owner, row
	 * positions and key values. filesIterator.next() throws NoSuchElementException when no file
	 * remains.
	 */
	private void prepareNextFile() throws IOException, ConfigurationException, DAOException {

            currentFile = filesIterator.next();
		        
                 // Get the input stream to the file
		fStream = fileDropService.getInputStream(currentFile);

		
                FileDAO fileDao= DAOFactory.getFileDAO();
			
		// check if the file name should be substituted
		String substitutedFileName = fileDao.getSubstitutedFileName(currentFile.getName(),
				sourceMappings.get(0).getInterfaceCode());

		// The owner defaults to the session user and is replaced by the creator recorded on a
		// FileExtended.
		String owner = ECSessionContext.getUserId();
		if (currentFile instanceof FileExtended) {
			owner = ((FileExtended) currentFile).getCreatedBy();
		}

		// currentFile becomes a FileExtended whose path is the original absolute path with the
		// substituted name appended as a child. Staging rows, the header and the file status all
		// use this new object.
		String extendedFileName = currentFile.getAbsolutePath() + File.separator
				+ substitutedFileName;
		currentFile = new FileExtended(extendedFileName, owner);
                maxFilePosition = 0;
                filePosition=0;
		// Only the first mapping that is not KEY_VALUE sets the row count, because of the break.
		// Other DATA and KEY_LIST mappings are read against the same positions.
		for (SourceMapping sourceMapping : sourceMappings) {

			if (!sourceMapping.getMappingType().equalsIgnoreCase("KEY_VALUE")) {
				// update the number of rows available for import
				maxFilePosition = fileNavigator.getNumberOfRowsInfile( fStream,					
                                    sourceMapping);
				log.debug("maxFilePosition = " + maxFilePosition);
			break;
			}
		}
           // A fresh map per file keeps key values from one file out of the next.
           keyValues = new HashMap<String, KeyValue>();
   	}
	
	/**
	 * Closes the given stream and ignores a close failure. It then records the file's read status
	 * from the job status code: 4 gives READ_FAILED, 2 gives READ_WARNING and anything else
	 * READ_OK. A failed status write sets code 4 and throws IllegalStateException, skipping the
	 * navigator flush.
	 */
	private void fileDone( InputStream fStream, FileDAO fileDao) {
            if (fStream!= null) {
                try {
                    fileDropService.closeInputStream(fStream);
                } catch (IOException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("File is allready closed");
                    }
                }
                
            }
            try { 
		if (fileJobAction.getJobActionStatusCode() == 4){ 
                    fileDao.setFileStatus(currentFile, sourceMappings.get(0).getInterfaceCode(), "READ_FAILED", true);
                } else if (fileJobAction.getJobActionStatusCode() == 2) {
                    fileDao.setFileStatus(currentFile, sourceMappings.get(0).getInterfaceCode(), "READ_WARNING", true);
                } else {            	
                    fileDao.setFileStatus(currentFile, sourceMappings.get(0).getInterfaceCode(), "READ_OK", true);
                }
            } catch (DAOException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed during updating of file status: " + ex.getMessage(), ex);
                }
		String errorMessage = "Failed during updating of file status";			
		fileJobAction.getStatusMessages().add(errorMessage);
		fileJobAction.setStatusCode(4);
		throw new IllegalStateException(errorMessage, ex);
            }

           // The navigator is flushed only after the status has been written.
           fileNavigator.flush();
        }
	
	/**
	 * Returns false once any mapping has transaction type ROW, compared case-insensitively, and
	 * true otherwise, including for an empty list.
	 */
	private static boolean getTransactionStatus(List<SourceMapping> sourceMappings) {

		boolean isAtomicTransaction = true;
		for (SourceMapping sourceMapping : sourceMappings) {
			String transactionType = sourceMapping.getTransactionType();
			if (transactionType.equalsIgnoreCase("ROW"))
				isAtomicTransaction &= false;
		}
		return isAtomicTransaction;
	}

	/**
	 * Removes the file last returned by filesIterator, which is the file prepareNextFile opened
	 * most recently.
	 */
	public void remove() {
		filesIterator.remove();
	}

	/**
	 * Runs each mapping in list order for the chunk that starts at filePosition. KEY_VALUE
	 * mappings are read only in a file's first chunk and stored in keyValues. KEY_LIST mappings
	 * are read every chunk into a local map. DATA mappings turn each cell into a staging row whose
	 * keys come from those earlier results.
	 */
	private void populateDTOBody(StagingInputDTOBody dtoBody,
			DTOHeader dtoHeader, InputStream fileStream, File file, List<SourceMapping> sourceMappings)
			throws ConfigurationException {
	// Key lists are rebuilt for each chunk, so a DATA mapping sees only key lists read at the same
	// filePosition.
	Map<String, KeyList> keyLists = new HashMap<String, KeyList>();
		for (SourceMapping sourceMapping : sourceMappings) {
			try {
				// In later chunks a KEY_VALUE mapping matches none of the branches and is skipped;
				// its value stays in keyValues from the first chunk.
				if (sourceMapping.getMappingType().equalsIgnoreCase( "KEY_VALUE") && filePosition == 0) {

					// handle key values
					if (log.isDebugEnabled()) {
						log.debug("Trying to create key value");
					}

					KeyValue keyValue = fileNavigator.getKeyValue(fileStream, sourceMapping);

					// A staging row is made only when the mapping has a non-empty EC key, but the
					// key value is stored and counted either way.
					if (sourceMapping.getEcKey() != null && !"".equals(sourceMapping.getEcKey())) {
						StagingRow stagingRow = createStagingRow(dtoHeader, file,
								keyValues, sourceMapping, keyValue);

						if (log.isDebugEnabled()) {
							log.debug("Adding " + "staging row to DTO body");
						}

						dtoBody.addStagingRow(stagingRow);
					}

					keyValues.put(sourceMapping.getCode(), keyValue);

					nRowsProduced++;

				} else if (sourceMapping.getMappingType().equalsIgnoreCase(
						"KEY_LIST")) {
					// Key Lists
					if (log.isDebugEnabled()) {
						log.debug("Trying to create key list");
					}
					KeyList keyList = fileNavigator.getKeyList(fileStream, sourceMapping, filePosition);

					// Check if all values are empty, then just give a warning
					validateKeyList(keyList);

					// prepare staging rows for the key list
					List<String> ecKeys = sourceMapping.getEcKeys();
					// Non-stageable key lists add no rows but are still stored so later DATA
					// mappings can resolve keys from them.
					if (sourceMapping.isStageable()) {
						if (log.isDebugEnabled()) {
							log.debug("Preparing Key List for staging");
						}
						// Key list rows are numbered from 1 within the chunk. DATA rows instead
						// use a zero-based index that getStagingRow shifts by one.
						int rowIndex = 1;
						for (Key key : keyList.getKeys()) {
							StagingRow stagingRow = createStagingRow(dtoHeader, file,
									keyValues, sourceMapping, ecKeys,
									rowIndex++, key);

							dtoBody.addStagingRow(stagingRow);
							nRowsProduced++;
						}

					}
					if (log.isDebugEnabled()) {
						log.debug("Adding key list to buffer");
					}

					keyLists.put(sourceMapping.getCode(), keyList);

				} else if (sourceMapping.getMappingType().equalsIgnoreCase(
						"DATA")) {

					if (log.isDebugEnabled()) {
						log.debug("Trying to create data set");
					}
					Data data = fileNavigator.getData(fileStream, sourceMapping, filePosition);
					List<DataRow> dataRows = data.getRows();
					List<String> ecKeys = sourceMapping.getEcKeys();

					// create the staging rows
					if (dataRows.size() == 0) {
						String warningMessage = "Could not find any data for mapping "
								+ sourceMapping.getCode() + ".";
						String recommendation = "Please check that the file contains the expected data set";
						SolutionLogger.warn(log, warningMessage, recommendation);
						continue;
					}

					int rowIndex = 0;
					if (log.isDebugEnabled()) {
						log.debug("Iterating thru each data row");
					}
					for (DataRow dataRow : dataRows) {
						if (log.isDebugEnabled()) {
							log.debug("Data row " + (rowIndex + 1) + " is being processed");
						}
						List<RowValue> rowValues = dataRow.getValues();

						// columnIndex and rowIndex advance for every value, valid or not, so
						// skipped cells leave gaps in the positions of the rows that are kept.
						int columnIndex = 0;
						for (RowValue rowValue : rowValues) {
							Object value = rowValue.getValue();

							if (log.isDebugEnabled()) {
								log.debug("Staging row for value " + value + " is being created");
							}

							// The row is built and its keys resolved before validity is checked. A
							// key list too short for an invalid cell therefore still raises
							// ConfigurationException.
							StagingRow stagingRow = getStagingRow(dtoHeader, file,
									keyLists, keyValues, sourceMapping, ecKeys,
									rowIndex, columnIndex, value);

							if (rowValue.getIsValid()) {
								// add the row to the DTO
								dtoBody.addStagingRow(stagingRow);
								nRowsProduced++;
								stagingRow.setType(data.getDataType());
							}

							columnIndex++;

						}

						rowIndex++;
					}

				}
			} catch (SkipSourceMappingException e) {
				// skip this mapping
				continue;

			}

		}

	}

	/**
	 * Builds one staging row for a DATA cell. It copies the mapping settings, stores row and
	 * column as 1-based positions, sets the value by the mapping's value type and fills up to ten
	 * keys from ecKeys in order.
	 */
	private StagingRow getStagingRow(DTOHeader dtoHeader, File file, Map<String, KeyList> keyLists,
			Map<String, KeyValue> keyValues, SourceMapping sourceMapping, List<String> ecKeys,
			int rowIndex, int columnIndex, Object value) throws ConfigurationException {
		// prepare staging row
		StagingRow stagingRow = new StagingRow();
		stagingRow.setCode(sourceMapping.getCode());
		stagingRow.setEcKey(sourceMapping.getEcKey());
		stagingRow.setFileName(file.getName());
		stagingRow.setInterfaceCode(sourceMapping.getInterfaceCode());
		stagingRow.setInterfaceType(sourceMapping.getInterfaceType());
		stagingRow.setECValidationLevel(sourceMapping.getEcValidationLevel());
		stagingRow.setECDataLevel(sourceMapping.getEcDataLevel());
		stagingRow.setStagingValidation(sourceMapping.isStagingValidation());
		stagingRow.setColumn(columnIndex + 1);
		stagingRow.setRow(rowIndex + 1);
		stagingRow.setTransactionType(sourceMapping.getTransactionType());
		stagingRow.setIncrementalWrite(sourceMapping.isIncrementalWrite());
		// A null or empty staging group falls back to the mapping code, the same rule both
		// createStagingRow methods use.
		String stagingGroup = sourceMapping.getStagingGroup() == null
				|| "".equals(sourceMapping.getStagingGroup()) ? sourceMapping.getCode()
				: sourceMapping.getStagingGroup();

		stagingRow.setStagingGroup(stagingGroup);
		stagingRow.setRevText(sourceMapping.getRevText());

		// A value whose runtime type does not match NUMBER, DATE or STRING raises
		// ClassCastException and is stored as its String.valueOf text instead. Example: a NUMBER
		// mapping receiving the String "n/a" gets string value "n/a" and no numeric value. An
		// unknown value type is not caught and aborts with ConfigurationException.
		try {
			if (sourceMapping.getValueType().equalsIgnoreCase("NUMBER")) {
				stagingRow.setNumericValue((Double) value);

				if (log.isDebugEnabled()) {
					log.debug("Setting numeric value: " + value + " ecKey: " + stagingRow.getEcKey()
							+ " Row: " + stagingRow.getRow() + " Col: " + stagingRow.getColumn());
				}

			} else if (sourceMapping.getValueType().equalsIgnoreCase("DATE")) {
				stagingRow.setDateValue((Date) value);

				if (log.isDebugEnabled()) {
					log.debug("Setting date value: " + value + " ecKey: " + stagingRow.getEcKey()
							+ " Row: " + stagingRow.getRow() + " Col: " + stagingRow.getColumn());
				}

			} else if (sourceMapping.getValueType().equalsIgnoreCase("STRING")) {
				stagingRow.setStringValue((String) value);

				if (log.isDebugEnabled()) {
					log.debug("Setting string value: " + value + " ecKey: " + stagingRow.getEcKey()
							+ " Row: " + stagingRow.getRow() + " Col: " + stagingRow.getColumn());
				}

			} else {

				String errorMessage = "Could not find any matching value types for current source mapping";
				String recommendation = "Please check the detailed log and resolve configuration problems";
				SolutionLogger.error(log, errorMessage, recommendation);
				throw new ConfigurationException(errorMessage);
			}
		} catch (ClassCastException e) {
			stagingRow.setStringValue(String.valueOf(value));

		}

		int keyIndex = 1;
		// keyValue is not reset between keys, but every branch below assigns it.
		String keyValue = null;
		
		// Each ecKey resolves by the first rule that matches. A ROWS: reference takes the key list
		// entry at rowIndex and COLUMNS: the entry at columnIndex. A known key value name takes
		// its stored value, and the mapping's own code takes the cell value. Anything else is a
		// literal with double quotes removed.
		for (String ecKey : ecKeys) {

			// resolve the key from key lists, key values, the value itself or a literal
			if (ecKey.contains("ROWS:")) {
				if (log.isDebugEnabled()) {
					log.debug("ROWS reference found as part of key " + keyIndex);
				}

				// The list name is everything after the first colon. Example: "ROWS:DATES" with
				// rowIndex 2 reads the third key of list DATES. A chunk whose DATES list holds
				// only two keys raises ConfigurationException.
				String keyListName = ecKey.substring(ecKey.indexOf(":") + 1);
				KeyList keyList = keyLists.get(keyListName);

				if (rowIndex >= keyList.getKeys().size()) {

					String errorMessage = "The data row trying to be converted to staging does find a key reference from the key list "
							+ keyListName + ".";
					String recommendation = "Please check that the key list mapping is referencing "
							+ "the same number of rows that the data extraction does, "
							+ "or reduce the range of the data set.";
					SolutionLogger.error(log, errorMessage, recommendation);
					throw new ConfigurationException(errorMessage);
				}
				keyValue = keyList.getKeys().get(rowIndex).getValueAsString();

			} else if (ecKey
					.contains("COLUMNS:")) {
				if (log.isDebugEnabled()) {
					log.debug("ROWS reference found as part of key " + keyIndex);
				}

				String keyListName = ecKey.substring(ecKey.indexOf(":") + 1);
				KeyList keyList = keyLists.get(keyListName);
				if (columnIndex >= keyList.getKeys().size()) {

					String errorMessage = "The data row trying to be converted to staging does not find a key reference from the key list "
							+ keyListName + ".";
					String recommendation = "Please check that the key list mapping is referencing "
							+ "the same number of columns that the data extraction does, "
							+ "or reduce the range of the data set.";
					SolutionLogger.error(log, errorMessage, recommendation);
					throw new ConfigurationException(errorMessage);
				}
				keyValue = keyList.getKeys().get(columnIndex).getValueAsString();
			} else if (keyValues.containsKey(ecKey)) {
				if (log.isDebugEnabled()) {
					log.debug("Found key value as part of key " + keyIndex);
				}
				keyValue = keyValues.get(ecKey).getValueAsString();

			} else if (ecKey.equalsIgnoreCase(sourceMapping.getCode()) && value != null) {
				if (log.isDebugEnabled()) {
					log.debug("Found self referencing value (Code: " + ecKey + " Key: " + ecKey
							+ ") as part of key " + keyIndex);
				}
				keyValue = value.toString();

			} else {
				if (log.isDebugEnabled()) {
					log.debug("Removing apostophs in ec key " + ecKey);
				}
				keyValue = ecKey.replace("\"", "");
			}

			// Keys past the tenth match no case and are dropped, though keyIndex still advances.
			switch (keyIndex) {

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

			}
			keyIndex++;
		}


		// Mapping-level exits go on the row, and interface-level exits go on the chunk's shared
		// header.
		setUserExits(stagingRow, sourceMapping, dtoHeader);

		return stagingRow;
	}

	/**
	 * Builds one staging row for a key list entry, using rowIndex as given (the caller numbers
	 * from 1) and column 1. The value is read from the key according to the mapping's value type;
	 * an unrecognised type leaves the row without a value instead of failing.
	 */
	private StagingRow createStagingRow(DTOHeader dtoHeader, File file,
			Map<String, KeyValue> keyValues, SourceMapping sourceMapping, List<String> ecKeys,
			int rowIndex, Key key) {
		// prepare staging row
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
		stagingRow.setRow(rowIndex);
		stagingRow.setColumn(1);
		String stagingGroup = sourceMapping.getStagingGroup() == null
				|| "".equals(sourceMapping.getStagingGroup()) ? sourceMapping.getCode()
				: sourceMapping.getStagingGroup();

		stagingRow.setStagingGroup(stagingGroup);
		stagingRow.setType("VALUE");

		stagingRow.setIncrementalWrite(sourceMapping.isIncrementalWrite());
		stagingRow.setRevText(sourceMapping.getRevText());
		if (sourceMapping.getValueType().equalsIgnoreCase("STRING")) {
			String keyValue = key.getString();
			stagingRow.setStringValue(keyValue);

		} else if (sourceMapping.getValueType().equalsIgnoreCase("NUMBER")) {
			Double keyValue = key.getNumber();
			stagingRow.setNumericValue(keyValue);
		} else if (sourceMapping.getValueType().equalsIgnoreCase("DATE")) {
			Date keyValue = key.getDate();
			stagingRow.setDateValue(keyValue);
		}

		int keyIndex = 1;
		String keyValue = null;
		for (String ecKey : ecKeys) {

			// resolve the key from the key itself, key values or a literal
			if (ecKey.equalsIgnoreCase(sourceMapping.getCode())) {

				keyValue = key.toString();
			} else if (keyValues.containsKey(ecKey)) {
				if (log.isDebugEnabled()) {
					log.debug("Found key value as part of key " + keyIndex);
				}
				keyValue = keyValues.get(ecKey).getValueAsString();

			} else {
				if (log.isDebugEnabled()) {
					log.debug("Removing apostophs in ec key " + ecKey);
				}
				keyValue = ecKey.replace("\"", "");

			}

			switch (keyIndex) {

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

			}
			keyIndex++;
		}

		setUserExits(stagingRow, sourceMapping, dtoHeader);

		if (log.isDebugEnabled()) {
			log.debug("Adding " + "staging row to DTO body");
		}

		return stagingRow;
	}

	/**
	 * Builds the single staging row for a KEY_VALUE mapping, at row 1 and column 1. The value goes
	 * to the first non-null of number, date and string, so a key value holding both a number and a
	 * string stages only the number. No key fields are filled here.
	 */
	private StagingRow createStagingRow(DTOHeader dtoHeader, File file, Map<String, KeyValue> keyValues,
			SourceMapping sourceMapping, KeyValue keyValue) {
		// prepare staging row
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
		stagingRow.setRow(1);
		stagingRow.setColumn(1);
		String stagingGroup = sourceMapping.getStagingGroup() == null
				|| "".equals(sourceMapping.getStagingGroup()) ? sourceMapping.getCode()
				: sourceMapping.getStagingGroup();

		stagingRow.setStagingGroup(stagingGroup);
		stagingRow.setType("VALUE");
		stagingRow.setRevText(sourceMapping.getRevText());
		if (keyValue.getNumber() != null) {
			stagingRow.setNumericValue(keyValue.getNumber());
		} else if (keyValue.getDate() != null) {
			stagingRow.setDateValue(keyValue.getDate());
		} else if (keyValue.getString() != null) {
			stagingRow.setStringValue(keyValue.getString());
		}

		setUserExits(stagingRow, sourceMapping, dtoHeader);

		return stagingRow;
	}

	/**
	 * Copies user exit settings. Mapping-level pre and post staging exits go onto the row;
	 * interface-level staging and target exits go onto the header. Each pair is set only when both
	 * its type and its path are non-null.
	 */
	private void setUserExits(StagingRow stagingRow, SourceMapping sourceMapping,
			DTOHeader dtoHeader) {
		if (sourceMapping.getMappingPreStagingType() != null
				&& sourceMapping.getMappingPreStagingPath() != null) {
			stagingRow.setPreStagingUserExit(sourceMapping.getMappingPreStagingType(),
					sourceMapping.getMappingPreStagingPath());
		}

		if (sourceMapping.getMappingPostStagingType() != null
				&& sourceMapping.getMappingPostStagingPath() != null) {
			stagingRow.setPostStagingUserExit(sourceMapping.getMappingPostStagingType(),
					sourceMapping.getMappingPostStagingPath());
		}

		if (sourceMapping.getInterfacePreStagingType() != null
				&& sourceMapping.getInterfacePreStagingPath() != null) {
			dtoHeader.setParameter("USER_EXIT_PRE_STAGING_TYPE",
					sourceMapping.getInterfacePreStagingType());
			dtoHeader.setParameter("USER_EXIT_PRE_STAGING_PATH",
					sourceMapping.getInterfacePreStagingPath());
		}

		if (sourceMapping.getInterfacePostStagingType() != null
				&& sourceMapping.getInterfacePostStagingPath() != null) {
			dtoHeader.setParameter("USER_EXIT_POST_STAGING_TYPE",
					sourceMapping.getInterfacePostStagingType());
			dtoHeader.setParameter("USER_EXIT_POST_STAGING_PATH",
					sourceMapping.getInterfacePostStagingPath());
		}

		if (sourceMapping.getInterfacePreTargetType() != null
				&& sourceMapping.getInterfacePreTargetPath() != null) {
			dtoHeader.setParameter("USER_EXIT_PRE_TARGET_TYPE",
					sourceMapping.getInterfacePreTargetType());
			dtoHeader.setParameter("USER_EXIT_PRE_TARGET_PATH",
					sourceMapping.getInterfacePreTargetPath());
		}

		if (sourceMapping.getInterfacePostTargetType() != null
				&& sourceMapping.getInterfacePostTargetPath() != null) {
			dtoHeader.setParameter("USER_EXIT_POST_TARGET_TYPE",
					sourceMapping.getInterfacePostTargetType());
			dtoHeader.setParameter("USER_EXIT_POST_TARGET_PATH",
					sourceMapping.getInterfacePostTargetPath());
		}
	}

	/**
	 * Warns when every key is null. An empty key list also warns, since zero null keys equals a
	 * size of zero; a null list is ignored.
	 */
	private void validateKeyList(KeyList keyList) {
		int nValuesEmpty = 0;
		if (keyList == null)
			return;
		for (Object value : keyList.getKeys())
			if (value == null)
				nValuesEmpty++;

		if (nValuesEmpty == keyList.getKeys().size()) {
			String warnMessage = "All values in the key list were empty.";
			String recommendation = "Please recheck that the source mapping paths are "
					+ "selecting the expected key list range.";
			SolutionLogger.warn(log, warnMessage, recommendation);
		}
	}
        /**
         * Reads the interface's import sorting, with NVL turning a null column into FILE_NAME. If
         * several rows match, the last one read wins; with no row the result is null. The
         * connection, statement and result set are released in finally, and SQL or naming failures
         * become IllegalStateException.
         */
        private String getImportSorting(String interfaceCode) {
            log.debug("Retrieves the sorting type");
            ResultSet rs = null;
            PreparedStatement stmt = null;
            Connection con = null;	
            String importSorting = null;		
            try {
                con = ConnectionFactory.getConnection();
                String sql="SELECT NVL(isi.import_sorting, 'FILE_NAME') IMPORT_SORTING FROM imp_source_interface isi WHERE isi.interface_code= ? ";                   
                 stmt = con.prepareStatement(sql);
                 stmt.setString(1,interfaceCode);
                 log.debug("Running sql="+sql);
                 rs=stmt.executeQuery();
                 while (rs.next()) {
                     importSorting=rs.getString("IMPORT_SORTING");
                 }
            } catch (SQLException e) {
                String errorMessage = "Could not connect or retrieve data from database.";
                String recommendation = "Check that the EC application / database is installed correctly.";
                SolutionLogger.error(log, errorMessage, recommendation, e);
                throw new IllegalStateException(errorMessage, e);
            } catch (NamingException e) {
                String errorMessage = "Could not connect or retrieve data from database.";
                String recommendation = "Check that the EC application / database is installed correctly.";
                SolutionLogger.error(log, errorMessage, recommendation, e);
                throw new IllegalStateException(errorMessage, e);
            } finally {
                ConnectionFactory.cleanUp(con, stmt, rs);
            }
            return importSorting;
        }   
                
        /**
         * Sorts the array in place by last-modified time, oldest first, and returns the same
         * array. Files whose time cannot be read report 0 from lastModified and so sort first.
         */
        private File[] sortByAscendingDate(File[] files) {
            Arrays.sort(files, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return new Long(((File) o1).lastModified()).compareTo(
                            new Long(((File) o2).lastModified()));
                    };
                    
                });
                        
            return files;
        }

}
