/*
 * Writes incoming data-transfer samples into a data class through an I_ClassAdapter, in two ways.
 * process turns each sample array into a map of column name to value and groups rows that carry
 * the same set of names into one table. It then looks up the DAOClass once and calls
 * changeClassData once per table. processRowDto reads the class name and target attributes from
 * DTO meta attributes, can replace chosen column values with results of database functions called
 * through PackageService, and sends all rows in one changeClassData call. Both add lookup and
 * adapter failures to the caller's ErrorObject as messages, and both need setClassAdapter to have
 * been called first.
 */
package com.ec.frmw.is.engine.process.service;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.util.session.ECSessionContextException;
import com.ec.frmw.is.engine.adapter.I_ClassAdapter;
import com.ec.frmw.is.engine.adapter.jdbc.connect.ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.config.I_ConfigChangeListener;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.model.I_ValueStatus;
import com.ec.frmw.is.engine.model.impl.ECISValue;
import com.ec.frmw.is.engine.model.impl.ValueStatus;
import com.ec.frmw.is.engine.util.DateHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ECClassService {

    /**
     * Holds the metadata lookup in its own object so that code in this package can swap it through
     * overrideDAOFetcher.
     */
    class DAOFetcher {
        
        /**
         * An EJBException from the lookup is swallowed and null is returned; the other checked
         * exceptions reach the caller, where process and processRowDto turn them into ErrorObject
         * messages.
         */
        DAOClass getDAOClass(String className) throws RemoteException, ClassCastException, NamingException, ConfigurationException {
            DAOClass daoClass = null;
            try {
                // first try to retrieve DAOClass
                daoClass = DaoMetaClassEJB.getInstance().getClassObject(
                        className);
            } catch (EJBException e) {
                // Do nothing
            } 
            return daoClass;
        } 
    }
    
    /**
     * Collects the non-null values of one sample, keyed by column name; because keys are unique, a
     * repeated column name keeps only its last value.
     */
    private class Row {

        /**
         * The key iteration order of this map drives the table identifier, the attribute order and
         * the value order alike.
         */
        Map<String, Object> rowValues = new HashMap<String, Object>();

        /**
         * This method adds one attribute to the row
         * 
         * @param attributeName
         * @param value
         */
        public void addValue(String attributeName, Object value) {
            this.rowValues.put(attributeName, value);

        }

        /**
         * This method return a List of all keys in the Map containing all the attributes
         * 
         * @return
         */
        public List<String> getAttributes() {
            // Returns a new list, so callers can change it without touching the row; its order
            // follows the map's key iteration, the same order getValueList uses.
            return new LinkedList<String>(this.rowValues.keySet());
        }

        /**
         * This method generates the row table identifier, this should be able to differ between all different possible tables names in the System, therefor all the attributes names for that row is, for now, appended to each other, each prefixed with its length and a colon
         * 
         * @return
         */
        public String getTableName() {
            // Rows with the same set of attribute names get the same identifier, which groups them
            // into one table. For example, attributes X and Y give "1:X1:Y" or "1:Y1:X", following
            // map order.
            String identifier = "";
            // The length prefix keeps the identifier unambiguous: names AB and C give "2:AB1:C",
            // while A and BC give "1:A2:BC", so an equal identifier means the same names in the
            // same order.
            for (String attributeName : this.rowValues.keySet()) {
                identifier = identifier + attributeName.length() + ":" + attributeName;
            }
            return identifier;
        }

        /**
         * This method extracts all values from the Object map and returns them
         * as one List, in the same order as the attribute names
         * 
         * @return
         */
        public List<Object> getValueList() {
            List<Object> valueList = new LinkedList<Object>();

            // Walks the same key set as getAttributes, so the i-th value belongs to the i-th
            // attribute name.
            for (String attributeName : this.rowValues.keySet()) {
                valueList.add(this.rowValues.get(attributeName));
            }

            return valueList;
        }

    }

    /**
     * Shared by every instance and only touched inside the class-level lock in process, which sets
     * it back to zero at the end of each call.
     */
    static long totalTime = 0l;

    /**
     * Must be set through setClassAdapter before process or processRowDto reaches changeClassData,
     * which calls a method on it.
     */
    private I_ClassAdapter classAdapter = null;
    /**
     * Default fetcher; it is package-private and can also be replaced through overrideDAOFetcher.
     */
    DAOFetcher delegate = new DAOFetcher();

    Logger log = Logger.getLogger(ECClassService.class);



    private String systemName = null;
    
    
    /**
     * returns the classAdapter
     * 
     * @return
     */
    public I_ClassAdapter getClassAdapter() {
        return classAdapter;
    }

    private DAOClass getDAOClass(String className) throws RemoteException, ClassCastException, NamingException, ConfigurationException {
        return delegate.getDAOClass(className);
    }
    
    /**
     * Method for overriding the DAOFetcher, e.g. with a mock.
     * @param mockDaoFetcher
     */
    void overrideDAOFetcher(DAOFetcher mockDaoFetcher) {
        delegate = mockDaoFetcher;
    }

    /**
     * Method used to changeClassData
     * 
     */
    public List<I_DataTransferObject> process(I_DataTransferObject dto, ErrorObject errorObject) throws SystemException {

        // Each sample is read in parallel with names, so names[i] is the column of sample[i];
        // className keeps the last non-null DATA_CLASS value seen across all samples, and that one
        // value is used for every table.
        String className = null;
        // Counts only the tables whose changeClassData call returned no errors.
        int nUpdatedCounter = 0; // just used for stats
        String[] names = dto.getSampleNames();

        Iterator<Object[]> iter = dto.getSampleIterator();
        if (log.isDebugEnabled())
            log.debug("Retrieved DTO with " + dto.getSampleSize() + " samples");
        // A TreeMap keys tables by identifier, so tables go to the adapter in sorted identifier
        // order rather than in arrival order.
        Map<String, List<Row>> tables = new TreeMap<String, List<Row>>();

        // The start time covers the whole call; each successful table logs the time elapsed since
        // this point, not its own duration.
        long millisStart = System.currentTimeMillis();
        // One map is shared by all rows and all tables: a later non-blank record status overwrites
        // an earlier one under RECORD_STATUS, and the final value goes with every changeClassData
        // call.
        Map<String, String> nonDAOcols = new HashMap<String, String>();
        
        while (iter.hasNext()) {
            if (log.isDebugEnabled())
                log.debug("Found new sample for processing");
            
            Object[] sample = iter.next();
            Row row = new Row();
            for (int i = 0; i < sample.length; i++) {
                // handle the sample.

                Object sampleElement = sample[i];

                // A null element adds no key, so a row with a missing value is grouped with rows
                // that lack that column, not with complete rows.
                if (sampleElement == null) {
                    // if columnValue is empty, then
                    // just skip that attributeValue

                } else {
                    // DATA_CLASS is not added to the row, so it never affects the table identifier
                    // or the attributes sent.
                    if (names[i].equals("DATA_CLASS")) {
                        className = (String) sampleElement;
                        // ignore the DATA_CLASS
                    } else if (sampleElement instanceof String) {
                        // add the value! just as it is (the String)
                        row.addValue(names[i], sampleElement + "");
                    } else if (sampleElement instanceof ECISValue) {
                        // An ECISValue is stored unchanged for the adapter; only its record status
                        // is copied out.
                        row.addValue(names[i], sampleElement);
                        
                        String recordStatus = ((ECISValue)sampleElement).getRecordStatus();
                        if(recordStatus != null && !"".equals(recordStatus.trim())) {
                            nonDAOcols.put("RECORD_STATUS", recordStatus);
                        }
                    } else if (sampleElement instanceof Date) {

                        // Dates become strings in DateHelper's format; values of any other type
                        // match no branch and are left out of the row.
                        String dateStringValue = DateHelper.getSimpleDateFormater().format(sampleElement);
                        row.addValue(names[i], dateStringValue + "");

                    }
                }

            }

            // For example, samples carrying A and B, then A and B, then only A form two tables:
            // one of two rows and one of one row.
            String tableName = row.getTableName();
            List<Row> table = tables.get(tableName);
            if (table == null) {
                table = new LinkedList<Row>();
                tables.put(tableName, table);
            }
            table.add(row);
        }
 
        try {
            // Looked up once for all tables, using the final className; if the lookup's
            // EJBException was swallowed, null is passed on to changeClassData.
            DAOClass daoClass = getDAOClass(className);

            // Construct the change class data
            for (String tableName : tables.keySet()) {
                if (log.isDebugEnabled())
                    log.debug("Preparing to change class data for class "
                            + className);
                List<Row> table = tables.get(tableName);
                // Attribute names come from the first row only; that holds for the rest because
                // rows in one table share an identifier and so the same name order. A table always
                // has at least one row, because it is created only when a row is added.
                Row firstRow = table.get(0);
                String[] attributeNames = firstRow.getAttributes().toArray(
                        new String[firstRow.getAttributes().size()]);

                // One slot per row, each holding a List of that row's values; for example, a table
                // of three rows gives an array of three lists.
                Object[] attributeValues = new Object[table.size()];
                int count = 0;
                for (Row row : table) {
                    attributeValues[count] = row.getValueList();
                    count++;
                }

                // changing class data!
                ErrorObject errorObjectDAO = classAdapter.changeClassData(
                        className, attributeNames, attributeValues, daoClass, nonDAOcols);

                // A non-null error collection marks failure; the errors are merged into the
                // caller's ErrorObject and the loop goes on with the next table.
                if (errorObjectDAO.getErrors() != null) {
                    errorObject.addErrors(errorObjectDAO.getErrors());
                    log
                            .error("Update failed. Logging errors to database.");
                    
                } else {
                    long millisEnd = new Date().getTime();
                    nUpdatedCounter++;
                    log.debug("Update used " + (millisEnd - millisStart) + " ms");
                    log.debug("Update number : " + nUpdatedCounter + " successfully run");

                }
            }

             
        
        } catch (ConfigurationException e) {
            // Any of these three exceptions stops the remaining tables; the message goes into
            // errorObject, and the method still runs the timing block and returns.
            log.debug("Error occured in ECClassService when invoking DAO: ", e);
            errorObject.addError("Error occured in ECClassService when invoking DAO. Exception received from DAO was: " + e.getMessage());
            
        } catch (RemoteException e) {
            log.debug("Unable to find DAOClass for " + className + ". Original exception was: " + e.getMessage());
            errorObject.addError("Unable to find DAOClass for " + className + ". Original exception was: " + e.getMessage());
        } catch (NamingException e) {
            log.debug("Unable to find DAOClass for " + className + ". Original exception was: " + e.getMessage());
            errorObject.addError("Unable to find DAOClass for " + className + ". Original exception was: " + e.getMessage());
            
        }
        // Locks on the class because totalTime is static and shared across instances; time is only
        // added up when debug logging is on.
        synchronized (ECClassService.class) {
        if (log.isDebugEnabled()) {
            long sampleTime = System.currentTimeMillis() - millisStart;
            log.debug("Sample handle time: " + sampleTime + " ms");
            totalTime += sampleTime;
        }
        if (log.isDebugEnabled()) {
            log.debug("DTO process time: " + totalTime + " ms");
            // Guards the division; for example, 200 ms over 4 samples logs an average of 50 ms.
            if (dto.getSampleSize() != 0)
                log.debug("Average sample time: " + (totalTime / dto.getSampleSize()) + " ms");
            
        }
        // Setting it back to zero means each call reports only its own time, since the lock keeps
        // other calls from adding in between.
        totalTime = 0;
        }
       
        // Callers get null rather than a list; outcomes reach them only through errorObject.
        return null;
    }

    /**
     * Method for handling RowDto's
     */
    @SuppressWarnings("unchecked")
    public List processRowDto(I_DataTransferObject dto, ErrorObject errorObject) throws SystemException {

        // Reads everything from meta attributes: the class name, the target attribute names, and a
        // map from column position to the name of a database function whose result replaces that
        // column's value.
        String ecClassName = (String) dto
                .getMetaAttribute("META_ATTR_EC_CLASS_NAME");
        I_ECJdbcAdapterConnector connector = null;
        try {
            
            // first try to retrieve DAOClass
            DAOClass daoClass = getDAOClass(ecClassName);
            // Construct the change class data
            String[] attributeList = (String[]) dto
                    .getMetaAttribute("META_ATTR_EC_CLASS_ATTRIBUTES_TOWRITETO");
            Map<Integer, String> procedureMap = (Map) dto
            .getMetaAttribute("META_ATTR_EC_CLASS_ATTRIBUTES_PROCEDURE");
            PackageService ps = null;
            
            
            // Without a non-empty procedure map, no PackageService, connector or user name is
            // prepared, and values pass through unchanged.
            boolean hasProcedures =  procedureMap != null && procedureMap.size() > 0;
            
            String username = null;
            if (hasProcedures) {
                ps = new PackageService();
                //Get connection manager 
                
                connector = (I_ECJdbcAdapterConnector)dto.getMetaAttribute("META_ATTRIBUTE_EXT_JDBC_PARAMS");
                if (connector == null) {
                    connector = new ECJdbcAdapterConnector();
                    
                }   
                if (dto != null && dto.getContext() != null)
                    username = dto.getContext().getUserName();
            }
            
            
            // One slot per sample; this assumes getSampleSize equals the number of samples the
            // iterator yields.
            Object[] attValues = new Object[dto.getSampleSize()];
            int j = 0;
            boolean errorRecievedFromPackage = false;
            
            for (Iterator sampleIter = dto.getSampleIterator(); sampleIter
                    .hasNext();) {
                Object[] temp = (Object[]) sampleIter.next();
                // Only the first element of each sample is read, and it must be an I_Row; its
                // values are taken by position, starting from 0.
                I_Row row = (I_Row) temp[0];
                List rowL = new ArrayList();
                for (int i = 0; i < row.getNumberOfValues(); i++) {
                    Object o = row.getValue(i).getValue();
                    if (hasProcedures) {
                        // Procedure map keys are zero-based value positions in the row; for
                        // example, key 2 replaces the third value.
                        if (procedureMap.containsKey(new Integer(i))) {  
                            //call package with attribute.
                            String procedure = procedureMap.get(new Integer(i));
                            try {
                                if(log.isDebugEnabled())
                                    log.debug("Ready to call function: '" + procedure + "' with parameter '" + o + "'");
                                o = ps.callFunction(procedure, o, connector, username);
                                // A null function result becomes an empty string, so the row holds
                                // a non-null value in that column.
                                if(o == null) 
                                    o = "";
                                if(log.isDebugEnabled()) {
                                    log.debug("Retrieved value '" + o + "' from function");
                                    if(o != null )
                                        log.debug("Type of value is: " + o.getClass().getSimpleName());
                                }
                                
                            } catch (SQLException e) {
                                // A failed call does not stop the loop: the value becomes an empty
                                // string, the row is still written, and one combined message is
                                // added after all samples.
                                errorRecievedFromPackage = true;
                                log.warn("error calling procedure " + procedure + " with object " + o, e);
                                o = "";
                            } catch (ECSessionContextException e) {
                                errorRecievedFromPackage = true;
                                log.warn("error calling procedure " + procedure + " with object " + o, e);
                                o = "";
                            } catch (IOException e) {
                                errorRecievedFromPackage = true;
                                log.warn("error calling procedure " + procedure + " with object " + o, e);
                                o = "";
                            }
                            
                            
                        }
                    }
                    rowL.add(o);
                }
                attValues[j] = rowL;
                j++;
            }

            if(errorRecievedFromPackage) 
                errorObject.addError("Error recieved from one or more package call. see server.log for more information about the failure. ");
            // Resets the connector before the adapter call; the finally block resets it again
            // whenever it is non-null.
            if (hasProcedures && connector != null) {
                connector.reset();
            }
            // All rows go in a single call; unlike process, an empty map is passed instead of
            // record-status values.
            ErrorObject tmpErrorObject = classAdapter.changeClassData(
                    ecClassName, attributeList, attValues, daoClass, new HashMap<String, String>());
            
            if (tmpErrorObject.getErrors() != null) {
                errorObject.addErrors(tmpErrorObject.getErrors());
            }

            // The error file is written after the adapter call, and only when a file name is
            // given, whether or not errors occurred.
            String fileName = (String) dto.getMetaAttribute("META_ATTR_ERROR_FILE");
            if (fileName != null) 
                writeErrorValues(attValues, errorObject, fileName);
                
                
            

        } catch (ConfigurationException e) {
            log.debug("Error occured in ECClassService when invoking DAO: ", e);
            errorObject.addError("Error occured in ECClassService when invoking DAO. Exception received from DAO was: " + e.getMessage());
        } catch (RemoteException e) {
            log.debug("Unable to find DAOClass for " + ecClassName + ". Original exception was: " + e.getMessage());
            errorObject.addError("Unable to find DAOClass for " + ecClassName + ". Original exception was: " + e.getMessage());
        } catch (NamingException e) {
            log.debug("Unable to find DAOClass for " + ecClassName + ". Original exception was: " + e.getMessage());
            errorObject.addError("Unable to find DAOClass for " + ecClassName + ". Original exception was: " + e.getMessage());
        } finally {
            // Runs on success and after each caught exception, so a connector obtained here is
            // reset even when the lookup fails.
            if (connector != null) 
                connector.reset();
        }
        // Returns an empty list on every normal exit; outcomes reach the caller only through
        // errorObject.
        return new ArrayList<I_DataTransferObject>();

    }

    /**
     * Method for setting the classAdapter
     * 
     * @param classAdapter
     */
    public void setClassAdapter(I_ClassAdapter classAdapter) {
        this.classAdapter = classAdapter;
    }


    /**
     * Sets the configurationlistener (not used, yet)
     * 
     * @param listener
     */
    public void setConfigListener(I_ConfigChangeListener listener) {
    // this is never used !
    }

    /**
     * Sets the systemName
     * 
     * @param ecSystem
     */
    public void setSystemName(String ecSystem) {
        systemName = ecSystem;
    }

    /**
     * Appends to fileName the value text of each element of attValues that is a ValueStatus with
     * status 1, one per line; a directory path, or a file that cannot be opened, adds a message to
     * errorObject and writes nothing.
     */
    private void writeErrorValues(Object[] attValues, ErrorObject errorObject, String fileName) {
        File errorLogFile = null;
        
        errorLogFile = new File(fileName);

        if (log.isDebugEnabled()) 
            log.debug("Logging to file");
        if (errorLogFile.isDirectory()) {
            errorObject.addError("errorFile is a directory, need to point to an errorFile. errorFile: " + errorLogFile.getAbsolutePath());
            return;
        }
        
        //Create a printstream based on the error errorLogFile
        PrintWriter errorWriter = null;
        try {
            // Opened in append mode, so lines from earlier runs are kept.
            errorWriter = new PrintWriter(new FileOutputStream(errorLogFile, true));
        } catch (FileNotFoundException e) {
            errorObject.addError("Cannot open PrintWriter on file: " + errorLogFile.getAbsolutePath() + " errors are not written to file. ");
            
            return;
        }
        
        //Loop through all values in attValues and log errors
        if (log.isDebugEnabled()) 
            log.debug("---------------------ErrorValues----------------------");
        for(Object object : attValues) {
            if (object instanceof ValueStatus) {
                I_ValueStatus valueStatus = (ValueStatus)object;
                
                //Check if there is an error - i.e. status == 1
                if (valueStatus.getStatus() == 1) {
                    if (log.isDebugEnabled()) 
                        log.debug(valueStatus.getValue().toString());
                    errorWriter.println(valueStatus.getValue().toString());         
                }
            }
        }
        if (log.isDebugEnabled()) 
            log.debug("----------------------End ErrorValues---------------------");
        errorWriter.close();
    }
}
