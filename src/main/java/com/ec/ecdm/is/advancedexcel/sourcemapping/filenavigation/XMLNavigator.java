/*
 * Reads values out of an XML file for source mappings, using XPath expressions that are built from
 * each mapping's configured paths and conditions. The file is parsed once and kept in xmlDocument,
 * so later calls reuse that document and ignore the stream passed to them until flush() clears it.
 * getData turns each selected element or attribute into a DataRow, getKeyList collects keys and
 * also fills the key lists of every ancestor mapping, and getKeyValue reads one value per
 * configured path. Text is converted to a Date, a Double or kept as a String according to the
 * mapping's value type.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import com.ec.eccore.util.security.SecureXmlReader;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Data;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.DataRow;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyList;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.KeyValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingXMLPath;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.xpath.DefaultXPath;

public class XMLNavigator extends FileNavigator {
    /**
     * One logger is shared by all instances; debug messages are built only when debug logging is
     * on, except the per-element message in getData.
     */
    private static Logger log = Logger.getLogger(XMLNavigator.class);

    private SecureXmlReader xmlReader;

    /**
     * Strict parsing means text that does not fully match the pattern throws ParseException
     * instead of being rolled over into another valid date; the same instance is used by all three
     * read methods.
     */
    protected final SimpleDateFormat sdf;
    /**
     * Parsed file shared by getData, getKeyList and getKeyValue; it stays set until flush() so
     * that several mappings over one file parse it only once.
     */
    protected Document xmlDocument;

    /**
     * Creates an XMLNavigator.
     *
     * @param dateFormat
     *            The date format.
     * @param statusMessages
     *            The status messages.
     */
    public XMLNavigator(final String dateFormat, final Set<String> statusMessages) {
        sdf = new SimpleDateFormat(dateFormat);
        sdf.setLenient(false);

        xmlReader = new SecureXmlReader();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Data getData(final InputStream fileStream, final SourceMapping sourceMapping) throws ConfigurationException {

        String attributeName = null;
        // Conditioned paths are merged with the plain path that follows them; pathSet then holds
        // the finished XPaths, which also drops duplicates and does not keep the configured order.
        Data data = new Data();
        String newPath = null;
        Set<String> pathSet = new HashSet<String>();
        if (log.isDebugEnabled()) {
            log.debug("Building data " + sourceMapping.getCode());
        }
        List<SourceMappingXMLPath> paths = sourceMapping.getXMLPaths();
        try {
            // Just read the document once.
            if (xmlDocument == null) {
                xmlDocument = toDocument(fileStream);
            }
            // Working with the paths.
            for (SourceMappingXMLPath path : paths) {
                String xPath = path.getPath();
                String condition = path.getCondition();
                attributeName = getAttributeName(xPath);

                // A conditioned path is not queried by itself: it is held in newPath, and a second
                // conditioned path in a row adds only its last step, for example newPath +
                // "/entry[@kind='A']". If the list ends while newPath is still pending, that path
                // adds nothing to pathSet.
                if (condition != null && !"".equals(condition)) {
                    if (newPath == null) {
                        newPath = addConditionToXPath(xPath, condition);
                    } else {
                        String newCondition = addConditionToXPath(xPath, condition);
                        // Keeps the slash, so the step appends straight onto newPath as a new
                        // child step.
                        newCondition = newCondition.substring(newCondition.lastIndexOf('/'));
                        newPath = newPath + newCondition;
                    }

                } else {
                    // A plain path with no pending condition is queried as written.
                    if (newPath == null) {
                        pathSet.add(xPath);
                    } else {
                        // This section checks if [] is used for getting number and not for the element.
						String toAdd;
						// The last step has its own bracket, such as item[price]. If that step
						// names the same element as the last step of the conditioned path, the
						// bracket content becomes a child step of the conditioned element;
						// otherwise the whole last step is appended as a deeper element.
						if (xPath.lastIndexOf('[') > xPath.lastIndexOf('/')) {

							String lastElName = stepName(newPath);
							String newElName = xPath.substring(xPath.lastIndexOf('/') + 1, xPath.lastIndexOf('['));
							
							// If its a different element, this new path should be treated as a new path that has to be fetched.
							if (lastElName.equals(newElName)) {
								// Example: newPath "/root/item[@type='BOOK']" and xPath
								// "/root/item[price]" give "/root/item[@type='BOOK']/price".
								toAdd = newPath + '/' + xPath.substring(xPath.lastIndexOf('[') + 1, xPath.lastIndexOf(']'));
							}
							else {
								toAdd = newPath + xPath.substring(xPath.lastIndexOf('/'));
							}
						}
						else {
							// Example: newPath "/root/item[@type='BOOK']" and xPath
							// "/root/item/price" give "/root/item[@type='BOOK']/price".
							toAdd = newPath + xPath.substring(xPath.lastIndexOf('/'));
						}
						
						pathSet.add(toAdd);
					}
                    // The pending condition is used up by exactly one plain path.
                    newPath = null;
                }
            }
            Iterator<String> pathIter = pathSet.iterator();
            // Working with the element itself, apart from the condition.
            while (pathIter.hasNext()) {
                String completePath = pathIter.next();
                // The path is split at its last slash, so the parent part selects the elements and
                // the last step says what to read from each one.
                String path = completePath.substring(0, completePath.lastIndexOf('/'));
                String elementName = completePath.substring(completePath.lastIndexOf('/') + 1);
                boolean getAttributes = elementName.indexOf('@') >= 0;
                // A bare attribute step such as "@id" is wrapped as "[@id]" so getAttributeName
                // finds the closing bracket; both "@id" and "item[@id]" yield "id".
                String pathAttributeName = getAttributeName(elementName.startsWith("@") ? '[' + elementName + ']' : elementName);
                // For "item[@id]" the element step "item" moves into the selecting path, so
                // "/root" plus "item[@id]" selects the /root/item elements and reads their id
                // attribute.
                if (getAttributes && elementName.indexOf(']') >= 0) {
                    int end = elementName.indexOf('[');
                    elementName = elementName.substring(0, end);
                    path = path + '/' + elementName;
                }
                DefaultXPath xpath = new DefaultXPath(path);
                List<Element> list = xpath.selectNodes(xmlDocument);
                Iterator<Element> elementIter = list.iterator();
                while (elementIter.hasNext()) {
                    Element element = elementIter.next();
                    DataRow row = new DataRow();
                    String value = null;
                    boolean foundRow = false;

                    // Each path reads the attribute named in its own last step.
                    if (getAttributes) {
                        // Elements without the attribute add no row at all, which is different
                        // from an empty value, which adds a null row.
                        Attribute attribute = element.attribute(pathAttributeName);
                        if (attribute != null) {
                            foundRow = true;
                            value = attribute.getValue();
                        }
                    } else {
                        // Reads the child element named by the last step, relative to each
                        // selected parent; the first match is used, and a parent without that
                        // child adds no row.
                        element = (Element) element.selectSingleNode(elementName);
						if (element != null) {
							foundRow = true;
							value = element.getStringValue();
							log.debug("element: " + element + " path: " + path + " value: "
									+ value);
						}
                    }

                    if (foundRow) {
                        // Empty text still makes a row, with a null value flagged false, so the
                        // row count stays equal to the number of matched elements.
                        if (value == null || "".equals(value)) {
                            row.addValue(null, false);
                        } else {
                            if ("DATE".equals(sourceMapping.getValueType())) {
                                // A value with no 'T' has "T00:00:00" appended, so a date-only
                                // value gets a midnight time part before strict parsing.
                                if (!value.contains("T"))
                                    value += "T00:00:00";
                                row.addValue(sdf.parse(value), true);
                            } else if ("NUMBER".equals(sourceMapping.getValueType())) {
                                // Double.valueOf throws NumberFormatException on non-numeric text;
                                // only DocumentException and ParseException are turned into
                                // ConfigurationException below.
                                row.addValue(Double.valueOf(value), true);
                            } else {
                                row.addValue(value, true);
                            }
                        }
                        data.addRow(row);
                    }

                }
            }
        } catch (DocumentException e) {
            String errorMessage = "Unable to parse XML file. Reason: " + e.getMessage();
            String recommendation = "Verify that XML file has valid format.";
			SolutionLogger.error(log, errorMessage,
					recommendation);
            throw new ConfigurationException(errorMessage);
        } catch (ParseException e) {
            String errorMessage = "Unable to parse date. Reason: " + e.getMessage();
            String recommendation = "Verify that dateformat is valid (yyyy-MM-ddThh:mm:ss).";
			SolutionLogger.error(log, errorMessage,
					recommendation);
            throw new ConfigurationException(errorMessage);
        }
		// Matching nothing at all counts as a configuration problem: it is logged as a warning and
		// then thrown.
		if (data.isEmpty()) {
			String errorMessage = "No data found in XML file.";
            String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the XML file contains the actual content.";
			SolutionLogger.warn(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeyList getKeyList(final InputStream fileStream, final SourceMapping sourceMapping) throws ConfigurationException {
        String newPath = null;
        String attributeName = null;
        // A parent mapping reads nothing itself; its key list is filled by its child mappings'
        // calls, so it is created empty here if it is not there yet and then returned.
        if (sourceMapping.isParent()) {
            if (sourceMapping.getKeyList() == null) {
                sourceMapping.setKeyList(new KeyList());
            }
            return sourceMapping.getKeyList();
        }

        KeyList keyList = new KeyList();

        if (log.isDebugEnabled()) {
            log.debug("Building key list " + sourceMapping.getCode());
        }
        List<SourceMappingXMLPath> paths = sourceMapping.getXMLPaths();
        try {
            // Just read the document once.
            if (xmlDocument == null) {
                xmlDocument = toDocument(fileStream);
            }

            // The paths are merged the same way as in getData, but more simply: a plain path after
            // a condition always adds only its last step to newPath.
            HashSet<String> pathSet = new HashSet<String>();

            // Working with the paths.
            for (SourceMappingXMLPath path : paths) {
                String xPath = path.getPath();
                String condition = path.getCondition();

                // attributeName ends up holding the value for the last configured path, and that
                // name is used for every element selected below.
                attributeName = getAttributeName(xPath);

                if (condition != null && !"".equals(condition)) {
                    if (newPath == null) {
                        newPath = addConditionToXPath(xPath, condition);
                    } else {
                        String newCondition = addConditionToXPath(xPath, condition);
                        newCondition = newCondition.substring(newCondition.lastIndexOf('/'));
                        newPath = newPath + newCondition;
                    }
                } else if (newPath != null) {
                    pathSet.add(newPath + xPath.substring(xPath.lastIndexOf('/')));
                    newPath = null;
                } else {
                    pathSet.add(xPath);
                }
            }
            Iterator<String> pathIter = pathSet.iterator();
            // Working with the element itself, apart from the condition.
            while (pathIter.hasNext()) {
                String completePath = pathIter.next();

                // Here the complete path selects the elements that hold the values, and the last
                // step is not split off as it is in getData.
                DefaultXPath xpath = new DefaultXPath(completePath);

                List list = xpath.selectNodes(xmlDocument);
                Iterator<Element> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Element element = iterator.next();
                    // The value comes from the attribute if the element has it; otherwise the
                    // element's own text is used.
                    Attribute attribute = element.attribute(attributeName);
                    String value = attribute == null ? element.getText() : element.attributeValue(attributeName);
                    // Empty keys are added unconverted, so every selected element still adds one
                    // key.
                    if (value == null || "".equals(value)) {
                        keyList.addKey(value);
                    } else {
                        if ("DATE".equals(sourceMapping.getValueType())) {
                            if (!value.contains("T"))
                                value += "T00:00:00";
                            keyList.addKey(sdf.parse(value));
                        } else if ("NUMBER".equals(sourceMapping.getValueType())) {
                            keyList.addKey(Double.valueOf(value));
                        } else {
                            keyList.addKey(value);
                        }
                    }
                    // Walks up the whole ancestor chain and adds one parent key for each child
                    // element. For every ancestor, its path is evaluated relative to this same
                    // child element, not to the element the ancestor itself matched.
                    for (SourceMapping parentMapping = sourceMapping.getParentSourceMapping(); parentMapping != null; parentMapping = parentMapping.getParentSourceMapping()) {

                        // The last configured path of the parent mapping is used.
                        String parentXPath = "";
                        // The loop leaves parentXPath holding the last configured path; if the
                        // ancestor has no paths, it stays "".
                        for (SourceMappingXMLPath parentPath : parentMapping.getXMLPaths()) {
                            parentXPath = parentPath.getPath();
                        }

                        String pAttributeName = getAttributeName(parentXPath);
                        // A parent path that finds nothing for a child element stops the whole
                        // read, because the parent key list would then lose a key for that
                        // element.
                        Element pElement = (Element) element.selectSingleNode(parentXPath);
                        if (pElement == null) {
                            String errorMessage = "Parent path " + parentXPath + " selects no node in XML file.";
                            String recommendation = "Verify that the parent configuration path resolves from the child element.";
                            SolutionLogger.error(log, errorMessage, recommendation);
                            throw new ConfigurationException(errorMessage);
                        }
                        Attribute pAttribute = pElement.attribute(pAttributeName);
                        String pValue = pAttribute == null ? pElement.getText() : pAttribute.getText();

                        if (parentMapping.getKeyList() == null) {
                            parentMapping.setKeyList(new KeyList());
                        }
                        // Unlike the child value, an empty parent value is still passed to the
                        // parser, so an empty DATE value ends in ParseException and so in
                        // ConfigurationException.
                        if ("DATE".equals(parentMapping.getValueType())) {
                            if (pValue != null && !"".equals(pValue) && !pValue.contains("T"))
                                pValue += "T00:00:00";

                            parentMapping.getKeyList().addKey(sdf.parse(pValue));
                        } else if ("NUMBER".equals(parentMapping.getValueType())) {
                            parentMapping.getKeyList().addKey(Double.valueOf(pValue));
                        } else {
                            parentMapping.getKeyList().addKey(pValue);
                        }
                    }
                }
            }
            return keyList;
        } catch (DocumentException e) {
            String errorMessage = "Unable to parse XML file. Reason: " + e.getMessage();
            String recommendation = "Verify that XML file has valid format.";
			SolutionLogger.error(log, errorMessage,
					recommendation);
            throw new ConfigurationException(errorMessage);
        } catch (ParseException e) {
            String errorMessage = "Unable to parse date. Reason: " + e.getMessage();
            String recommendation = "Verify that dateformat is valid (yyyy-MM-ddThh:mm:ss).";
			SolutionLogger.error(log, errorMessage,
					recommendation);
            throw new ConfigurationException(errorMessage);
        }
    }

    /**
     * Adds a condition to the xPath.
     *
     * @param path
     *            The current path to use and add the condition to.
     * @param condition
     *            The condition to add to this path.
     * @return the path with the condition added.
     */
    private String addConditionToXPath(String path, String condition) {
        if (condition == null || "".equals(condition)) {
            return path;
        }
        // The text before the first '=' is used as the value to compare against; a condition with
        // no '=' is used whole. Example: condition "BOOK=1" gives "BOOK".
        int equalsPos = condition.indexOf("=");
        if (equalsPos != -1) {
            condition = condition.substring(0, equalsPos);
        }
        // Only a path whose last character is ']' is changed: "/root/item[@type]" with "BOOK=1"
        // becomes "/root/item[@type='BOOK']". Any other path comes back unchanged and the
        // condition is dropped.
        int index = path.lastIndexOf("]");
        if (index != -1 && path.length() == index + 1) {
            path = path.substring(0, index) + "='" + condition + "']";
        }
        return path;
    }

    private String stepName(String path) {
        String step = path.substring(path.lastIndexOf('/') + 1);
        int bracket = step.indexOf('[');
        return bracket >= 0 ? step.substring(0, bracket) : step;
    }

    /**
     * Get the attribute name from the xPath.
     *
     * @param path
     *            The current path to use.
     * @return the name of the attribute.
     */
    private String getAttributeName(String path) {
        // Returns null when the path names no attribute in a bracket. A trailing step such as
        // "/root/item/@id" has no ']', so it also gives null.
        String attributeName = null;
        if (path == null || "".equals(path)) {
            return attributeName;
        }
        // Takes the text between the first '@' and the last ']', then cuts it at '='. For
        // "/root/item[@type='BOOK']" that is "type='BOOK'" and then "type".
        int index = path.indexOf("@");
        if (index != -1) {
            int index2 = path.lastIndexOf("]");
            if (index2 != -1) {
                attributeName = path.substring(index + 1, index2);
                index = attributeName.indexOf("=");
                if (index != -1) {
                    attributeName = attributeName.substring(0, index);
                }
            }
        }
        return attributeName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeyValue getKeyValue(final InputStream fileStream, final SourceMapping sourceMapping) throws ConfigurationException {
        KeyValue keyValue = new KeyValue();

        if (log.isDebugEnabled()) {
            log.debug("Building key list " + sourceMapping.getCode());
        }
        List<SourceMappingXMLPath> paths = sourceMapping.getXMLPaths();
        try {
            // Just read the document once.
            if (xmlDocument == null) {
                xmlDocument = toDocument(fileStream);
            }

            // Working with the paths.
            for (SourceMappingXMLPath path : paths) {
                String xPath = path.getPath();
                String condition = path.getCondition();

                String attributeName = getAttributeName(xPath);
                // Each path is read by itself here: conditions are added to their own path and
                // never merged with the next one.
                String newPath = xPath;

                // Add the condition.
                if (condition != null && !"".equals(condition)) {
                    newPath = addConditionToXPath(xPath, condition);
                }
                // Only the first node in document order is read, and the query runs against the
                // whole document.
                Element element = (Element) xmlDocument.selectSingleNode(newPath);
                // Every configured path must select something, or the read stops with a
                // ConfigurationException.
                if (element == null) {
                    String errorMessage = "Path " + newPath + " selects no node in XML file.";
                    String recommendation = "Verify that the configuration paths are selecting the right values.";
                    SolutionLogger.error(log, errorMessage, recommendation);
                    throw new ConfigurationException(errorMessage);
                }

                // If the element lacks the named attribute, attributeValue gives null, which is
                // stored through setString(null) below.
                String value = attributeName == null ? element.getText() : element.attributeValue(attributeName);
                if (value == null || "".equals(value)) {
                    keyValue.setString(value);
                } else {
                    // The value is set once for each configured path, in list order.
                    if ("DATE".equals(sourceMapping.getValueType())) {
                        if (!value.contains("T"))
                            value += "T00:00:00";
                        keyValue.setDate(sdf.parse(value));
                    } else if ("NUMBER".equals(sourceMapping.getValueType())) {
                        keyValue.setNumber(Double.valueOf(value));
                    } else {
                        keyValue.setString(value);
                    }
                }
            }
            return keyValue;
        } catch (DocumentException e) {
            String errorMessage = "Unable to parse XML file. Reason: " + e.getMessage();
            String recommendation = "Verify that XML file has valid format.";
			SolutionLogger.error(log, errorMessage,
					recommendation);
            throw new ConfigurationException(errorMessage);
        } catch (ParseException e) {
            String errorMessage = "Unable to parse date. Reason: " + e.getMessage();
            String recommendation = "Verify that dateformat is valid (yyyy-MM-ddThh:mm:ss).";
			SolutionLogger.error(log, errorMessage,
					recommendation);
            throw new ConfigurationException(errorMessage);
        }
    }

    /**
     * Converts an InputStream to a document.
     *
     * @param fis
     *            The InputStream to convert
     * @return A converted document.
     */
    protected Document toDocument(final InputStream fis) throws DocumentException {
		// A malformed stream ends as DocumentException, which each read method turns into
		// ConfigurationException.
		return xmlReader.read(fis);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() {
        // Replaces the inherited key list and key value maps with new empty ones.
        keyLists = new TreeMap<String, KeyList>();
        keyValues = new TreeMap<String, KeyValue>();
        // Without this reset, the next read would keep using the earlier file's document and would
        // not parse the new stream.
        xmlDocument = null;
    }
}
