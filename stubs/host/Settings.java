// Part of the host stand-in: the settings in host.properties beside this class, each overridable
// by -Dname=value.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Settings {

    private static final Properties properties = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("host.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("host.properties could not be read", e);
        }
    }

    public static String get(String name) {
        return System.getProperty(name, properties.getProperty(name));
    }
}
