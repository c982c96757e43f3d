/*
 * Loads a job configuration from the ecisconfig.xml file in the server configuration directory.
 * readSourceSystemConfig locates the directory and parses the file with dom4j. It picks the
 * /jobs/job elements whose id attribute equals the requested id and passes each to readConfigNode,
 * which builds actions and transports with parseParameterNode filling their parameter maps. The
 * first result is returned, and getJobConfiguration sets the job id on it. The directory sits in a
 * static field shared by all instances: it can be preset through setServerConfigDir, otherwise it
 * is looked up once over JMX and kept.
 */
package com.ec.frmw.is.dc.core.data.impl;

import com.ec.eccore.util.JmxHelper;
import com.ec.eccore.util.security.Secret;
import com.ec.frmw.is.dc.core.data.JobConfigDAO;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.JobActionConfiguration;
import com.ec.frmw.is.dc.core.job.JobConfig;
import com.ec.frmw.is.dc.core.job.JobIdentifier;
import com.ec.frmw.is.dc.core.job.impl.DefaultJob;
import com.ec.frmw.is.dc.core.job.impl.DefaultJobActionConfiguration;
import com.ec.frmw.is.dc.core.job.impl.DefaultJobConfig;
import com.ec.frmw.is.dc.core.transport.TransportConfiguration;
import com.ec.frmw.is.dc.core.transport.impl.DefaultTransportConfiguration;

import java.io.File;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.JMException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Job configuration source that reads and parses the XML file again on every call; only the
 * directory is cached.
 */
public class XMLJobConfigDAO implements JobConfigDAO {
    /**
     * Values of a parameter's type attribute, matched case-insensitively; a missing type counts as
     * single.
     */
    public static final String PARAMETER_TYPE_LIST = "list";

    public static final String PARAMETER_TYPE_SINGLE = "single";

    private static Logger log = Logger.getLogger(XMLJobConfigDAO.class);

    private static final String PATH_ECIS_CONFIG_FILE = "ecisconfig.xml";

    /**
     * Static and unsynchronized, so one value serves all instances; it stays null until set
     * through setServerConfigDir or resolved by the first read.
     */
    private static File serverConfigDir = null;

    public XMLJobConfigDAO() {

    }

    /**
     * Must be called before the first read to take the place of the JMX lookup. Each read builds
     * the file path from this field, so a later call redirects all following reads, and passing
     * null makes the next read resolve the directory again.
     */
    public static void setServerConfigDir(File serverConfigDir) {

        XMLJobConfigDAO.serverConfigDir = serverConfigDir;

    }

    /**
     * Never returns null, because readSourceSystemConfig either throws or returns the config built
     * from the first matching job element.
     */
    public JobConfig getJobConfiguration(JobIdentifier jobId) throws ConfigurationException {

        JobConfig jobConfig = readSourceSystemConfig(jobId);
        jobConfig.setJobId(jobId);
        return jobConfig;
    }

    /**
     * Reads one parameter element into parameterMap under its name attribute. For example, a
     * parameter named pw with encrypted set to TRUE stores Secret.decode of its text under pw. A
     * parameter named hosts with type list stores a TreeMap of its subparameter children, each
     * parsed by this same method. Duplicate names overwrite, a missing name makes TreeMap.put
     * throw NullPointerException, and an unknown type throws ConfigurationException.
     */
    private void parseParameterNode(Node node, Map<String, Object> parameterMap) throws ConfigurationException {

        Element parameter = (Element) node;
        String name = parameter.attributeValue("name");
        String type = null;
        type = parameter.attributeValue("type");
        if (type == null) {
            type = PARAMETER_TYPE_SINGLE;
        }
        if (PARAMETER_TYPE_SINGLE.equalsIgnoreCase(type)) {

            String value = parameter.getStringValue();
            String encrypted = parameter.attributeValue("encrypted");
            if ("true".equalsIgnoreCase(encrypted)) {
                try {
                    // decrypt
                    value = Secret.decode(value);
                } catch (GeneralSecurityException e) {
                    log.debug("Caught IOException: ", e);
                    // Wraps the decode failure so callers only ever see ConfigurationException
                    // from a bad parameter.
                    throw new ConfigurationException("Could not decode encrypted parameter [" + name
                            + "] ECIS config file", e);
                }

            }
            parameterMap.put(name, value);
        } else if (PARAMETER_TYPE_LIST.equalsIgnoreCase(type)) {
            if (log.isDebugEnabled()) {
                log.debug("Found node with multiple subelements: " + name);
            }
            List<Node> subParameters = node.selectNodes("subparameter");
            Map<String, Object> subParametersMap = new TreeMap<String, Object>();
            for (Node subNode : subParameters) {
                parseParameterNode(subNode, subParametersMap);
            }
            parameterMap.put(name, subParametersMap);
        } else {
            throw new ConfigurationException("Unknown type for parameter with name: " + name + " type = " + type);
        }

    }

