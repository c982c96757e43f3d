package com.ec.frmw.is.ext.factory;

import com.ec.eccore.util.JmxHelper;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.config.impl.PropertyConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.config.CommitMonitor;
import com.ec.frmw.is.ext.ec.data.TagCollectorDAO;
import com.ec.frmw.is.ext.ec.model.I_SourceTag;
import com.ec.frmw.is.ext.ec.model.I_TargetTag;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * This factory creates configurations for InterfaceService (or an extension)
 * given a specified config. It returns existing configurations, when available
 * 
 * System properties may have to be set before using this factory since the
 * factory looks for files on the local filesystem
 */
public class ConfigurationFactory {

    /** Constant for persistence type using entity beans */
    public static final int PERSISTENCE_TYPE_ENTITY_BEAN = 1;
    /** Constant for persistence type using property files */
    public static final int PERSISTENCE_TYPE_FILE = 2;
    /** Constant for persistence type using database */
    public static final int PERSISTENCE_TYPE_DB = 3;

    /** Constant for property type with system properties */
    public static final String PROPERTY_TYPE_SYSTEM = "System";
    /** Constant for property type with job properties */
    public static final String PROPERTY_TYPE_JOB = "Job";
    /** Constant for property type with service properties */
    public static final String PROPERTY_TYPE_SERVICE = "Service"; 
    
    /**
     * Keyed by config id. A hit skips all file, default-file and tag-collector work in
     * createConfiguration.
     */
    private static Map<String, IConfig> configurations = new HashMap<String, IConfig>();

    /**
     * These three are assigned only in the file-persistence branch of createConfiguration. The
     * ByDefault helpers open them to seed missing per-job files, so they must point at readable
     * files by then.
     */
    private static File defaultSystemPropertiesFile = null;
    private static File defaultJobPropertiesFile = null;
    private static File defaultServicePropertiesFile = null;

    
    /**
     * Property files until setPersistenceType is called, since createConfiguration always builds
     * the config from the files and seeds missing ones from the default files.
     */
    private static int persistenceType = PERSISTENCE_TYPE_FILE;

    private static Logger log = Logger.getLogger(ConfigurationFactory.class);

    /**
     * Returns the cached config for the id, or builds one from the property files. The id is
     * stamped on the result in both cases.
     */
    public static IConfig createConfiguration(String configId) throws ConfigurationException,
            ExecutionException {
        IConfig config = configurations.get(configId);
        if (config == null) {
            String propertyLocation = null;
            if (persistenceType == PERSISTENCE_TYPE_FILE) {
                propertyLocation = getPropertyFileLocation();
                log.debug("Found property file location");

                // TODO check permissions...
                defaultSystemPropertiesFile = new File(propertyLocation + "/SystemDefaults.properties");
                defaultJobPropertiesFile = new File(propertyLocation + "/JobDefaults.properties");
                defaultServicePropertiesFile = new File(propertyLocation
                        + "/ServiceDefaults.properties");
                // Missing default files are created empty. Later default loads then give empty
                // Properties instead of failing with FileNotFoundException.
                try {
                    if (!defaultSystemPropertiesFile.exists()) {
                        defaultSystemPropertiesFile.createNewFile();
                    }
                    if (!defaultJobPropertiesFile.exists()) {
                        defaultJobPropertiesFile.createNewFile();
                    }
                    if (!defaultServicePropertiesFile.exists()) {
                        defaultServicePropertiesFile.createNewFile();
                    }
                } catch (IOException e) {
                    throw new ConfigurationException("Could not create new default property file",
                            e);
                }
            } else if (persistenceType == PERSISTENCE_TYPE_ENTITY_BEAN) {
                // TODO this needs to be implemented
            }
            // TODO for feature development merge the different persistence
            config = createFileConfig(configId);
            if (propertyLocation != null) {
                // Exposes the resolved directory to users of the config under
                // PROPERTY_FILE_LOCATION.
                config.setSystemProperty("PROPERTY_FILE_LOCATION", propertyLocation);
            }

            // Done only for a newly built config. Both tag lists are stored as job object
            // properties.
            mergeWithCollectorProperties(config);
        }
        // A cached config is re-stamped with the requested id too.
        config.setConfigId(configId);
        return config;
    }

