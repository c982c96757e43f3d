/*
 * Turns the flat request parameters of a UserEvent into a job configuration.
 * readSourceSystemConfig scans parameters named action_<n>_id, action_<n>_class and
 * action_<n>_<name> for n = 1, 2, and so on. It writes them as action, class and parameter
 * elements under an in-memory job element, then hands that element to readConfigNode, which reads
 * each action back through parseParameterNode. getJobConfiguration is the entry point and sets the
 * requested job id on the result; the event given to the constructor is read again on every call.
 */
package com.ec.frmw.is.dc.core.data.impl;

import com.ec.eccore.controller.event.UserEvent;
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

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Job configuration source backed by the parameters of one user event rather than by a file; each
 * call to getJobConfiguration rebuilds the configuration from that event.
 */
public class ParameterizedJobConfigDAO implements JobConfigDAO {
  private static Logger log = Logger.getLogger(ParameterizedJobConfigDAO.class);

  /**
   * Values of a parameter element's type attribute, compared case-insensitively; a missing type
   * counts as single.
   */
  public static final String PARAMETER_TYPE_LIST = "list";
  public static final String PARAMETER_TYPE_SINGLE = "single";

  /**
   * Sole source of action ids, classes and parameters; the field is package-private and not final,
   * so it can be replaced after construction.
   */
  UserEvent userEvent;

  public ParameterizedJobConfigDAO(UserEvent ue){
    userEvent = ue;
  }

  /**
   * Never returns null, because readSourceSystemConfig either throws or returns the config built
   * by readConfigNode.
   */
  public JobConfig getJobConfiguration(JobIdentifier jobId) throws ConfigurationException {
    JobConfig jobConfig = readSourceSystemConfig(jobId);
    jobConfig.setJobId(jobId);
    return jobConfig;
  }

  /**
   * Adds one parameter element to parameterMap under its name attribute. A single parameter stores
   * its text, passed through Secret.decode first when encrypted is "true" in any case. A list
   * parameter stores a TreeMap built by recursing into its subparameter children, so lists can
   * nest. A later parameter with the same name replaces an earlier one, a missing name makes
   * TreeMap.put throw NullPointerException, and any other type is rejected with
   * ConfigurationException.
   */
  private void parseParameterNode(Node node,Map<String,Object> parameterMap) throws ConfigurationException{
    Element parameter = (Element) node;
    String name = parameter.attributeValue("name");
    String type = null;
      type = parameter.attributeValue("type");
      if (type == null){
        type = PARAMETER_TYPE_SINGLE;
      }
    if (PARAMETER_TYPE_SINGLE.equalsIgnoreCase(type)){

      // getStringValue joins the text of all descendants, so the whole element content becomes the
      // value.
      String value = parameter.getStringValue();
      String encrypted = parameter.attributeValue("encrypted");
      if ("true".equalsIgnoreCase(encrypted)) {
        try {
          //decrypt
          value = Secret.decode(value);
        } catch (GeneralSecurityException e) {
          log.debug("Caught IOException: ", e);
          // A decoding failure aborts the whole configuration read instead of storing the
          // still-encoded value.
          throw new ConfigurationException( "Could not decode encrypted parameter ["+name+"] ECIS config file", e);
        }

      }
      parameterMap.put(name,value);
    }
    else if (PARAMETER_TYPE_LIST.equalsIgnoreCase(type)) {
      if (log.isDebugEnabled()){
      log.debug("Found node with multiple subelements: "+name);
      }
      List<Node> subParameters = node.selectNodes("subparameter");
      // TreeMap keeps sub-parameter names sorted, so the nested map iterates in name order.
      Map<String,Object> subParametersMap = new TreeMap<String, Object>();
      for (Node subNode: subParameters){
        parseParameterNode(subNode,subParametersMap);
      }
      parameterMap.put(name,subParametersMap);
    } else {
      throw new ConfigurationException("Unknown type for parameter with name: "+name+" type = "+type);
    }



  }

