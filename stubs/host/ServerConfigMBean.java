// Part of the JBoss stand-in: the management interface of host.ServerConfig.
package host;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public interface ServerConfigMBean {

    URL getServerConfigURL() throws MalformedURLException;

    File getServerDataDir();
}
