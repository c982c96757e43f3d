package com.ec.frmw.is.engine.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File moves of the file adapters (drop folder to completed, error or bad folder).
 */
public class FileOperations {

    /** Moves the file, replacing a file of that name at the destination. */
    public static void moveFile(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
