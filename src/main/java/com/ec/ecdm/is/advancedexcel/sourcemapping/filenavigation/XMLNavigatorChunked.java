/*
 * Reads an XML document with dom4j and turns a source mapping's configured paths into data rows,
 * key lists, single key values and row counts, paging through matched nodes in windows of
 * max_rows_at_once that start after a given position. The parsed document is cached in the
 * inherited xmlDocument field on first use, so later calls reuse it and ignore their stream. The
 * paged reads and the row count first fold each conditioned path into the unconditioned path that
 * follows it, then convert every value by the mapping's value type: DATE values get a midnight
 * time when they lack a T and go through the inherited sdf, NUMBER values become doubles, and all
 * others stay strings. Counting and paged key reads also push sizes and keys up to ancestor
 * mappings, which a parent mapping later hands back directly. Document and date parse failures are
 * logged with a recommendation and rethrown as ConfigurationException.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.xpath.DefaultXPath;

public class XMLNavigatorChunked extends XMLNavigator implements IFileNavigatorChunked {
	
	private static Logger log = Logger.getLogger(XMLNavigatorChunked.class);
	
	public XMLNavigatorChunked(String dateFormat, Set<String> statusMessages) {
		super(dateFormat, statusMessages);
	}

	/**
	 * Builds one page of rows: the first loop folds conditions into a set of full paths, and the
	 * second loop evaluates each path with a position window and adds one DataRow per node that
	 * has the wanted attribute or child element.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping, int position) throws ConfigurationException {
		String xPath = null;
		String condition = null;
		String newCondition = null;
		String newPath = null;
		String lastElName = null;
		String newElName = null;
		String toAdd = null;
		String attributeName = null;
		Data data = new Data();
		
		HashSet<String> pathSet = new HashSet<String>();
		
		if(log.isDebugEnabled()) {
			log.debug("Building data " + sourceMapping.getCode());
		}
		List<SourceMappingXMLPath> paths = sourceMapping.getXMLPaths();
		
		try {
			// Parsing happens only once per instance; every later call, paged or not, reads the
			// cached document even if a different stream is passed.
			if(xmlDocument == null) {
				xmlDocument = toDocument(fileStream);
			}
			
		
			newPath = null;

			// A conditioned path starts or extends a chain in newPath, and the next unconditioned
			// path closes it into one set entry, so conditioned paths contribute only through a
			// following unconditioned path. Example: "/a/b[@id]" with condition "x=1" becomes
			// "/a/b[@id='x']", and a following "/a/b/c" yields "/a/b[@id='x']/c".
			for(SourceMappingXMLPath path:paths) {
				xPath = path.getPath();
				condition = path.getCondition();
				
				attributeName = getAttributeName(xPath);
				
				if((condition != null) && (!"".equals(condition))) {
					newCondition = addConditionToXPath(xPath, condition);
					
					// Only the last step, from the final slash on, is kept, so it can be appended
					// to an existing chain without repeating the shared prefix.
					newCondition = newCondition.substring(newCondition.lastIndexOf('/'));
					
					if(newPath == null) {
						newPath = addConditionToXPath(xPath, condition);
					} else {
						newPath = newPath + newCondition;
					}
				} else {
					if(newPath == null) {
						pathSet.add(xPath);
					} else {
						// When both paths end in a predicate on the same element name, the
						// predicate's content is appended as a child step; for "/a/b[@id='x']" and
						// "/a/b[c]" both names are "b", giving "/a/b[@id='x']/c". Different names
						// append the whole last step instead.
						if(xPath.indexOf('[') >= 0) {
							lastElName = newPath.substring(newPath.lastIndexOf('/') + 1, newPath.lastIndexOf('['));
							newElName = xPath.substring(xPath.lastIndexOf('/') + 1, xPath.lastIndexOf('['));
							//compare if is same elements or not
							if(lastElName.equals(newElName)) {
								toAdd = newPath + '/' + xPath.substring(xPath.lastIndexOf('[') + 1, xPath.lastIndexOf(']'));
							} else {							
								toAdd = newPath + xPath.substring(xPath.lastIndexOf('/'));
							}
						} else {
							toAdd = newPath + xPath.substring(xPath.lastIndexOf('/'));
						}
						pathSet.add(toAdd);
					}
					// Resetting here makes the next conditioned path begin a fresh chain instead
					// of extending this one.
					newPath = null;
				}
			}
			
			// The HashSet collapses duplicate paths, and its iteration order is unspecified, so
			// rows from different paths can arrive in any order.
			Iterator<String> pathIter = pathSet.iterator();
			String completePath = null;
			String path = null;
			String elementName = null;
			int start;
			int end;
			boolean getAttributes;
			List<Element> list;
			DefaultXPath xpath;
			Element element;
			Iterator<Element> elementIter;
			DataRow row = null;
			String valueType = null;
			Attribute attribute;
			int endPos;
			
			while(pathIter.hasNext()) {
				completePath = pathIter.next();
				// Splits the full path at its last slash into the parent path and final step;
				// "/a/b/c" gives "/a/b" and "c".
				path = completePath.substring(0, completePath.lastIndexOf('/'));
				elementName = completePath.substring(completePath.lastIndexOf('/') + 1);
				start = 0;
				end = elementName.length();
				
				getAttributes = false;
				
				// An '@' in the final step switches the read from a child element to an attribute
				// of the selected node.
				if(elementName.indexOf('@') >= 0) {
					getAttributes = true;
				}
				
				// For a final step with a predicate, the bare element name is moved into the path;
				// "/a/b[@id='x']" gives path "/a/b" and elementName "b".
				if(elementName.indexOf(']') >= 0) {
					end = elementName.indexOf('[');
					elementName = elementName.substring(start, end);
					path = path + '/' + elementName;
				}
				
				// The window covers nodes after position and up to position plus max_rows_at_once;
				// with position 200 and 100 rows at once it spans nodes 201 to 300 in document
				// order.
				endPos = position + max_rows_at_once; 
				
				path = "(" + path + ")" + "[position() > " + position + "and not(position() > " + endPos + ")]";
				
				xpath = new DefaultXPath(path);
				list = xpath.selectNodes(xmlDocument);
				elementIter = list.iterator();
				row = null;
				valueType = sourceMapping.getValueType();
				String value;
				while(elementIter.hasNext()) {
					element = elementIter.next();
					row = new DataRow();
					value = null;
					boolean foundRow = false;
					// attributeName still holds the value from the last configured path in the
					// folding loop, so that one name is used for every path in the set.
					if(getAttributes) {
						attribute = element.attribute(attributeName);
						if(attribute != null) {
							foundRow = true;
							value = attribute.getValue();
						}
					} else {
						// The value comes from a child named elementName of each selected node;
						// nodes without that child produce no row.
						element = element.element(elementName);
						if(element != null) {
							foundRow = true;
							value = element.getStringValue();
							log.debug("element: " + element + " path: " + path + " value: " + value);
						}
					}
					// A matched node with an empty value still produces a row, carrying null and a
					// false flag, so row counts follow matched nodes rather than non-empty values.
					if(foundRow) {
						if((value != null) && (!"".equals(value)) ) {
							if("DATE".equals(sourceMapping.getValueType())) {
								if((value != null) && (!"".equals(value)) && (value.indexOf("T") == -1)) {
									 value = value + "T00:00:00";
								}
								row.addValue(sdf.parse(value), true);
							} else if("NUMBER".equals(sourceMapping.getValueType())) {
								// A non-numeric value throws NumberFormatException here, which is
								// not among the caught exceptions and leaves the method as is.
								row.addValue(new Double(value).doubleValue(), true);
							} else {
								row.addValue(value, true);
							}
						} else {
							row.addValue(null, false);
						}
						data.addRow(row);
					}
				}
			}
		} catch (DocumentException e) {
			String errorMessage = "Unable to parse XML file. Reason: " + e.getMessage();
			String recommendation = "Verify that XML file has valid format.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		} catch (ParseException e) {
			String errorMessage = "Unable to parse date. Reason: " + e.getMessage();
			String recommendation = "Verify that dateformat is valid (yyyy-MM-ddThh:mm:ss).";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		} 
		// An empty page is an error, so a window beyond the last match raises
		// ConfigurationException instead of returning an empty Data.
		if(data.isEmpty()) {
			String errorMessage = "No data found in XML file.";
			String recommendation = "Verify that the configuration paths are selecting the right values. Recheck that the XML file contains the actual content.";
			SolutionLogger.warn(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		
		return data;
	}

	@Override
	public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		return null;
	}

	/**
	 * Counts all matches of the prepared paths without a window; a parent mapping instead returns
	 * the file size its children accumulated, so children must be counted before their parents are
	 * asked. With a parent and grandparent above and 5 matched nodes, this returns 5 and raises
	 * each ancestor's file size by 5.
	 */
	@Override
	public int getNumberOfRowsInfile(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		if(sourceMapping.isParent()) {
			return sourceMapping.getFileSize();
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Counting keys " + sourceMapping.getCode());
		}
		List<SourceMappingXMLPath> paths = sourceMapping.getXMLPaths();
		
		int count = 0;

		try {
			if(xmlDocument == null) {
				xmlDocument = toDocument(fileStream);
			}
			
			HashSet<String> pathSet = new HashSet<String>();
			preparePaths(paths, pathSet);
			
			Iterator<String> pathIter = pathSet.iterator();
			String completePath = null;
			List<Element> list;
			DefaultXPath xpath;
			Iterator<Element> iterator;

			SourceMapping parentMapping;
			int pFileSize;

			while(pathIter.hasNext()) {
				completePath = pathIter.next();
				xpath = new DefaultXPath(completePath);
				
				list = xpath.selectNodes(xmlDocument);
				iterator = list.iterator();
				while(iterator.hasNext()) {
					iterator.next();
					count++;
					
					//Node has parents (group by case)
					parentMapping = sourceMapping.getParentSourceMapping();
					while (parentMapping != null) {
						pFileSize = parentMapping.getFileSize();
						pFileSize++;
						parentMapping.setFileSize(pFileSize);
						
						parentMapping = parentMapping.getParentSourceMapping();
					}	
				}				
			}
			
		} catch (DocumentException e) {
			String errorMessage = "Unable to parse XML file. Reason: " + e.getMessage();
			String recommendation = "Verify that XML file has valid format.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		return count;
	}

	/**
	 * A parent mapping returns its own key list, created empty on first request, because children
	 * fill it; any other mapping reads one window of keys and, for each key, appends the matching
	 * value to every ancestor's key list, keeping those lists one entry per child key.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public KeyList getKeyList(InputStream fileStream, SourceMapping sourceMapping, int position) throws ConfigurationException {
		if(sourceMapping.isParent()) {
			if(sourceMapping.getKeyList() == null) {
				sourceMapping.setKeyList(new KeyList());
			}
			return sourceMapping.getKeyList();
		}
		KeyList keyList = new KeyList();
		
		if(log.isDebugEnabled()) {
			log.debug("Building key list " + sourceMapping.getCode());
		}
		List<SourceMappingXMLPath> paths = sourceMapping.getXMLPaths();
		try {
			if(xmlDocument == null) {
				xmlDocument = toDocument(fileStream);
			}
			
			HashSet<String> pathSet = new HashSet<String>();
			
			String attributeName = preparePaths(paths, pathSet);
			
			Iterator<String> pathIter = pathSet.iterator();
			String completePath = null;
			DefaultXPath xpath;
			List list;
			Iterator<Element> iterator;
			Element element;
			Attribute attribute;
			String value;

			while(pathIter.hasNext()) {
				completePath = pathIter.next();
				
				//Prueba paginacion
				int endPos = position + max_rows_at_once; 

				completePath = "(" + completePath + ")" + "[position() > " + position + "and not(position() > " + endPos + ")]";
					
				xpath = new DefaultXPath(completePath);
				
				list = xpath.selectNodes(xmlDocument);
				iterator = list.iterator();

				while(iterator.hasNext()) {
					element = iterator.next();
					// The attribute name comes from the last configured path; a node lacking that
					// attribute falls back to its text.
					attribute = (attributeName == null) ? null : element.attribute(attributeName);
					if(attribute == null) {
						value = element.getText();
					} else {
						value = element.attributeValue(attributeName);
					}
					if((value != null) && (!"".equals(value)) ) {
						if("DATE".equals(sourceMapping.getValueType())) {
							if((value != null) && (!"".equals(value)) && (value.indexOf("T") == -1)) {
								 value = value + "T00:00:00";
							}
							keyList.addKey(sdf.parse(value));
						} else if("NUMBER".equals(sourceMapping.getValueType())) {
							keyList.addKey(new Double(new Double(value).doubleValue()));
						} else {
							keyList.addKey(value);
						}
					} else {
						// Null or empty values are still added so that each matched node yields
						// exactly one key.
						keyList.addKey(value);
					}
					
					//Iterate parent keys
					SourceMapping parentMapping = sourceMapping.getParentSourceMapping();
					String parentXPath;
					String pAttributeName;
					Element pElement;
					Attribute pAttribute;
					String pValue;

					while (parentMapping != null) {
						parentXPath = "";

						//TODO: Only one Parent Value is permitted now. Permit multiple parent values
						//Calculate parent path
						for(SourceMappingXMLPath parentPath : parentMapping.getXMLPaths()) {
							parentXPath = parentPath.getPath();
						}
						
						pAttributeName = getAttributeName(parentXPath);
						// The parent path is evaluated from the child element, so a relative path
						// resolves against that node; a miss aborts the whole key list.
						pElement = (Element) element.selectSingleNode(parentXPath);
						if(pElement == null) {
							String errorMessage = "Parent path " + parentXPath + " selects no node.";
							String recommendation = "Verify that the parent configuration path is valid relative to the child element.";
							SolutionLogger.error(log, errorMessage, recommendation);
							throw new ConfigurationException(errorMessage);
						}
						pAttribute = pElement.attribute(pAttributeName);
						pValue = "";
						if(pAttribute == null) {
							pValue = pElement.getText();
						} else {
							pValue = pAttribute.getText();
						}
						
						// Created lazily so the first child key for a parent starts its list,
						// which the parent mapping's own getKeyList call later returns.
						if(parentMapping.getKeyList() == null) {
							parentMapping.setKeyList(new KeyList());
						}
						
						//Add value to parent list key
						if("DATE".equals(parentMapping.getValueType())) {
							if((pValue != null) && (!"".equals(pValue)) && (pValue.indexOf("T") == -1)) {
								 pValue = pValue + "T00:00:00";
							}
							parentMapping.getKeyList().addKey(sdf.parse(pValue));
						} else if("NUMBER".equals(parentMapping.getValueType())) {
							parentMapping.getKeyList().addKey(new Double(new Double(pValue).doubleValue()));
						} else {
							parentMapping.getKeyList().addKey(pValue);
						}
						parentMapping = parentMapping.getParentSourceMapping();
					}					
				}				
			}
		} catch (DocumentException e) {
			String errorMessage = "Unable to parse XML file. Reason: " + e.getMessage();
			String recommendation = "Verify that XML file has valid format.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		} catch (ParseException e) {
			String errorMessage = "Unable to parse date. Reason: " + e.getMessage();
			String recommendation = "Verify that dateformat is valid (yyyy-MM-ddThh:mm:ss).";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		}
		return keyList;
	}
	
	
	/**
	 * Generate list of paths from @paths parameter and add it to pathSet
	 * 
	 * @param paths
	 * @param pathSet
	 * @return attribute name of the last path
	 */
	private String preparePaths(List<SourceMappingXMLPath> paths, HashSet<String> pathSet) {
		String newCondition;
		String xPath = null;
		String condition = null;
		String newPath = null;
		String attributeName = null;
		
		// Folds conditions like the loop in getData, except that closing a chain always appends
		// the unconditioned path's last step and never compares predicate names; "/a/b[@id]" with
		// "x=1" then "/a/b/c" gives "/a/b[@id='x']/c". With no paths the result is null.
		for(SourceMappingXMLPath path:paths) {
			xPath = path.getPath();
			condition = path.getCondition();
			
			attributeName = getAttributeName(xPath);
			
			if((condition != null) && (!"".equals(condition))) {
				if(newPath == null) {
					newPath = addConditionToXPath(xPath, condition);
				} else {
					newCondition = addConditionToXPath(xPath, condition);
					
					newCondition = newCondition.substring(newCondition.lastIndexOf('/'));
					
					newPath = newPath + newCondition;
				}
			} else {
				if(newPath != null) {
					pathSet.add(newPath + xPath.substring(xPath.lastIndexOf('/')));
					newPath = null;
				} else {
					pathSet.add(xPath);
				}
			}
		}
		return attributeName;
		
	}
	
	/**
	 * Add condition to @path parameter
	 * 
	 * @param path
	 * @param condition
	 * @return path with the condition applied
	 */
	private String addConditionToXPath(String path, String condition) {
		if((condition != null) && (!"".equals(condition))) {
			// Only the text before the first '=' is kept, so condition "x=1" inserts "x".
			if(condition.indexOf("=") != -1) {
				condition = condition.substring(0, condition.indexOf("="));
			}
			int index = path.lastIndexOf("]");
			// The condition is inserted only when the path ends with ']'; "/a/b[@id]" becomes
			// "/a/b[@id='x']", while a path without a trailing predicate is returned unchanged.
			if( (index != -1) && (path.length() == index+1) ) {
				path = path.substring(0, index) + "='" + condition + "']";
			}
			return path;
		} else {
			return path;
		}
	}
	

	/**
	 * Find attribute name from @path parameter (@... = value)
	 * 
	 * @param path
	 * @return attribute name, or null if none
	 */
	private String getAttributeName(String path) {
		String attributeName = null;
		
		// Takes the text between the first '@' and the last ']', then cuts it at '=';
		// "/a/b[@id='x']" gives "id", while "/a/@id" has no ']' and gives null.
		if((path != null) && (!"".equals(path))) {
			int index = path.indexOf("@");
			if( index != -1) {
				int index2 = path.lastIndexOf("]");
				if( index2 != -1) {
					attributeName = path.substring(index + 1, index2);
					index = attributeName.indexOf("=");
					if( index != -1) {
						attributeName = attributeName.substring(0, index);
					}
				}
			}
		}
		return attributeName;
	}
	
	/**
	 * Evaluates each configured path with its condition against the whole document and keeps the
	 * first matching node; every path overwrites the same KeyValue, so the last path decides the
	 * result.
	 */
	@Override
	public KeyValue getKeyValue(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		String xPath = null;
		String condition = null;
		String newPath = null;
		String attributeName = null;
		Element element;
		String value = null;
		KeyValue keyValue = new KeyValue();
		
		if(log.isDebugEnabled()) {
			log.debug("Building key list " + sourceMapping.getCode());
		}
		List<SourceMappingXMLPath> paths = sourceMapping.getXMLPaths();
		try {
			if(xmlDocument == null) {
				xmlDocument = toDocument(fileStream);
			}
			
			for(SourceMappingXMLPath path:paths) {
				xPath = path.getPath();
				condition = path.getCondition();
				
				attributeName = getAttributeName(xPath);
				
				if((condition != null) && (!"".equals(condition))) {
					newPath = addConditionToXPath(xPath, condition);
				} else {
					newPath = xPath;
				}
				// A path that selects nothing is treated as a configuration error rather than as
				// an empty value.
				element = (Element) xmlDocument.selectSingleNode(newPath);
				if(element == null) {
					String errorMessage = "Path " + newPath + " selects no node in XML file.";
					String recommendation = "Verify that the configuration path is selecting the right value.";
					SolutionLogger.error(log, errorMessage, recommendation);
					throw new ConfigurationException(errorMessage);
				}

				if(attributeName == null) {
					value = element.getText();
				} else {
					value = element.attributeValue(attributeName);
				}
				if((value != null) && (!"".equals(value)) ) {
					if("DATE".equals(sourceMapping.getValueType())) {
						if((value != null) && (!"".equals(value)) && (value.indexOf("T") == -1)) {
							 value = value + "T00:00:00";
						}
						keyValue.setDate(sdf.parse(value));
					} else if("NUMBER".equals(sourceMapping.getValueType())) {
						keyValue.setNumber(new Double(value).doubleValue());
					} else {
						keyValue.setString(value);
					}
				} else {
					// Null or empty values are stored as strings whatever the value type, so no
					// date or number conversion is attempted on them.
					keyValue.setString(value);
				}
			}
		} catch (DocumentException e) {
			String errorMessage = "Unable to parse XML file. Reason: " + e.getMessage();
			String recommendation = "Verify that XML file has valid format.";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		} catch (ParseException e) {
			String errorMessage = "Unable to parse date. Reason: " + e.getMessage();
			String recommendation = "Verify that dateformat is valid (yyyy-MM-ddThh:mm:ss).";
			SolutionLogger.error(log, errorMessage, recommendation);
			throw new ConfigurationException(errorMessage);
		} 
		return keyValue;
	}

	/**
	 * max_rows_at_once is the inherited window size read by every paged query, so changing it
	 * between calls shifts where later pages start and end.
	 */
	@Override
	public int getMaxRowsAtOnce() {
		return max_rows_at_once;
	}

	@Override
	public void setMaxRowsAtOnce(int maxRowsAtOnce) {
		max_rows_at_once = maxRowsAtOnce;
	}

	@Override
	public Data getData(InputStream fileStream, SourceMapping sourceMapping) throws ConfigurationException {
		return null;
	}

}