  /**
   * Converts a job element into a DefaultJobConfig: each action child becomes a
   * JobActionConfiguration and each transport child a TransportConfiguration, both filled from
   * parameters/parameter. Each action and transport needs a class child, because selectSingleNode
   * returns null without one. A job with no action is rejected; transports are optional.
   */
  private JobConfig readConfigNode(String configurationId, Node configurationNode) throws ConfigurationException{
    List<Node> actionNodes = configurationNode.selectNodes("action");
    JobConfig jobConfig = new DefaultJobConfig();
    if (actionNodes.size() == 0) {
      throw new ConfigurationException("Could not find any job actions configured for system "+configurationId);
    }
    for (Node actionNode: actionNodes) {
      Map<String,Object> actionParameterMap = new TreeMap<String,Object>();
      List<Node> parameters = actionNode.selectNodes("parameters/parameter");
      String adapterClass = actionNode.selectSingleNode("class").getStringValue();
      for (Node node : parameters) {
        parseParameterNode(node,actionParameterMap);
      }
      JobActionConfiguration actionConfiguration = new DefaultJobActionConfiguration(adapterClass,actionParameterMap);
      Element actionElement = (Element) actionNode;
      String id = actionElement.attributeValue("id");
      if (id != null) {
        actionConfiguration.setJobActionId(id);
        log.debug("Job action configuration of "+id+" for job '"+configurationId+"' was succeccfully read");
      } else {
        log.debug("Job action configuration for job '"+configurationId+"' was succeccfully read");
      }
      jobConfig.addJobActionConfiguration(actionConfiguration);

    }
    // The document built by readSourceSystemConfig holds no transport elements, so in this class
    // this loop finds nothing.
    List<Node> transportNodes = configurationNode.selectNodes("transport");
    for (Node transportNode: transportNodes) {
      Map<String,Object> transportParameterMap = new TreeMap<String,Object>();
      List<Node> parameters = transportNode.selectNodes("parameters/parameter");
      String transportClass = transportNode.selectSingleNode("class").getStringValue();
      for (Node node : parameters) {
        parseParameterNode(node,transportParameterMap);
      }
      TransportConfiguration transportConfiguration = new DefaultTransportConfiguration(transportClass,transportParameterMap);
      // Both values are cast to String, so they must be single parameters; the transport is named
      // only when retreiveTransportId returns non-null.
      String source = (String) transportParameterMap.get("SOURCE_ACTION");
      String destination = (String) transportParameterMap.get("DESTINATION_ACTION");
      String name = DefaultJob.retreiveTransportId(source, destination);
      if (name != null) {
        transportConfiguration.setName(name);
        log.debug("Transport configuration of "+name+" for job '"+configurationId+"' was succeccfully read");
      } else {
        log.debug("Transport configuration for job '"+configurationId+"' was succeccfully read");
      }
      jobConfig.addTransportConfiguration(transportConfiguration);
    }
    return jobConfig;
  }

  private JobConfig readSourceSystemConfig(JobIdentifier jobId) throws ConfigurationException {
    List<JobConfig> jobConfigs = new LinkedList<JobConfig>();
    Document document = DocumentHelper.createDocument();
    Element root = DocumentHelper.createElement( "job" );
    root.addAttribute( "id", jobId.getId() );
    document.add(root);
    int counter = 1;
    String action=null, actionClass=null, paramName=null;
    Element actionElem, classElem, parameterElem, parametersElem;
    Map<String, Object> parameters;
    String paramExpression;
    // Actions must be numbered consecutively from 1, because the loop stops at the first n without
    // action_<n>_id; with action_1 and action_3, only action 1 is read. If action_1_id is absent,
    // the root stays empty and readConfigNode throws.
    while ((action = userEvent.getParameter("action_"+counter+"_id")) != null) {
      // Create action element to be added to the document
      actionElem = DocumentHelper.createElement("action");
      actionElem.addAttribute("id", action);
      root.add(actionElem);

      // Read the action class and add the class element to the document
      actionClass = userEvent.getParameter("action_"+counter+"_class");
      classElem = DocumentHelper.createElement("class");
      classElem.setText(actionClass);
      actionElem.add(classElem);

      // Create parameter  elements for the parameters
      parametersElem = DocumentHelper.createElement("parameters");
      actionElem.add(parametersElem);
      // Each iteration scans all event parameters, so keys of other actions and unrelated keys
      // fall through to the debug branch.
      parameters = userEvent.getParmeters();
      int nCounterDigits = ("" + counter).length();
      for (Iterator<String> iter = parameters.keySet().iterator(); iter.hasNext(); ) {
        paramExpression = iter.next();
        // The trailing underscore keeps action_1_ from matching action_10_x. Example: counter 12
        // gives prefix action_12_ of length 8 + 2 = 10, so action_12_host yields paramName host,
        // while a bare action_12_ is skipped. The id and class keys match too, so each action also
        // gets parameters named id and class.
        if (paramExpression.startsWith("action_" + counter + "_") && paramExpression.length() > 8 + nCounterDigits) { // 8 = "action_" + "_", plus the counter digits
          paramName = paramExpression.substring(8 + nCounterDigits);

          parameterElem = DocumentHelper.createElement("parameter");
          parameterElem.addAttribute("name", paramName);
          // Values are cast to String, and these elements carry no type or encrypted attribute, so
          // parseParameterNode reads them as plain single parameters.
          parameterElem.setText((String)parameters.get(paramExpression));
          parametersElem.add(parameterElem);
        } else {
          if(log.isDebugEnabled()) {
            log.debug(paramExpression + " did not match the required parameter notation for actions action_<action number>_<param name>");
          }
        }
      }
      counter++;
    }

    // readConfigNode uses the id string only in log and error text.
    JobConfig jobConfig = readConfigNode(jobId.getId(), root);
    jobConfigs.add(jobConfig);
    if (jobConfigs.size() > 0){
      return jobConfigs.get(0);
    }
    return null;
  }

}