    /**
     * Builds a DefaultJobConfig from one job element. Example: a job with two action children and
     * one transport child yields two action configurations and one transport configuration, added
     * in the order selectNodes returns them. A job without any action child is rejected;
     * transports are optional.
     */
    private JobConfig readConfigNode(String configurationId, Node configurationNode) throws ConfigurationException {

        List<Node> actionNodes = configurationNode.selectNodes("action");
        JobConfig jobConfig = new DefaultJobConfig();
        if (actionNodes.size() == 0) {
            throw new ConfigurationException("Could not find any job actions configured for system " + configurationId);
        }
        for (Node actionNode : actionNodes) {
            Map<String, Object> actionParameterMap = new TreeMap<String, Object>();
            List<Node> parameters = actionNode.selectNodes("parameters/parameter");
            // Each action must have a class child, because selectSingleNode returns null when it
            // is absent.
            String adapterClass = actionNode.selectSingleNode("class").getStringValue();
            for (Node node : parameters) {
                parseParameterNode(node, actionParameterMap);
            }
            JobActionConfiguration actionConfiguration = new DefaultJobActionConfiguration(adapterClass,
                    actionParameterMap);
            Element actionElement = (Element) actionNode;
            // The id attribute is optional; without it, setJobActionId is not called.
            String id = actionElement.attributeValue("id");
            if (id != null) {
                actionConfiguration.setJobActionId(id);
                log.debug("Job action configuration of " + id + " for job '" + configurationId
                        + "' was succeccfully read");
            } else {
                log.debug("Job action configuration for job '" + configurationId + "' was succeccfully read");
            }
            jobConfig.addJobActionConfiguration(actionConfiguration);
        }
        List<Node> transportNodes = configurationNode.selectNodes("transport");
        for (Node transportNode : transportNodes) {
            Map<String, Object> transportParameterMap = new TreeMap<String, Object>();
            List<Node> parameters = transportNode.selectNodes("parameters/parameter");
            String transportClass = transportNode.selectSingleNode("class").getStringValue();
            for (Node node : parameters) {
                parseParameterNode(node, transportParameterMap);
            }
            TransportConfiguration transportConfiguration = new DefaultTransportConfiguration(transportClass,
                    transportParameterMap);
            // These are cast to String, so SOURCE_ACTION and DESTINATION_ACTION must be single
            // parameters; the transport is named only when retreiveTransportId returns non-null.
            String source = (String) transportParameterMap.get("SOURCE_ACTION");
            String destination = (String) transportParameterMap
                    .get("DESTINATION_ACTION");
            String name = DefaultJob.retreiveTransportId(source, destination);
            if (name != null) {
                transportConfiguration.setName(name);
                log.debug("Transport configuration of " + name + " for job '" + configurationId
                        + "' was succeccfully read");
            } else {
                log.debug("Transport configuration for job '" + configurationId + "' was succeccfully read");
            }
            jobConfig.addTransportConfiguration(transportConfiguration);
        }
        return jobConfig;
    }

    /**
     * Resolves the configuration directory, parses ecisconfig.xml and builds a config for each job
     * element whose id matches. Missing matches and malformed XML become ConfigurationException; a
     * missing file becomes IllegalStateException.
     */
    private JobConfig readSourceSystemConfig(JobIdentifier jobId) throws ConfigurationException {

        List<JobConfig> jobConfigs = new LinkedList<JobConfig>();
        try {
            // Resolved at most once while the field stays set; later calls reuse the cached
            // directory, even the fallback one.
            if (serverConfigDir == null) {
                try {
                    // Asks the JBoss ServerConfig MBean for its ServerConfigURL and uses the file
                    // part of that URL as the directory.
                    URL serverConfigURL = (URL) JmxHelper.getAttribute("jboss.system:type=ServerConfig",
                            "ServerConfigURL");
                    serverConfigDir = new File(serverConfigURL.getFile());
                } catch (JMException e) {

                    // this is needed for testing
                    serverConfigDir = new File("testdata/ecisconfig");
                    log.debug("could not retrieve serverConfigDir from serverConfigURL, using "
                            + serverConfigDir.getName() + " as serverConfigDir.");
                }
            }

            File configFile = new File(serverConfigDir + "/" + PATH_ECIS_CONFIG_FILE);
            if (!configFile.exists()) {
                // This is unchecked rather than ConfigurationException, so callers that catch only
                // ConfigurationException will not handle it.
                throw new IllegalStateException(
                        "ecisconfig.xml which specifies the job action configuration could not be found");
            }
            log.debug("Trying to read ecisconfig.xml");
            SAXReader sReader = new SAXReader();
            // do not resolve external entities
            try {
                // With these features off, the parser does not load outside resources named by
                // entities in the file. If the parser rejects a feature, parsing still goes ahead
                // with its defaults.
                sReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                sReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                log.debug("Could not disable external entities: ", e);
            }
            Document configDocument = sReader.read(configFile);
            // match the job id as a value instead of building it into the XPath expression
            String wantedId = String.valueOf(jobId.getId());
            List<Node> configNodes = new ArrayList<Node>();
            for (Node jobNode : (List<Node>) configDocument.selectNodes("/jobs/job")) {
                if (wantedId.equals(((Element) jobNode).attributeValue("id"))) {
                    configNodes.add(jobNode);
                }
            }
            // A file without a matching job element is a configuration error, not a null result.
            if (configNodes == null || configNodes.size() < 1) {
                throw new ConfigurationException("Could not find any configuration for system " + jobId.getId());
            }
            // Every matching job is parsed, so a broken duplicate still fails the call even though
            // only the first result is returned.
            for (Node node : configNodes) {
                JobConfig jobConfig = readConfigNode(jobId.getId(), node);
                jobConfigs.add(jobConfig);
            }
        } catch (DocumentException e) {
            log.debug("Caught DocumentException: ", e);
            // Malformed XML surfaces as ConfigurationException, with the parser error kept as its
            // cause.
            throw new ConfigurationException("Could not read ECIS config file due to invalid XML format", e);
        }
        if (jobConfigs.size() > 0) {
            return jobConfigs.get(0);
        }
        return null;
    }

}
