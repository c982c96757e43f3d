/*
 * Writes rows of a DAO-described class into its table, choosing for each row between insert and
 * update. changeClassData checks the user's access level, builds insert, update and select SQL
 * from the class properties into instance fields, and then hands the rows to processProperties.
 * For each row, processProperties binds the values and reads the existing record's status and last
 * updater. It then queues an insert, or applies the trans template overwrite rules and the access
 * level thresholds before updating. Queued batches run at the end, and a failed batch replays the
 * whole list row by row. Last transfer times of mapped tags are collected over all rows and
 * written to trans_target_time only when they are later than the stored ones.
 */
package com.ec.frmw.is.engine.adapter.ec;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOColValue;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.security.ObjectAccessInfo;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.unitconversion.UnitConversionException;
import com.ec.frmw.is.engine.adapter.I_ClassAdapter;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_ValueStatus;
import com.ec.frmw.is.engine.model.impl.ECISValue;
import com.ec.frmw.is.engine.model.impl.ValueStatus;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.I_DSTInfo;
import com.ec.frmw.is.engine.util.SQLWriter;
import com.ec.frmw.is.engine.util.UtilityFactory;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * <p>
 * This is the class adapter for the EC program. It writes DTO data sets through the data
 * access layer provided by EC.
 * </p>
 */
public class ClassAdapter implements I_ClassAdapter {

    /**
     * Supplies connections for systemName, which it reads from the enclosing adapter each time
     * getConnection runs, so setSystemName must be called before changeClassData; tests swap the
     * supplier through overrideConnectorHandling.
     */
    protected class ConnUtil {
        Connection getConnection() throws SystemException {
            Connection conn = UtilityFactory.createConnection(systemName);

            return conn;
        }
    }


    private static Logger log = Logger.getLogger(ClassAdapter.class);
    /**
     * The mask for DB Date Format
     */
    public final static String DBDATEFORMAT = "'YYYY-MM-DD\"T\"HH24:MI:SS'";
    /**
     * SQL statement fragment for Date fields with date format
     */
    public final static String TODATE = "to_date(?, "+DBDATEFORMAT+")";


    /**
     * SimpleDateFormat for Ecbusiness.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Supplies URL-based access levels in getClassAccess and is dereferenced there for every
     * business function URL found for the class, so it must be set through setAccessInfo before
     * such classes are written.
     */
    private ObjectAccessInfo accessInfo;
    private ConnUtil c = new ConnUtil();
    /**
     * Class being written, set at the start of changeClassData and read by processProperties,
     * updateAndExecute and the error messages; together with the SQL fields below it is per-call
     * state kept on the instance.
     */
    private DAOClass daoClass;
    private I_DSTInfo dstInfo;
    /**
     * Statements built by changeClassData and prepared in processProperties; the value lists that
     * processProperties builds must follow the same placeholder order.
     */
    private String insertSql;
    private String updateSql;
    private String selectSql;
    private String systemName;
    private String userName;
    private String sourceSystemConfigId;
    /**
     * When non-null, adds rev_text to the update; changeClassData sets it to null when the class
     * does not demand revision text on update, and it then stays null until
     * setRevTextTemplateValue runs again.
     */
    private String revTextTemplateValue;

