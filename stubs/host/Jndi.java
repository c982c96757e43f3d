// Part of the JBoss stand-in: the JNDI names the code looks up, in one in-memory naming context
// (java.naming.factory.initial is set to this class).
package host;

import com.ec.eccore.util.security.ObjectAccess;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class Jndi implements InitialContextFactory {

    private static final Map<String, Object> names = new ConcurrentHashMap<String, Object>();

    /** Makes this the initial context of the JVM and binds the platform's names. */
    public static void install() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        names.putIfAbsent("java:app/frmw-core/ObjectAccess", new ObjectAccess());
    }

    public static void bind(String name, Object object) {
        names.put(name, object);
    }

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] { Context.class }, (p, method, args) -> {
            switch (method.getName()) {
            case "lookup":
                Object object = names.get(String.valueOf(args[0]));
                if (object == null) {
                    throw new NameNotFoundException(String.valueOf(args[0]));
                }
                // a supplier stands for a bean of which each lookup gets a new instance
                return object instanceof java.util.function.Supplier ? ((java.util.function.Supplier<?>) object).get() : object;
            case "bind":
            case "rebind":
                names.put(String.valueOf(args[0]), args[1]);
                return null;
            case "getEnvironment":
                return new Hashtable<Object, Object>(environment == null ? new Hashtable<Object, Object>() : environment);
            case "close":
                return null;
            default:
                throw new OperationNotSupportedException(method.getName());
            }
        });
    }
}
