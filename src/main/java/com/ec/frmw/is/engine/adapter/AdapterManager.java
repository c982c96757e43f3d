/*
 * Loads each adapter configuration of an XML file into a map keyed by configuration name, then
 * creates adapter instances from those entries by reflection. The constructor reads the file once
 * and fills the map, so getAdapters shows the file as it was at construction; getAdapter can then
 * be called with any of those entries. Configs without a sourceadapter element are skipped.
 */
package com.ec.frmw.is.engine.adapter;

import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the adapter configurations of an XML file, as IBrowser writes them:
 * root/config[@name]/sourceadapter/{class, library?, sequential?, parameters/parameter[@name]
 * (type="list": subparameter[@name] inside), attributes/attribute[@name]?}.
 */
public class AdapterManager implements I_AdapterManager {

    /**
     * The TreeMap keeps configurations sorted by name; a repeated name replaces the earlier entry.
     */
    private final Map<String, I_AdapterInfo> adapters = new TreeMap<String, I_AdapterInfo>();

    public AdapterManager(File configFile) throws ConfigurationException {
        try {
            SAXReader reader = new SAXReader();
            // External entities are turned off before reading, so the parser does not load files
            // or URLs the document names.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(configFile);
            for (Object node : document.selectNodes("/root/config")) {
                Element config = (Element) node;
                Element adapter = config.element("sourceadapter");
                if (adapter == null) {
                    continue;
                }
                I_AdapterInfo info = new AdapterInfo();
                info.setAdapterClass(adapter.elementTextTrim("class"));
                // elementTextTrim gives null for a missing child, so library and sequential may be
                // null.
                info.setAdapterLibrary(adapter.elementTextTrim("library"));
                info.setDataSequential(adapter.elementTextTrim("sequential"));
                info.setAdapterParameters(parameters(adapter.element("parameters"), "parameter"));
                info.setAdapterAttributes(parameters(adapter.element("attributes"), "attribute"));
                adapters.put(config.attributeValue("name"), info);
            }
        } catch (DocumentException | org.xml.sax.SAXException e) {
            // Both parse errors and a rejected parser feature end here, wrapped with the file
            // name.
            throw new ConfigurationException("Could not read the adapter configurations of " + configFile, e);
        }
    }

    /** Named values; a parameter of type list holds its subparameters as a map. */
    private static Map<String, Object> parameters(Element parent, String name) {
        Map<String, Object> values = new TreeMap<String, Object>();
        if (parent != null) {
            for (Object node : parent.elements(name)) {
                Element e = (Element) node;
                values.put(e.attributeValue("name"),
                        "list".equals(e.attributeValue("type")) ? parameters(e, "subparameter") : e.getTextTrim());
            }
        }
        return values;
    }

    public Map<String, I_AdapterInfo> getAdapters() {
        return adapters;
    }

    public I_Adapter getAdapter(I_AdapterInfo info) throws ConfigurationException, AdapterException {
        try {
            Class<?> type = Class.forName(info.getAdapterClass());
            Constructor<?>[] constructors = type.getConstructors();
            // If the first public constructor reported takes any parameter, the class must also
            // have a constructor taking one String, which receives the library; otherwise a public
            // no-argument constructor is used.
            I_Adapter adapter = (I_Adapter) (constructors.length > 0 && constructors[0].getParameterTypes().length > 0
                    ? type.getConstructor(String.class).newInstance(info.getAdapterLibrary())
                    : type.getConstructor().newInstance());
            adapter.initializeAdapter(info.getAdapterParameters(), info.getAdapterAttributes());
            return adapter;
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Reached when the class or a needed constructor is missing, construction fails, or
            // the class is not an I_Adapter; an AdapterException from initializeAdapter is not
            // caught here.
            throw new ConfigurationException("Could not create adapter " + info.getAdapterClass(), e);
        }
    }
}
