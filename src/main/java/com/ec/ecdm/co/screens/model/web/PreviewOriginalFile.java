/*
 * Streams the stored original interface file as a download. init reads the interface code and file
 * name from the request map. writeContent then calls write, which uses load to query
 * imp_source_interface_file for matching file_content blobs and copy them into a byte array. A
 * null or empty result is replaced by a fixed text message, and the bytes are written, flushed and
 * the stream closed. Checked failures are logged and rethrown as DownloadContentException.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.util.download.AbstractStreamingDownloadContent;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

/**
 * This class downloads the original file
 * 
 */
public class PreviewOriginalFile extends AbstractStreamingDownloadContent {

  private Logger log = Logger.getLogger(PreviewOriginalFile.class.getName());
  private String interfaceCode = null;
  private String filename = null;

  /**
   * Closes os after writing, so nothing can be written to it afterwards.
   */
  private void write(OutputStream os, String interfaceCode, String filename) throws IOException,
      SQLException, NamingException {
    byte[] content = null;

    content = load(interfaceCode, filename);
    if (content == null || content.length == 0) {
      content = "No file has been downloaded into EC yet.".getBytes();
    }
    os.write(content);
    os.flush();
    os.close();
  }

  /**
   * No file number is matched here, so several rows can match; each row's blob is copied in turn,
   * and the last row overwrites result. A row with a null blob sets result to null. Returns null
   * when no row matches.
   */
  public byte[] load(String interfaceCode, String fileName) throws RemoteException, IOException,
      SQLException, NamingException {
    log.debug(">> PreviewOriginalFile.load()");
    Connection conn = null;
    InputStream is = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;

    byte[] result = null;

    try {
      conn = ConnectionFactory.getConnection();
      String sql =
          "SELECT file_content FROM imp_source_interface_file "
              + "WHERE interface_code=? AND file_name=?";

      stmt = conn.prepareStatement(sql);
      stmt.setString(1, interfaceCode);
      stmt.setString(2, fileName);
      log.debug("Running sql=" + sql);
      rs = stmt.executeQuery();

      while (rs.next()) {
        BLOB blob = (BLOB) rs.getBlob(1);
        if (blob != null) {

          is = blob.getBinaryStream();

        }
        try {
          result = copyInputstreamToByteArray(is);
        } finally {
          // Closing and clearing happen in finally, so each row's stream is released even if the
          // copy fails. Clearing also stops a later null-blob row from reusing the previous
          // stream.
          if (is != null) {
            is.close();
            is = null;
          }
        }
      }

    } finally {
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
    return result;

  }

  /**
   * Reads in 4096-byte chunks until read returns -1. A null input returns null rather than an
   * empty array.
   */
  private byte[] copyInputstreamToByteArray(InputStream is) throws IOException {
    byte[] result = null;

    if (is == null)
      return null;

    byte[] buffer = new byte[4096];
    int bufferLen = 0;
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    while ((bufferLen = is.read(buffer)) >= 0) {
      bao.write(buffer, 0, bufferLen);
    }
    result = bao.toByteArray();

    bao.close();
    return result;

  }

  public String getContentDisposition() throws DownloadContentException {
    // strip line breaks so the request parameter cannot inject response headers
    String safeName = filename != null ? TextResourceHelper.removeCRLF(filename) : null;
    // A null filename yields the literal text filename=null;.
    return "attachment; filename=" + safeName + ";";
  }

  public String getContentType() throws DownloadContentException {
    // The Excel content type is returned whatever format the stored file has.
    return "application/vnd.ms-excel";
  }

  public InputStream getInputStream() throws DownloadContentException {
    return null;
  }

  /**
   * All three checked failures are logged and wrapped the same way, so callers see only
   * DownloadContentException.
   */
  public void writeContent(OutputStream out) throws DownloadContentException {
    try {
      write(out, interfaceCode, filename);
    } catch (IOException e) {
      log.error("Error in writeContent " + e.getLocalizedMessage(), e);
      throw new DownloadContentException("Error in writeContent " + e.getLocalizedMessage(), e);
    } catch (SQLException e) {
      log.error("Error in writeContent " + e.getLocalizedMessage(), e);
      throw new DownloadContentException("Error in writeContent " + e.getLocalizedMessage(), e);
    } catch (NamingException e) {
      log.error("Error in writeContent " + e.getLocalizedMessage(), e);
      throw new DownloadContentException("Error in writeContent " + e.getLocalizedMessage(), e);
    }
  }

  @SuppressWarnings("rawtypes")
  public void init(Map paramMap) throws DownloadContentException {
    // A missing key leaves its field null, and load then binds that null as a query parameter.
    interfaceCode = (String) paramMap.get("INTERFACE_CODE");
    log.debug("Interface Code: " + interfaceCode);
    filename = (String) paramMap.get("FILE_NAME");
    log.debug("Filename: " + filename);
  }
}
