package com.ec.ecdm.is.advancedexcel.mail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PullMailFilePrefix {

	 /**
	  * Produces 15 characters, ending in the underscore. The hh field is the 12-hour clock, 01 to
	  * 12.
	  */
	 static String PREFIX_FORMAT = "yyyyMMddhhmmss_";
	 
	  /**
	   *  Get the prefix from the file's last modified date.
	   *  @param fileName the filename.
	   *  @return the prefix.  
	   */
	  public String getPrefix(String fileName) {

		    // For a missing file, lastModified returns 0, so the prefix is the epoch in the
		    // default time zone.
		    File f = new File(fileName);
			SimpleDateFormat formatter = new SimpleDateFormat( PREFIX_FORMAT );
			return formatter.format( new Date(f.lastModified()) );
	  }
	  
	  /**
	   * Get the prefix from the filename.
	   * The prefix is defined by the date, finishing with _
	   * @param name the file name
	   * @return the prefix
	   */
	  public String getPrefixFromFilename(String name) {
		  
		  // Returns the first 14 characters only when the first "_" is at index 14 and those
		  // characters parse as a long. Any other name gives "".
		  int pos = name.indexOf("_");
		  boolean isNumeric = true;
		  String prefix="";
		  SimpleDateFormat formatter = new SimpleDateFormat( PREFIX_FORMAT );
		  String dateFile = formatter.format( new Date() );
		  // The formatted pattern is always 15 characters long, so this is 14, the index of its
		  // underscore.
		  int length = dateFile.length()-1;
		  if ( pos == length ) {
			  // should be in the right format: yyyyMMddhhmmss_
			  prefix = name.substring(0,length); 
			  try {
				  Long.parseLong(prefix);
			  } catch( NumberFormatException e) {
				  isNumeric = false;
			  }
		  }
		  
		  if (isNumeric) {
			  return prefix;
		  } else {
			  return "";
		  }
	  }
	  
	  /**
	   *  Get the prefix from the date.
	   *  @param date the date
	   *  @return the prefix 
	   */
	  public String getPrefix(Date date)  {
			// Uses the default time zone, so the same instant can give different prefixes on
			// differently configured hosts.
			SimpleDateFormat formatter = new SimpleDateFormat( PREFIX_FORMAT );
			return formatter.format( date );
	  }
}
