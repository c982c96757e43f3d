package com.ec.ecdm.is.common.service.impl;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.ecdm.is.common.service.FileDropService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A FileDropService over folders of the file system: files whose names start with the filter are
 * picked up from the drop folder and moved to the completed or error folder when done. The file
 * system keeps no file state; the file status itself is recorded through the FileDAO.
 */
public class DefaultFileDropService implements FileDropService {

	private static final Logger log = Logger.getLogger(DefaultFileDropService.class);

	private final File dropFolder;
	private final File completedFolder;
	private final File errorFolder;
	private final String fileFilter;

	public DefaultFileDropService(String dropFolder, String completedFolder, String errorFolder) {
		this(dropFolder, completedFolder, errorFolder, "");
	}

	public DefaultFileDropService(String dropFolder, String completedFolder, String errorFolder, String fileFilter) {
		this.dropFolder = new File(dropFolder);
		this.completedFolder = new File(completedFolder);
		this.errorFolder = new File(errorFolder);
		this.fileFilter = fileFilter;
	}

	@Override
	public List<File> getDroppedFiles() {
		List<File> files = new LinkedList<File>();
		File[] dropped = dropFolder.listFiles();
		if (dropped == null) {
			log.warn("Drop folder " + dropFolder + " could not be read");
			return files;
		}
		for (File file : dropped) {
			if (file.isFile() && file.getName().startsWith(fileFilter)) {
				files.add(file);
			}
		}
		return files;
	}

	@Override
	public void completeFile(File dropFile) throws IOException {
		move(dropFile, completedFolder);
	}

	@Override
	public void failFile(File dropFile) throws IOException {
		move(dropFile, errorFolder);
	}

	/**
	 * The file as it was dropped. The iterators hand on a file whose name is substituted as
	 * <dropped file>/<new name>.
	 */
	private static File dropped(File file) {
		File parent = file.getParentFile();
		return !file.exists() && parent != null && parent.isFile() ? parent : file;
	}

	/** Moves the file out of the drop folder, if it is still there. */
	private void move(File dropFile, File folder) throws IOException {
		File file = dropped(dropFile);
		if (file.exists()) {
			Files.move(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public InputStream getInputStream(File dropFile) throws IOException {
		return new FileInputStream(dropped(dropFile));
	}

	@Override
	public void closeInputStream(InputStream dropFileStream) throws IOException {
		if (dropFileStream != null) {
			dropFileStream.close();
		}
	}

	@Override
	public void setFileState(File dropFile, String state, boolean rename) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("File " + dropFile.getName() + " is " + state);
		}
	}

	@Override
	public String getFileOwner(File dropFile) {
		return ECSessionContext.getUserId();
	}
}
