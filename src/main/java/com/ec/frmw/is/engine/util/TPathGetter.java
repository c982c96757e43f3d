/*
 * Prefixes the engine project folder to a path unless the working directory's absolute path
 * already contains that folder name.
 */
package com.ec.frmw.is.engine.util;

import java.io.File;

public class TPathGetter {

	public static String getPathUnderProject( String path) {
		
		final File alternativeProjectFile= new File("alternativeProjectset.txt");
		
		if (!alternativeProjectFile.getAbsolutePath().contains("com.ec.frmw.is.engine"))path = "com.ec.frmw.is.engine/"+ path;
		return path;
	}
	

}
