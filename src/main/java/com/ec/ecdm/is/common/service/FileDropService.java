/*
 * Declares operations on dropped files: listing them, opening and closing their input streams,
 * marking them completed or failed, setting a named state with optional renaming, and reading a
 * file's owner.
 */
package com.ec.ecdm.is.common.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface FileDropService {

    public List<File> getDroppedFiles();

    public void completeFile(File dropFile) throws IOException;

    public void failFile(File dropFile) throws IOException;

    public InputStream getInputStream(File dropFile) throws IOException;

    public void closeInputStream(InputStream dropFileStream) throws IOException;

    public void setFileState(File dropFile, String state, boolean rename) throws IOException;

    public String getFileOwner(File dropFile);
}