    /**
     * Updates only existing trans_target_time rows and stamps 'ecissystem' as last updater, so a
     * tag with no row there gets no stored time.
     */
    private static final String  lastTransferSql= "update trans_target_time set last_transfer = ?, last_updated_by = 'ecissystem' where target_tagid = ?";

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#changeClassData(java.lang.String, java.lang.String[] ,
     * java.lang.Object[], com.ec .frmw.is.engine.util.DAOClass)
     */
    public ErrorObject changeClassData( final String className,
                                        final String[] attributeList,
                                        final Object[] attributeValues,
                                        final DAOClass theDaoClass,
                                        final Map<String,String> nonDAOCols )
        throws ConfigurationException, SystemException {

        // Same as the six-argument form with no procedure calls, so each value placeholder stays a
        // bare ? or a to_date(?, ...) wrapper.
        return changeClassData( className, attributeList, attributeValues, theDaoClass,
                                nonDAOCols, null );
    }

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#changeClassData(java.lang.String, java.lang.String[] ,
     * java.lang.Object[], com.ec .frmw.is.engine.util.DAOClass)
     */
    public ErrorObject changeClassData( final String className,
                                        final String[] attributeList,
                                        final Object[] attributeValues,
                                        final DAOClass theDaoClass,
                                        final Map<String,String> nonDAOCols,
                                        final Map<String,String> procedureMap )
        throws ConfigurationException, SystemException {

        // The connection is opened here and cleaned up in finally; processProperties and the
        // helper methods only borrow it.
        ErrorObject errorObject = new ErrorObject();
        Connection conn = getConnection();

        try {
            daoClass = theDaoClass;
            // The revision text is only written when the class requires it on update
            if( !daoClass.isEnsureRevTextOnUpdate() ) {
                // Clearing the field drops rev_text both from the update SQL built below and from
                // the values bound in processProperties, which keeps the two in step.
                revTextTemplateValue = null;
            }

            // Throws IllegalAccessException when no level is found or it is below 10; the catch
            // below turns that into an error before any SQL is built.
            String accessLevel = getValidAccessLevel( className, errorObject, conn );

            // Property order fixes both the column order in the generated SQL and the order in
            // which each row's values must arrive in processProperties.
            List<DAOProperty> properties = getAttributeNames( attributeList, theDaoClass, errorObject );

            StringBuffer updateSet = new StringBuffer();
            StringBuffer updateWhere = new StringBuffer();
            StringBuffer insertColumns = new StringBuffer();
            StringBuffer insertValues = new StringBuffer();

            // Separator flags: each clause gets ', ' or ' and ' only before its second and later
            // parts.
            boolean firstInsert = true;
            boolean firstUpSet = true;
            boolean firstUpWhere = true;

            // Example: key properties code (VARCHAR) and daytime (DATE) plus a plain property
            // value give columns 'code, daytime, value', values '?, to_date(?, ...), ?', set
            // clause 'value = ?' and where clause 'code = ? and daytime = to_date(?, ...)'.
            for( DAOProperty property : properties ) {
                int datatype = property.getSqlDataType();
                String name = property.getPropertyName();
                // Column names are concatenated into SQL, so each one is checked with
                // isValidSqlObjectName, and a failure aborts the call with ConfigurationException
                // before any statement runs.
                if( !TextResourceHelper.isValidSqlObjectName( name ) ) {
                    throw new ConfigurationException( "'" + name + "' is not a valid database column" );
                }
                String value = "?";
                String toDate = TODATE;
                // A mapped procedure wraps the placeholder as name(?) and, for DATE columns, also
                // replaces the to_date wrapper, so the function receives the bound string as it
                // is.
                if( procedureMap != null && procedureMap.containsKey( name ) ) {
                    log.debug("Found procedurecall for attribute: "+name+", will add to insert and update sql");

                    if( !TextResourceHelper.isValidSqlFunctionName( procedureMap.get( name ) ) ) {
                        throw new ConfigurationException( "'" + procedureMap.get( name ) +
                                                        "' is not a valid sql function name." );
                    }

                    value = procedureMap.get( name );
                    value = value + "(?)";
                    toDate = procedureMap.get( name );
                    toDate = toDate + "(?)";
                }

                if( firstInsert ) {
                    firstInsert = false;
                } else {
                    insertColumns.append( ", " );
                    insertValues.append( ", " );
                }

                insertColumns.append( name );
                // DATE columns parse the bound text through TODATE, whose mask corresponds to the
                // sdf pattern yyyy-MM-dd'T'HH:mm:ss.
                if( datatype == Types.DATE ) {

                    insertValues.append( toDate );
                } else {
                    insertValues.append( value );
                }

                // Key columns go only into the where clause, so a key is never changed by an
                // update; every other column goes into the set clause.
                if( property.isKey() ) {
                    if( firstUpWhere ) {
                        firstUpWhere = false;
                    } else {
                        updateWhere.append( " and " );
                    }

                    updateWhere.append( name ).append( " = " );
                    if( datatype == Types.DATE ) {

                        updateWhere.append( toDate );
                    } else {
                        updateWhere.append( value );
                    }
                } else {
                    if( firstUpSet ) {
                        firstUpSet = false;
                    } else {
                        updateSet.append( ", " );
                    }

                    updateSet.append( name ).append( " = " );
                    if( datatype == Types.DATE ) {

                        updateSet.append( toDate );
                    } else {
                        updateSet.append( value );
                    }
                }
            }

            // Audit columns follow the property columns; processProperties adds created_by and
            // last_updated_by values at the same positions.
            insertColumns.append( ", created_by" );
            insertValues.append( ", ?" );

            updateSet.append( ", last_updated_by = ?" );

            // rev_text comes right after last_updated_by, matching the order in which
            // processProperties adds its value.
            if( revTextTemplateValue != null ) {
                updateSet.append( ", rev_text = ?" );
            }

            // Extra columns are appended to insert and update alike; processProperties walks the
            // same keySet again, and an unchanged map iterates in the same order, which keeps
            // placeholders and values aligned.
            if( nonDAOCols != null ) {
                for( String key : nonDAOCols.keySet() ) {

                    if( !TextResourceHelper.isValidSqlObjectName( key ) ) {
                        throw new ConfigurationException( "'" + key + "' is not a valid column name." );
                    }

                    insertColumns.append( ", " ).append( key );
                    insertValues.append( ",? " );
                    updateSet.append( ", " ).append( key ).append( "= ?" );
                }

            }

            // The table name is checked like the column names because it is concatenated into all
            // three statements.
            if( !TextResourceHelper.isValidSqlObjectName( daoClass.getSourceName() ) ) {
                throw new ConfigurationException( "The database object " + daoClass.getSourceName() + " is not valid." );
            }

            // The statements are kept in fields because processProperties, updateAndExecute and
            // the error messages all read them later.
            insertSql =
                "insert into " + daoClass.getSourceName() + " (" + insertColumns + ") values (" + insertValues + ")";
            // Example: update T set value = ?, last_updated_by = ? where code = ? and daytime =
            // to_date(?, ...), whose where values updateAndExecute binds last. The select below
            // reuses the same where clause, and its nvl falls back to created_by so a record that
            // was never updated still reports who wrote it.
            updateSql = "update " + daoClass.getSourceName() + " set " + updateSet + " where " + updateWhere;

            // SQL to check the status of the entry
            selectSql =
                "select record_status, nvl(last_updated_by, created_by) last_updated_by from " +
                daoClass.getSourceName() + " where " + updateWhere;

            if( log.isDebugEnabled() ) {
                log.debug( "Insert statement: " + insertSql );
                log.debug( "Update statement: " + updateSql );
                log.debug( "Select statement: " + selectSql );
            }

            // true asks for batch execution; processProperties itself falls back to row-by-row
            // mode when the batch fails.
            errorObject = processProperties( conn, accessLevel, className, attributeValues, properties, errorObject,
                                             nonDAOCols, true );
        } catch( IllegalAccessException e ) {
            // Access refusal and unknown attributes end up only in the returned ErrorObject, while
            // ConfigurationException and SystemException propagate to the caller.
            if( log.isDebugEnabled() )
                log.error( "IllegalAccessException caught in ClassAdapter: ", e );
            errorObject.addError( e.getMessage() );
        } catch( IllegalArgumentException iae ) {
            if( log.isDebugEnabled() )
                log.error( "IllegalArgumentException caught in ClassAdapter: ", iae );
            errorObject.addError( iae.getMessage() );
        } finally {
            // Runs on every path, including a thrown ConfigurationException, so the connection is
            // handed to cleanUp however the call ends.
            ConnectionFactory.cleanUp( conn );
        }

        return errorObject;
    }

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#deleteClassData(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public void deleteClassData( final String className, final String conditionList, final String conditionValues,
                                 final String operators ) throws ConfigurationException {
    }

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#finalizeAdapter()
     */
    public void finalizeAdapter() throws ConfigurationException, AdapterException {
    }

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#getAdapterId()
     */
    public String getAdapterId() {
        return null;
    }

    /**
     * Resolves each attribute name to its DAOProperty in the caller's order; an unknown name
     * throws IllegalArgumentException, which changeClassData reports as an error for the whole
     * call.
     */
    private List<DAOProperty> getAttributeNames( String[] attributeList, DAOClass daoClass, ErrorObject errorObject ) {
        List<DAOProperty> properties = new ArrayList<DAOProperty>();
        for( String attribute : attributeList ) {
            DAOProperty property = daoClass.getProperty( attribute );
            if( property == null ) {
                throw new IllegalArgumentException( "The attribute [" + attribute + "] was not found in class [" +
                                                    daoClass.getClassName() + "]" );
            }
            properties.add( property );
        }

        return properties;
    }

    /**
     * Returns the user's access level on the class as a string. The level starts as the highest
     * level_id over the user's roles for the CLASS object, and any higher level from the URLs of
     * business functions that include the class then raises it. A SQL failure adds an error and
     * keeps whatever level was found so far.
     */
    private String getClassAccess( Connection conn, String className, String user, ErrorObject errorObject ) {
        PreparedStatement pstm = null;
        ResultSet rs = null;

        String accessLevel = null;
        String sql = null;

        // First get the accessLevel on Class level
        sql = "select nvl(max(ac.level_id), 0) level_id ";
        sql += "from t_basis_object o, t_basis_access ac, t_basis_userrole ur ";
        sql += "where o.object_type = 'CLASS' ";
        sql += "and o.object_id = ac.object_id ";
        sql += "and o.app_id = ac.app_id ";
        sql += "and ac.role_id = ur.role_id ";
        sql += "and ur.user_id = ? ";
        sql += "and upper(o.object_name) = upper(?)";

        try {
            pstm = conn.prepareStatement( sql );

            // one question mark in the sql query
            pstm.setString( 1, user );

            // second question mark in sql query
            pstm.setString( 2, className );
            rs = pstm.executeQuery();

            if( rs.next() ) {
                accessLevel = rs.getString( "level_id" );
            }
        } catch( SQLException e ) {
            log.error( "An error occured when finding access level for user " + userName + " for class " + className
                       + ". Error message was: ", e );
            errorObject.addError( "An error occured when finding access level for user " + userName + " for class " +
                                  className + ". Error message was: " + e.getMessage() );
        } finally {
            ConnectionFactory.cleanUp( pstm, rs );
        }

        if( log.isDebugEnabled() )
            log.debug( "Found accessLevel on class from t_basis_object: " + accessLevel );

        // Checking for URL access based on bf
        try {
            // Find out what URL this class uses
            String sql2 =
                "select bf.url || bfc.url url from bf_component bfc, business_function bf where bfc.bf_code = bf.bf_code and bfc.class_name = ?";
            // One URL per business function component naming this class, formed from the function
            // URL followed by the component URL.
            pstm = conn.prepareStatement( sql2 );
            pstm.setString( 1, className );

            rs = pstm.executeQuery();

            // Each URL can only raise the level. Example: class level "20" with URLs giving 40 and
            // 10 ends at "40". If the class query failed and left null, the first URL's level is
            // taken and later URLs may raise it.
            while( rs.next() ) {
                if( accessLevel != null ) {
                    int newAccessLevel = accessInfo.getAccessLevel( rs.getString( "URL" ) );

                    if( log.isDebugEnabled() )
                        log.debug( "Found URL access. Old accessLevel = " + accessLevel + ". New accessLevel = " +
                                   newAccessLevel );

                    if( newAccessLevel > Integer.parseInt( accessLevel ) ) {
                        accessLevel = String.valueOf( newAccessLevel );
                    }
                } else {
                    if( log.isDebugEnabled() )
                        log.debug( "AccessLevel is set to: " + accessInfo.getAccessLevel( rs.getString( "URL" ) ) );

                    accessLevel = String.valueOf( accessInfo.getAccessLevel( rs.getString( "URL" ) ) );
                }
            }
        } catch( SQLException e ) {
            log.error( "An error occured when finding access level for user " + userName + " for class " + className
                       + ". Error message was: ", e );
            errorObject.addError( "An error occured when finding access level for user " + userName + " for class " +
                                  className + ". Error message was: " + e.getMessage() );
        } finally {
            ConnectionFactory.cleanUp( pstm, rs );
        }

        return accessLevel;
    }

    private Connection getConnection() throws SystemException {
        return c.getConnection();
    }

    /**
     * Return the dao class attribute for testing purposes.
     * @return dao class
     */
    public DAOClass getDaoClass() {
        return daoClass;
    }

    /**
     * Return the dst info for this dto
     */
    public I_DSTInfo getDSTInfo() {
        return dstInfo;
    }

    /**
     * Combines the overwrite_user and overwrite_status settings of every trans template mapped to
     * the given tags into one pair, returned as [user, status]. With no tags it returns N and P,
     * the same defaults nvl supplies for unset template columns. When tags exist but no mapping
     * row matches them, it throws ConfigurationException.
     */
    private List<String> getOverwriteStatus( Connection conn, List<String> tags ) throws SQLException, ConfigurationException {
        List<String> results = new LinkedList<String>();

        if( tags.size() == 0 ) {
            results.add( "N" ); // overwrite_user
            results.add( "P" ); // overwrite_status
            return results;
        }

        PreparedStatement pstm = null;
        ResultSet rs = null;

        String sql = null;
        String overwriteUser = null;
        String overwriteStatus = null;

        String tagIds = "";
        String tagIdSQL = "";
        int tagCount = 0;

        // Placeholders are grouped into IN lists of at most 900, below Oracle's limit of 1000
        // items per list, and the lists are joined with or. Example: 1900 tags give lists of 900,
        // 900 and 100, and the bind loop below still sets parameters 1 to 1900 in order.
        for( int i = 0; i < tags.size(); i++ ) {
            tagIds = tagIds + ( ( tagIds == "" ) ? "" : "," ) + " ? ";
            tagCount++;

            if( tagCount >= 900 ) {
                tagIdSQL =
                    tagIdSQL + ( ( tagIdSQL == "" ) ? "" : " or " ) + "map.tag_id IN (" + tagIds + ")";
                tagIds = "";
                tagCount = 0;
            }
        }

        if( tagCount > 0 ) {
            tagIdSQL = tagIdSQL + ( ( tagIdSQL == "" ) ? "" : " or " ) + "map.tag_id IN (" + tagIds + ")";
        }

        sql = "SELECT nvl(temp.overwrite_user, 'N') overwrite_user, nvl(temp.overwrite_status, 'P') overwrite_status " +
              " FROM trans_mapping map, trans_template temp " + " WHERE map.template_no = temp.template_no AND (" +
              tagIdSQL + ")";

        String tempOverwriteUser = null;
        String tempOverwriteStatus = null;
        try {
            pstm = conn.prepareStatement( sql );

            for( int i = 0; i < tags.size(); i++ ) {
                pstm.setString( i + 1, tags.get( i ) );
            }

            rs = pstm.executeQuery();

            // The first row seeds the pair, and each later row can replace it under the rules
            // below; user and status always move together.
            while( rs.next() ) {
                if( overwriteUser == null && overwriteStatus == null ) {
                    // Set first values
                    overwriteUser = rs.getString( "overwrite_user" );
                    overwriteStatus = rs.getString( "overwrite_status" );
                } else {
                    tempOverwriteUser = rs.getString( "overwrite_user" );
                    tempOverwriteStatus = rs.getString( "overwrite_status" );

                    // A template that does not allow overwriting other users wins over one that does
                    if( "N".equalsIgnoreCase( tempOverwriteUser ) && "Y".equalsIgnoreCase( overwriteUser ) ) {
                        overwriteUser = tempOverwriteUser;
                        overwriteStatus = tempOverwriteStatus;
                    }

                    // A template with status P wins over the other statuses
                    if( "P".equalsIgnoreCase( tempOverwriteStatus ) && !"P".equalsIgnoreCase( overwriteStatus ) ) {
                        overwriteUser = tempOverwriteUser;
                        overwriteStatus = tempOverwriteStatus;
                    } else {
                        // V replaces anything except P. Example: current N/P and a row Y/V leave
                        // N/P, while current Y/A and a row N/V switch under the user rule and end
                        // as N/V. A P row replaces any non-P pair, its user flag included.
                        if( "V".equalsIgnoreCase( tempOverwriteStatus ) &&
                            ( !"P".equalsIgnoreCase( overwriteStatus ) || "V".equalsIgnoreCase( overwriteStatus ) ) ) {
                            overwriteUser = tempOverwriteUser;
                            overwriteStatus = tempOverwriteStatus;
                        }
                    }
                }
            }
        } catch( SQLException e ) {
            throw e;
        } finally {
            ConnectionFactory.cleanUp( pstm, rs );
        }

        // Reached when no mapping row matched any tag, since the select then returned nothing.
        if( overwriteUser == null || overwriteStatus == null ) {
            log.error( "Unable to read overwrite user and overwrite status from trans template." );
            throw new ConfigurationException( "Unable to read overwrite user and overwrite status from trans template." );
        }

        results.add( overwriteUser );
        results.add( overwriteStatus );

        return results;
    }

    /**
     * Formats key values for error messages, e.g. [code=A][seq=7], in HashMap iteration order; a
     * null or empty map gives an empty string.
     */
    private String getPkString( HashMap pkMap ) {
        String msg = "";
        if( pkMap != null && pkMap.size() > 0 ) {
            Iterator it = pkMap.keySet().iterator();
            while( it.hasNext() ) {
                String pk = ( String )it.next();
                msg += "[" + pk + "=" + pkMap.get( pk ) + "]";
            }
        }
        return msg;
    }

    /**
     * Looks up the level with getClassAccess and rejects the call when none was found or it is
     * below 10, the lowest level that allows anything here; otherwise it returns the level for the
     * later insert, update and status checks.
     */
    private String getValidAccessLevel( final String className,
                                        ErrorObject errorObject,
                                        Connection conn ) throws IllegalAccessException {
        String accessLevel;
        accessLevel = getClassAccess( conn, className, userName, errorObject );

        if( log.isDebugEnabled() )
            log.debug( "User " + userName + " has access level " + accessLevel + " on class " + className );

        if( accessLevel != null ) {
            // If no read access then stop now
            if( Integer.parseInt( accessLevel ) < 10 ) {
                log.warn( "User " + userName + " does not have access to read, insert or change " + className +
                          ". DTO has been ignored." );
                throw new IllegalAccessException( "User " + userName +
                                                  " does not have access to read, insert or change " + className +
                                                  ". DTO has been ignored." );
            }
        } else {
            throw new IllegalAccessException( "No access level has been defined for " + userName + " for class " +
                                              className + "." );
        }
        return accessLevel;
    }

    /**
     * Turns one attribute value into the string bound to SQL. Strings pass as they are, Date goes
     * through the DateHelper formatter, ECISValue goes through handleECISValue, which also records
     * last transfer data, and other objects use toString. A null object becomes the text NULL.
     */
    private String getValue( ErrorObject errorObject, Map<String,String> lastTransferDates,
                             List<String> tags, Object obj )
        throws ConfigurationException, ParseException {

        String value = ( obj != null ) ? obj.toString() : "NULL";
        if( obj instanceof String ) {
            value = ( String )obj;
        } else if( obj instanceof Date ) {
            Date dateValue = ( Date )obj;
            java.util.Date utilDate = new java.util.Date( dateValue.getTime() );
            value = DateHelper.getSimpleDateFormater().format( utilDate );
        } else if( obj instanceof ECISValue ) {
            ECISValue ecisValue = ( ECISValue )obj;
            value = handleECISValue( errorObject, lastTransferDates, tags, ecisValue );
        }
        return value;
    }

    /**
     * Unit of measure of an ECISValue, passed with the value to DAOHelper; other values carry no
     * unit and give null.
     */
    private String getViewUnit( Object o ) {
        if( o instanceof ECISValue ) {
            return ( ( ECISValue )o ).getUom();
        }
        return null;
    }

    /**
     * Returns the value text of an ECISValue. When the value asks for a last transfer update and
     * has a mapping id, the id is added to the row's tags and its timestamp is recorded in
     * lastTransferDates. The timestamp is formatted by DateHelper and later parsed with sdf, so
     * both need the same pattern, or a ParseException ends the row.
     */
    private String handleECISValue( ErrorObject errorObject,
                                    Map<String,String> lastTransferDates,
                                    List<String> tags,
                                    ECISValue ecisValue ) throws ConfigurationException, ParseException {
        String value;
        if( ecisValue.getValue() instanceof java.util.Date ) {
            value = DateHelper.getSimpleDateFormater().format( ecisValue.getValue() );
        } else {
            value = String.valueOf( ecisValue.getValue() );
        }
        String tagId = ecisValue.getMappingId();
        java.util.Date utilDate = null;
        try {
            // A ParseException from getTimestampDate becomes ConfigurationException, which aborts
            // the whole call, whereas a ParseException from sdf below only fails the current row.
            utilDate = new java.util.Date( ecisValue.getTimestampDate().getTime() );
        } catch( ParseException e ) {
            throw new ConfigurationException( "Could not parse EC IS date due to the required format", e );
        }

        String lastTransfer = DateHelper.getSimpleDateFormater().format( utilDate );

        if( ecisValue.isUpdateLastTransfer() && ( tagId != null ) && ( lastTransfer != null ) ) {
            // The tag is added for every value that updates it, so tags may hold duplicates;
            // getOverwriteStatus only uses them as IN parameters.
            tags.add( tagId );

            // The same tag can occur several times; keep only the latest
            // last transfer time for each tag.
            if( lastTransferDates.containsKey( tagId ) ) {
                Date newLastTransfer = sdf.parse( lastTransfer );
                Date previousLastTransfer = sdf.parse(lastTransferDates.get(tagId));

                // Example: tag T1 seen at 10:00 and then at 09:00 keeps 10:00; equal times keep
                // the first entry.
                if (newLastTransfer.after(previousLastTransfer)){
                    lastTransferDates.put(tagId,lastTransfer);
                }
            } else {
                lastTransferDates.put(tagId,lastTransfer);
            }
        }
        return value;
    }

    /**
     * Insert needs level 30 or more. A null level passes, but getValidAccessLevel has already
     * rejected null. A refusal adds an error, and the caller skips the row.
     */
    private boolean hasInsertAccess( String accessLevel, final String className, ErrorObject errorObject ) {
        // Now check if the user has access to the specified operation, if any.
        // If insert is required but not sufficient access then
        // get out
        if( ( accessLevel != null ) && ( Integer.parseInt( accessLevel ) < 30 ) ) {
            String warmsg = "User " + userName + " does not have sufficient privileges to INSERT into " + className + ".";
            log.warn(warmsg);
            errorObject.addError( warmsg);
            return false;
        }
        return true;
    }

    /**
     * Update needs level 20 or more, checked the same way as inserts.
     */
    private boolean hasUpdateAccess( String accessLevel, final String className, ErrorObject errorObject ) {
        // Now check if the user has access to the specified operation, if any.
        // If update is required but not sufficient access then
        // get out
        if( ( accessLevel != null ) && ( Integer.parseInt( accessLevel ) < 20 ) ) {
            String warn = "User " + userName + " does not have sufficient privileges to UPDATE " + className + ".";
            log.warn( warn );
            errorObject.addError( warn );

            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#initializeAdapter(java.util.Map, java.util.Map)
     */
    public void initializeAdapter( final Map<String,Object> adapterParameters,
                                   final Map<String,Object> adapterAttributes ) throws ConfigurationException,
        AdapterException {
    }

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#insertClassData(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    public void insertClassData( final String className, final String attributeList, final String attributeValues )
        throws ConfigurationException {
    }

    /**
     * Writes the collected last transfer times to trans_target_time without moving any stored time
     * backwards. It returns the update statement it prepared so that processProperties closes it,
     * and an empty map returns the passed statement untouched. A ParseException adds an error and
     * stops the remaining writes; SQLException propagates.
     */
    private PreparedStatement metaUpdate( Connection conn, ErrorObject errorObject, PreparedStatement psLastTransfer, Map<String,String> lastTransferDates )
        throws SQLException {

        if( lastTransferDates.size() > 0 ) {
            Date dbDate = null;
            PreparedStatement pstm = null;
            ResultSet rs = null;
            String sql = null;
            try {

                /*
                 * Do not let the last_transfer time be set backwards in time.
                 * First get last_transfer dates, and keep them in the Java map only if they are later.
                 */
                String tagIds = "";
                String tagIdSQL = "";
                int tagCount = 0;
                // Same 900-per-list grouping as in getOverwriteStatus, with one placeholder per
                // map entry so the bind loop below fills them exactly.
                for( int i = 0; i < lastTransferDates.size(); i++ ) {
                    tagIds = tagIds + ( ( tagIds == "" ) ? "" : "," ) + " ? ";
                    tagCount++;

                    if( tagCount >= 900 ) {
                        tagIdSQL = tagIdSQL + ( ( tagIdSQL == "" ) ? "" : " or " ) +
                                   "target_tagid in (" + tagIds + ")";
                        tagIds = "";
                        tagCount = 0;
                    }
                }
                if( tagCount > 0 ) {
                    tagIdSQL = tagIdSQL + ( ( tagIdSQL == "" ) ? "" : " or " ) + "target_tagid in (" +
                               tagIds + ")";
                }

                sql = "select target_tagid, last_transfer from trans_target_time where " +
                      tagIdSQL;

                pstm = conn.prepareStatement( sql);
                tagCount = 0;
                String tagId = null;
                // TreeMap keys come back sorted, and their count equals the placeholder count
                // because both loops run over the same map size.
                for (Iterator iter = lastTransferDates.keySet().iterator(); iter.hasNext();) {
                    tagId = (String) iter.next();
                    tagCount++;
                    pstm.setString( tagCount, tagId );
                }
                rs = pstm.executeQuery();
                // Example: a stored 10:00 with a new 09:00 or 10:00 removes the tag, while a new
                // 11:00 stays and is written. Tags without a stored row stay in the map too.
                while (rs.next()){
                    tagId = rs.getString("target_tagid");
                    Date newLastTransfer = sdf.parse(lastTransferDates.get(tagId));
                    Timestamp storedLastTransfer = rs.getTimestamp("last_transfer");
                    if (newLastTransfer.before(storedLastTransfer)||newLastTransfer.equals(storedLastTransfer)){
                        // Remove from list if date should not be updated
                        lastTransferDates.remove(tagId);
                    }
                }

                // Write the remaining last transfer times one by one
                psLastTransfer = conn.prepareStatement( lastTransferSql);
                // Each remaining tag is written with its own execute, using the timestamp parsed
                // back from the sdf text.
                for (Iterator iter = lastTransferDates.keySet().iterator(); iter.hasNext();) {
                    tagId = (String) iter.next();
                    String lastTransfer = lastTransferDates.get( tagId );
                    dbDate = sdf.parse(lastTransfer);
                    Timestamp sqlTimeStamp = new Timestamp(dbDate.getTime());
                    psLastTransfer.setTimestamp( 1, sqlTimeStamp);
                    psLastTransfer.setString( 2, tagId );
                    psLastTransfer.execute();
                }
            } catch( ParseException e ) {
                if( log.isDebugEnabled() )
                    log.error( "Could not find last transfer for target tag: ", e );
                errorObject.addError( "Could not find last transfer for target tag " );
            } finally {
                // Only the select is cleaned up here; psLastTransfer is returned and cleaned up by
                // processProperties.
                ConnectionFactory.cleanUp( pstm, rs );
            }
        }
        return psLastTransfer;
    }


    /**
     * <b>FOR UNIT TEST ONLY</b>. <b>DO NOT CALL THIS METHOD IN PRODUCTION CODE!</b>
     */
    void overrideConnectorHandling( ConnUtil connector ) {
        // Replaces the connection supplier; its getConnection is used from the next
        // changeClassData call on.
        c = connector;
    }

    /**
     * Writes every row of attributeValues using the SQL fields built by changeClassData, checking
     * each row against the select. In batch mode a missing row is queued as an insert, and an
     * existing row goes through the overwrite and status rules into the update batch. In single
     * mode updates run at once, and an insert follows when no row was updated. Failed rows get
     * status 1 and an error, and processing moves on.
     */
    private ErrorObject processProperties( Connection conn, String accessLevel, final String className,
                                           final Object[] attributeValues, final List<DAOProperty> properties,
                                           ErrorObject errorObject, final Map<String,String> nonDAOCols,
                                           boolean executeAsBatch ) throws ConfigurationException {
        HashMap<String,String> pkMap = null; // Used to store primary key
        // columnname and value for
        // each row, which is shown for
        // the user to know where the
        // error occurred

        PreparedStatement psInsert = null;
        PreparedStatement psUpdate = null;
        PreparedStatement psLastTransfer = null;
        PreparedStatement psSelect = null;
        ResultSet rsQuery = null;

        if( log.isDebugEnabled() ) {
            SQLWriter.writeToFile( "-- Generated SQL Statements in DTO.\n" );
        }
        try {
            psInsert = conn.prepareStatement( insertSql );
            psUpdate = conn.prepareStatement( updateSql );
            psSelect = conn.prepareStatement( selectSql );

            // pkMap holds the key values of the row being processed, for error messages;
            // lastTransferDates is shared by all rows and written once by metaUpdate after the
            // loop.
            pkMap = new HashMap<String,String>();
            Map<String,String> lastTransferDates = new TreeMap<String,String>();

			// Every id or valueStatus represents a row ( a set of atribute values for one timestamp linked to the same mapping id or combined id)
            rows: for( int valueIndex = 0; valueIndex < attributeValues.length; valueIndex++ ) {
                Object object = attributeValues[valueIndex];
                I_ValueStatus valueStatus = null;
                // since value objects are only mutated in this block, we defer allocating a new
                // I_ValueStatus object to this one place
                if( object instanceof ValueStatus ) {
                    valueStatus = ( ValueStatus )object;
                    object = valueStatus.getValue();
                }
                else {
                    valueStatus = new ValueStatus();
                    valueStatus.addValue( object );
                    // Storing the wrapper back means a second pass over the same array, as in the
                    // batch retry below, finds ValueStatus objects and unwraps them instead of
                    // nesting them.
                    attributeValues[valueIndex] = valueStatus;
                }
                // Each row value must be a List with one entry per property in property order; any
                // non-List value throws ClassCastException here.
                List<Object> tempAttValueObjects = (List<Object>)object;
                // If not as many values as properties - stop now
                if( tempAttValueObjects.size() != properties.size() ) {
                    String errmsg = "Mismatch between properties list and value list while writing to " + className +
                                    ". Properties: " + properties + ". Values: " + tempAttValueObjects;
                    log.error( errmsg );
                    errorObject.addError( errmsg );
                    // Status 1 marks the row as failed on its ValueStatus.
                    valueStatus.setStatus( 1 );
                    continue;
                }
				
                if( log.isDebugEnabled() ) {
                    log.debug( "Processing set of attributes: " + tempAttValueObjects );
                }

                // Tags with a last transfer time in this row
                List<String> tags = new LinkedList<String>();

                // The three lists mirror the three statements: insert takes every property, update
                // every non-key property and where every key, and the audit and extra column
                // values are added after the properties where the SQL has them.
                List<DAOColValue> insertValueList = new ArrayList<DAOColValue>();
                List<DAOColValue> updateValueList = new ArrayList<DAOColValue>();
                List<DAOColValue> whereValueList = new ArrayList<DAOColValue>();
                int counter = 0;
                for( DAOProperty property : properties ) {
                    String propName = property.getPropertyName();
                    Object obj = tempAttValueObjects.get( counter );
                    String value = null;
                    try {
                        // A ParseException here comes from last transfer handling and fails only
                        // this row; the labelled continue skips the rest of its properties.
                        value = getValue( errorObject, lastTransferDates, tags, obj );
                    }
                    catch (ParseException e) {
                        errorObject.addError( "Unable to parse last transfer " );
                        valueStatus.setStatus( 1 );
                        continue rows;
                    }

                    // Reached only when getValue returns null, since a null object gives the text
                    // NULL instead. A missing key fails the row, while other properties only add a
                    // warning.
                    if( value == null ) {
                        if( property.isKey() ) {
                            String errmsg = "Missing value for primary key [" + propName + "] on object";
                            log.error( errmsg );
                            errorObject.addError( errmsg );
                            valueStatus.setStatus( 1 );
                            continue rows;
                        }

                        String warnmsg = "Missing value for property [" + propName +
                                         "] on object. Value is set to NULL on update/insert";
                        log.error( warnmsg );
                        errorObject.addWarning( warnmsg );
                    }

                    int datatype = property.getSqlDataType();

                    // Unit of the value, if any
                    String viewUnit = getViewUnit( obj );

                    // viewUnit travels with insert and update values but not with where values.
                    DAOHelper.addValue( insertValueList, propName, value, datatype, viewUnit );

                    if( property.isKey() ) {
                        // Key values go into the where clause
                        DAOHelper.addValue( whereValueList, propName, value, datatype );
                        pkMap.put( propName, value );
                    } else {
                        // Other values go into the update set clause
                        DAOHelper.addValue( updateValueList, propName, value, datatype, viewUnit );
                    }
                    // counter advances only at the end of the body, and every path that skips this
                    // line also leaves the row.
                    counter++;
                }

                // Audit and rev_text values are added in the order changeClassData appended their
                // placeholders.
                DAOHelper.addValue( insertValueList, "created_by", userName, Types.VARCHAR );
                DAOHelper.addValue( updateValueList, "last_updated_by", userName, Types.VARCHAR );
                if( revTextTemplateValue != null ) {
                    DAOHelper.addValue( updateValueList, "rev_text", revTextTemplateValue, Types.VARCHAR );
                }

                // Need to add the values from non DAO Cols here.
                if( nonDAOCols != null ) {
                    for( String key : nonDAOCols.keySet() ) {

                        // Extra columns are bound as VARCHAR in keySet order, matching the
                        // placeholders appended by changeClassData.
                        DAOHelper.addValue( insertValueList, key, nonDAOCols.get( key ), Types.VARCHAR );
                        DAOHelper.addValue( updateValueList, key, nonDAOCols.get( key ), Types.VARCHAR );
                    }
                }

                String recordStatus = null;
                String lastUpdatedBy = null;

                // select primary key of row in order to determine if
                // insert or update shall be done
                DAOHelper.setValues( psSelect, whereValueList, daoClass );

                if( log.isDebugEnabled() ) {
                    SQLWriter.writeStatement( selectSql, whereValueList, daoClass );
                }
                // Status and last updater of the existing row stay null when no row matches the
                // key.
                try {
                    rsQuery = psSelect.executeQuery();

                    if( rsQuery.next() ) {
                        // Record already exists...
                        recordStatus = rsQuery.getString( "record_status" );
                        lastUpdatedBy = rsQuery.getString( "last_updated_by" );
                    }
                } catch( SQLException e ) {
                    errorObject.addError( "An error occured when finding record status on class " +
                                          daoClass.getClassName() + ". Error was: " + e.getMessage() );
                    valueStatus.setStatus( 1 );
                    // A failed lookup marks only this row as failed.
                    continue;
                } finally {
                    // Only the result set is cleaned up; psSelect is reused for the next row and
                    // closed in the outer finally.
                    ConnectionFactory.cleanUp( null, rsQuery );
                }

                // if this is batch operation and row doesn't exist - add this to batch
                if( executeAsBatch && recordStatus == null ) {

                    if( !hasInsertAccess( accessLevel, className, errorObject ) )
                        continue;
                    DAOHelper.setValues( psInsert, insertValueList, daoClass );
                    if( log.isDebugEnabled() ) {
                        SQLWriter.writeStatement( insertSql, insertValueList, daoClass );
                    }
                    // Inserts for missing rows are queued and run together after the loop.
                    psInsert.addBatch();
                    continue;
                }

                // not batch or row exists.
                // either row doesn't exist - so it is inserted
                // or row exists - so try to update
                // if this is just single update operation and success - no need to try insert
                int status = 0;
                // lastUpdatedBy is non-null when the select found a row with either
                // last_updated_by or created_by set, because nvl falls back to created_by.
                if( lastUpdatedBy != null ) {

                    // First check update privileges
                    if( !hasUpdateAccess( accessLevel, className, errorObject ) )
                        continue;

                    // Overwrite allowed?
                    // Read the overwrite settings of the trans templates from the database
                    List<String> overwrite = getOverwriteStatus( conn, tags );
                    String overwriteUser = overwrite.get( 0 );
                    String overwriteStatus = overwrite.get( 1 );

                    if( log.isDebugEnabled() )
                        log.debug( "Found overwrite user = " + overwriteUser + " and overwrite status = " +
                                        overwriteStatus + " for " + userName );

                    // should overwrite do be done?
                    if( "Y".equalsIgnoreCase( overwriteUser ) ) {

                        // With overwrite_user Y any user may update, subject only to the record
                        // status rules in validateAccess.
                        if( validateAccess( overwriteStatus, recordStatus, accessLevel, errorObject ) ) {
                            status =
                                updateAndExecute( errorObject, executeAsBatch, psUpdate, updateValueList, whereValueList,
                                                  status );
                        }
                    } else if( "N".equalsIgnoreCase( overwriteUser ) ) {
                        // With N the update needs the same user or a listed override user, and
                        // otherwise the row is reported and skipped; a flag other than Y or N
                        // skips the update and leaves status 0.
                        boolean allowOverwrite = validateOverride( conn, lastUpdatedBy, userName, errorObject );
                        if( allowOverwrite ) {
                            if( validateAccess( overwriteStatus, recordStatus, accessLevel, errorObject ) ) {
                                status = updateAndExecute( errorObject, executeAsBatch, psUpdate, updateValueList, whereValueList,
                                                           status );
                            }
                        } else {
                            // Where values are appended here only so that the logged SQL shows the
                            // full statement.
                            updateValueList.addAll( whereValueList );
                            String tmpSQL = SQLWriter.generateSql( updateSql, updateValueList, daoClass );
                            log.warn( "Record has been updated by a different user. Not allowed to update. " + "Username: + " +
                                              userName + " lastUpdatedBy: " + lastUpdatedBy + " SQL: " +
                                              tmpSQL );
                            errorObject.addError( "Record has been updated by a different user. Not allowed to update. " + "Username: + " +
                                                  userName + " lastUpdatedBy: " + lastUpdatedBy + " SQL: " + tmpSQL );
                            continue;
                        }
                    }
                } else {
                    log.debug("lastUpdatedBy is null, skipping update and going to insert");
                }

                // check if we have to do also insert
                if( ( !executeAsBatch ) && ( status == 0 ) ) {
                    // if we didn't update then try insert
                    
                    if( !hasInsertAccess( accessLevel, className, errorObject ) )
                        continue;
                    
                    // Now insert row
                    DAOHelper.setValues( psInsert, insertValueList, daoClass );
                    if( log.isDebugEnabled() ) {
                        SQLWriter.writeStatement( insertSql, insertValueList, daoClass );
                    }
                    
                    try {
                        // status stays 0 when the update was not allowed or matched no row, so an
                        // existing row can reach this insert and fail on its key; the error is
                        // recorded and the loop goes on.
                        psInsert.executeUpdate();
                    } catch( SQLException e ) {
                        // We will end up here if there is a primary key conflict
                        String failingSQL = SQLWriter.generateSql( insertSql, insertValueList, daoClass );
                        log.debug("SQLException in ClassAdapter while running single insert statement. SQL: " +
                                           failingSQL + ". Stacktrace will follow:", e);
                                            
                        errorObject.addError( "Error occured when running sql: " + failingSQL +
                                              " Error from system: " + e.getMessage() );
                    }    
                }
                
            }
            // Last transfer times are written once, after every row has been handled and before
            // the batches below run.
            psLastTransfer = metaUpdate( conn, errorObject, psLastTransfer, lastTransferDates );

        } catch( SQLException e ) {
            log.debug("SQLException in ClassAdapter. Stacktrace will follow:", e);
            errorObject.addError( "Error occured when processing attributes on class [" +
                                  daoClass.getClassName() + "] where PK values are " + getPkString( pkMap ) +
                                  ". Error from system: " + e.getMessage() );
        } catch( ParseException e ) {
            log.debug("ParseException in ClassAdapter. Stacktrace will follow:", e);
            errorObject.addError( "Error doing unit conversion on class [" + daoClass.getClassName() +
                                  "] where PK values are " + getPkString( pkMap ) + ". Error from system:" +
                                  "  " + e.getMessage() );
        } catch( DAOException e ) {
            log.debug("DAOException in ClassAdapter. Stacktrace will follow:", e);
            errorObject.addError( "Error writing to database for [" + daoClass.getClassName() +
                                  "] where PK values are " + getPkString( pkMap ) + ". Error from system:" +
                                  "  " + e.getMessage() );
        } catch( UnitConversionException e ) {
            log.debug("UnitConversionException in ClassAdapter. Stacktrace will follow:", e);
            errorObject.addError( e.getMessage() );
        } catch( ConfigurationException e ) {
            // In batch mode the finally below keeps psInsert and psUpdate open, so they are
            // cleaned up here before the exception leaves.
            ConnectionFactory.cleanUp( psInsert, null );
            ConnectionFactory.cleanUp( psUpdate, null );
            throw e;
        } finally {
            ConnectionFactory.cleanUp( psLastTransfer, null );
            ConnectionFactory.cleanUp( psSelect, null );
            if( !executeAsBatch ) {
                // If we have finished a batch execution, wait until after the batch is done before cleanUp
                ConnectionFactory.cleanUp( psInsert, null );
                ConnectionFactory.cleanUp( psUpdate, null );
            }
        }

        // Inserts run before updates. Any batch failure adds an error and replays the whole array
        // in single mode, which reruns the select for each row. That call closes its own
        // statements and never batches, so there is at most one retry.
        if( executeAsBatch ) {
            // All values have been added to the batches, now it is
            // time to write to the database
            try {
                long startTime = System.currentTimeMillis();

                psInsert.executeBatch();
                psUpdate.executeBatch();

                long endTime = System.currentTimeMillis();

                if( log.isDebugEnabled() )
                    log.debug( "Execution of insert and update batch took " + ( endTime - startTime ) + " ms for " +
                               className );
            } catch( BatchUpdateException e ) {
                log.warn( "An error occured with one of the elements in the batch for [" + daoClass.getClassName() +
                          "]. Error from system: " + " " + e.getMessage() );
                errorObject.addError( "An error occured with one of the elements in the batch for [" +
                                      daoClass.getClassName() + "]. Error from system: " + " " + e.getMessage() );
                // Retry the same list in non-batch mode
                processProperties( conn, accessLevel, className, attributeValues, properties, errorObject, nonDAOCols,
                                   false );
            } catch( SQLException e ) {
                log.warn( "Error occured when executing batch for [" + daoClass.getClassName() + "]. " +
                          "Error from system: " + " " + e.getMessage() );
                errorObject.addError( "Error occured when executing batch for [" + daoClass.getClassName() +
                                      "]. Error from system: " + " " + e.getMessage() );

                // Retry the same list in non-batch mode
                processProperties( conn, accessLevel, className, attributeValues, properties, errorObject, nonDAOCols,
                                   false );
            } finally {
                ConnectionFactory.cleanUp( psInsert, null );
                ConnectionFactory.cleanUp( psUpdate, null );
            }
        }

        return errorObject;
    }

    // Overriding is allowed when the current user made the last update or the last updater is listed in DT_OVERWRITE.
    private boolean validateOverride( Connection conn, String lastUpdatedBy, String user, ErrorObject errorObject ) {
        // The comparison with the current user ignores case.
        if( lastUpdatedBy != null && user.equalsIgnoreCase( lastUpdatedBy ) )
            return true;

        String sql = "select attribute_text from ctrl_system_attribute where attribute_type = 'DT_OVERWRITE'";
        PreparedStatement pstm = null;
        ResultSet rs = null;

        try {
            pstm = conn.prepareStatement( sql );
            rs = pstm.executeQuery();

            rs.next();

            String sysusers = rs.getString( 1 );

            if( log.isDebugEnabled() ) {
                log.debug( "List of users that are allowed to override: " + sysusers );
            }
            // The DT_OVERWRITE text is searched with indexOf, so lastUpdatedBy matches when it
            // appears anywhere in that text. Example: text 'SYS1,SYS2' with lastUpdatedBy SYS2
            // allows the update; a lookup failure denies it.
            if( sysusers != null && sysusers.indexOf( lastUpdatedBy ) != -1 ) {
                if( log.isDebugEnabled() ) {
                    log.debug( "User " + user + " found in list of users that should be allowed to update" );
                }
                return true;
            }
            return false;
        } catch( SQLException e ) {
            log.error( "error getting sysusers from db", e );
            return false;
        } finally {
            // Cleanup
            ConnectionFactory.cleanUp( pstm, rs );
        }
    }

    /**
     * @param accessInfo the access to set
     */
    public void setAccessInfo( ObjectAccessInfo accessInfo ) {
        this.accessInfo = accessInfo;
    }


    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#setAdapterId(java.lang.String)
     */
    public void setAdapterId( String adapterId ) {
    }

    /**
     * Set the dao class attribute for testing purposes.
     * @param daoClass - the value used for testing
     */
    public void setDaoClass( final DAOClass daoClass ) {
        this.daoClass = daoClass;
    }

    /**
     * Set the daylight saving time info for this dto
     */
    public void setDSTInfo( final I_DSTInfo dstInfo ) {
        this.dstInfo = dstInfo;
    }

    public void setSystemName( String ecSystem ) {
        // Used by ConnUtil to open connections, so it must be set before changeClassData.
        this.systemName = ecSystem;
    }

    public void setUserName( String userName ) {
        // Bound as created_by or last_updated_by, used in the access lookups, and compared with
        // the last updater in validateOverride.
        this.userName = userName;
    }

    public void setSourceSystemConfigId( String sourceSystemConfigId ) {
        // Shown only in the hint added when an update with an empty revision text fails.
        this.sourceSystemConfigId = sourceSystemConfigId;
    }

    public void setRevTextTemplateValue( String revTextTemplateValue ) {
        // An empty string still adds rev_text to updates with an empty value bound, and
        // updateAndExecute then adds a hint to any failing update.
        this.revTextTemplateValue = revTextTemplateValue;
    }

        /**
         * Binds one update row and either queues it or runs it. The where values are appended to
         * updateValueList because the where clause follows the set clause in updateSql; this
         * changes the caller's list, so each row calls it once. It returns the updated row count
         * in single mode, and the incoming status in batch mode or when the update fails.
         */
        private int updateAndExecute( ErrorObject errorObject, boolean executeAsBatch, PreparedStatement psUpdate,
                                      List<DAOColValue> updateValueList, List<DAOColValue> whereValueList,
                                      int status ) throws ParseException,
            SQLException, DAOException, UnitConversionException {
        // Add values in where clause to the end of update value list
        updateValueList.addAll( whereValueList );

        DAOHelper.setValues( psUpdate, updateValueList, daoClass );

        if( log.isDebugEnabled() ) {
            SQLWriter.writeStatement( updateSql, updateValueList, daoClass );
        }

        int status1 = status;
        if( executeAsBatch ) {
            try {
                psUpdate.addBatch();
            } catch( RuntimeException e ) {
                log.warn( "Unexpected runtime problem. Warning: " + e.getMessage() );
                errorObject.addError( "Unexpected runtime problem. Warning: " + e.getMessage() );
            }
            } else {
            try {
                status1 = psUpdate.executeUpdate();
            } catch( SQLException e ) {
                String failingSQL = SQLWriter.generateSql( updateSql, updateValueList, daoClass );

                String extraErrorMessage = "";

                // The hint is added only when the generated SQL shows an empty rev_text and the
                // template value is the empty string; it points to the template by
                // sourceSystemConfigId.
                if( failingSQL.contains( "rev_text = ''" )
                        && this.revTextTemplateValue != null
                        && this.revTextTemplateValue.isEmpty() ){
                    extraErrorMessage  = "The revision text template value is needed in Maintain Template screen "
                        + "(For Template Code = [" + sourceSystemConfigId + "])\n";
                }

                log.debug( extraErrorMessage
                                   + "SQLException in ClassAdapter while running single update statement. SQL: "
                                   + failingSQL + ". Stacktrace will follow:", e );

                errorObject.addError( extraErrorMessage
                                          + "Error occured when running sql: " + failingSQL + " Error from system: "
                                          + e.getMessage() );
            }
        }
        status = status1;
        return status;
    }

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#updateClassData(java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public void updateClassData( final String className,
                                 final String attributeList,
                                 final String attributeValues,
                                 final String conditionList,
                                 final String conditionValues,
                                 final String operators ) throws ConfigurationException {
    }

    /**
     * Decides from the combined overwrite status and the row's record status whether the existing
     * row may be updated. P updates only P rows and needs no extra level. V updates P or V rows
     * and needs level 50, and A updates P, V or A rows and needs level 60. Example: status V with
     * a V row and level 40 is refused with an error. A null record status returns false without an
     * error; any other unmatched pair adds an error.
     */
    private boolean validateAccess( String overwriteStatus, String recordStatus, String accessLevel,
                                    ErrorObject errorObject ) {
        if( "P".equalsIgnoreCase( overwriteStatus ) && "P".equalsIgnoreCase( recordStatus ) ) {
            return true;
        } else if( "V".equalsIgnoreCase( overwriteStatus ) &&
                   ( "P".equalsIgnoreCase( recordStatus ) || "V".equalsIgnoreCase( recordStatus ) ) ) {
            // required access == VALIDATED
            if( Integer.parseInt( accessLevel ) < 50 ) {
                log.warn( "User " + userName + " is not allowed to update " +
                                "provisional data having only an accessLevel of " + accessLevel + "." );
                errorObject.addError( "User " + userName + " is not allowed to update " +
                                      "provisional data having only an accessLevel of " + accessLevel + "." );
                return false;
            }
            return true;
        } else if( "A".equalsIgnoreCase( overwriteStatus ) &&
                   ( "P".equalsIgnoreCase( recordStatus ) || "V".equalsIgnoreCase( recordStatus ) ||
                     "A".equalsIgnoreCase( recordStatus ) ) ) {
            // required access == APPROVED
            if( Integer.parseInt( accessLevel ) < 60 ) {
                log.warn( "User " + userName + " is not allowed to update " +
                                "approved data having only an accessLevel of " + accessLevel + "." );
                errorObject.addError( "User " + userName + " is not allowed to update " +
                                      "approved data having only an accessLevel of " + accessLevel + "." );
                return false;
            }
            return true;
        } else if( recordStatus== null ) {
            // it means entry not found - handle it as insert
            return false;
        }
        log.warn("User " + userName + " is not allowed to update row with record status " + recordStatus + ".");
        errorObject.addError( "User " + userName + " is not allowed to update " +
                              "row with record status " + recordStatus + "." );
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.ec.frmw.is.engine.adapter.I_ClassAdapter#isAvailable()
     */
    public boolean isAvailable() {
        return true;
    }
}
