package com.ec.frmw.is.engine.data;

import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.model.impl.DataTransferObject;
import com.ec.frmw.is.engine.util.UtilityFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 
 * Utility class used to access the DTO storage. 
 *
 */
public class DTOStorageDAO {
	/**
	 * Returns a DTO from the DTO_ID given to this method. The function expects the 
	 * given Connection object to be up and running; it will not call activate itself. 
	 * 
	 * Will throw an IllegalStateException if the DTO is not found. Marks the DTO as RETRIEVED. 
	 * 
	 * @param conn Connection to for instance IS_CONFIG
	 * @param dtoID unique id for the dto to be read.
	 */
	public static I_DataTransferObject getDTO(Connection conn, String dtoID) throws ConfigurationException{
		Logger log = Logger.getLogger(DTOStorageDAO.class);
		I_DataTransferObject dto = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ObjectInputStream ois = null;
		log.debug("Trying to write DTO to TRANS_DTO_STORAGE");
		try {
			// The caller owns conn. Only the statements and the result set are closed in this
			// method.
			pstmt = conn.prepareStatement("SELECT DTO FROM TRANS_DTO_STORAGE WHERE DTO_ID = ?");
			pstmt.setString(1,dtoID);
			rs = pstmt.executeQuery();
			
			// No row gives an unchecked IllegalStateException, which is not wrapped in
			// ConfigurationException.
			if(!rs.next()){
				throw new IllegalStateException("Did not find any DTO's with id " + dtoID +" in table TRANS_DTO_STORAGE");
			}
			
			byte[] st = rs.getBytes(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(st);
			ois = new ObjectInputStream(bin);
			// The stored bytes must deserialize to DataTransferObject itself. Any other class
			// throws ClassCastException, which is not caught here.
			dto = (DataTransferObject) ois.readObject();
			if(dto == null){
				throw new IllegalStateException("Did not find any DTO's with id" + dtoID +" in table TRANS_DTO_STORAGE");
			}
			//I am done with the resultset.
			rs.close();
			pstmt.close();
			// The row is marked RETRIEVED only after a successful deserialization. Whether the
			// update is committed depends on the caller's connection and its auto-commit setting.
			pstmt = conn.prepareStatement("update TRANS_DTO_STORAGE set STATUS = 'RETRIEVED' where DTO_ID = ?");
			pstmt.setString(1, dtoID);
			pstmt.execute();
			
		} catch (SQLException e) {	
			throw new ConfigurationException("SQL failed when reading DTO from table: ",e);
		} catch (IOException e) {
			throw new ConfigurationException("IOException while reading DTO from table: ",e);
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("ClassNotFoundExceptino while reading DTO from table: ",e);
		} finally{
			try{
				if(ois != null){
					ois.close();
				}
			} catch (IOException e) {
				log.warn("Caught IOException while closing ObjectInputStream",e);
			}
			// A null connection is passed so that the caller's connection stays open.
			UtilityFactory.cleanUp(null, pstmt, rs);
		}
		return dto;
	}
	
	/**
	 * Writes a DTO with the DTO_ID given to this method to the DTO storage. The function expects the 
	 * given Connection object to be up and running; it will not call activate itself. 
	 * 
	 * @param dto the DTO to be written.
	 * @param conn Connection to for instance IS_CONFIG
	 * @param dtoID unique id for the dto to be created/written.
	 */
	public static void insertDTO(I_DataTransferObject dto,Connection conn,String dtoID) throws ConfigurationException{
		Logger log = Logger.getLogger(DTOStorageDAO.class);
		PreparedStatement ps=null;
		ObjectOutputStream oos = null;
		log.debug("Trying to write DTO to TRANS_DTO_STORAGE");
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bout);
			oos.writeObject(dto);
			oos.flush(); // Invoking ObjectOutputStream.flush causes it to first serialize its contents to its underlying ByteArrayOutputStream.
			byte[] dtoAsBytes =  bout.toByteArray(); // Returns a copy of the contents of this byte array (now including those serialized by flush()).
			
			// New rows always start with status NEW. getDTO later moves them to RETRIEVED, and
			// updateDTOStatus can set any other string.
			ps = conn.prepareStatement("INSERT INTO TRANS_DTO_STORAGE (DTO_ID,DTO,STATUS) VALUES(?,?,?)");
			ByteArrayInputStream bais = new ByteArrayInputStream(dtoAsBytes);
			ps.setString(1, dtoID);
			// The serialized bytes are bound as a stream with their exact length. For example, a
			// DTO serializing to 2048 bytes is sent as 2048 bytes.
			ps.setBinaryStream(2, bais, dtoAsBytes.length);
			ps.setString(3,"NEW");
			ps.executeUpdate();
			log.info("DTO with ID "+ dtoID +" successfully written to the database containing " + dto.getSampleSize() +" samples.");
		} catch (SQLException e) {
			throw new ConfigurationException("SQL failed when writing DTO to table: ",e);
		} catch (IOException e) {
			throw new ConfigurationException("IOException while writing DTO to table: ",e);
		} finally {
			try{
				if(oos != null){
					oos.close();
				}
			} catch (IOException e) {
				log.warn("Caught IOException while closing ObjectInputStream",e);
			}
			// Only the statement is closed. The connection stays with the caller.
			UtilityFactory.cleanUp(null,ps,null);
		}

	}
	
	/**
	 * Removes a DTO from the DTO storage table. Will return true if the DTO was successfully deleted, otherwise
	 * it returns false (no dto found with the giveen id). A SQLEXception is thrown wrapped in a ConfigurationException 
	 * if anything otherwise fails.
	 * 
	 * @param conn Connection to for instance IS_CONFIG
	 * @param dtoID unique id for the dto to be deleted.
	 * @return boolean true if one record was successfully deleted from dto storage.
	 * @exception ConfigurationException thrown if SQLException was caugh.
	 */
	public static boolean removeDTO(Connection conn, String dtoID)  throws ConfigurationException {
		Logger log = Logger.getLogger(DTOStorageDAO.class);
		PreparedStatement pstmt = null;
		log.debug("Trying to DTO with ID: " + dtoID + " from TRANS_DTO_STORAGE. ");
		try {
			pstmt = conn.prepareStatement("DELETE FROM TRANS_DTO_STORAGE WHERE DTO_ID = ?");
			pstmt.setString(1,dtoID);
			int records = pstmt.executeUpdate();
			// Any non-zero count returns true, including when more than one row shared the id.
			if(records != 0){
				return true;
			} else {
				log.warn("Did not find any dto with dtoID " +dtoID+ " when trying to delete it.");
				return false;
			}
		} catch (SQLException e) {	
			throw new ConfigurationException("SQL failed when deleting DTO from table: ",e);
		} finally{
			UtilityFactory.cleanUp(null, pstmt, null);
		}
	}
	
	/**
	 * Updates a status of a DTO in the DTO storage table. Will return true if the DTO was successfully updated, otherwise
	 * it returns false (no dto found with the giveen id). A SQLEXception is thrown wrapped in a ConfigurationException 
	 * if anything otherwise fails.
	 * 
	 * @param conn Connection to for instance IS_CONFIG
	 * @param dtoID unique id for the dto to be updated.
	 * @param status String the new status of the DTO, will not check that this string is valid, you must allo make that you known what you are inserting.
	 * @return boolean true if a record was successfully updated in dto storage.
	 * @exception ConfigurationException thrown if SQLException was caugh.
	 */
	public static boolean updateDTOStatus(Connection conn, String dtoID,String status)  throws ConfigurationException {
		Logger log = Logger.getLogger(DTOStorageDAO.class);
		PreparedStatement pstmt = null;
		log.debug("Trying to DTO with ID: " + dtoID + " from TRANS_DTO_STORAGE. ");
		try {
			pstmt = conn.prepareStatement("UPDATE TRANS_DTO_STORAGE SET STATUS = ? WHERE DTO_ID = ?");
			pstmt.setString(1,status);
			pstmt.setString(2,dtoID);
			int records = pstmt.executeUpdate();
			// Returns true when at least one row changed. The status text is stored as given, with
			// no check.
			if(records != 0){
				return true;
			} else {
				log.warn("Did not manage to set status to " + status + " on dto with DTO_ID "+dtoID);
				return false;
			}
		} catch (SQLException e) {	
			throw new ConfigurationException("SQL failed when deleting DTO from table: ",e);
		} finally{
			UtilityFactory.cleanUp(null, pstmt, null);
		}
	}

}
