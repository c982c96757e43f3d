// Part of the JBoss stand-in: the jboss.system:type=ServerConfig MBean, whose ServerConfigURL is
// the conf/ folder and ServerDataDir the data/ folder of the server.dir setting; its tmp/ folder is
// the server's temporary folder.
package host;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ServerConfig implements ServerConfigMBean {

    private final File serverDir;

    public ServerConfig(File serverDir) {
        this.serverDir = serverDir;
    }

    public URL getServerConfigURL() throws MalformedURLException {
        return new File(serverDir, "conf").getAbsoluteFile().toURI().toURL();
    }

    public File getServerDataDir() {
        return new File(serverDir, "data").getAbsoluteFile();
    }

    /**
     * Registers the MBean for the server.dir setting, replacing one registered before, and sets
     * jboss.server.temp.dir to its tmp/ folder.
     */
    public static void register() throws JMException {
        System.setProperty("jboss.server.temp.dir", new File(Settings.get("server.dir"), "tmp").getAbsolutePath());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("jboss.system:type=ServerConfig");
        if (server.isRegistered(name)) {
            server.unregisterMBean(name);
        }
        server.registerMBean(new ServerConfig(new File(Settings.get("server.dir"))), name);
    }
}
