package com.ec.ecdm.is.advancedexcel.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Unzips a zip file saved from a mail into the drop folder it lies in. Each file of the zip lands
 * under its own name, without the zip's folders.
 */
public class PullMailZipFileManager {

	private static Logger log = Logger.getLogger(PullMailZipFileManager.class);

	public void unzipFile(String dropFolder, String zipFileName) throws IOException {
		File folder = new File(dropFolder);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder, zipFileName)))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				String name = new File(entry.getName()).getName();
				if (entry.isDirectory() || name.isEmpty()) {
					continue;
				}
				log.debug("Unzipping " + name + " from " + zipFileName);
				Files.copy(zip, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
