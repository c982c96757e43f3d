package com.ec.frmw.is.dc.core.util;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.sql.ConnectionProvider;
import com.ec.eccore.util.sql.ConnectionProviderStandalone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/** Provides the connection info that the database FWK needs internally, apps using the
 * fwk must provide their own way to implement the same procedure.
 * 
 *
 */
public class ConnectionInfoProvider {

	public static void prepareConnectionFactory() throws FileNotFoundException, IOException, ClassNotFoundException  {
		// Relative path, resolved against the working directory, so the result depends on where
		// the JVM is started.
		File databaseConfigDir = new File("src/test/resources/testdata/ecisconfig");
		
		Properties props = new Properties();
		
		try (FileInputStream in = new FileInputStream(databaseConfigDir + "/integrationtestdb.properties")) {
			props.load(in);
		}

		// Loading the driver class registers it with JDBC. This throws ClassNotFoundException if
		// the driver is not on the classpath.
		Class.forName("oracle.jdbc.OracleDriver");
		
		// Absent keys give null values, which are passed on unchecked.
		String connectUrl 	= props.getProperty("database.connecturl");
		String sid			= props.getProperty("database.sid");
		String desc 		= props.getProperty("database.description");

		ConnectionProvider provider= new ConnectionProviderStandalone(connectUrl, sid, desc);
		
		ConnectionFactory.setImplementation(provider);	
	}
}