    /**
     * Returns location of the property files
     */
    private static String getPropertyFileLocation() throws ConfigurationException {
        File serverDataDir = null;
        try {
            // In a container the directory is <ServerDataDir>/ecis, with ServerDataDir read over
            // JMX from the JBoss ServerConfig MBean. Outside a container a fixed local path is
            // used.
            if (UtilityFactory.isInContainer()) {
                serverDataDir = (File) JmxHelper.getAttribute("jboss.system:type=ServerConfig",
                        "ServerDataDir");
                serverDataDir = new File(serverDataDir.getPath() + "/ecis");
            } else {
                serverDataDir = new File(
                        "C:/EnergyComponents/ECJboss-VER-9_1_0-INC5_01/jboss-4.0.4.GA/server/ec/data/ecis");
            }
        } catch (AttributeNotFoundException e) {
            // Every JMX lookup failure becomes the same ConfigurationException, with the cause
            // kept.
            throw new ConfigurationException("Could not retrieve server data directory", e);
        } catch (InstanceNotFoundException e) {
            throw new ConfigurationException("Could not retrieve server data directory", e);
        } catch (MalformedObjectNameException e) {
            throw new ConfigurationException("Could not retrieve server data directory", e);
        } catch (MBeanException e) {
            throw new ConfigurationException("Could not retrieve server data directory", e);
        } catch (ReflectionException e) {
            throw new ConfigurationException("Could not retrieve server data directory", e);
        }

        // mkdir creates only the last path element, so the parent data directory must already
        // exist.
        if (!serverDataDir.exists()) {
            serverDataDir.mkdir();
        }

        return serverDataDir.getPath();

    }

    /**
     * Retrieves configuration ojbects for the tag collector and query tag
     * collector, where tags used in the job is matched with the tags found in
     * the source system
     */
    private static void mergeWithCollectorProperties(IConfig config) throws ExecutionException,
            ConfigurationException {
        // Source and target tags are both looked up by the job property "SOURCE SYSTEM".
        List<I_SourceTag> sourceTags = TagCollectorDAO.getSourceTags(config
                .getJobProperty("SOURCE SYSTEM"));
        List<I_TargetTag> targetTags = TagCollectorDAO.getTargetTags(config
                .getJobProperty("SOURCE SYSTEM"));

        config.setJobObjectProperty("SOURCE_TAGS", sourceTags);
        config.setJobObjectProperty("TARGET_TAGS", targetTags);
    }

    /**
     * Files are written only for file persistence. The target tags are pushed through
     * TagCollectorDAO for every persistence type.
     */
    public static void updateConfig(IConfig config) throws ExecutionException,
            ConfigurationException {
        if (persistenceType == PERSISTENCE_TYPE_FILE) {
            commitFileConfig(config);
        }
        updateTagCollectorConfig(config);
    }

    /**
     * Updates the target tags of the tag collector
     */
    private static void updateTagCollectorConfig(IConfig config) throws ExecutionException,
            ConfigurationException {

        // Unchecked cast. TARGET_TAGS is the list stored by mergeWithCollectorProperties.
        List<I_TargetTag> targetTags = (List<I_TargetTag>) config
                .getJobObjectProperty("TARGET_TAGS");

        TagCollectorDAO.updateTargetTags(targetTags);

    }

