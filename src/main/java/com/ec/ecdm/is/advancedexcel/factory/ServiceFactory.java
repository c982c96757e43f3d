/*
 * Builds file-drop services for import files: a database-backed one, a folder-based one delegated
 * to ECServiceFactory, and an FTP one. The FTP path connects with connectFTP and lists the drop
 * folder. It orders that listing by the interface's import_sorting value read from
 * imp_source_interface. Each matching file goes into the database through insertFileToDB, and the
 * method then returns a database file-drop service for the same interface and filter. Files are
 * renamed on the server as they are handled, so later runs skip them through isHandledName.
 */
package com.ec.ecdm.is.advancedexcel.factory;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.DefaultFileDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.dao.FileDAO;
import com.ec.ecdm.is.advancedexcel.sourcemapping.service.DatabaseFileDropService;
import com.ec.ecdm.is.advancedexcel.staging.service.StagingGroupService;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.ecdm.is.advancedexcel.validation.service.ConfigValidationService;
import com.ec.ecdm.is.advancedexcel.validation.service.DefaultValidationService;
import com.ec.ecdm.is.common.service.ECServiceFactory;
import com.ec.ecdm.is.common.service.FileDropService;
import com.ec.frmw.is.dc.core.exception.DAOException;
import com.ec.frmw.is.dc.core.exception.ECISException;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ServiceFactory {

	private static Logger log = Logger.getLogger(ServiceFactory.class);
	
	/**
	 * Returns a new service for the interface and filter with a fresh file DAO injected;
	 * getFtpFileDropService ends with the same wiring.
	 */
	public static FileDropService getDatabaseFileDropService (String interfaceCode, String fileFilter) {

		DatabaseFileDropService dropService = new DatabaseFileDropService(interfaceCode, fileFilter);
		// The cast succeeds because DAOFactory.getFileDAO builds a DefaultFileDAO; if that factory
		// returned another FileDAO class, this would throw ClassCastException.
		FileDAO fileDAO = (DefaultFileDAO) DAOFactory.getFileDAO();		

		dropService.setFileDAO(fileDAO);
		return dropService;
	}
	
	public static FileDropService getFileDropService (String dropFolder, String completedFolder, String errorFolder, String fileFilterString) {
		return ECServiceFactory.getFileDropService(dropFolder, completedFolder, errorFolder, fileFilterString);
	}
	
	/**
	* Return FTP FileDropService which read ftp files from input ftp folder and  insert them into database, then calling database fileDropService
	* @param ftpServerName FTP server name
	* @param ftpusername FTP username to access FTP server
	* @param ftppassword FTP password to access FTP server
	* @param ftpport FTP port to access FTP server
	* @param dropFolder FTP directory to read the files from
	* @param fileFilterString File filter pattern
	* @param interfaceCode Interface code to which import file is configured
	* @param ftpremoveFile boolean value to remove ftp input file
	* @return FileDropService instance
	* @throws ECISException
	*/
	public static FileDropService getFtpFileDropService (String ftpServerName, String ftpusername, String ftppassword, int ftpport,String dropFolder,String fileFilterString, String interfaceCode,  boolean ftpremoveFile ) throws ECISException {
		// Counts the files inserted during this call; a count of zero after the loop becomes an
		// ECISException.
		int p = 0;
		FileDAO fileDAO = (DefaultFileDAO) DAOFactory.getFileDAO();
		FileTransferClient ftp = null;
		try {
			// connectFTP either returns a connected client or throws ECISException; in that case
			// ftp stays null and the finally block skips disconnecting.
			ftp = connectFTP(ftpServerName, ftpusername, ftppassword, ftpport);
			ftp.changeDirectory(dropFolder);
			FTPFile[] ftpFiles = ftp.directoryList();
			// get import_sorting option
			String importSorting = getImportSorting(interfaceCode);
			if ("FILE_NAME".equals(importSorting)){
				ftpFiles = sortByName(ftpFiles);
			}else if("CREATED_DATE".equals(importSorting)){
				ftpFiles = sortByAscendingDate(ftpFiles);
			}else{
				ftpFiles = sortByName(ftpFiles);
			}
			
			// A null filter becomes the empty string; indexOf("") returns 0, so every name then
			// passes the filter.
			if(fileFilterString == null || "".equals(fileFilterString))
				fileFilterString = "";
		
	
			for (int i = 0; i < ftpFiles.length; i++) {
				FTPFile file = ftpFiles[i];
			
				// Plain substring match, not a glob: filter ".csv" accepts both "a.csv" and
				// "a.csv.bak". Names already renamed as processing, completed or error are
				// skipped.
				if (file.getName().indexOf(fileFilterString) != -1 && !isHandledName(file.getName())){
					// An insert failure throws and stops the loop, so earlier files in the sorted
					// order remain inserted and renamed.
					insertFileToDB(ftp, file.getName(), interfaceCode, ftpremoveFile);
					p++;
				}
			}
			// An empty folder, no matching names, or only already-handled names all end here.
			if(p == 0){
				if(log.isDebugEnabled()) log.debug("Can't find any files by fileFilter:" + fileFilterString);
				String errorMessage = "Can't find any files by fileFilter:" + fileFilterString;
				throw new ECISException(errorMessage);
			}
		}catch(ParseException pe){
			if(log.isDebugEnabled()) log.debug("Failed during accessing files on remote server!");
			String errorMessage = "Failed during accessing files on remote server!";
			throw new ECISException(errorMessage);
		}catch(IOException ie){
			if(log.isDebugEnabled()) log.debug("Failed during IO!");
			String errorMessage = "Failed during IO!";
			throw new ECISException(errorMessage);
		}catch(FTPException fe){
			if(log.isDebugEnabled()) log.debug("Failed during finding drop folder!");
			String errorMessage = "Failed during finding drop folder!";
			throw new ECISException(errorMessage);
		}finally{
			if(ftp != null){
				try{
					ftp.disconnect();
				}catch(FTPException fde){
					if(log.isDebugEnabled()) log.debug("Failed during disconnecting from FTP server!");
				}catch(IOException ide){
					if(log.isDebugEnabled()) log.debug("Failed during disconnecting from FTP server!");
				}
			}
		}
		p =0;
        // Built with the normalised filter, which is the empty string when none was given.
        DatabaseFileDropService dropService = new DatabaseFileDropService(interfaceCode, fileFilterString);
        dropService.setFileDAO(fileDAO);
        return dropService;
    }
	/**
	 * String.matches needs the whole name to match. The rename suffixes from insertFileToDB fit
	 * it: "a.csvprocessing.45" (no dot before "processing"), "a.csv.completed.46" and
	 * "a.csv.error.47" all match, while "a.csv" does not.
	 */
	private static boolean isHandledName(String name){
		return name.matches(".*(processing|\\.completed|\\.error)\\.\\d+");
	}
	/**
	* Connecting to FTP with input parameters
	* @param ftpServerName FTP server name
	* @param ftpusername FTP username to access FTP server
	* @param ftppassword FTP password to access FTP server
	* @param ftpport FTP port to access FTP server
	* @return FTP connection from FileTransferClient
	* @throws ECISException
	*/
	private static FileTransferClient connectFTP(String ftpServerName, String ftpusername, String ftppassword, int ftpport) throws ECISException{
	    FileTransferClient ftp = new FileTransferClient();
	    try{
            ftp.setRemoteHost(ftpServerName);
            ftp.setUserName(ftpusername);
	        ftp.setPassword(ftppassword);
	        // A zero or negative port leaves the client's default port in place.
	        if(ftpport > 0) ftp.setRemotePort(ftpport);
	        ftp.connect();
	    }catch(FTPException fe){
	    	if(log.isDebugEnabled()) log.debug("Wrong username or password to login FTP server!");
	    	String errorMessage = "Wrong username or password to login FTP server!";
	    	throw new ECISException(errorMessage);
	    }catch(IOException ie){
	    	if(log.isDebugEnabled()) log.debug("IO Exception during connecting to FTP server!");
	    	String errorMessage = "IO Exception during connecting to FTP server!";
	    	throw new ECISException(errorMessage);
	    }
	    return ftp;
	}
	
	/**
	* Downloads the FTP file into the database, renaming it on the server while processing
	* @param ftp FTP connection
	* @param filename FTP file name
	* @param interfaceCode Interface code to which import file is configured
	* @param ftpremoveFile boolean value to remove ftp input file
	* @throws ECISException
	*/
	private static void insertFileToDB(FileTransferClient ftp, String filename, String interfaceCode, boolean ftpremoveFile) throws ECISException{
		// A new DAO is created for each file, so no DAO instance is shared across files.
		FileDAO fileDAO = (DefaultFileDAO) DAOFactory.getFileDAO();
		InputStream inputStream = null;
		String processingname = null;
		try{
			// Renaming before downloading marks the file as taken, e.g. "a.csv" becomes
			// "a.csvprocessing.123", which isHandledName then excludes from later listings.
			processingname = filename + "processing." + System.currentTimeMillis();
			ftp.rename(filename, processingname);
			inputStream = ftp.downloadStream(processingname);
			// The DAO receives the original file name, not the temporary processing name.
			fileDAO.insertFile(inputStream, filename, interfaceCode, true);
			// Closed before the rename, and nulled so the finally block does not close it a second
			// time.
			inputStream.close();
			inputStream = null;
			// For example "a.csv.completed.456"; with ftpremoveFile set, the completed file is
			// then deleted from the server.
			String completedname = filename + ".completed." + System.currentTimeMillis();
			ftp.rename(processingname, completedname);
			if (ftpremoveFile)
				ftp.deleteFile(completedname);
		}catch(FTPException fe){
			if(log.isDebugEnabled()) log.debug("Failed during find file: "+filename );
			String errorMessage = "Failed during find file: "+filename ;
			throw new ECISException(errorMessage);
		}catch(DAOException dae){
			if(log.isDebugEnabled()) log.debug("Failed during inserting" + filename + "into database!");
			String errorname = filename + ".error." +System.currentTimeMillis();
			String errorMessage = "Failed during inserting" + filename + "into database!" ;
			try{
				ftp.rename(processingname, errorname);
			}catch(FTPException fee){
				if(log.isDebugEnabled()) log.debug("Failed during renaming the file: " + filename );
				String nameerrorMessage = "Failed during renaming the file: " + filename ;
				throw new ECISException(nameerrorMessage);
			}catch(IOException tee){
				if(log.isDebugEnabled()) log.debug("Failed during renaming the file for IO reason: " + filename );
				String nameerrorMessage = "Failed during renaming the file for IO reason: " + filename ;
				throw new ECISException(nameerrorMessage);
			}
			throw new ECISException(errorMessage);

		}catch(IOException e){
			if(log.isDebugEnabled()) log.debug("Failed during IO: " + filename );
			String errorMessage = "Failed during IO: " + filename ;
			throw new ECISException(errorMessage);
		}finally{
			// The stream is still open here only when an exception occurred before the explicit
			// close.
			if(inputStream != null){
				try{
					inputStream.close();
				}catch(IOException ce){
					if(log.isDebugEnabled()) log.debug("Failed during closing stream: " + filename );
				}
			}
		}
	}
	
	/**
	 * Each call returns a new instance.
	 */
	public static StagingGroupService getStagingGroupService()
	{
		return new StagingGroupService();
	}
	public static ConfigValidationService getValidationService(){
			return new DefaultValidationService();
	}
	
	/**
	* Get import sorting type  from imp_source_interface
	* @param interfaceCode
	* @return importSorting
	*/
	private static String getImportSorting(String interfaceCode) {
		log.debug("Retrieves the sorting type");
		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement stmt = null;
		java.sql.Connection con = null;
		String importSorting = null;
	
		try {
			con = ConnectionFactory.getConnection();
			String sql = "SELECT NVL(isi.import_sorting, 'FILE_NAME') IMPORT_SORTING "
						+ "FROM imp_source_interface isi "
						+ "WHERE isi.interface_code= ? ";
			
			log.debug("Running sql=" + sql);
			stmt = con.prepareStatement(sql);
			stmt.setString(1, interfaceCode);
			
			rs = stmt.executeQuery();
		 	while (rs.next()) {
		 		importSorting = rs.getString("IMPORT_SORTING");
		 	}				
		 	
		} catch (java.sql.SQLException e) {
			String errorMessage = "Could not connect or retrieve data from database.";
        	String recommendation = "Check that the EC application / database is installed correctly.";			
			SolutionLogger.error(log,errorMessage,recommendation,e);
			throw new IllegalStateException(errorMessage, e);
		} catch (NamingException e) {
			String errorMessage = "Could not connect or retrieve data from database.";
        	String recommendation = "Check that the EC application / database is installed correctly.";			
			SolutionLogger.error(log,errorMessage,recommendation,e);
			throw new IllegalStateException(errorMessage, e); 
		} finally {
			ConnectionFactory.cleanUp(con,stmt,rs);
		}
		
		return importSorting;
	
	}

	/**
	 * Sorts the given array in place, oldest lastModified first, and returns the same array;
	 * Arrays.sort on objects is stable, so equal times keep their listing order.
	 */
	private static FTPFile[] sortByAscendingDate(FTPFile[] files){
		Arrays.sort(files, new Comparator(){
			public int compare(Object o1, Object o2) {
				FTPFile f1 = (FTPFile)o1;
				FTPFile f2 = (FTPFile)o2;
				return (new Long(f1.lastModified().getTime()).compareTo(new Long(f2.lastModified().getTime())));
			}
		});
		return files;
	}
	/**
	 * Case-insensitive, so "a.csv", "B.csv" and "c.csv" stay in that order. The array is sorted in
	 * place and returned.
	 */
	private static FTPFile[] sortByName(FTPFile[] files){
		Arrays.sort(files, new Comparator(){
			public int compare(Object o1, Object o2) {				
				FTPFile f1 = (FTPFile)o1;
				FTPFile f2 = (FTPFile)o2;		
				return  f1.getName().compareToIgnoreCase(f2.getName());			
			}
		});
		return files;
	}

}
