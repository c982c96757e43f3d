// Part of the host stand-in: the platform web layer's part, on an embedded Jetty at 127.0.0.1 and
// the web.port setting.
//   /model/<class>?name=value...     a web model: init(ViewEvent), then its XML
//   /download/<class>?name=value...  a streaming download: init(Map) (a request body is the uploaded
//                                     file, EC_uploadedInputStream), headers, then writeContent
//   /mappingtool?FILENAME=...        the mapping tool download (DownloadMappingTool)
//   /com.ec.ecdm.co.screens/<file>   the static files of the web.dir setting's folder
// and publishes the web services (JAX-WS) at http://127.0.0.1:<ws.port>/ws/<class simple name>.
package host;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.download.IStreamingDownloadContent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

public class WebHost extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Starts the server; the port is the web.port setting (0: any free port, then set to it). */
    public static Server start() throws Exception {
        ServerConfig.register();
        Jndi.install();
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(Settings.get("web.port")));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebHost()), "/*");
        server.setHandler(context);
        server.start();
        System.setProperty("web.port", String.valueOf(connector.getLocalPort()));
        publishWebServices();
        return server;
    }

    private static final String[] WEB_SERVICES = { "com.ec.frmw.is.ext.ws.ECWebService", "com.ec.frmw.is.ext.ws.ECClassWS",
            "com.ec.frmw.is.ext.ws.AlternativeWS" };

    private static final java.util.List<javax.xml.ws.Endpoint> endpoints = new java.util.ArrayList<javax.xml.ws.Endpoint>();

    /**
     * Publishes each web service as the platform's container would: built through the services
     * registry (Reg.autobuild fills its setters), then initialize() is called.
     */
    private static void publishWebServices() throws Exception {
        // only the methods marked @WebMethod are operations
        System.setProperty("com.sun.xml.ws.legacyWebMethod", "true");
        // the SOAP implementation of the JAX-WS runtime, whatever SOAP API comes first on the class path
        System.setProperty("javax.xml.soap.MetaFactory", "com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl");
        for (javax.xml.ws.Endpoint endpoint : endpoints) {
            endpoint.stop();
        }
        endpoints.clear();
        for (String name : WEB_SERVICES) {
            Class<?> type = Class.forName(name);
            Object service = com.ec.frmw.is.ext.ws.services.Reg.autobuild(type);
            type.getMethod("initialize").invoke(service);
            endpoints.add(javax.xml.ws.Endpoint.publish(
                    "http://127.0.0.1:" + Settings.get("ws.port") + "/ws/" + type.getSimpleName(), service));
        }
    }

    /** The query's parameters (a POST body is the uploaded file, not a form). */
    private static Map<String, Object> parameters(HttpServletRequest request) {
        MultiMap<String> query = new MultiMap<String>();
        if (request.getQueryString() != null) {
            UrlEncoded.decodeTo(request.getQueryString(), query, StandardCharsets.UTF_8);
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (String name : query.keySet()) {
            parameters.put(name, query.getValue(name, 0));
        }
        return parameters;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? request.getServletPath() : request.getServletPath() + request.getPathInfo();
        try {
            if (path.startsWith("/model/")) {
                DocumentModel model = (DocumentModel) Class.forName(path.substring(7)).getConstructor().newInstance();
                Map<String, String> parameters = new HashMap<String, String>();
                for (Map.Entry<String, Object> p : parameters(request).entrySet()) {
                    parameters.put(p.getKey(), (String) p.getValue());
                }
                model.init(new ViewEvent(parameters));
                response.setContentType("text/xml;charset=UTF-8");
                response.getWriter().write(model.toXml());
            } else if (path.startsWith("/download/")) {
                IStreamingDownloadContent download = (IStreamingDownloadContent) Class.forName(path.substring(10))
                        .getConstructor().newInstance();
                Map<String, Object> parameters = parameters(request);
                if ("POST".equals(request.getMethod())) {
                    // the uploaded file, whole, as the platform hands it on
                    parameters.put("EC_uploadedInputStream", new java.io.ByteArrayInputStream(request.getInputStream().readAllBytes()));
                }
                download.init(parameters);
                response.setContentType(download.getContentType());
                response.setHeader("Content-Disposition", download.getContentDisposition());
                download.writeContent(response.getOutputStream());
            } else if (path.equals("/mappingtool")) {
                Class.forName("com.ec.ecdm.co.screens.model.web.DownloadMappingTool")
                        .getConstructor(javax.servlet.ServletContext.class, HttpServletRequest.class, HttpServletResponse.class,
                                java.io.Writer.class)
                        .newInstance(getServletContext(), request, response, null);
            } else if (path.startsWith("/com.ec.ecdm.co.screens/") && !path.contains("..")) {
                File file = new File(Settings.get("web.dir"), path);
                if (!file.isFile()) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                Files.copy(file.toPath(), response.getOutputStream());
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause));
            }
        }
    }
}