    /**
     * Updates the configuration on filesystem. 
     * 
     * The config represents the current configuration that is used and it is therefore treated
     * as the correct configuration that should be now written to the property files.
     */
    private static void commitFileConfig(IConfig config) throws ConfigurationException,
            ExecutionException {
        // Rewrites Job_<configId>.properties and Job_<configId>.objects from scratch. Properties
        // whose declared type is String go to the .properties file. All other properties go into a
        // single serialized map in the .objects file. Job and service keys share both files, and
        // on reload they are told apart only by the "service." prefix.
        Map<String,Class> servicePropKeys = config.getServicePropertyKeys();
        Map<String,Class> jobPropKeys = config.getJobPropertyKeys();
        String configId = config.getConfigId();
        
        File jobFile = new File(getPropertyFileLocation() + "/" + PROPERTY_TYPE_JOB + "_"
                + configId + ".properties");
        File jobObjectsFile = new File(getPropertyFileLocation() + "/" + PROPERTY_TYPE_JOB + "_"
                + configId + ".objects");

        FileOutputStream fosProps = null;
        FileOutputStream fosObjects = null;
        ObjectOutputStream oos = null;
        try {
            try {
                fosProps = new FileOutputStream(jobFile);
                fosObjects = new FileOutputStream(jobObjectsFile, false);
                // We don't append since we want to overwrite previous objects

                Properties props = new Properties();

                Map<String, Object> propObjects = new HashMap<String, Object>();
                for (Map.Entry<String,Class> entry : jobPropKeys.entrySet()) {
                    
                    // Identity test on the declared class. Only keys declared exactly as String
                    // are written as text.
                    if (entry.getValue() == String.class) {
                        String propertyValue = config.getJobProperty(entry.getKey());
                        // Properties is a Hashtable, so a null value for a String-typed key throws
                        // NullPointerException here.
                        props.put(entry.getKey(), propertyValue);
                    } else {
                        Object objectProperty = config.getJobObjectProperty(entry.getKey());
                        propObjects.put(entry.getKey(), objectProperty);

                    }
                }

                /*
                 * Service properties that are not strings are stored as objects
                 */
                for (String key : servicePropKeys.keySet()) {
                        if (servicePropKeys.get(key) == String.class) {
                                String propertyValue = config.getServiceProperty(key);
                                props.put(key, propertyValue);
                            } else {
                                Object objectProperty = config.getServiceObjectProperty(key);
                                propObjects.put(key, objectProperty);
                            }
                }

                props.store(fosProps, null);

                oos = new ObjectOutputStream(fosObjects);
                // Every value in the map must be Serializable. Otherwise writeObject throws
                // NotSerializableException, which is reported as the ExecutionException above.
                oos.writeObject(propObjects);

            } catch (FileNotFoundException e) {
                throw new ConfigurationException("Could not find configuration file. Please check that " +
                        jobFile + " and " + jobObjectsFile + " exists", e);
            } catch (IOException e) {
                throw new ExecutionException("Could not write to configuration file: " + e.getMessage(), e);
            } finally {
                if(fosObjects!=null){
                    fosObjects.close();
                }
                if(fosProps!=null){
                    fosProps.close();
                }
                if(oos!=null){
                    oos.close();
                }
            }
            
        } catch (IOException e1) {
            // Failures while closing the streams surface as ExecutionException, separate from
            // write failures.
            throw new ExecutionException("Could not close configuration file", e1);
        }

    }

