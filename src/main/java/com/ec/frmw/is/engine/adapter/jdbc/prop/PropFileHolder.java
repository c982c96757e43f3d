/*
 * Process-wide Properties singleton backed by JdbcAdapter.properties, stored in the server
 * configuration directory found through JMX or, when that lookup fails, in a temporary directory
 * removed at shutdown. Values are keyed '<adapterId>.<keyword>'. updatePropertiesAfterRetrieval is
 * the only method here that writes the file, so values set through setProperty reach disk only on
 * the next retrieval update. gI creates the instance on first use, and flushInstance reloads the
 * file into it.
 */
package com.ec.frmw.is.engine.adapter.jdbc.prop;

import com.ec.eccore.util.JmxHelper;
import com.ec.frmw.is.engine.model.I_Row;
import com.ec.frmw.is.engine.util.DateHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.management.JMException;

import org.apache.log4j.Logger;

public class PropFileHolder extends Properties {
  private File persistanceFile;
  private static volatile PropFileHolder mI;

  private static class CleanDirectoryHook extends Thread {
    private final File dirToDelete;

    public CleanDirectoryHook(File dir) {
      this.dirToDelete = Objects.requireNonNull(dir);
    }

    @Override
    public void run() {
      deleteDir(dirToDelete);
    }

    /**
     * Children are deleted before their directory because File.delete removes only empty
     * directories.
     */
    private void deleteDir(File dir) {
      if (dir.exists()) {
        for (File f : dir.listFiles()) {
          if (f.isDirectory()) {
            deleteDir(f);
          }
          f.delete();
        }
        dir.delete();
      }
    }
  }

  private static final Logger log = Logger.getLogger(PropFileHolder.class);

  public synchronized static PropFileHolder gI() {
    if (mI == null) {
      synchronized (PropFileHolder.class) {
        if (mI == null) {
          mI = new PropFileHolder();
        }
      }
    }
    return mI;
  }

  private PropFileHolder() {
    init();
  }

  private void init() {
    try {
      File propDir = null;
      try {
        URL serverConfigURL = (URL) JmxHelper.getAttribute("jboss.system:type=ServerConfig", "ServerConfigURL");
        propDir = new File(serverConfigURL.getFile());
      } catch (JMException | SecurityException e) {
        propDir = Files.createTempDirectory("serverconfig").toFile();
        Runtime.getRuntime().addShutdownHook(new CleanDirectoryHook(propDir));
        log.warn("could not retrieve serverConfigDir from serverConfigURL, using " + propDir.getAbsolutePath() + " as serverConfigDir.");
      }

      persistanceFile = new File(propDir, "JdbcAdapter.properties");

      // A missing file is created holding just a line break, so the load below always has a file
      // to read.
      if (!persistanceFile.exists()) {
        propDir.mkdirs();
        FileOutputStream fos = new FileOutputStream(persistanceFile);
        fos.write("\r\n".getBytes());
        fos.flush();
        fos.close();
      }

      try (FileInputStream fileInputStream = new FileInputStream(persistanceFile)) {
        load(fileInputStream);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void updatePropertiesAfterRetrieval(String adapterID, List<I_Row> result, long timeMillisPreRun) {
    // Stores the run's start time, not its end, as '<adapterID>.last_fetch'; the rows are not
    // used. The whole property set is then rewritten to the file, and a write failure is only
    // logged.
    this.setProperty(adapterID + ".last_fetch", DateHelper.getISODate(timeMillisPreRun));

    try {
      try (FileOutputStream fileOutputStream = new FileOutputStream(persistanceFile)) {
        store(fileOutputStream, "");
      }
    } catch (Exception e) {
      log.error("error storing file", e);
    }
  }

  public String getPropertyO(String adapterId, String keyword) {
    // For 'last_fetch_oracle_format', the stored last fetch (or the epoch start if none is stored)
    // is wrapped in an Oracle to_date expression for use in SQL. Other keywords read
    // '<adapterId>.<keyword>', defaulting to an empty string for 'last_fetch' and to the epoch
    // timestamp for anything else.
    if ("last_fetch_oracle_format".equals(keyword)) {
      return "to_date('" + super.getProperty(adapterId + ".last_fetch", "1970-01-01T00:00:00") + "', 'yyyy-MM-dd\"T\"HH24:Mi:SS')";
    } else {
      return super.getProperty(adapterId + "." + keyword, "last_fetch".equals(keyword) ? "" : "1970-01-01T00:00:00");
    }
  }

  public synchronized void flushInstance() {
    init();
  }
}
