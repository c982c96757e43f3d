/*
 * Streams a stored attachment from the database as an Excel download. init takes FILE_NO and
 * FILE_NAME from the parameter map, getContentDisposition puts the file name into the header, and
 * writeContent loads the matching blob through load and writes it, or writes a fixed notice when
 * nothing is stored. init has to run before writeContent and getContentDisposition, since both
 * read the fields it sets.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.util.download.AbstractStreamingDownloadContent;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

// CHECKSTYLE:OFF Don't check this file
public class PreviewAdditionalFile extends AbstractStreamingDownloadContent{
    private  Logger log = Logger.getLogger(PreviewAdditionalFile.class);

    /**
     * Set by init; null when the map has no such entry.
     */
    private String fileNo;
    private String fileName;

    public void init(Map parameterMap) throws DownloadContentException {
        
        this.fileNo=(String)parameterMap.get("FILE_NO");
        this.fileName = (String) parameterMap.get("FILE_NAME");

        log.debug("FileNo: " + fileNo);
        log.debug("FileName: " + fileName);

    }

    /**
     * {@inheritDoc}
     */
    public String getContentType() throws DownloadContentException {
        return "application/vnd.ms-excel";
    }

    /**
     * {@inheritDoc}
     */
    public String getContentDisposition() throws DownloadContentException {
        return "attachment; filename=" + 
               TextResourceHelper.removeCRLF(fileName) + ";";
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getInputStream() throws DownloadContentException {
        // don't pass on the content of the attachment
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void writeContent(OutputStream out) throws DownloadContentException {
        // IOException, SQLException and NamingException are each wrapped in a
        // DownloadContentException with the same message, keeping the original as cause.
        try {
            write(out, this.fileNo, this.fileName);
        } catch (IOException e) {
            throw new DownloadContentException("Error while writing file content to output.", e);
        } catch (SQLException e) {
            throw new DownloadContentException("Error while writing file content to output.", e);
        } catch (NamingException e) {
            throw new DownloadContentException("Error while writing file content to output.", e);
        }
    }
   
    private void write(OutputStream os, String fileNo, String fileName) throws IOException, SQLException, NamingException{
        byte[] b = load(fileNo, fileName);
        // A missing row, a null blob and an empty blob all yield the notice text instead, encoded
        // with the platform default charset; the stream is flushed but left open for the caller.
        if (b == null || b.length == 0){
            b = "No file has been uploaded to EC yet.".getBytes();
        }
        os.write(b);
        os.flush();
    }

    public byte[] load(String fileNo, String fileName) throws IOException, SQLException, NamingException{
        log.debug(">> PreviewAdditionalFile.load()");
        // Matches on both file name and parent file number; only the first returned row is read,
        // and its whole blob is loaded into memory.
        String sql = "SELECT file_content FROM imp_source_interface_atcm WHERE file_name=? AND parent_file_no=?";
        byte[] b = null;
        // try-with-resources closes the result set, statement and connection in that order,
        // including when the query or the read throws.
        try (Connection conn = ConnectionFactory.getConnection()){
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, fileName);
                stmt.setString(2, fileNo);

                log.debug("Running sql=" + sql);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()){
                        Blob contentBlob = rs.getBlob(1);
                        if (contentBlob != null){
                            b = IOUtils.toByteArray(contentBlob.getBinaryStream());
                        }                
                    }
                }
            }
        }
        return b;
    }
}
// CHECKSTYLE:ON