    /**
     * Fetches the property and object files, if they exists. If the property files does not exist then
     * they will be created.
     * 
     * @param jobId
     *            The name or identifier of the job for which the configuration
     *            is being retrieved
     * @return The configuration created based on the job id using the property
     *         files
     */
    private static IConfig createFileConfig(String jobId) throws ConfigurationException,
            ExecutionException {
        // Load order is System.properties, then Job_<jobId>.properties, then Job_<jobId>.objects.
        // A missing file is first created from defaults.
        PropertyConfig config = new PropertyConfig();
        FileInputStream fisSysProps = null;
        try {
            /** Reading system properties */
            File systemPropertyFile = new File(getPropertyFileLocation() + "/System.properties");
            Properties systemProperties = null;
            // A missing System.properties is copied from SystemDefaults.properties and written to
            // disk.
            if (systemPropertyFile.exists()) {
                fisSysProps = new FileInputStream(systemPropertyFile);
                systemProperties = new Properties();
                systemProperties.load(fisSysProps);
            } else {
                systemProperties = createSystemPropertyFileByDefault(systemPropertyFile);
            }
    
            Iterator iter = systemProperties.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                config.setSystemProperty(key, systemProperties.getProperty(key));
            }
                
            /** Reading job properties */
            File propertyFile = new File(getPropertyFileLocation() + "/" + PROPERTY_TYPE_JOB + "_"
                    + jobId + ".properties");
            Properties properties = null;
            if (propertyFile.exists()) {
                FileInputStream fisProps = new FileInputStream(propertyFile);
                properties = new Properties();
                try {
                    properties.load(fisProps);
                } finally {
                    fisProps.close();
                }
            } else {
                properties = createPropertyFileByDefault(propertyFile);
            }
    
            Iterator iter1 = properties.keySet().iterator();
            while (iter1.hasNext()) {
                String key = (String) iter1.next();
                // The prefix test ignores case and keeps the key unchanged. For example
                // "Service.Timeout" becomes a service property named "Service.Timeout", and
                // "Timeout" becomes a job property.
                if (key.toLowerCase().startsWith("service.")) {
                    config.setServiceProperty(key, properties.getProperty(key));
                } else {
                    config.setJobProperty(key, properties.getProperty(key));
                }
    
            }
    
            /** Reading job and service objects */
            File objectFile = new File(getPropertyFileLocation() + "/" + PROPERTY_TYPE_JOB + "_"
                    + jobId + ".objects");
            FileInputStream fisObjects = null;
    
            Map propertyObjects = null;
            if (objectFile.exists()) {
                fisObjects = new FileInputStream(objectFile);
                BufferedInputStream bis = new BufferedInputStream(fisObjects);
                try {
                    // The buffered input stream needs to be the argument
                    ObjectInputStream in = new ObjectInputStream(bis);
                    // A readable file must hold a Map. A ClassNotFoundException during reading
                    // becomes the ConfigurationException below.
                    propertyObjects = (Map) in.readObject();
                } catch (IOException e) {
                    // Since the file might be corrupt then the object
                    // file is created again
                    propertyObjects = createObjectFileByDefault(objectFile);
                    // On an IOException the object file has already been overwritten with an empty
                    // map, so any stored objects are lost before this is logged.
                    log.error("Unable to read objects", e);
                } finally {
                    bis.close();
                }
            } else {
                propertyObjects = createObjectFileByDefault(objectFile);
            }
    
            /** Moving objects to service properties or job properties respectively */
            Iterator iter2 = propertyObjects.keySet().iterator();
            while (iter2.hasNext()) {
                String key = (String) iter2.next();
    
                if (key.toLowerCase().startsWith("service.")) {
                    config.setServiceObjectProperty(key, propertyObjects.get(key));
                } else {
                    config.setJobObjectProperty(key, propertyObjects.get(key));
                }
            }
            // Every newly built config gets its own CommitMonitor listener.
            CommitMonitor monitor = new CommitMonitor(); 
            config.addListener(monitor);
            
        } catch (FileNotFoundException e) {
            throw new ConfigurationException(
                    "Configuration files does not exist. Please check data/ecis folder and verify that files are represented",
                    e);
        } catch (IOException e) {
            throw new ConfigurationException("Could not open configFile", e);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Could not find config class", e);
        } finally{
            try {
                if(fisSysProps!=null){
                    fisSysProps.close();
                }
            } catch (IOException e) {
                throw new ExecutionException("Could not close configuration file", e);
            }
            
        }

