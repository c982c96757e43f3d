package com.ec.frmw.is.dc.core.util;

import java.io.File;

/**
 * Test path getter to differentiate between the usage of sub projects.
 * 
 * 
 */
public class TPathGetter {
    public static String getPathUnderProject(String path) {
        File alternativeProjectFile = new File("alternativeProjectset.txt");
        // Only the absolute path is used, so the file need not exist. For example, "data/x"
        // becomes "com.ec.frmw.is.dc.core/data/x".
        if (!alternativeProjectFile.getAbsolutePath().contains("com.ec.frmw.is.dc.core")) {
            path = "com.ec.frmw.is.dc.core/" + path;
        }
        return path;
    }
}
