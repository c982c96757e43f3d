/*
 * Streams an Excel-typed download that previews an interface file in one of three source formats.
 * init copies the interface code, source type, stored file name and number, and an uploaded stream
 * from the request map, so it must run before writeContent. writeContent takes its input from the
 * uploaded stream when no stored file name is given, or otherwise from the file_content blob that
 * getInputStreamFromBlob reads. It then passes that input and the output stream to PreviewExcel,
 * PreviewXML or PreviewText, chosen by source type. Caught failures are not rethrown; their
 * message is written as the response body instead.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.util.download.AbstractStreamingDownloadContent;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.AsposeException;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

/**
 *
 *         Class to handle interface download
 *
 */
public class PreviewInterfaceManager extends AbstractStreamingDownloadContent {

  private static final Logger log = Logger.getLogger(PreviewInterfaceManager.class.getName());

  private String interfaceCode;
  private String sourceType;

  private String blobFileName;
  
  private String blobFileNo;

  /**
   * Stream supplied under EC_uploadedInputStream; it is used only when BLOB_FILENAME is null or
   * empty.
   */
  private InputStream uploadedInputStream;

  
  
  /**
   * Loads the whole blob into memory and wraps it in a ByteArrayInputStream, so the result stays
   * readable after the connection is cleaned up in finally. If several rows match, the last
   * non-null blob wins. No match, or only null blobs, raises an SQLException that is rewrapped as
   * a ConfigurationException.
   */
  private InputStream getInputStreamFromBlob(String blobFileName,String blobFileNo) throws ConfigurationException {

    Connection conn = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    InputStream returnStream = null;

    try {
      conn = ConnectionFactory.getConnection();
      String bFileName = blobFileName;
      String sql = "SELECT file_content  FROM imp_source_interface_file "
          + "WHERE interface_code = ?  AND file_name = ? AND file_no = ? ";

      log.debug("Running sql=" + sql);
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, interfaceCode);
      pstmt.setString(2, bFileName);
      pstmt.setString(3, blobFileNo);
      rs = pstmt.executeQuery();
      byte[] inputBytes = null;

      while (rs.next()) {
        BLOB blob = (BLOB) rs.getBlob("FILE_CONTENT");
        if (blob != null) {
          log.debug("Reading number of bytes: " + blob.length());
          // Blob offsets start at 1, and the length is cast to int, so a single read is limited to
          // Integer.MAX_VALUE bytes.
          inputBytes = blob.getBytes(1, (int) blob.length());
        }
      }
      if (inputBytes == null) {
        throw new SQLException("No file content found for interface code " + interfaceCode + ".");
      }
      returnStream = new ByteArrayInputStream(inputBytes);
    } catch (SQLException e) {
      log.error(e, e);
      throw new ConfigurationException("SQLException. " + e.getMessage(), e);
    } catch (NamingException e) {
      log.error(e, e);
      throw new ConfigurationException("NamingException. " + e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(conn, pstmt, rs);
    }
    return returnStream;
  }

  public PreviewInterfaceManager() {
  }

  public String getContentDisposition() throws DownloadContentException {
    // Interface code INV01, for example, gives the header value attachment;
    // filename=INV01_preview.xls;.
    String fileName = TextResourceHelper.removeCRLF(interfaceCode) + "_preview.xls";

    return "attachment; filename=" + fileName + ";";
  }

  public String getContentType() throws DownloadContentException {
    return "application/vnd.ms-excel";
  }

  public InputStream getInputStream() throws DownloadContentException {
    // Returns null; the response body is produced only by writeContent.
    return null;
  }

  /**
   * Each key is read as-is and a missing key leaves its field null. A null source type later makes
   * writeContent write nothing.
   */
  public void init(Map aParams) throws DownloadContentException {
    log.debug("In PreviewInterfaceManager(...) >>");
    interfaceCode = (String) aParams.get("INTERFACE_CODE");
    sourceType = (String) aParams.get("SOURCE_TYPE");
    blobFileName = (String) aParams.get("BLOB_FILENAME");
    blobFileNo = (String) aParams.get("BLOB_FILENO");
    uploadedInputStream = (InputStream)aParams.get("EC_uploadedInputStream");
    
    log.debug("Interface Code: " + interfaceCode);
    log.debug("Source Type: " + sourceType);
    log.debug("Blob Filename: " + blobFileName);
    log.debug("Blob Fileno: " + blobFileNo);
  }

  /**
   * Writes a preview of the interface file, read from the stored blob or the uploaded stream.
   * 
   * @param os
   */
  public void writeContent(OutputStream os) throws DownloadContentException {

    String message = null;

    try {
      
      InputStream is = null;
      // A null or empty stored file name selects the uploaded stream, which may itself be null.
      if(blobFileName == null || "".equals(blobFileName)){
        is = uploadedInputStream;
      
      }else{
       
        is = getInputStreamFromBlob(blobFileName,blobFileNo);
      }
      
      // The source type is matched case-insensitively. Any other value writes neither a preview
      // nor an error message.
      if ("EXCEL".equalsIgnoreCase(sourceType)) {
        log.debug("Handle Excel format");
        PreviewExcel previewExcel = new PreviewExcel();
        previewExcel.processFile(interfaceCode, is, os);
      } else if ("XML".equalsIgnoreCase(sourceType)) {
        log.debug("Handle XML format");
        PreviewXML previewXml = new PreviewXML();
        previewXml.processFile(interfaceCode, is, os);
        
      } else if ("TEXT".equalsIgnoreCase(sourceType)) {
        log.debug("Handle TXT format");
        PreviewText previewTxt = new PreviewText();
        previewTxt.processFile(interfaceCode, is, os);
        
      }   
     

    } catch (IOException | SQLException | NamingException | AsposeException
        | ConfigurationException e) {
      log.error("Unable preview data. ", e);
      message = "Unable preview data. " + e.getMessage();
    }

    // This method writes the message and closes os only on failure; on success it leaves os
    // unclosed.
    if (message != null) {
      try {
        log.debug("Error Message: " + message);
        os.write(message.getBytes());
        os.close();
      } catch (IOException e) {
        log.error("IOException ", e);
      }
    }
  }

}