        return config;
    }

    /**
     * Seeds a missing System.properties from the system defaults. It returns the loaded defaults,
     * which are also what was written.
     */
    private static Properties createSystemPropertyFileByDefault(File systemPropertyFile)
            throws ConfigurationException, ExecutionException {
        FileInputStream fisSysProps = null;
        FileOutputStream fosSysProps = null;
        Properties systemProperties = null;
        // If we get here the property files does not exist
        // yet so we need to use the default one - must exist
        try {
            fisSysProps = new FileInputStream(defaultSystemPropertiesFile);
            systemProperties = new Properties();
            systemProperties.load(fisSysProps);

            // Creating property file
            systemPropertyFile.createNewFile();
            fosSysProps = new FileOutputStream(systemPropertyFile);
            systemProperties.store(fosSysProps, "Created from system default properties");
        } catch (FileNotFoundException e1) {
            throw new ConfigurationException("Could not find system default property file", e1);
        } catch (IOException e) {
            throw new ConfigurationException("Could not load system default properties", e);
        } finally {
            try {
                if(fosSysProps!=null){
                    fosSysProps.close();
                }
                if(fisSysProps!=null){
                    fisSysProps.close();
                }
            } catch (IOException e1) {
                throw new ExecutionException("Could not close property file", e1);
            }
        }
        return systemProperties;
    }

    /**
     * Truncates the file and writes an empty HashMap. The same empty map is returned for the
     * caller to fill.
     */
    private static Map createObjectFileByDefault(File objectPropertyFile) throws ExecutionException {
        Map objects = new HashMap();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // Writes an empty object map to the file
            objectPropertyFile.createNewFile();

            fos = new FileOutputStream(objectPropertyFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(objects);
        } catch (IOException e) {
            throw new ExecutionException("Could not create object property file", e);
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (oos != null)
                    oos.close();
            } catch (IOException e) {
                throw new ExecutionException("Could not close object property file", e);
            }
        }
        return objects;
    }

    /**
     * Creates a property file from the default job and service properties.
     * @param propertyFile File to create
     * @return the merged default properties written to the file. 
     */
    private static Properties createPropertyFileByDefault(File propertyFile)
            throws ConfigurationException, ExecutionException {
        FileInputStream fisJobProps = null;
        FileInputStream fisServiceProps = null;
        FileOutputStream fosProps = null;
        Properties jobProperties = null;
        Properties serviceProperties = null;
        Properties propertiesMerged = null;
        try {
            // If we get here the property files does not exist
            // yet so we need to use the default one - must exist
            fisJobProps = new FileInputStream(defaultJobPropertiesFile);
            fisServiceProps = new FileInputStream(defaultServicePropertiesFile);

            jobProperties = new Properties();
            jobProperties.load(fisJobProps);

            serviceProperties = new Properties();
            serviceProperties.load(fisServiceProps);

            // Service defaults are loaded second, so they win on duplicate keys. For example, job
            // "a=1" and service "a=2" merge to "a=2".
            propertiesMerged = mergeProperties(jobProperties, serviceProperties);

            // Creating property file
            propertyFile.createNewFile();

            fosProps = new FileOutputStream(propertyFile);
            propertiesMerged.store(fosProps, "Created from default properties");
        } catch (FileNotFoundException e1) {
            throw new ConfigurationException("Could not find default property file", e1);
        } catch (IOException e) {
            throw new ConfigurationException("Could not load default properties", e);
        } finally {
            try {
                if (fosProps != null) {
                    fosProps.close();
                }
                if (fisJobProps != null){
                    fisJobProps.close();
                }
                if (fisServiceProps != null) {
                    fisServiceProps.close();
                }
            } catch (IOException e1) {
                throw new ExecutionException("Could not close property file", e1);
            }
        }
        return propertiesMerged;
    }

    /**
     * Merges service and job properties to a single set of properties
     * 
     * @return The merged properties
     */
    private static Properties mergeProperties(Properties source1, Properties source2) {
        // Copies source1 and then source2 into a new Properties. On a shared key the value from
        // source2 replaces the one from source1, and neither input is changed.
        Properties merged = new Properties();
        Object key;
        for (Enumeration e = source1.keys(); e.hasMoreElements();) {
            key = e.nextElement();
            merged.put(key, source1.get(key));
        }

        for (Enumeration e = source2.keys(); e.hasMoreElements();) {
            key = e.nextElement();
            merged.put(key, source2.get(key));
        }

        return merged;
    }

    /**
     * Sets the persistence type
     * 
     * @param persistenceType
     *            Preferably one of the static fields of this class
     */
    public static void setPersistenceType(int persistenceType) {
        // Any int is accepted. Values other than PERSISTENCE_TYPE_FILE skip all file writing and
        // default-file setup.
        ConfigurationFactory.persistenceType = persistenceType;
    }

}
