// The host stand-in: plays the platform's part for this project's hosted code, and no more.
//   action <business action class> [name=value ...]   runs a business action as the scheduler does,
//                                                     with the JBoss stand-in up (drained before exit)
//   serve                                             the web layer's part (host.WebHost)
package host;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.security.Principal;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Host {

    public static void main(String[] args) throws Exception {
        // the spreadsheet library's own logging: plain, to standard error
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (args.length >= 2 && "action".equals(args[0])) {
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            for (int i = 2; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (eq < 1) {
                    throw new IllegalArgumentException("Not a name=value pair: " + args[i]);
                }
                parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
            UserEventResponse response = runAction(args[1], parameters);
            JBoss.drain();
            System.exit(response != null ? 0 : 1);
        }
        if (args.length == 1 && "serve".equals(args[0])) {
            WebHost.start();
            System.out.println("serving on http://127.0.0.1:" + Settings.get("web.port"));
            return;
        }
        System.err.println("usage: host.Host action <business action class> [name=value ...] | host.Host serve");
        System.exit(2);
    }

    /**
     * Runs the business action with the given request parameters (the user from user=) and prints
     * the response. Returns the response, or null when the action failed with an exception.
     */
    public static UserEventResponse runAction(String className, Map<String, String> parameters) throws Exception {
        try {
            Object result = execute(className, parameters);
            if (result instanceof UserEventResponse) {
                UserEventResponse response = (UserEventResponse) result;
                System.out.println("status code: " + response.getStatusCode());
                System.out.println("text: " + response.getText());
                for (Map.Entry<String, Object> attribute : response.getAttributes().entrySet()) {
                    System.out.println("attribute " + attribute.getKey() + ": " + attribute.getValue());
                }
                return response;
            }
            System.out.println("result: " + result);
            return new UserEventResponse();
        } catch (BusinessActionExecuteException e) {
            System.out.println("failed: " + e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("caused by: " + cause);
            }
            return null;
        }
    }

    /** Runs the business action as the scheduler does and returns what it returns. */
    public static Object execute(String className, Map<String, String> parameters) throws Exception {
        ServerConfig.register();
        Jndi.install();
        String user = parameters.containsKey("user") ? parameters.get("user") : System.getProperty("user.name");
        Principal principal = () -> user;
        AbstractBusinessAction action = (AbstractBusinessAction) Class.forName(className).getConstructor().newInstance();
        action.setUserEvent(new UserEvent(parameters, principal));
        ECSessionContext.setUserId(user);
        JBoss.start();
        Connection connection = ConnectionFactory.getConnection();
        try {
            return JBoss.inTransaction(() -> action.execute(connection));
        } finally {
            ConnectionFactory.cleanUp(connection);
        }
    }
}
