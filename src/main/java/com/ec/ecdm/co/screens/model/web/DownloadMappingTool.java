/*
 * Serves a file download: the constructor checks the FILENAME request parameter, sets attachment
 * headers for an Excel content type, and then calls write. write fetches the file over HTTP from a
 * fixed folder on the web server and copies its bytes into the response. Headers must be set
 * before write runs, because write takes and closes the response output stream.
 */
package com.ec.ecdm.co.screens.model.web;

import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.view.web.ViewEventException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Handles the request for a download of a template.
 * <p>
 */
public class DownloadMappingTool{

  private Logger log = Logger.getLogger(DownloadMappingTool.class.getName());

  public DownloadMappingTool(
      ServletContext context,
      HttpServletRequest request,
      HttpServletResponse response,
      Writer out) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, ViewEventException, DocumentException, TransformerException, TransformerException{
    String contentType = null;
    String filename = request.getParameter("FILENAME");
    log.debug("Filename: " + filename);
    // A missing name throws an IOException with no message and an invalid one throws with a
    // message; in both cases nothing is written to the response.
    if(filename == null){
      log.error("Filename not specified in the xml!");
      throw new IOException();
    }else if(!isValidFilename(filename)){
      log.error("Invalid filename: " + filename);
      throw new IOException("Invalid filename");
    }else{
      // Set the response content type
      contentType = "application/vnd.ms-excel";
      // The name goes into the header unchanged, so rejecting CR and LF in isValidFilename keeps
      // it on one header line.
      response.setHeader("Content-Disposition", "attachment; filename=" + filename + " ;");
      response.addHeader("Content-Type", contentType);
      response.setHeader("Pragma", "");
      response.setHeader("Expires", "");
      response.setHeader("Cache-Control", "");

      write(response, filename);
    }
  }

  private void write(HttpServletResponse response, String filename) throws IOException{

    byte[] content = null;
    OutputStream os = response.getOutputStream();

    // The raw, undecoded name is appended to the base, e.g. "a.xls" becomes base +
    // "/com.ec.ecdm.co.screens/a.xls".
    String URLName = WebServerHelper.getWebServerURL() + "/com.ec.ecdm.co.screens/" + filename;

    try{
      URL propURL = new URL(URLName);
      InputStream is = propURL.openStream();
      try{
        content = copyInputstreamToByteArray(is);
        // The length is known only because the whole file is buffered in memory first.
        response.setContentLength(content.length);
        os.write(content);
        os.flush();
      }finally{
        is.close();
      }
    }finally{
      // The outer finally closes the response stream even if opening the URL throws.
      os.close();
    }

  }

  private boolean isValidFilename(String filename) throws IOException{
    // Checked before decoding and again after, since an escape such as %0A only turns into a
    // newline once decoded.
    if(filename.indexOf('\r') >= 0 || filename.indexOf('\n') >= 0){
      return false;
    }
    String decoded;
    try{
      decoded = URLDecoder.decode(filename, "UTF-8");
    }catch(IllegalArgumentException e){
      // Malformed escapes such as "%zz" make URLDecoder throw, and such names are rejected.
      return false;
    }
    // Backslashes become slashes, so "..\\x" splits the same way as "../x".
    String normalized = decoded.replace('\\', '/');
    if(normalized.startsWith("/") || normalized.indexOf('\r') >= 0 || normalized.indexOf('\n') >= 0){
      return false;
    }
    for(String segment : normalized.split("/")){
      // For example "a/%2E%2E/b" decodes to "a/../b", and its ".." segment fails the check; trim
      // also catches " .. ".
      if("..".equals(segment.trim())){
        return false;
      }
    }
    return true;
  }

  private byte[] copyInputstreamToByteArray(InputStream is) throws IOException{

    byte[] result = null;
    if(is == null)
      return null;
    byte[] buffer = new byte[4096];
    int bufferLen = 0;
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    // read returns -1 at end of stream, and 4096-byte chunks are appended until then.
    while((bufferLen = is.read(buffer)) >= 0){
      bao.write(buffer, 0, bufferLen);
    }

    result = bao.toByteArray();
    bao.close();
    return result;
  }
}
