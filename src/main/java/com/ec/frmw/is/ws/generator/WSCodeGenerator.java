/*
 * Writes the Java sources and the web.xml of a web-service project under basePath, using class
 * metadata read through DatabaseUtil. generatePojo writes one bean per class, and
 * generateWebService writes a @WebService class whose methods build query or change XML, send it
 * through a DAO proxy with an access checker, and parse the result back into those beans. The
 * generate* methods return method source as strings and the create* methods append helper methods
 * to a shared StringWriter; generateWebService joins them into one file. generateExceptionClass
 * writes the exception the services throw, and generateWebXML maps every service as a protected
 * servlet.
 */
package com.ec.frmw.is.ws.generator;

import com.ec.frmw.is.ws.util.DatabaseUtil;
import com.ec.frmw.is.ws.util.StringManipulator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Methods that take an attribute map read it as attribute name to a property map with keys
 * DATA_TYPE, IS_KEY, PROPERTY_NAME, DATE_HANDELING, REL_CLASS_NAME, ROLE_NAME and SOURCE_NAME. The
 * DATA_TYPE values NUMBER, DATE, STRING, BOOLEAN and INTEGER map to BigDecimal, Date, String,
 * Boolean and Integer wherever a Java type or a conversion is emitted.
 */
public class WSCodeGenerator {
   
   private Logger log = Logger.getLogger(WSCodeGenerator.class.getName());
   /**
    * Simple name of the pojo that getMetaData returns. Each service imports it, and the name of
    * the parse helper for CLASS rows is derived from it.
    */
   private static final String metaDataClass = "ClassMetaData";
   /**
    * Root of the generated project; every path below it follows the src/main/java and
    * src/main/webapp layout. The constructor always replaces this empty default before any
    * generate call can run.
    */
   private String basePath = "";
   /**
    * Root package of every generated class: services go in .service.<lower-cased name>, pojos in
    * .pojo and the exception in .exception. web.xml builds its servlet class names from the same
    * pattern.
    */
   private String packageName = "com.ec.frmw.is.ws.generated";
   
   /**
    * Writes a checked exception class with the four usual constructors into the exception
    * subpackage. Each generated service imports ECWebServiceException from that package, so this
    * method must be called with that name for the services to compile. An existing file of the
    * same name is overwritten, because FileWriter truncates it.
    */
   public void generateExceptionClass(String exceptionName) throws IOException {

      // Dots in the package become separators. With the default package the file is
      // <basePath>/src/main/java/com/ec/frmw/is/ws/generated/exception/<exceptionName>.java.
      String absoluteFileName = basePath + File.separator + "src" + File.separator + "main" + File.separator + "java" + File.separator + packageName.replace(".", File.separator) + File.separator + "exception" + File.separator + exceptionName + ".java";
      File file = new File(absoluteFileName);
      // FileWriter does not create missing directories, so the parents are made first. The return
      // value is ignored, so an existing directory does not count as an error.
      file.getParentFile().mkdirs();
      FileWriter fw = null;
      PrintWriter pw = null;
      
      try {
         fw = new FileWriter(file);
         pw = new PrintWriter(fw);
         
         // Each text already ends in \n and println adds a line break, so every generated line is
         // followed by a blank line.
         pw.println("package " + packageName + ".exception;\n");
         pw.println("public class " + exceptionName + " extends Exception {\n");
         pw.println("	private static final long serialVersionUID = 1L;\n");
         pw.println("	public " + exceptionName + "() {\n");
         pw.println("	   super();\n");
         pw.println("	}\n");
         pw.println("	public " + exceptionName + "(String message) {\n");
         pw.println("		super(message);\n");
         pw.println("	}\n");
         pw.println("	public " + exceptionName + "(Throwable cause) {\n");
         pw.println("		super(cause);\n");
         pw.println("	}\n");
         pw.println("	public " + exceptionName + "(String message, Throwable cause) {\n");
         pw.println("		super(message, cause);\n");
         pw.println("	}\n");
         pw.println("}\n");
         
      } catch (IOException e) {
         log.error("Exception while writing jboss-web.xml and web.xml", e);
         // The original IOException is rethrown after logging, so the caller still sees the real
         // cause.
         throw e;
      } finally {
         // A failure to close the file writer is only printed. It can never replace an exception
         // thrown from the try block.
         if (fw != null) {
            try {
               fw.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (pw != null) {
            pw.close();
         }
      }
   } 
   
   /**
    * The output root is the jboss.server.temp.dir system property plus a WS subdirectory. If the
    * property is unset, string concatenation turns the null into the text null, which gives a
    * relative path beginning with null.
    */
   public WSCodeGenerator() {
      this.basePath = System.getProperty("jboss.server.temp.dir") + File.separator + "WS";
   }

   /**
    * Writes WEB-INF/web.xml with one servlet and one mapping for each entry of webServiceList.
    * Every mapped URL is placed under a single security constraint that needs role WEB over BASIC
    * authentication. Each entry is a class name of the kind passed to generateWebService, and the
    * servlet class names built here must keep matching the package and class names used there.
    */
   public void generateWebXML(List<String> webServiceList, Connection conn) throws IOException {

      String webXmlFileName = basePath + File.separator + "src" + File.separator + "main" + File.separator + "webapp" + File.separator + "WEB-INF" + File.separator + "web.xml";
      
      File webXmlFile = new File(webXmlFileName);
      webXmlFile.getParentFile().mkdirs();
      FileWriter fw = null;
      PrintWriter pw = null;
      
      try {
         fw = new FileWriter(webXmlFile);
         pw = new PrintWriter(fw);
         
         pw.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
         pw.println("<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee  http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\" version=\"2.4\">");
         pw.println("	<display-name>ECWebservices</display-name>");
         pw.println("");
         
         // Collects the URL patterns while the servlet loop runs, so that they can be listed
         // inside the security constraint written after the loop.
         StringWriter st = new StringWriter();
         
         for (String webServiceClass : webServiceList) {
            
            // Example: if toJavaVariable turns the class name into fooBar, webService is
            // FooBarService, the servlet class is <packageName>.service.foobar.FooBarService and
            // the URL is /FooBarService.
            String webService = StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(webServiceClass)) + "Service";
            
            pw.println("		<servlet>");
            pw.println("			<servlet-name>" + webService + "</servlet-name>");
            pw.println("			<servlet-class>" + packageName + ".service." + StringManipulator.toJavaVariable(webServiceClass).toLowerCase()+"."+ webService + "</servlet-class>");
            // A load-on-startup value of zero asks the container to create the servlet when the
            // application is deployed rather than on its first request.
            pw.println("			<load-on-startup>0</load-on-startup>");
            pw.println("		</servlet>");
            pw.println("		<servlet-mapping>");
            pw.println("			<servlet-name>" + webService + "</servlet-name>");
            pw.println("			<url-pattern>/" + webService + "</url-pattern>");
            pw.println("		</servlet-mapping>");
            st.append("			<url-pattern>/" + webService + "</url-pattern>\n");
         }

         pw.println("	<security-constraint>");
         pw.println("		<web-resource-collection>");
         pw.println("			<web-resource-name>EC-Web-Area</web-resource-name>");
         // The one constraint covers every service URL collected above, for both GET and POST.
         // Those lines already end in \n.
         pw.println(st.toString());
         st.close();
         pw.println("			<http-method>GET</http-method>");
         pw.println("			<http-method>POST</http-method>");
         pw.println("		</web-resource-collection>");
         pw.println("		<auth-constraint>");
         pw.println("			<role-name>WEB</role-name>");
         pw.println("		</auth-constraint>");
         pw.println("		<user-data-constraint>");
         pw.println("			<transport-guarantee>NONE</transport-guarantee>");
         pw.println("		</user-data-constraint>");
         pw.println("	</security-constraint>");
         pw.println("	<login-config>");
         pw.println("		<auth-method>BASIC</auth-method>");
         pw.println("		<realm-name>default</realm-name>");
         pw.println("	</login-config>");
         pw.println("	<security-role>");
         pw.println("		<description>Users must have this role to be granted access to EC</description>");
         pw.println("		<role-name>WEB</role-name>");
         pw.println("	</security-role>");
         pw.println("</web-app>");
         // The writers are closed here on success and closed again in finally. Closing an already
         // closed Writer has no further effect.
         pw.close();
         fw.close();
      } catch (IOException e) {
         log.error("Exception while writing jboss-web.xml and web.xml", e);
         throw e;
      } finally {
         if (fw != null) {
            try {
               fw.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (pw != null) {
            pw.close();
         }
      }

   }
   
   /**
    * Writes the service class for one class name. It reads the attribute map, builds several
    * parameter-list strings from the key attributes, takes the source of each method group from a
    * generate* helper, and prints the package line, the imports, two fields and every group in a
    * fixed order. Two facts in the map decide which groups exist: an objectid key adds the
    * code-based variants, and date handling of NONE drops the time-range and latest variants.
    */
   public void generateWebService(String className, Connection conn) throws IOException {
      log.debug("Will create webservice for class: " + className + " with path: " + basePath + " and packageName: " + packageName);
      // Each class gets its own package directory, named by its Java name in lower case, with
      // <Name>Service.java inside it.
      String absoluteFileName = basePath + File.separator + "src" + File.separator + "main" + File.separator + "java" + File.separator + packageName.replace(".", File.separator) + File.separator + "service" + File.separator + StringManipulator.toJavaVariable(className).toLowerCase() + File.separator + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(className)) + "Service.java";
      File file = new File(absoluteFileName);
      file.getParentFile().mkdirs();
      String pojoName = StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(className));
      String javaClassName = pojoName + "Service";
      FileWriter fw = null;
      PrintWriter pw = null;
      // One database lookup for this class. The same map is then handed to every generator below,
      // and because it is not changed its key order sets the parameter order of every generated
      // signature.
      Map<String, Map<String, String>> attributeMap = DatabaseUtil.getAttributeMap(className, conn);
      // Maps each role name to its related class for every role getter emitted. Because both role
      // passes share it, a role is emitted once even when several attributes carry it. The import
      // block reads it afterwards.
      Map<String, String> generatedRolesMap = new HashMap<String, String>();
      
      // All key lists are built in one pass. primaryKeyList holds annotated parameters for every
      // key, the WithCode lists put a String objectCode in place of the objectid key, the
      // WithoutDaytime lists drop a daytime key, and the Objects lists hold bare argument names
      // used to forward the same values to findByPK or findByPKCode.
      String primaryKeyList = "";
      String primaryKeyListWithCode = "";
      String primaryKeyListWithoutDaytime = "";
      String primaryKeyListWithoutDaytimeWithCode = "";
      String primaryKeyObjectsList = "";
      String primaryKeyObjectsListWithCode = "";
      String dateHandeling = "";
      String codeClass = null;
      String getParents = "";
      String getParentsWithCode = "";
      
      boolean hasObjectId = false;
      
      // Example: keys objectId (STRING) then daytime (DATE) give primaryKeyList String objectId,
      // Date daytime, each with a WebParam named in lower case. primaryKeyListWithCode gives
      // String objectCode, Date daytime. primaryKeyListWithoutDaytime gives only objectId, and
      // primaryKeyListWithoutDaytimeWithCode gives only objectCode.
      for (String attribute : attributeMap.keySet()) {

         Map<String, String> subMap = attributeMap.get(attribute);
         // Takes the first attribute's DATE_HANDELING. A later attribute can replace it only when
         // the stored value is an empty string, because once a null is stored the comparison with
         // the empty string is false.
         if ("".equals(dateHandeling)) {
            dateHandeling = subMap.get("DATE_HANDELING");
         }
         String isKey = subMap.get("IS_KEY");

         if ("Y".equalsIgnoreCase(isKey)) {
            String type = subMap.get("DATA_TYPE");
            // javaType stays empty for a DATA_TYPE other than the five handled names.
            String javaType = "";

            if ("NUMBER".equals(type)) {
               javaType = "BigDecimal";
            } else if ("DATE".equals(type)) {
               javaType = "Date";
            } else if ("STRING".equals(type)) {
               javaType = "String";
            } else if ("BOOLEAN".equals(type)) {
               javaType = "Boolean";
            } else if ("INTEGER".equals(type)) {
               javaType = "Integer";
            }

            // The empty-string test decides whether a comma is needed, so the first key never gets
            // a leading comma.
            if ("".equals(primaryKeyList)) {
               primaryKeyList = primaryKeyList + "@WebParam(name = \"" + attribute.toLowerCase() + "\") " + javaType + " " + attribute;
               // The argument list is built in the same step as the parameter list, so the two
               // always keep the same order.
               primaryKeyObjectsList = primaryKeyObjectsList + attribute;
            } else {
               primaryKeyList = primaryKeyList + ", @WebParam(name = \"" + attribute.toLowerCase() + "\") " + javaType + " " + attribute;
               primaryKeyObjectsList = primaryKeyObjectsList + ", " + attribute;
            }

            // The match ignores case, so objectId and OBJECTID both switch on the code-based
            // methods. The WebParam name of each key is the attribute name in lower case.
            if ("objectid".equalsIgnoreCase(attribute)) {
               hasObjectId = true;
               if ("".equals(primaryKeyListWithCode)) {
                  // The object id parameter is replaced rather than dropped. Callers of the code
                  // variants pass a code, and the generated method turns it into an id.
                  primaryKeyListWithCode = primaryKeyListWithCode + "@WebParam(name = \"objectcode\") String objectCode";
                  primaryKeyObjectsListWithCode = primaryKeyObjectsListWithCode + "objectCode";
               } else {
                  primaryKeyListWithCode = primaryKeyListWithCode + ", @WebParam(name = \"objectcode\") String objectCode";
                  primaryKeyObjectsListWithCode = primaryKeyObjectsListWithCode + ", objectCode";
               }
               if ("".equals(primaryKeyListWithoutDaytimeWithCode)) {
                  primaryKeyListWithoutDaytimeWithCode = primaryKeyListWithoutDaytimeWithCode + "@WebParam(name = \"objectcode\") String objectCode";
               } else {
                  primaryKeyListWithoutDaytimeWithCode = primaryKeyListWithoutDaytimeWithCode + ", @WebParam(name = \"objectcode\") String objectCode";
               }
            } else {
               if ("".equals(primaryKeyListWithCode)) {
                  primaryKeyListWithCode = primaryKeyListWithCode + "@WebParam(name = \"" + attribute.toLowerCase() + "\") " + javaType + " " + attribute;
                  primaryKeyObjectsListWithCode = primaryKeyObjectsListWithCode + attribute;
               } else {
                  primaryKeyListWithCode = primaryKeyListWithCode + ", @WebParam(name = \"" + attribute.toLowerCase() + "\") " + javaType + " " + attribute;
                  primaryKeyObjectsListWithCode = primaryKeyObjectsListWithCode + ", " + attribute;
               }
               // A daytime key stays in the with-code list but is left out of the with-code list
               // without daytime, which the range and latest variants use.
               if (!"daytime".equalsIgnoreCase(attribute)) {
                  if ("".equals(primaryKeyListWithoutDaytimeWithCode)) {
                     primaryKeyListWithoutDaytimeWithCode = primaryKeyListWithoutDaytimeWithCode + "@WebParam(name = \"" + attribute.toLowerCase() + "\") " + javaType + " " + attribute;
                  } else {
                     primaryKeyListWithoutDaytimeWithCode = primaryKeyListWithoutDaytimeWithCode + ", @WebParam(name = \"" + attribute.toLowerCase() + "\") " + javaType + " " + attribute;
                  }
               }
            }

            // This applies to every key, objectid included, so primaryKeyListWithoutDaytime keeps
            // objectId as a real parameter.
            if (!"daytime".equalsIgnoreCase(attribute)) {
               if ("".equals(primaryKeyListWithoutDaytime)) {
                  primaryKeyListWithoutDaytime = primaryKeyListWithoutDaytime + "@WebParam(name = \"" + attribute.toLowerCase() + "\") " + javaType + " " + attribute;
               } else {
                  primaryKeyListWithoutDaytime = primaryKeyListWithoutDaytime + ", @WebParam(name = \"" + attribute.toLowerCase() + "\") " + javaType + " " + attribute;
               }
            }
         }
      }

      // With OBJECT date handling a daytime parameter and argument are appended. The forwarded
      // lists then match the fixed objectId or objectCode plus daytime signatures of findByPK and
      // findByPKCode.
      if ("OBJECT".equalsIgnoreCase(dateHandeling)) {

         if ("".equals(primaryKeyList)) {
            primaryKeyList = primaryKeyList + "@WebParam(name = \"daytime\") Date daytime";
            primaryKeyObjectsList = primaryKeyObjectsList + "daytime";
         } else {
            primaryKeyList = primaryKeyList + ", @WebParam(name = \"daytime\") Date daytime";
            primaryKeyObjectsList = primaryKeyObjectsList + ", daytime";
         }
         if ("".equals(primaryKeyListWithCode)) {
            primaryKeyListWithCode = primaryKeyListWithCode + "@WebParam(name = \"daytime\") Date daytime";
            primaryKeyObjectsListWithCode = primaryKeyObjectsListWithCode + "daytime";
         } else {
            primaryKeyListWithCode = primaryKeyListWithCode + ", @WebParam(name = \"daytime\") Date daytime";
            primaryKeyObjectsListWithCode = primaryKeyObjectsListWithCode + ", daytime";
         }
      }
      
      // The code class names the class whose codes are turned into object ids. When DatabaseUtil
      // returns none, the class itself is used, so codeClass is never null below.
      codeClass = DatabaseUtil.getCodeClass(className, conn);
      if (codeClass==null) {
         codeClass = className;
      }

      // The with-code role pass must run before the plain one. Both emit methods named get plus
      // the role, and the shared generatedRolesMap makes the plain pass skip roles already
      // emitted, so no method is declared twice.
      if (hasObjectId) {
         getParentsWithCode = generateGetParentsWithCode(pojoName, attributeMap, conn, generatedRolesMap, primaryKeyListWithCode, primaryKeyObjectsListWithCode);
      }
      
      getParents = generateGetParents(pojoName, attributeMap, conn, generatedRolesMap, primaryKeyList, primaryKeyObjectsList);
      // The helpers are generated once per class. The public methods call them, so they are always
      // printed even when some public methods are not.
      String helpFunctions = generateHelpFunctions(pojoName, className, attributeMap, codeClass, hasObjectId);
      // getMetaData makes its own lookup of the CLASS attributes, separate from the attribute map
      // used here.
      String getMetaData = generateGetMetaData(className, conn);
      String getFindByPk = generateFindByPK(pojoName, attributeMap, primaryKeyList, dateHandeling);
      String remove = generateRemove(pojoName, attributeMap);
      String insert = generateInsert(pojoName, attributeMap);

      String getFindByPKTimeRange = "";
      String getFindByPKCodeTimeRange = "";
      String getLatestByPK = "";
      String getLatestByPKCode = "";
      String getFindByPkCode = "";
      // The code variants exist only with an objectid key, because they turn a code into an id.
      if (hasObjectId) {
         getFindByPkCode = generateFindByPKCode(pojoName, attributeMap, primaryKeyListWithCode, dateHandeling, codeClass);
      }
      // Date handling of NONE means there is no daytime dimension, so no range or latest queries
      // are made. A null value is not NONE and keeps them.
      if (!"NONE".equalsIgnoreCase(dateHandeling)) {
         getFindByPKTimeRange = generateFindByPKTimeRange(pojoName, attributeMap, primaryKeyListWithoutDaytime, dateHandeling);
         getLatestByPK = generateFindLatestByPK(pojoName, attributeMap, primaryKeyListWithoutDaytime, dateHandeling);
         if (hasObjectId) {
            getLatestByPKCode = generateFindLatestByPKCode(pojoName, attributeMap, primaryKeyListWithoutDaytimeWithCode, dateHandeling, codeClass);
            getFindByPKCodeTimeRange = generateFindByPKCodeTimeRange(pojoName, attributeMap, primaryKeyListWithoutDaytimeWithCode, dateHandeling, codeClass);
         }
      }

      try {
         fw = new FileWriter(file);
         pw = new PrintWriter(fw);

         pw.println("package " + packageName + ".service." + pojoName.toLowerCase() + ";");
         pw.println();
         pw.println("import java.io.IOException;");
         pw.println("import java.math.BigDecimal;");
         pw.println("import java.util.Date;");
         pw.println("import java.util.Iterator;");
         pw.println("import java.util.LinkedHashMap;");
         pw.println("import java.util.List;");
         pw.println("import java.util.LinkedList;");
         pw.println("import java.util.Map;");
         pw.println("import java.util.Set;");
         pw.println("import java.text.ParseException;");
         pw.println("import java.text.SimpleDateFormat;");
         pw.println("import java.sql.CallableStatement;");
         pw.println("import java.sql.Connection;");
         pw.println("import java.sql.ResultSet;");
         pw.println("import java.sql.SQLException;");
         pw.println("import javax.naming.NamingException;");
         pw.println("import javax.jws.WebMethod;");
         pw.println("import javax.jws.WebParam;");
         pw.println("import javax.jws.WebService;");
         pw.println("import org.apache.log4j.Logger;");
         pw.println("import org.dom4j.Document;");
         pw.println("import org.dom4j.DocumentException;");
         pw.println("import org.dom4j.Element;");
         pw.println("import com.ec.eccommon.dao.model.ejb.util.DAO;");
         pw.println("import com.ec.eccore.util.sql.ConnectionFactory;");
         pw.println("import com.ec.eccore.util.xml.XMLFormatHelper;");
         pw.println("import com.ec.frmw.is.ext.ec.data.DAOProxy;");
         pw.println("import com.ec.frmw.is.ext.ec.security.ACLChecker;");
         pw.println("import com.ec.frmw.is.ext.factory.UtilityFactory;");
         pw.println("import com.ec.eccore.util.security.ObjectAccessInfo;");
         // The service needs the exception class and the pojos written by generateExceptionClass
         // and generatePojo under the same packageName.
         pw.println("import " + packageName + ".exception.ECWebServiceException;");
         pw.println("import " + packageName + ".pojo." + pojoName + ";");
         pw.println("import " + packageName + ".pojo." + metaDataClass + ";");
         
         // roleClassList records the classes already imported, so several roles that share a
         // related class produce only one import line.
         List<String> roleClassList = new LinkedList<String>();
         for(String roleName : generatedRolesMap.keySet()){
            String relClass = generatedRolesMap.get(roleName);
            boolean found = false;
            for(String roleClassName : roleClassList){
               if(roleClassName.equals(relClass)){
                  found = true;
               }
            }
            
            if(!found){
               // The import name uses the same conversion that generateGetRoleName uses for the
               // getter's return type, so the two stay in step.
               pw.println("import " + packageName + ".pojo." + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(relClass)) + ";");
               roleClassList.add(relClass);
            }
         }
         
         pw.println();
         pw.println("@WebService");
         pw.println("public class " + javaClassName + " {");
         pw.println();
         // The generated class holds one logger and one date format. Every date sent to or read
         // from the DAO, and every date placed in SQL text, goes through this pattern, so
         // precision is whole seconds.
         pw.println("	private Logger log = Logger.getLogger(" + javaClassName + ".class.getName());");
         pw.println("	private SimpleDateFormat sdf = new SimpleDateFormat(\"yyyy-MM-dd'T'HH:mm:ss\");");
         pw.println();
         // A group that was not generated is an empty string and leaves only blank lines.
         pw.println(getMetaData);
         pw.println();
         pw.println(getFindByPk);
         pw.println();
         pw.println(getFindByPkCode);
         pw.println();
         pw.println(getFindByPKTimeRange);
         pw.println();
         pw.println(getFindByPKCodeTimeRange);
         pw.println();
         pw.println(getLatestByPK);
         pw.println();
         pw.println(getLatestByPKCode);
         pw.println();
         pw.println(getParents);
         pw.println();
         pw.println(getParentsWithCode);
         pw.println();
         pw.println(insert);
         pw.println();
         pw.println(remove);
         pw.println("");
         // The helpers are printed last. Java allows calls to methods declared later in the class,
         // so this order does not affect compilation.
         pw.println(helpFunctions);
         pw.println("}");
         
      } catch (IOException e) {
         log.error("Exception while writing webservice for class " + className, e);
         throw e;
      } finally {
         if (fw != null) {
            try {
               fw.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (pw != null) {
            pw.close();
         }
      }
   }

   /**
    * Emits one role getter, using the code-based key list, for each distinct role whose attribute
    * has a related class. It records each role in generatedRolesMap so that the plain pass and the
    * import block see it. Attributes with a null or empty REL_CLASS_NAME are skipped. The date
    * handling passed on is the attribute's own value, not the class-level one.
    */
   private String generateGetParentsWithCode(String pojoName, Map<String, Map<String, String>> attributeMap, Connection conn, Map<String, String> generatedRolesMap, String primaryKeyListWithCode, String primaryKeyObjectsListWithCode) {
      StringWriter st = new StringWriter();
      for (String attribute : attributeMap.keySet()) {
         Map<String, String> subMap = attributeMap.get(attribute);
         String relClassName = subMap.get("REL_CLASS_NAME");
         String roleName = subMap.get("ROLE_NAME");
         String dateHandeling = subMap.get("DATE_HANDELING");
         // generatedRolesMap is a HashMap, which accepts a null key, so a null role name is also
         // emitted at most once.
         if ((relClassName != null)&&(!"".equalsIgnoreCase(relClassName))&&!generatedRolesMap.containsKey(roleName)) {
            String getRoleName = generateGetRoleNameWithCode(attribute, roleName, relClassName, attributeMap, conn, primaryKeyListWithCode, dateHandeling, pojoName, primaryKeyObjectsListWithCode);
            st.append(getRoleName + "\n");
            generatedRolesMap.put(roleName, relClassName);
         }
      }
      
      return st.toString();
   }

   /**
    * Builds a getter that returns the related object for one role. The getter loads this class's
    * row with findByPKCode and reads that row's role id through the getter named after the role
    * plus Id. It then queries the related class for the row with the greatest daytime before the
    * given daytime. Three private helpers whose names carry the role are appended, so two roles on
    * the same related class get separate helpers.
    */
   private String generateGetRoleNameWithCode(String attribute, String roleName, String relClassName, Map<String, Map<String, String>> attributeMap, Connection conn, String primaryKeyListWithCode, String dateHandeling, String pojoClassName, String primaryKeyObjectsListWithCode) {
      StringWriter st = new StringWriter();
      String javaRelClassName = StringManipulator.toJavaVariable(relClassName);
      String relClassNameClass = StringManipulator.firstLetterToUpper(javaRelClassName);
      String pojoClassNameClass = StringManipulator.firstLetterToUpper(pojoClassName);
      
      st.append("	@WebMethod\n");
      // With OBJECT date handling the parameters are fixed to objectCode and daytime, which
      // matches the forwarded argument list that has daytime appended.
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("	public " + relClassNameClass + " get" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(@WebParam(name = \"objectcode\") String objectCode, @WebParam(name = \"daytime\") Date daytime) throws ECWebServiceException{\n");
      }else{
         st.append("	public " + relClassNameClass + " get" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(" + primaryKeyListWithCode + ")throws ECWebServiceException{\n");
      }
      st.append("		" + relClassNameClass + " pojo = new " + relClassNameClass + "();\n");
      // The lookup runs outside the try block, so an ECWebServiceException from findByPKCode
      // reaches the caller without being wrapped.
      st.append("     " + pojoClassNameClass + " infoPojo = findByPKCode("+ primaryKeyObjectsListWithCode + ");\n");
      // When no row is found, infoPojo is null and the id stays null. The check below then throws
      // an exception that names the role.
      st.append("     String infoPojoObjectId = (infoPojo == null) ? null : infoPojo.get" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "Id();\n");
      
      // A second DatabaseUtil lookup, this time for the related class. It feeds the parse and
      // class-section helpers appended below.
      Map<String, Map<String, String>> relClassAttributeMap = DatabaseUtil.getAttributeMap(relClassName, conn);
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      " + relClassNameClass + " tmpPojo = new " + relClassNameClass + "();\n");
      // daytime must be a parameter of the generated getter. With OBJECT date handling it always
      // is; otherwise it has to be one of the key parameters.
      st.append("      if(daytime==null){\n");
      st.append("         throw new ECWebServiceException(\"No daytime found for role " + roleName + "\");\n");
      st.append("      }\n");
      st.append("      if((infoPojoObjectId==null)||\"\".equals(infoPojoObjectId)){\n");
      st.append("         throw new ECWebServiceException(\"No objectId found for role " + roleName + "\");\n");
      st.append("      }\n");
      st.append("      tmpPojo.setDaytime(daytime);\n");
      st.append("      tmpPojo.setObjectId(infoPojoObjectId);\n");
      st.append("      Document queryXML = createQueryXMLSingleRow" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(infoPojoObjectId, daytime);\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      st.append("      Map<" + relClassNameClass + ", Map> resultMap = parseQueryResult" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(resultXML);\n");
      // Only the first parsed row is returned. When nothing matches, the method returns the empty
      // related pojo created at the start, not null.
      st.append("      if(resultMap.size()>0){\n");
      st.append("         Set<" + relClassNameClass + "> resultKeySet = resultMap.keySet();\n");
      st.append("         pojo = resultKeySet.iterator().next();\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running get" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + " method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("   return pojo;\n");
      st.append("}   \n");
      
      st.append("\n");
      // The parse helper is named parseQueryResult plus the converted role name, which matches the
      // call emitted above.
      createParseQueryResult(st, relClassAttributeMap, relClassName, relClassNameClass, StringManipulator.toJavaVariable(roleName), true);
      // SOURCE_NAME is read from whichever attribute the related map returns first. An empty
      // related map makes next() throw NoSuchElementException while generating.
      Map<String, String> attributeMap2 = relClassAttributeMap.get(relClassAttributeMap.keySet().iterator().next());
      String sourceName = attributeMap2.get("SOURCE_NAME");
      // The source name becomes the table of the generated subquery.
      createCreateQueryXMLSingleRowRole(st, roleName, relClassName, sourceName);
      // The class-section helper is named after the role but lists the related class's properties.
      createAddClassSectionRole(st, relClassAttributeMap, roleName, relClassName, true);

      return st.toString();
   }
   /**
    * Builds findLatestByPKCode. It turns a code into an object id and returns the row with the
    * greatest daytime strictly before the before argument, or null when there is none.
    */
   private String generateFindLatestByPKCode(String pojoClassName, Map<String, Map<String, String>> attributeMap, String primaryKeyListWithCode, String dateHandeling, String className) {

      StringWriter st = new StringWriter();
      
      st.append("	@WebMethod\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("	public " + pojoClassName + " findLatestByPKCode(@WebParam(name = \"objectcode\") String objectCode, @WebParam(name = \"before\") Date before) throws ECWebServiceException{\n");
      }else{
         st.append("	public " + pojoClassName + " findLatestByPKCode(" + primaryKeyListWithCode + ", @WebParam(name = \"before\") Date before)throws ECWebServiceException{\n");
      }
      st.append("		" + pojoClassName + " pojo = null;\n");
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      // The code is resolved before any argument is checked, so a missing code fails there first.
      // The catch below wraps that failure.
      st.append("      String objectId = getObjectIdFromCode(\"" + className + "\", objectCode);\n");
      st.append("      " + pojoClassName + " tmpPojo = new " + pojoClassName + "();\n");
      // With OBJECT date handling only the resolved id is checked and set on the probe, because no
      // other key is part of the signature.
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("      if(before==null){\n");
         st.append("         throw new ECWebServiceException(\"findLatestByPKCode called with before = null or empty string\");\n");
         st.append("      }\n");
         st.append("      if((objectId==null)||\"\".equals(objectId)){\n");
         st.append("         throw new ECWebServiceException(\"findLatestByPKCode called with objectId = null or empty string\");\n");
         st.append("      }\n");
         st.append("      tmpPojo.setObjectId(objectId);\n");
      }else{
         st.append("      if(before==null){\n");
         st.append("         throw new ECWebServiceException(\"findLatestByPKCode called with before = null or empty string\");\n");
         st.append("      }\n");
         
         // For other date handling, each non-daytime key gets a null check, and a string key also
         // gets an empty check. When the key attribute is named objectId, the check and the setter
         // read the local objectId resolved above, which stands in for the parameter that the
         // with-code list replaced with objectCode.
         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String type = subMap.get("DATA_TYPE");
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!"daytime".equalsIgnoreCase(attribute)){
                  if ("NUMBER".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("DATE".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("STRING".equals(type)) {
                     st.append("      if((" + attribute + "==null)||\"\".equals(" + attribute + ")){\n");
                  } else if ("BOOLEAN".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("INTEGER".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  }
                  st.append("         throw new ECWebServiceException(\"findLatestByPKCode called with " + attribute + " = null or empty string\");\n");
                  st.append("      }\n");
               }
            }
         }

         // A second pass sets the checked values on the probe pojo, so all checks run before any
         // setter.
         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!"daytime".equalsIgnoreCase(attribute)){
                  st.append("      tmpPojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(" + attribute + ");\n");
               }
            }
         }
      }

      // The probe carries the keys, and before becomes the upper bound of the subquery built by
      // createQueryXMLLatest.
      st.append("      Document queryXML = createQueryXMLLatest(tmpPojo, before);\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      st.append("      Map<" + pojoClassName + ", Map> resultMap = parseQueryResult(resultXML);\n");
      st.append("      if(resultMap.size()>0){\n");
      st.append("         Set<" + pojoClassName + "> resultKeySet = resultMap.keySet();\n");
      st.append("         pojo = resultKeySet.iterator().next();\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running findLatestByPKCode method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("   return pojo;\n");
      st.append("}   \n");
      
      return st.toString();
   }
   
   /**
    * Builds findByPKCodeTimeRange. It returns every row of the object named by a code whose
    * daytime lies between fromDate and toDate, as an array that is empty when nothing matches.
    */
   private String generateFindByPKCodeTimeRange(String pojoClassName, Map<String, Map<String, String>> attributeMap, String primaryKeyListWithCode, String dateHandeling, String className) {

      StringWriter st = new StringWriter();
      
      st.append("	@WebMethod\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("	public " + pojoClassName + "[] findByPKCodeTimeRange(@WebParam(name = \"objectcode\") String objectCode, @WebParam(name = \"fromdate\") Date fromDate, @WebParam(name = \"todate\") Date toDate) throws ECWebServiceException{\n");
      }else{
         st.append("	public " + pojoClassName + "[] findByPKCodeTimeRange(" + primaryKeyListWithCode + ", @WebParam(name = \"fromdate\") Date fromDate, @WebParam(name = \"todate\") Date toDate)throws ECWebServiceException{\n");
      }
      st.append("		List<" + pojoClassName + "> resultList = new LinkedList<" + pojoClassName + ">();\n");
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      String objectId = getObjectIdFromCode(\"" + className + "\", objectCode);\n");
      st.append("      " + pojoClassName + " tmpPojo = new " + pojoClassName + "();\n");
      // Both ends of the range must be non-null. The date helpers format them with sdf, which
      // would otherwise fail on null.
      st.append("      if(fromDate==null){\n");
      st.append("         throw new ECWebServiceException(\"findByPKCodeTimeRange called with fromDate = null or empty string\");\n");
      st.append("      }\n");
      st.append("      if(toDate==null){\n");
      st.append("         throw new ECWebServiceException(\"findByPKCodeTimeRange called with toDate = null or empty string\");\n");
      st.append("      }\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("      if((objectId==null)||\"\".equals(objectId)){\n");
         st.append("         throw new ECWebServiceException(\"findByPKCodeTimeRange called with objectId = null or empty string\");\n");
         st.append("      }\n");
         st.append("      tmpPojo.setObjectId(objectId);\n");
      }else{
         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String type = subMap.get("DATA_TYPE");
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!"daytime".equalsIgnoreCase(attribute)){
                  if ("NUMBER".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("DATE".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("STRING".equals(type)) {
                     st.append("      if((" + attribute + "==null)||\"\".equals(" + attribute + ")){\n");
                  } else if ("BOOLEAN".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("INTEGER".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  }
                  st.append("         throw new ECWebServiceException(\"findByPKCodeTimeRange called with " + attribute + " = null or empty string\");\n");
                  st.append("      }\n");
               }
            }
         }

         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!"daytime".equalsIgnoreCase(attribute)){
                  st.append("      tmpPojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(" + attribute + ");\n");
               }
            }
         }
      }
      st.append("      Document queryXML = createQueryXMLTimeRange(tmpPojo, fromDate, toDate);\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      st.append("      Map<" + pojoClassName + ", Map> resultMap = parseQueryResult(resultXML);\n");
      st.append("      if(resultMap.size()>0){\n");
      // Rows keep the parse order, because parseQueryResult fills a LinkedHashMap and resultList
      // is a LinkedList.
      st.append("         for(" + pojoClassName + " pojo : resultMap.keySet()){\n");
      st.append("            resultList.add(pojo);\n");
      st.append("         };\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running findByPKCodeTimeRange method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      // The array is sized exactly, so toArray fills and returns it instead of allocating a new
      // one.
      st.append("   " + pojoClassName + "[] array = new " + pojoClassName + "[resultList.size()];\n");
      st.append("   return resultList.toArray(array);\n");
      st.append("}   \n");
      
      return st.toString();
   }

   
   /**
    * Builds findByPKCode, the code-based single-row lookup. With OBJECT date handling it takes
    * objectCode and daytime; otherwise it takes the with-code key list. It turns the code into an
    * id, checks and sets every key on a probe pojo, and returns the first matching row or null.
    */
   private String generateFindByPKCode(String pojoClassName, Map<String, Map<String, String>> attributeMap, String primaryKeyListWithCode, String dateHandeling, String className) {

      StringWriter st = new StringWriter();
      
      st.append("	@WebMethod\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("	public " + pojoClassName + " findByPKCode(@WebParam(name = \"objectcode\") String objectCode, @WebParam(name = \"daytime\") Date daytime) throws ECWebServiceException{\n");
      }else{
         st.append("	public " + pojoClassName + " findByPKCode(" + primaryKeyListWithCode + ")throws ECWebServiceException{\n");
      }
      st.append("		" + pojoClassName + " pojo = null;\n");
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      String objectId = getObjectIdFromCode(\"" + className + "\", objectCode);\n");
      st.append("      " + pojoClassName + " tmpPojo = new " + pojoClassName + "();\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("      if(daytime==null){\n");
         st.append("         throw new ECWebServiceException(\"findByPKCode called with daytime = null or empty string\");\n");
         st.append("      }\n");
         st.append("      if((objectId==null)||\"\".equals(objectId)){\n");
         st.append("         throw new ECWebServiceException(\"findByPKCode called with objectId = null or empty string\");\n");
         st.append("      }\n");
         st.append("      tmpPojo.setDaytime(daytime);\n");
         st.append("      tmpPojo.setObjectId(objectId);\n");
      }else{
         // Unlike the range and latest variants, daytime is checked and set here as an ordinary
         // key, because a single row needs its exact daytime.
         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String type = subMap.get("DATA_TYPE");
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if ("NUMBER".equals(type)) {
                  st.append("      if(" + attribute + "==null){\n");
               } else if ("DATE".equals(type)) {
                  st.append("      if(" + attribute + "==null){\n");
               } else if ("STRING".equals(type)) {
                  st.append("      if((" + attribute + "==null)||\"\".equals(" + attribute + ")){\n");
               } else if ("BOOLEAN".equals(type)) {
                  st.append("      if(" + attribute + "==null){\n");
               } else if ("INTEGER".equals(type)) {
                  st.append("      if(" + attribute + "==null){\n");
               }
               st.append("         throw new ECWebServiceException(\"findByPKCode called with " + attribute + " = null or empty string\");\n");
               st.append("      }\n");
            }
         }

         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               st.append("      tmpPojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(" + attribute + ");\n");
            }
         }
      }
      // This resolves to the code-aware createQueryXMLSingleRow. findByPKCode exists only when
      // generateHelpFunctions emits that variant.
      st.append("      Document queryXML = createQueryXMLSingleRow(tmpPojo);\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      st.append("      Map<" + pojoClassName + ", Map> resultMap = parseQueryResult(resultXML);\n");
      st.append("      if(resultMap.size()>0){\n");
      st.append("         Set<" + pojoClassName + "> resultKeySet = resultMap.keySet();\n");
      st.append("         pojo = resultKeySet.iterator().next();\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running findByPKCode method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("   return pojo;\n");
      st.append("}   \n");
      
      return st.toString();
   }

   /**
    * Builds insert, which creates or updates a batch of pojos. Each pojo is looked up by its keys.
    * Pojos that are found become modify entries carrying the stored id and last-updated stamp, the
    * rest become create entries, and all of them go to the DAO in one changeObjects call.
    */
   private String generateInsert(String pojoName, Map<String, Map<String, String>> attributeMap) {

      String pojoNameCapitalFirst = StringManipulator.firstLetterToUpper(pojoName);
      StringWriter st = new StringWriter();
      st.append("@WebMethod\n");
      st.append("public void insert(@WebParam(name=\"objects\") " + pojoNameCapitalFirst + "[] pojoList) throws ECWebServiceException{\n");
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      XMLFormatHelper xmlHelper = new XMLFormatHelper();\n");
      st.append("      Document document = xmlHelper.createDocument();\n");
      st.append("      Element data = document.getRootElement();\n");
      // The class section is added once, at the top of the document, before any object entries.
      st.append("      addClassSection(data);\n");
      st.append("      List<" + pojoNameCapitalFirst +"> insertPojoList = new LinkedList<" + pojoNameCapitalFirst + ">();");
      // The LinkedHashMap keeps the caller's order for modifications. Its keys are pojo instances
      // compared by identity, because the pojos written by generatePojo define no equals or
      // hashCode.
      st.append("      Map<" + pojoNameCapitalFirst +", Map> modifyPojoMap = new LinkedHashMap< " + pojoNameCapitalFirst + ", Map>();\n");
      st.append("      for(" + pojoNameCapitalFirst + " pojo : pojoList){\n");
      // With the code-aware helper, this lookup also fills a missing objectId from the pojo's
      // code, so the later create entry already carries OBJECT_ID.
      st.append("         Document queryXML = createQueryXMLSingleRow(pojo);\n");
      st.append("         Document queryResult = daoProxy.getObjects(queryXML, null);\n");
      st.append("         Map<" + pojoNameCapitalFirst + ", Map> resultObjects = parseQueryResult(queryResult);\n");
      st.append("         if(resultObjects.size()>0){\n"); //Found object = modify
      st.append("            modifyPojoMap.put(pojo, resultObjects);\n");
      st.append("         }else{\n"); // Did not find object = insert
      st.append("            insertPojoList.add(pojo);\n");
      st.append("         }\n");
      st.append("      }\n\n");
      // All creates are written before any modification, whatever order the input had.
      st.append("      for(" + pojoNameCapitalFirst +" pojo : insertPojoList){\n");
      st.append("         addInsertObject(data, pojo);\n");
      st.append("      }\n");
      st.append("      Set<" + pojoNameCapitalFirst +"> modifySet = modifyPojoMap.keySet();\n");
      st.append("      for(" + pojoNameCapitalFirst +" pojo : modifySet){\n");
      st.append("         Map<" + pojoNameCapitalFirst +", Map> ecObject = modifyPojoMap.get(pojo);\n");
      st.append("         Set<" + pojoNameCapitalFirst +"> ecObjectSet = ecObject.keySet();\n");
      // Only the first stored row found for a pojo is used as the base for comparison.
      st.append("         " + pojoNameCapitalFirst + " resultPojo = ecObjectSet.iterator().next();\n");
      st.append("         Map<String, String> attributes = ecObject.get(resultPojo);\n");
      // id and lastupdateddate come from the attribute map that parseQueryResult filled for the
      // stored row. A missing stamp is sent as an empty string.
      st.append("         String id = attributes.get(\"id\");\n");
      st.append("         String lastUpdatedDate = \"\";\n");
      st.append("         if(attributes.containsKey(\"lastupdateddate\")){\n");
      st.append("            lastUpdatedDate = attributes.get(\"lastupdateddate\");\n");
      st.append("         }\n");
      st.append("         addModifyObject(data, pojo, resultPojo, id, lastUpdatedDate);\n");
      st.append("      }\n\n");
      st.append("      log.debug(\"Document sent to DAO converted using asXML: \" + xmlHelper.toXml());\n");
      // An exception during the lookups stops the method before this call, so no change document
      // is sent for that batch.
      st.append("      daoProxy.changeObjects(document, null);\n");
      st.append("      log.debug(\"ChangeObjects executed\");\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running insert method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("}   \n");
      
      return st.toString();
   }
   
   /**
    * Builds remove. Each pojo is looked up by its keys, pojos that have a stored row become remove
    * entries using that row's id and last-updated stamp, and one changeObjects call sends the
    * document.
    */
   private String generateRemove(String pojoName, Map<String, Map<String, String>> attributeMap) {

      String pojoNameCapitalFirst = StringManipulator.firstLetterToUpper(pojoName);
      StringWriter st = new StringWriter();
      st.append("@WebMethod\n");
      st.append("public void remove(@WebParam(name=\"objects\") " + pojoNameCapitalFirst + "[] pojoList) throws ECWebServiceException{\n");
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      XMLFormatHelper xmlHelper = new XMLFormatHelper();\n");
      st.append("      Document document = xmlHelper.createDocument();\n");
      st.append("      Element data = document.getRootElement();\n");
      st.append("      addClassSection(data);\n");
      st.append("      Map<" + pojoNameCapitalFirst +", Map> removePojoMap = new LinkedHashMap< " + pojoNameCapitalFirst + ", Map>();\n");
      st.append("      for(" + pojoNameCapitalFirst + " pojo : pojoList){\n");
      st.append("         Document queryXML = createQueryXMLSingleRow(pojo);\n");
      st.append("         Document queryResult = daoProxy.getObjects(queryXML, null);\n");
      st.append("         Map<" + pojoNameCapitalFirst + ", Map> resultObjects = parseQueryResult(queryResult);\n");
      // A pojo with no stored row is skipped without raising an error.
      st.append("         if(resultObjects.size()>0){\n"); //Found object = remove
      st.append("            removePojoMap.put(pojo, resultObjects);\n");
      st.append("         }\n");
      st.append("      }\n\n");
      st.append("      Set<" + pojoNameCapitalFirst +"> modifySet = removePojoMap.keySet();\n");
      st.append("      for(" + pojoNameCapitalFirst +" pojo : modifySet){\n");
      st.append("         Map<" + pojoNameCapitalFirst +", Map> ecObject = removePojoMap.get(pojo);\n");
      st.append("         Set<" + pojoNameCapitalFirst +"> ecObjectSet = ecObject.keySet();\n");
      st.append("         " + pojoNameCapitalFirst + " resultPojo = ecObjectSet.iterator().next();\n");
      st.append("         Map<String, String> attributes = ecObject.get(resultPojo);\n");
      st.append("         String id = attributes.get(\"id\");\n");
      st.append("         String lastUpdatedDate = \"\";\n");
      st.append("         if(attributes.containsKey(\"lastupdateddate\")){\n");
      st.append("            lastUpdatedDate = attributes.get(\"lastupdateddate\");\n");
      st.append("         }\n");
      st.append("         addRemoveObject(data, pojo, resultPojo, id, lastUpdatedDate);\n");
      st.append("      }\n\n");
      st.append("      log.debug(\"Document sent to DAO converted using asXML: \" + xmlHelper.toXml());\n");
      st.append("      daoProxy.changeObjects(document, null);\n");
      st.append("      log.debug(\"ChangeObjects executed\");\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running remove method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("}   \n");
      
      return st.toString();
   }
   
   /**
    * Appends, into one StringWriter, the private helpers that the public methods rely on. The date
    * handling is read again from the first attribute and reduced to a flag. The flag makes the
    * query builders treat a daytime attribute as a date filter instead of an equality property.
    */
   private String generateHelpFunctions(String pojoName, String className, Map<String, Map<String, String>> attributeMap, String codeClass, boolean hasObjectId) {

      StringWriter st = new StringWriter();
      
      // An empty attribute map makes next() throw NoSuchElementException. A null value counts as
      // date handling being present.
      String dateHandeling = attributeMap.get(attributeMap.keySet().iterator().next()).get("DATE_HANDELING");
      boolean dateHandelingPresent = true;
      if("NONE".equalsIgnoreCase(dateHandeling)){
         dateHandelingPresent = false;
      }
      
      createAddClassSection(st, attributeMap, className, false);
      createAddInsertSection(st, attributeMap, className, pojoName, dateHandeling);
      createAddModifyObject(st, attributeMap, className, pojoName, dateHandeling);
      createAddRemoveObject(st, attributeMap, className, pojoName);
      createAddSingleDateToQuerySection(st, attributeMap, pojoName);
      createAddDateRangeToQuerySection(st);
      createAddQueryObjectProperty(st, attributeMap);
      createCreateQueryXMLTimeRange(st, attributeMap, pojoName, className, dateHandelingPresent);
      createCreateQueryXMLLatest(st, attributeMap, pojoName, className, dateHandelingPresent);
      createParseQueryResult(st, attributeMap, className, pojoName, null, false);
      // getObjectIdFromCode is emitted only when code-based methods exist that can call it.
      if((codeClass!=null)&&(hasObjectId)){
         createGetObjectIdFromCode(st, codeClass);
      }
      // Exactly one createQueryXMLSingleRow variant is emitted, because both have the same name
      // and signature.
      if(hasObjectId){
         createCreateQueryXMLSingleRowWithCode(st, attributeMap, pojoName, className, dateHandelingPresent, dateHandeling, codeClass);
      }else{
         createCreateQueryXMLSingleRow(st, attributeMap, pojoName, className, dateHandelingPresent);
      }
      
      return st.toString();
   }

   /**
    * Appends the code-aware createQueryXMLSingleRow. Before building the query it fills a missing
    * objectId on the pojo from its code, which changes the caller's pojo. It then adds an equality
    * property for each key and a single-date filter for daytime.
    */
   private void createCreateQueryXMLSingleRowWithCode(StringWriter st, Map<String, Map<String, String>> attributeMap, String pojoName, String className, boolean dateHandelingPresent, String dateHandeling, String codeClass) {
      
      st.append("private Document createQueryXMLSingleRow(" + StringManipulator.firstLetterToUpper(pojoName) +" pojo) throws IOException, ECWebServiceException {\n");
      st.append("   XMLFormatHelper xmlFormatHelper = new XMLFormatHelper();\n");
      st.append("   Document queryXML = xmlFormatHelper.createDocument();\n");
      st.append("   Element data = queryXML.getRootElement();\n");
      st.append("   addClassSection(data);\n");
      st.append("   if(pojo.getObjectId()==null){\n");
      // The code getter is getCode with OBJECT date handling and getObjectCode otherwise, so the
      // pojo must have the matching attribute.
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("   	 if(pojo.getCode()==null){\n");
      }else{
         st.append("   	 if(pojo.getObjectCode()==null){\n");
      }
      st.append("   		throw new ECWebServiceException(\"Need either object code or object id\");\n");
      st.append("   	 }\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         // The lookup uses the class-level code class, not the className argument.
         st.append("   	 String objectId = getObjectIdFromCode(\"" + codeClass + "\", pojo.getCode());\n");
      }else{
         st.append("   	 String objectId = getObjectIdFromCode(\"" + codeClass + "\", pojo.getObjectCode());\n");
      }
      st.append("      pojo.setObjectId(objectId);\n");
      st.append("   }\n");
      st.append("   Element object = xmlFormatHelper.createObject(\"" + className + "\", null);\n");

      for (String attribute : attributeMap.keySet()) {

         Map<String, String> subMap = attributeMap.get(attribute);

         // When date handling is present, a daytime attribute becomes a fromdate and todate pair
         // with the same value. Otherwise it goes through the key branch like any other attribute.
         if ("daytime".equalsIgnoreCase(attribute) && dateHandelingPresent){
            st.append("   addSingleDateToQuerySection(pojo.getDaytime(), queryXML);\n");
         } else {
            String isKey = subMap.get("IS_KEY");

            if ("Y".equalsIgnoreCase(isKey)) {
               String property = subMap.get("PROPERTY_NAME");
               String type = subMap.get("DATA_TYPE");
               // Key getters are called on directly, so a null NUMBER, DATE, BOOLEAN or INTEGER
               // key raises NullPointerException at run time. A null STRING key is passed on
               // unchanged.
               if ("NUMBER".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString(), \"=\");\n");
               } else if ("DATE".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()), \"=\");\n");
               } else if ("STRING".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "(), \"=\");\n");
               } else if ("BOOLEAN".equals(type)) {
                  // Booleans are sent as Y or N, the same encoding that parseQueryResult reads
                  // back.
                  st.append("		if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", \"Y\", \"=\");\n");
                  st.append("		}else{\n");
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", \"N\", \"=\");\n");
                  st.append("		}\n");
               } else if ("INTEGER".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString(), \"=\");\n");
               }
            }
         }
      }
      st.append("   log.debug(\"QueryXML created: \" + xmlFormatHelper.toXml());\n");
      st.append("   return queryXML;\n");
      st.append("}\n\n");
   }

   /**
    * Appends getObjectIdFromCode. It runs a one-value select through a database function, binding
    * the class name and the code, and requires exactly one row: no row or a second row raises
    * ECWebServiceException. The connection, statement and result set are released in finally
    * through ConnectionFactory.cleanUp.
    */
   private void createGetObjectIdFromCode(StringWriter st, String codeClass) {
      st.append("private String getObjectIdFromCode(String className, String objectCode) throws ECWebServiceException { \n");
      st.append("   CallableStatement cs = null; \n");
      st.append("   ResultSet rs = null; \n");
      st.append("   String objectId = null; \n");
      st.append("   Connection conn = null; \n");
      st.append("   String getObjIdSql = \"select ecdp_objects.GetObjIDFromCode(?, ?) from dual\"; \n");
      st.append("   try{ \n");
      st.append("     conn = ConnectionFactory.getConnection(); \n");
      st.append("     cs = conn.prepareCall(getObjIdSql); \n");
      // Bind parameters keep the class name and the code out of the SQL text.
      st.append("     cs.setString(1, className); \n");
      st.append("     cs.setString(2, objectCode); \n");
      st.append("     rs = cs.executeQuery(); \n");
      st.append("   	if(rs.next()){ \n");
      st.append("   		objectId = rs.getString(1); \n");
      st.append("   	}else{ \n");
      st.append("   	throw new ECWebServiceException(\"Could not find objectId of type: \" + className + \" for code: \" + objectCode ); \n");
      st.append("   	} \n");
      st.append("   	if(rs.next()){ \n");
      // The message names the codeClass fixed at generation time, while the query uses the
      // className argument passed at run time.
      st.append("   		throw new ECWebServiceException(\"Returned 2 results for class: "+ codeClass + " and objectCode: \"+ objectCode + \". Not able to determine which one to use. \"); \n");
      st.append("   	} \n");
      st.append("   }catch(SQLException e){ \n");
      st.append("   		throw new ECWebServiceException(\"SQLException while trying to get objectId: \",e); \n");
      st.append("   }catch(NamingException e){ \n");
      st.append("   	throw new ECWebServiceException(\"NamingException while trying to get objectId: \",e); \n");
      st.append("   }finally{ \n");
      st.append("   	ConnectionFactory.cleanUp(conn, cs, rs); \n");
      st.append("   } \n");
      st.append("   return objectId;\n");
      st.append("}\n\n");
   }

   /**
    * Appends addRemoveObject. It writes an object entry with status remove, the stored row's
    * last-updated stamp and its id, and sends no property values.
    */
   private void createAddRemoveObject(StringWriter st, Map<String, Map<String, String>> attributeMap, String className, String pojoName) {

      String pojoNameCapitalFirst = StringManipulator.firstLetterToUpper(pojoName);
      st.append("   private void addRemoveObject(Element data, " + pojoNameCapitalFirst + " pojo, " + pojoNameCapitalFirst + " resultTagData, String id, String lastUpdatedDate) {\n");
      st.append("      Element object = data.addElement(\"object\")\n");
      st.append("      .addAttribute(\"name\", \"" + className + "\")\n");
      st.append("      .addAttribute(\"status\", \"remove\")\n");
      st.append("      .addAttribute(\"datalastupdateddate\", lastUpdatedDate);\n");
      st.append("      Element idElement = object.addElement(\"id\");\n");
      st.append("      idElement.setText(id);\n");
      st.append("   }\n\n");
   }
   
   /**
    * Appends a parser that turns a DAO result document into a LinkedHashMap. Each object element
    * becomes a new pojo, mapped to a map holding its id and, when present, its last-updated stamp.
    * Only object elements whose name matches className, ignoring case, are read. Each property is
    * matched to an attribute by PROPERTY_NAME ignoring case and converted by DATA_TYPE. Relation
    * and metadata variants add a suffix to the method name so several parsers can exist in one
    * class.
    */
   private void createParseQueryResult(StringWriter st, Map<String, Map<String, String>> attributeMap, String className, String pojoName, String roleName, boolean isRelationClass) {

      String pojoNameCapitalFirst = StringManipulator.firstLetterToUpper(pojoName);
      if(!isRelationClass){
         st.append("private Map<" + pojoNameCapitalFirst +", Map> parseQueryResult(Document queryResult) throws IOException, ParseException, ECWebServiceException {\n");
      }else{
         st.append("private Map<" + pojoNameCapitalFirst +", Map> parseQueryResult" + StringManipulator.firstLetterToUpper(roleName) + "(Document queryResult) throws IOException, ParseException, ECWebServiceException {\n");
      }
      st.append("   XMLFormatHelper xmlFormatHelper = new XMLFormatHelper();\n");
      st.append("   xmlFormatHelper.setDocument(queryResult);\n");
      st.append("   log.debug(\"Resultxml: \\n\" + xmlFormatHelper.toXml());\n");
      st.append("   Map<" + pojoNameCapitalFirst + ", Map> resultList = new LinkedHashMap<" + pojoNameCapitalFirst + ", Map>();\n");
      st.append("   List objects = new LinkedList();\n");
      st.append("   List tmpObjects = queryResult.selectNodes(\"data/object\");\n");
      st.append("   Iterator it = tmpObjects.iterator();\n");
      st.append("   while (it.hasNext()) {\n");
      st.append("      Element element = (Element) it.next();\n");
      // Objects of other classes in the same result are skipped.
      st.append("      if (element.attributeValue(\"name\").equalsIgnoreCase(\"" + className + "\")) {\n");
      st.append("         objects.add(element);\n");
      st.append("      }\n");
      st.append("   }\n");
      st.append("   for(int i = 0;i<objects.size();i++){\n");
      st.append("      Map<String, String> attributes = new LinkedHashMap<String, String>();\n");
      st.append("      " + pojoNameCapitalFirst + " pojo = new " + pojoNameCapitalFirst + "();\n");
      st.append("      Element object = (Element) objects.get(i);\n");
      // The stamp is kept in the attributes map rather than on the pojo, so insert and remove can
      // send it back for the stored row.
      st.append("      String lastUpdatedDate = object.attributeValue(\"datalastupdateddate\");\n");
      st.append("      if((lastUpdatedDate!=null)&&!\"\".equals(lastUpdatedDate)){\n");
      st.append("         attributes.put(\"lastupdateddate\", lastUpdatedDate);\n");
      st.append("      }\n");
      st.append("      Element idElement = object.element(\"id\");\n");
      st.append("      String id = null;\n");
      // A missing or empty id is an error, because modify and remove entries need it.
      st.append("      if(idElement == null){\n");
      st.append("         throw new ECWebServiceException(\"ID-element in response is null\");\n");
      st.append("      }\n");
      st.append("      id = idElement.getText();\n");
      st.append("      if(id == null||\"\".equals(id)){\n");
      st.append("   	    throw new ECWebServiceException(\"Text in ID-element was null or empty\");\n");
      st.append("      }\n");
      st.append("      attributes.put(\"id\", id);\n");
      st.append("      List properties = object.elements(\"property\");\n");
      st.append("      for(int j = 0;j<properties.size();j++){\n");
      st.append("         Element property = (Element)properties.get(j);\n");
      st.append("         String name = property.attributeValue(\"name\");\n");
      st.append("         String valueString = property.attributeValue(\"datavalue\");\n");

      for (String attribute : attributeMap.keySet()) {

         Map<String, String> subMap = attributeMap.get(attribute);
         String property = subMap.get("PROPERTY_NAME");
         String type = subMap.get("DATA_TYPE");
         // An empty datavalue matches no branch and leaves the field null.
         st.append("         if((\""+ property + "\".equalsIgnoreCase(name))&&(!\"\".equals(valueString))){\n");
         if ("NUMBER".equals(type)) {
            st.append("            try{\n");
            // Example: a datavalue of 12.50 becomes BigDecimal 12.50. Text that is not a number is
            // logged and turned into ECWebServiceException.
            st.append("         	   pojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(new BigDecimal(valueString));\n");
            st.append("            }catch(NumberFormatException e){\n");
            st.append("         	   log.error(\"Cannot parse value given as " + property + " to a BigDecimal. Value: \" + valueString);\n");
            st.append("         	   throw new ECWebServiceException(\"Cannot parse value given as " + property  + " to a BigDecimal. Value: \" + valueString);\n");
            st.append("            }\n");
         } else if ("DATE".equals(type)) {
            st.append("         try {\n");
            st.append("         	if(valueString != null||\"\".equals(valueString)){\n");
            // Dates must match the yyyy-MM-dd'T'HH:mm:ss pattern of sdf. A ParseException is
            // logged and rethrown as ECWebServiceException.
            st.append("         		pojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(sdf.parse(valueString));\n");
            st.append("         	}else{\n");
            st.append("         		throw new ECWebServiceException(\"DAYTIME cannot be null in result since it is a primary key\");\n"); //Here we make sure that we always have a daytime for the found object
            st.append("         	}\n");
            st.append("         } catch (ParseException e) {\n");
            st.append("         	log.error(\"Not able to parse "+ property+ ": \" + valueString);\n");
            st.append("             throw new ECWebServiceException(\""+ property + " in a format not recogniced: \" + valueString);\n");
            st.append("         }\n");
         } else if ("STRING".equals(type)) {
            st.append("         pojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(valueString);\n");
         } else if ("BOOLEAN".equals(type)) {
            // Only Y, in either case, gives true; any other non-empty value gives false.
            st.append("         if(\"Y\".equalsIgnoreCase(valueString)){\n");
            st.append("            pojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(Boolean.TRUE);\n");
            st.append("         }else{\n");
            st.append("            pojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(Boolean.FALSE);\n");
            st.append("         }");
         } else if ("INTEGER".equals(type)) {
            st.append("         try{\n");
            st.append("         	pojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(new Integer(valueString));\n");
            st.append("         }catch(NumberFormatException e){\n");
            st.append("         	log.error(\"Cannot parse value given as " + property + " to a Integer. Value: \" + valueString);\n");
            st.append("         	throw new ECWebServiceException(\"Cannot parse value given as " + property  + " to a Integer. Value: \" + valueString);\n");
            st.append("         }\n");
         }
         st.append("         }\n");
      }
      st.append("      }\n");
      
      // After all properties are read, each key attribute is checked. A row without a key value
      // fails the whole parse instead of being skipped.
      for (String attribute : attributeMap.keySet()) {
         Map<String, String> subMap = attributeMap.get(attribute);
         String property = subMap.get("PROPERTY_NAME");
         String type = subMap.get("DATA_TYPE");
         String isKey = subMap.get("IS_KEY");
         if ("Y".equalsIgnoreCase(isKey)) {
            if ("NUMBER".equals(type)) {
               st.append("         if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         	log.error(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         	throw new ECWebServiceException(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         }\n");
            } else if ("DATE".equals(type)) {
               st.append("         if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         	log.error(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         	throw new ECWebServiceException(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         }\n");
            } else if ("STRING".equals(type)) {
               st.append("         if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null||\"\".equals(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "())){\n");
               st.append("         	log.error(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         	throw new ECWebServiceException(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         }\n");
            } else if ("BOOLEAN".equals(type)) {
               st.append("         if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         	log.error(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         	throw new ECWebServiceException(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         }\n");
            } else if ("INTEGER".equals(type)) {
               st.append("         if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         	log.error(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         	throw new ECWebServiceException(\"" + property + " cannot be null in result since it is a primary key\");\n");
               st.append("         }\n");
            }
            
         }
      }
      // Pojo instances are the keys, so each parsed row stays a separate entry.
      st.append("      resultList.put(pojo,attributes);\n");
      st.append("   }\n");
      st.append("   return resultList;\n");
      st.append("   }\n");
   }

   /**
    * Appends the plain createQueryXMLSingleRow, used when the class has no objectid key. It adds
    * an equality property for each key attribute and, with date handling present, a single-date
    * filter for daytime.
    */
   private void createCreateQueryXMLSingleRow(StringWriter st, Map<String, Map<String, String>> attributeMap, String pojoName, String className, boolean dateHandelingPresent) {
      
      st.append("private Document createQueryXMLSingleRow(" + StringManipulator.firstLetterToUpper(pojoName) +" pojo) throws IOException {\n");
      st.append("   XMLFormatHelper xmlFormatHelper = new XMLFormatHelper();\n");
      st.append("   Document queryXML = xmlFormatHelper.createDocument();\n");
      st.append("   Element data = queryXML.getRootElement();\n");
      st.append("   addClassSection(data);\n");
      st.append("   Element object = xmlFormatHelper.createObject(\"" + className + "\", null);\n");

      for (String attribute : attributeMap.keySet()) {

         Map<String, String> subMap = attributeMap.get(attribute);

         if ("daytime".equalsIgnoreCase(attribute) && dateHandelingPresent){
            st.append("   addSingleDateToQuerySection(pojo.getDaytime(), queryXML);\n");
         } else {
            String isKey = subMap.get("IS_KEY");

            if ("Y".equalsIgnoreCase(isKey)) {
               String property = subMap.get("PROPERTY_NAME");
               String type = subMap.get("DATA_TYPE");
               if ("NUMBER".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString(), \"=\");\n");
               } else if ("DATE".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()), \"=\");\n");
               } else if ("STRING".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "(), \"=\");\n");
               } else if ("BOOLEAN".equals(type)) {
                  st.append("		if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", \"Y\", \"=\");\n");
                  st.append("		}else{\n");
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", \"N\", \"=\");\n");
                  st.append("		}\n");
               } else if ("INTEGER".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString(), \"=\");\n");
               }
            }
         }
      }
      st.append("   log.debug(\"QueryXML created: \" + xmlFormatHelper.toXml());\n");
      st.append("   return queryXML;\n");
      st.append("}\n\n");
   }

   /**
    * Appends createQueryXMLTimeRange. It works like the single-row builder, except that daytime
    * becomes a fromdate to todate filter taken from the two arguments.
    */
   private void createCreateQueryXMLTimeRange(StringWriter st, Map<String, Map<String, String>> attributeMap, String pojoName, String className, boolean dateHandelingPresent) {
      
      st.append("private Document createQueryXMLTimeRange(" + StringManipulator.firstLetterToUpper(pojoName) +" pojo, Date fromTime, Date toTime) throws IOException {\n");
      st.append("   XMLFormatHelper xmlFormatHelper = new XMLFormatHelper();\n");
      st.append("   Document queryXML = xmlFormatHelper.createDocument();\n");
      st.append("   Element data = queryXML.getRootElement();\n");
      st.append("   addClassSection(data);\n");
      st.append("   Element object = xmlFormatHelper.createObject(\"" + className + "\", null);\n");

      for (String attribute : attributeMap.keySet()) {

         Map<String, String> subMap = attributeMap.get(attribute);

         // Without date handling, a daytime key is matched exactly as an ordinary DATE property.
         if ("daytime".equalsIgnoreCase(attribute) && dateHandelingPresent){
            st.append("   addDateRangeToQuerySection(fromTime, toTime, queryXML);\n");
         } else {
            String isKey = subMap.get("IS_KEY");

            if ("Y".equalsIgnoreCase(isKey)) {
               String property = subMap.get("PROPERTY_NAME");
               String type = subMap.get("DATA_TYPE");
               if ("NUMBER".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString(), \"=\");\n");
               } else if ("DATE".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()), \"=\");\n");
               } else if ("STRING".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "(), \"=\");\n");
               } else if ("BOOLEAN".equals(type)) {
                  st.append("		if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", \"Y\", \"=\");\n");
                  st.append("		}else{\n");
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", \"N\", \"=\");\n");
                  st.append("		}\n");
               } else if ("INTEGER".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString(), \"=\");\n");
               }
            }
         }
      }
      st.append("   log.debug(\"QueryXML created: \" + xmlFormatHelper.toXml());\n");
      st.append("   return queryXML;\n");
      st.append("}\n\n");
   }

   /**
    * Appends createQueryXMLLatest. It asks for the rows whose daytime equals the greatest daytime
    * strictly before the before argument among rows with the same key values. The key values are
    * applied twice: as equality properties on the object, and as a SQL where fragment inside a
    * subquery over the source table.
    */
   private void createCreateQueryXMLLatest(StringWriter st, Map<String, Map<String, String>> attributeMap, String pojoName, String className, boolean dateHandelingPresent) {

      String sourceName = "";
      
      st.append("private Document createQueryXMLLatest(" + StringManipulator.firstLetterToUpper(pojoName) +" pojo, Date before) throws IOException, ECWebServiceException{\n");
      st.append("   XMLFormatHelper xmlFormatHelper = new XMLFormatHelper();\n");
      st.append("   Document queryXML = xmlFormatHelper.createDocument();\n");
      st.append("   Element data = queryXML.getRootElement();\n");
      st.append("   addClassSection(data);\n");
      st.append("   Element object = xmlFormatHelper.createObject(\"" + className + "\", null);\n");

      for (String attribute : attributeMap.keySet()) {

         Map<String, String> subMap = attributeMap.get(attribute);
         // sourceName ends up as the SOURCE_NAME of the last attribute in the loop, so the
         // subquery reads from that attribute's source.
         sourceName = subMap.get("SOURCE_NAME");
         
         if ("daytime".equalsIgnoreCase(attribute) && dateHandelingPresent){
            st.append("   try{\n");
            // The range from a fixed early date up to before narrows the DAO query; the sql
            // element added below picks the latest row inside that range.
            st.append("      addDateRangeToQuerySection(sdf.parse(\"1900-01-01T00:00:00\"), before, queryXML);\n");
            st.append("   }catch(ParseException e){\n");
            st.append("      throw new ECWebServiceException(\"Caught ParseException: \", e);\n");
            st.append("   }\n");
         } else {
            String isKey = subMap.get("IS_KEY");

            if ("Y".equalsIgnoreCase(isKey)) {
               String property = subMap.get("PROPERTY_NAME");
               String type = subMap.get("DATA_TYPE");
               if ("NUMBER".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString(), \"=\");\n");
               } else if ("DATE".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()), \"=\");\n");
               } else if ("STRING".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "(), \"=\");\n");
               } else if ("BOOLEAN".equals(type)) {
                  st.append("		if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", \"Y\", \"=\");\n");
                  st.append("		}else{\n");
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", \"N\", \"=\");\n");
                  st.append("		}\n");
               } else if ("INTEGER".equals(type)) {
                  st.append("   addQueryObjectProperty(object, \"" + property + "\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString(), \"=\");\n");
               }
            }
         }
      }
      
      // The generated code builds whereClause at run time from the pojo's values, but which
      // conditions appear is fixed at generation time.
      st.append("   String whereClause = \"\";\n");
      boolean first = true;
      
      for (String attribute : attributeMap.keySet()) {
         Map<String, String> subMap = attributeMap.get(attribute);
         // When date handling is present, daytime is left out of the where fragment, because the
         // subquery takes the maximum over it.
         if(!"daytime".equalsIgnoreCase(attribute)||!dateHandelingPresent){
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               String property = subMap.get("PROPERTY_NAME");
               String type = subMap.get("DATA_TYPE");
               if ("NUMBER".equals(type)) {
                  // first tracks, at generation time, whether the next condition needs a leading
                  // and. Example: keys A (STRING) then B (NUMBER) give the text pds.A = 'x' and
                  // pds.B = 7 at run time.
                  if(first){
                     st.append("   whereClause += \" pds." + property + " = \" + pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString();\n");
                     first = false;
                  }else{
                     st.append("   whereClause += \" and pds." + property+ " = \" +  pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString();\n");
                  }
               } else if ("DATE".equals(type)) {
                  if(first){
                     // The date is turned back into a date with to_date and a format mask matching
                     // sdf, with the T quoted.
                     st.append("   whereClause += \" pds." + property + " = to_date('\" + sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()) + \"', 'YYYY-MM-DD\\\"T\\\"HH24:mi:ss')\";\n");
                     first = false;
                  }else{
                     st.append("   whereClause += \" and pds." + property+ " = to_date('\" + sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()) + \"', 'YYYY-MM-DD\\\"T\\\"HH24:mi:ss')\";\n");
                  }
               } else if ("STRING".equals(type)) {
                  // Single quotes are doubled so the value stays inside the SQL string literal
                  if(first){
                     st.append("   whereClause += \" pds." + property + " = '\" + String.valueOf(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()).replace(\"'\", \"''\") + \"'\";\n");
                     first = false;
                  }else{
                     st.append("   whereClause += \" and pds." + property+ " = '\" + String.valueOf(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()).replace(\"'\", \"''\") + \"'\";\n");
                  }
               } else if ("BOOLEAN".equals(type)) {
                  // For a boolean, the choice of leading and is made once for both emitted
                  // branches, and first is cleared in the second branch.
                  st.append("		if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
                  if(first){
                     st.append("   whereClause += \" pds." + property+ " = 'Y'\";\n");
                  }else{
                     st.append("   whereClause += \" and pds." + property+ " = 'Y'\"; \n");
                  }
                  st.append("		}else{\n");
                  if(first){
                     st.append("   whereClause += \" pds." + property+ " = 'N'\";\n");
                     first = false;
                  }else{
                     st.append("   whereClause += \" and pds." + property+ " = 'N'\"; \n");
                  }
                  st.append("		}\n");
               } else if ("INTEGER".equals(type)) {
                  if(first){
                     st.append("   whereClause += \" pds." + property + " = \" + pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "();\n");
                     first = false;
                  }else{
                     st.append("   whereClause += \" and pds." + property+ " = \" + pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "();\n");
                  }
               }
            }
         }
      }
      
      // Example of the text sent: daytime = (select max(pds.daytime) from SRC pds where pds.A =
      // 'x' and pds.daytime < to_date(formatted before, mask)), where SRC is the source name.
      st.append("   Element sql = object.addElement(\"sql\");\n");
      st.append("   Element where = sql.addElement(\"where\")\n");
      st.append("   .addText(\"daytime = (select max(pds.daytime) \" + \n" +
      "\"from " + sourceName + " pds \" +\n" +
      "\"where \" + whereClause + \n" +
      "\" and pds.daytime < to_date('\" + sdf.format(before) + \"', 'YYYY-MM-DD\\\"T\\\"HH24:mi:ss'))\");\n");
      st.append("   log.debug(\"QueryXML created: \" + xmlFormatHelper.toXml());\n");
      st.append("   return queryXML;\n");
      st.append("}\n\n");
   }

  
   /**
    * Appends addQueryObjectProperty, the one helper that writes a property filter with a name, a
    * value and an operator. Every generated query builder passes the operator =.
    */
   private void createAddQueryObjectProperty(StringWriter st, Map<String, Map<String, String>> attributeMap) {

      st.append("private void addQueryObjectProperty(Element object, String name, String value, String operator) {\n");
      st.append("   object.addElement(\"property\")\n");
      st.append("   .addAttribute(\"name\", name)\n");
      st.append("   .addAttribute(\"datavalue\", value)\n");
      st.append("   .addAttribute(\"operator\", operator);\n");
      st.append("}\n\n");
   }

   /**
    * Appends addSingleDateToQuerySection. It reuses an existing /data/query element or adds one,
    * then sets fromdate and todate to the same formatted daytime, so the query covers that one
    * instant.
    */
   private void createAddSingleDateToQuerySection(StringWriter st, Map<String, Map<String, String>> attributeMap, String pojoName) {
      
      st.append("private void addSingleDateToQuerySection(Date daytime, Document queryXML) {\n");
      st.append("   Element query = (Element) queryXML.selectSingleNode(\"/data/query\");\n");
      st.append("   if(query==null){\n");
      st.append("      query = queryXML.getRootElement().addElement(\"query\");\n");
      st.append("   }\n");
      st.append("   String daytimeString = sdf.format(daytime);\n");
      st.append("   Element fromDate = query.addElement(\"fromdate\");\n");
      st.append("   fromDate.addText(daytimeString);\n");
      st.append("   Element toDate = query.addElement(\"todate\");\n");
      st.append("   toDate.addText(daytimeString);\n");
      st.append("}\n\n");
      
   }

   /**
    * Appends addDateRangeToQuerySection, with the same reuse-or-add logic but separate from and to
    * values. Both dates must be non-null, because sdf.format is called on them.
    */
   private void createAddDateRangeToQuerySection(StringWriter st) {
      
      st.append("private void addDateRangeToQuerySection(Date fromTime, Date toTime, Document queryXML) {\n");
      st.append("   Element query = (Element) queryXML.selectSingleNode(\"/data/query\");\n");
      st.append("   if(query==null){\n");
      st.append("      query = queryXML.getRootElement().addElement(\"query\");\n");
      st.append("   }\n");
      st.append("   Element fromDate = query.addElement(\"fromdate\");\n");
      st.append("   fromDate.addText(sdf.format(fromTime));\n");
      st.append("   Element toDate = query.addElement(\"todate\");\n");
      st.append("   toDate.addText(sdf.format(toTime));\n");
      st.append("}\n\n");
      
   }

   /**
    * Appends addModifyObject, which writes a modify entry for a stored row. A property is added
    * only when the incoming pojo has a non-null value and the stored value is null or different. A
    * null incoming value therefore never clears stored data.
    */
   private void createAddModifyObject(StringWriter st, Map<String, Map<String, String>> attributeMap, String className, String pojoName, String dateHandeling) {

      st.append("private void addModifyObject(Element data, " + pojoName + " pojo, " + pojoName + " ecObject, String id, String lastUpdatedDate) throws ECWebServiceException {\n");
      st.append("   Element object = data.addElement(\"object\")\n");
      st.append("   .addAttribute(\"name\",\"" + className + "\")\n");
      st.append("   .addAttribute(\"status\", \"modify\")\n");
      st.append("   .addAttribute(\"datalastupdateddate\", lastUpdatedDate);\n");
      st.append("   Element idElement = object.addElement(\"id\");\n");
      st.append("   idElement.setText(id);\n");

      st.append("   Element property = null;\n");
      st.append("   String dateForDateHandeling = \"\";\n");
      // The test uses equals, so only the exact text OBJECT selects the dated form. Each changed
      // property then carries datadaytime, taken from the stored row's daytime when it has one and
      // from the pojo's otherwise.
      if("OBJECT".equals(dateHandeling)){
         st.append("   if(pojo.getDaytime()!=null){\n");
         st.append("      Date tmpDate = pojo.getDaytime();\n");
         st.append("      Date ecObjectDate = ecObject.getDaytime();\n");
         st.append("      if(ecObjectDate != null){\n");
         st.append("         dateForDateHandeling = sdf.format(ecObjectDate);\n");
         st.append("      }else{\n");
         st.append("         dateForDateHandeling = sdf.format(tmpDate);\n");
         st.append("      }\n");
         st.append("   }\n");
      }
      for (String attribute : attributeMap.keySet()) {
         Map<String, String> subMap = attributeMap.get(attribute);
         String property = subMap.get("PROPERTY_NAME");
         String type = subMap.get("DATA_TYPE");
         st.append("   if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()!=null){\n");
         if("OBJECT".equals(dateHandeling)){
            if ("NUMBER".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString() )\n");
               st.append("         .addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
               // compareTo ignores BigDecimal scale, so 1.0 against a stored 1.00 counts as equal
               // and nothing is sent.
               st.append("      else if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().compareTo(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"())!=0){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString() )\n");
               st.append("         .addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
            } else if ("DATE".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()))\n");
               st.append("         .addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
               // Dates are compared as formatted text, so values that differ only by milliseconds
               // count as unchanged.
               st.append("      else if(!sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()).equals(sdf.format(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"()))){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()))\n");
               st.append("         .addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
            } else if ("STRING".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "())\n");
               st.append("         .addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
               // Strings are compared case-sensitively, so a change in case alone is sent as a
               // modification.
               st.append("      else if(!pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().equals(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"())){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "())\n");
               st.append("         .addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
            } else if ("BOOLEAN".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\");\n");
               st.append("	   	 if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
               st.append("         property.addAttribute(\"datavalue\", \"Y\");\n");
               st.append("		 }else{\n");
               st.append("         property.addAttribute(\"datavalue\", \"N\");\n");
               st.append("	     }\n");
               st.append("         property.addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
               st.append("      else if(!pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().equals(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"())){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\");\n");
               st.append("	   	 if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
               st.append("         property.addAttribute(\"datavalue\", \"Y\");\n");
               st.append("		 }else{\n");
               st.append("         property.addAttribute(\"datavalue\", \"N\");\n");
               st.append("	     }\n");
               st.append("         property.addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
            } else if ("INTEGER".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString())\n");
               st.append("         .addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
               st.append("      else if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().compareTo(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"())!=0){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString())\n");
               st.append("         .addAttribute(\"status\" , \"modify\")\n");
               st.append("         .addAttribute(\"datadaytime\" , dateForDateHandeling );\n");
               st.append("      }\n");
            }
         }else{
            if ("NUMBER".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString() )\n");
               st.append("         .addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
               st.append("      else if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().compareTo(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"())!=0){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString() )\n");
               st.append("         .addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
            } else if ("DATE".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()))\n");
               st.append("         .addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
               st.append("      else if(!sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()).equals(sdf.format(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"()))){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()))\n");
               st.append("         .addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
            } else if ("STRING".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "())\n");
               st.append("         .addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
               st.append("      else if(!pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().equals(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"())){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "())\n");
               st.append("         .addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
            } else if ("BOOLEAN".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\");\n");
               st.append("	   	 if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
               st.append("         property.addAttribute(\"datavalue\", \"Y\");\n");
               st.append("		 }else{\n");
               st.append("         property.addAttribute(\"datavalue\", \"N\");\n");
               st.append("	     }\n");
               st.append("         property.addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
               st.append("      else if(!pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().equals(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"())){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\");\n");
               st.append("	   	 if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
               st.append("         property.addAttribute(\"datavalue\", \"Y\");\n");
               st.append("		 }else{\n");
               st.append("         property.addAttribute(\"datavalue\", \"N\");\n");
               st.append("	     }\n");
               st.append("         property.addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
            } else if ("INTEGER".equals(type)) {
               st.append("      if(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) + "()==null){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString())\n");
               st.append("         .addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
               st.append("      else if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().compareTo(ecObject.get" + StringManipulator.firstLetterToUpper(attribute) +"())!=0){\n");
               st.append("         property = object.addElement(\"property\")\n");
               st.append("         .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("         .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString())\n");
               st.append("         .addAttribute(\"status\" , \"modify\");\n");
               st.append("      }\n");
            }
         }
         st.append("   }\n");
      }
      st.append("}\n\n");
   }

   /**
    * Appends addInsertObject. It writes a create entry with one property for each non-null
    * attribute, except the code attribute: CODE under OBJECT date handling and OBJECT_CODE
    * otherwise. A null key raises ECWebServiceException, except OBJECT_ID, where the code value is
    * sent instead; only a missing code as well is then an error.
    */
   private void createAddInsertSection(StringWriter st, Map<String, Map<String, String>> attributeMap, String className, String pojoName, String dateHandeling) {

      st.append("private void addInsertObject(Element data, " + pojoName +" pojo) throws ECWebServiceException{\n");
      st.append("   Element object = data.addElement(\"object\")\n");
      st.append("   .addAttribute(\"name\",\"" + className + "\")\n");
      st.append("   .addAttribute(\"status\", \"create\");\n");
      st.append("   Element property = null;\n");

      // objectCodeField is recomputed for every attribute but depends only on dateHandeling.
      for (String attribute : attributeMap.keySet()) {

         Map<String, String> subMap = attributeMap.get(attribute);
         String property = subMap.get("PROPERTY_NAME");
         String type = subMap.get("DATA_TYPE");
         String objectCodeField = "";
         if("OBJECT".equalsIgnoreCase(dateHandeling)){
            objectCodeField = "CODE";
         }else{
            objectCodeField = "OBJECT_CODE";
         }
         // The code property is skipped here, so it is written only as the fallback for a missing
         // OBJECT_ID.
         if(!property.equalsIgnoreCase(objectCodeField)){
            st.append("   if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()!=null) {\n");
            st.append("   property = object.addElement(\"property\")\n");
            if ("NUMBER".equals(type)) {
               st.append("   .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("   .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toPlainString());\n");
            } else if ("DATE".equals(type)) {
               st.append("   .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("   .addAttribute(\"datavalue\", sdf.format(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()));\n");
            } else if ("STRING".equals(type)) {
               st.append("   .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("   .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "());\n");
            } else if ("BOOLEAN".equals(type)) {
               st.append("   .addAttribute(\"name\", \"" + property + "\");\n");
               st.append("   if(pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "()){\n");
               st.append("      property.addAttribute(\"datavalue\", \"Y\");\n");
               st.append("	  }else{\n"); 
               st.append("      property.addAttribute(\"datavalue\", \"N\");\n");
               st.append("   }\n");
            } else if ("INTEGER".equals(type)) {
               st.append("   .addAttribute(\"name\", \"" + property + "\")\n");
               st.append("   .addAttribute(\"datavalue\", pojo.get" + StringManipulator.firstLetterToUpper(attribute) + "().toString());\n");
            }
            
            // The if opened above is closed by one of three endings: an else that throws for
            // ordinary keys, an else with the code fallback for OBJECT_ID, or a plain closing
            // brace for non-keys.
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!property.equalsIgnoreCase("OBJECT_ID")){
                  st.append("   }else{\n");
                  st.append("   throw new ECWebServiceException(\"Value for "+ property +" is a key value and cannot be null\");\n");
                  st.append("   }\n");
               }else{
                  st.append(" }else{  	\n");
                  if("OBJECT".equalsIgnoreCase(dateHandeling)){
                     st.append(" 	if (pojo.getCode()==null) {  	\n");         
                  }else{
                     st.append(" 	if (pojo.getObjectCode()==null) {  	\n");         
                  }
                  st.append("   		throw new ECWebServiceException(\"Value for OBJECT_ID is a key value and cannot be null\");  	\n");
                  st.append("    	}else{	\n");
                  st.append("  		property = object.addElement(\"property\")  	\n");
                  if("OBJECT".equalsIgnoreCase(dateHandeling)){
                     st.append("  		.addAttribute(\"name\", \"CODE\") 	\n");
                     st.append("    		.addAttribute(\"datavalue\",pojo.getCode());	\n");
                  }else{
                     st.append("  		.addAttribute(\"name\", \"OBJECT_CODE\") 	\n");
                     st.append("    		.addAttribute(\"datavalue\",pojo.getObjectCode());	\n");
                  }
                  st.append("   	} 	\n");
                  st.append(" }	\n");
               }
            }else{
               st.append("   }\n");
            }
         }
      }
      st.append("}\n\n");
   }

   /**
    * Appends a class-section helper that lists every attribute's property name and data type under
    * a class element. The relation variant adds the converted class name to the method name, which
    * is how getMetaData's helper for CLASS gets its name.
    */
   private void createAddClassSection(StringWriter st, Map<String, Map<String, String>> attributeMap, String className, boolean relationClass) {

      if(!relationClass){
         st.append("private void addClassSection(Element data) {\n");
      }else{
         st.append("private void addClassSection" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(className)) + "(Element data) {\n");
      }
      st.append("   Element classElement = data.addElement(\"class\")\n");
      st.append("   .addAttribute(\"name\",\"" + className + "\");\n");

      boolean first = true;
      for (String attribute : attributeMap.keySet()) {
         Map<String, String> subMap = attributeMap.get(attribute);
         String property = subMap.get("PROPERTY_NAME");

         if(first){
            // classProperty is declared on the first property and reassigned after that, so the
            // generated code declares it only once. An empty map writes a class element with no
            // properties.
            st.append("   Element classProperty = classElement.addElement(\"property\")\n");
            first = false;
         }else{
            st.append("   classProperty = classElement.addElement(\"property\")\n");
         }
         st.append("   .addAttribute(\"name\", \"" + property + "\")\n");
         st.append("   .addAttribute(\"datatype\", \"" + subMap.get("DATA_TYPE") + "\");\n");
      }
      st.append("}\n\n");
   }
   
   /**
    * Works like createAddClassSection, but the method name comes from the className argument,
    * which callers pass as the role name, while the class element carries relClassName. This keeps
    * the helpers for different roles on one related class apart.
    */
   private void createAddClassSectionRole(StringWriter st, Map<String, Map<String, String>> attributeMap, String className, String relClassName, boolean relationClass) {

      if(!relationClass){
         st.append("private void addClassSection(Element data) {\n");
      }else{
         st.append("private void addClassSection" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(className)) + "(Element data) {\n");
      }
      st.append("   Element classElement = data.addElement(\"class\")\n");
      st.append("   .addAttribute(\"name\",\"" + relClassName + "\");\n");

      boolean first = true;
      for (String attribute : attributeMap.keySet()) {
         Map<String, String> subMap = attributeMap.get(attribute);
         String property = subMap.get("PROPERTY_NAME");

         if(first){
            st.append("   Element classProperty = classElement.addElement(\"property\")\n");
            first = false;
         }else{
            st.append("   classProperty = classElement.addElement(\"property\")\n");
         }
         st.append("   .addAttribute(\"name\", \"" + property + "\")\n");
         st.append("   .addAttribute(\"datatype\", \"" + subMap.get("DATA_TYPE") + "\");\n");
      }
      st.append("}\n\n");
   }

   /**
    * Plain counterpart of generateGetParentsWithCode. It emits role getters that take the full key
    * list, for roles not yet in generatedRoles, and records each one.
    */
   private String generateGetParents(String pojoName, Map<String, Map<String, String>> attributeMap, Connection conn, Map<String, String> generatedRoles, String primaryKeyList, String primaryKeyObjectsList) {
      StringWriter st = new StringWriter();
      
      for (String attribute : attributeMap.keySet()) {
         Map<String, String> subMap = attributeMap.get(attribute);
         String relClassName = subMap.get("REL_CLASS_NAME");
         String roleName = subMap.get("ROLE_NAME");
         String dateHandeling = subMap.get("DATE_HANDELING");

         if ((relClassName != null)&&(!"".equalsIgnoreCase(relClassName))&&!generatedRoles.containsKey(roleName)) {
            String getRoleName = generateGetRoleName(attribute, roleName, relClassName, attributeMap, conn, primaryKeyList, dateHandeling, pojoName, primaryKeyObjectsList);
            st.append(getRoleName + "\n");
            generatedRoles.put(roleName, relClassName);
         }
      }
      
      return st.toString();
   }

   /**
    * Builds findByPKLatest, which returns the row with the greatest daytime before the before
    * argument for the given keys, or null. With OBJECT date handling it takes objectId directly;
    * otherwise it takes the key list without daytime.
    */
   private String generateFindLatestByPK(String pojoClassName, Map<String, Map<String, String>> attributeMap, String primaryKeyListWithoutDaytime, String dateHandeling) {
      
      StringWriter st = new StringWriter();
      
      st.append("	@WebMethod\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("	public " + pojoClassName + " findByPKLatest(@WebParam(name = \"objectid\") String objectId, @WebParam(name = \"before\") Date before) throws ECWebServiceException{\n");
      }else{
         st.append("	public " + pojoClassName + " findByPKLatest(" + primaryKeyListWithoutDaytime + ", @WebParam(name = \"before\") Date before)throws ECWebServiceException{\n");
      }
      st.append("		" + pojoClassName + " pojo = null;\n");
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      " + pojoClassName + " tmpPojo = new " + pojoClassName + "();\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("      if(before==null){\n");
         st.append("         throw new ECWebServiceException(\"findByPK called with before = null or empty string\");\n");
         st.append("      }\n");
         st.append("      if((objectId==null)||\"\".equals(objectId)){\n");
         st.append("         throw new ECWebServiceException(\"findByPK called with objectId = null or empty string\");\n");
         st.append("      }\n");
         st.append("      tmpPojo.setObjectId(objectId);\n");
      }else{
         st.append("      if(before==null){\n");
         st.append("         throw new ECWebServiceException(\"findByPKTimeRange called with before = null or empty string\");\n");
         st.append("      }\n");
         
         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String type = subMap.get("DATA_TYPE");
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!"daytime".equalsIgnoreCase(attribute)){
                  if ("NUMBER".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("DATE".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("STRING".equals(type)) {
                     st.append("      if((" + attribute + "==null)||\"\".equals(" + attribute + ")){\n");
                  } else if ("BOOLEAN".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("INTEGER".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  }
                  st.append("         throw new ECWebServiceException(\"findByPK called with " + attribute + " = null or empty string\");\n");
                  st.append("      }\n");
               }
            }
         }

         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!"daytime".equalsIgnoreCase(attribute)){
                  st.append("      tmpPojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(" + attribute + ");\n");
               }
            }
         }
      }
      // Uses the same createQueryXMLLatest as findLatestByPKCode; only the way the probe's keys
      // are filled differs.
      st.append("      Document queryXML = createQueryXMLLatest(tmpPojo, before);\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      st.append("      Map<" + pojoClassName + ", Map> resultMap = parseQueryResult(resultXML);\n");
      st.append("      if(resultMap.size()>0){\n");
      st.append("         Set<" + pojoClassName + "> resultKeySet = resultMap.keySet();\n");
      st.append("         pojo = resultKeySet.iterator().next();\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running findByPKLatest method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("   return pojo;\n");
      st.append("}   \n");
      
      return st.toString();
   }

   /**
    * Plain counterpart of generateGetRoleNameWithCode. The generated getter loads this class's row
    * with findByPK instead of findByPKCode, then runs the same lookup on the related class and
    * appends the same three role-named helpers.
    */
   private String generateGetRoleName(String attribute, String roleName, String relClassName, Map<String, Map<String, String>> attributeMap, Connection conn, String primaryKeyList, String dateHandeling, String pojoClassName, String primaryKeyObjectsList) {

      StringWriter st = new StringWriter();
      String javaRelClassName = StringManipulator.toJavaVariable(relClassName);
      String relClassNameClass = StringManipulator.firstLetterToUpper(javaRelClassName);
      String pojoClassNameClass = StringManipulator.firstLetterToUpper(pojoClassName);
      
      st.append("	@WebMethod\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("	public " + relClassNameClass + " get" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(@WebParam(name = \"objectid\") String objectId, @WebParam(name = \"daytime\") Date daytime) throws ECWebServiceException{\n");
      }else{
         st.append("	public " + relClassNameClass + " get" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(" + primaryKeyList + ")throws ECWebServiceException{\n");
      }
      st.append("		" + relClassNameClass + " pojo = new " + relClassNameClass + "();\n");
      // findByPK is called outside the try block, so its ECWebServiceException reaches the caller
      // without being wrapped. The forwarded argument list was built alongside the parameter list,
      // so the names line up.
      st.append("     " + pojoClassNameClass + " infoPojo = findByPK("+ primaryKeyObjectsList + ");\n");
      st.append("     String infoPojoObjectId = (infoPojo == null) ? null : infoPojo.get" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "Id();\n");
      
      Map<String, Map<String, String>> relClassAttributeMap = DatabaseUtil.getAttributeMap(relClassName, conn);
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      " + relClassNameClass + " tmpPojo = new " + relClassNameClass + "();\n");
      // daytime must be among the getter's parameters; with OBJECT date handling it always is.
      st.append("      if(daytime==null){\n");
      st.append("         throw new ECWebServiceException(\"No daytime found for role " + roleName + "\");\n");
      st.append("      }\n");
      st.append("      if((infoPojoObjectId==null)||\"\".equals(infoPojoObjectId)){\n");
      st.append("         throw new ECWebServiceException(\"No objectId found for role " + roleName + "\");\n");
      st.append("      }\n");
      st.append("      tmpPojo.setDaytime(daytime);\n");
      st.append("      tmpPojo.setObjectId(infoPojoObjectId);\n");
      st.append("      Document queryXML = createQueryXMLSingleRow" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(infoPojoObjectId, daytime);\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      st.append("      Map<" + relClassNameClass + ", Map> resultMap = parseQueryResult" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(resultXML);\n");
      st.append("      if(resultMap.size()>0){\n");
      st.append("         Set<" + relClassNameClass + "> resultKeySet = resultMap.keySet();\n");
      st.append("         pojo = resultKeySet.iterator().next();\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running get" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + " method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("   return pojo;\n");
      st.append("}   \n");
      
      st.append("\n");
      createParseQueryResult(st, relClassAttributeMap, relClassName, relClassNameClass, StringManipulator.toJavaVariable(roleName), true);
      Map<String, String> attributeMap2 = relClassAttributeMap.get(relClassAttributeMap.keySet().iterator().next());
      String sourceName = attributeMap2.get("SOURCE_NAME");
      createCreateQueryXMLSingleRowRole(st, roleName, relClassName, sourceName);
      createAddClassSectionRole(st, relClassAttributeMap, roleName, relClassName, true);

      return st.toString();
   }
   
   /**
    * Appends the role query builder. It filters the related class by OBJECT_ID and limits daytime
    * to the span from a fixed early date to the given daytime. It also adds a where fragment that
    * picks the row whose daytime is the greatest one strictly before that daytime in the source
    * table.
    */
   private void createCreateQueryXMLSingleRowRole(StringWriter st, String roleName, String relClassName, String sourceName) {
      
      st.append("private Document createQueryXMLSingleRow" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) +"(String objectId, Date daytime) throws IOException, ECWebServiceException {\n");
      st.append("   XMLFormatHelper xmlFormatHelper = new XMLFormatHelper();\n");
      st.append("   Document queryXML = xmlFormatHelper.createDocument();\n");
      st.append("   Element data = queryXML.getRootElement();\n");
      st.append("   addClassSection" + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(roleName)) + "(data);\n");
      st.append("   Element object = xmlFormatHelper.createObject(\"" + relClassName + "\", null);\n");
      st.append("   try{\n");
      st.append("      addDateRangeToQuerySection(sdf.parse(\"1900-01-01T00:00:00\"), daytime, queryXML);\n");
      st.append("   }catch(ParseException e){\n");
      st.append("      throw new ECWebServiceException(\"Caught ParseException: \", e);\n");
      st.append("   }\n");
      st.append("   addQueryObjectProperty(object, \"OBJECT_ID\", objectId, \"=\");\n");
      st.append("   String whereClause = \"\";\n");
      // The id is placed in the SQL text with its single quotes doubled, so it stays inside the
      // literal, as in createQueryXMLLatest.
      st.append("   whereClause += \" pds.OBJECT_ID = '\" + String.valueOf(objectId).replace(\"'\", \"''\") + \"'\";\n");
      st.append("   Element sql = object.addElement(\"sql\");\n");
      st.append("   Element where = sql.addElement(\"where\")\n");
      st.append("   .addText(\"daytime = (select max(pds.daytime) \" + \n" +
      "\"from " + sourceName + " pds \" +\n" +
      "\"where \" + whereClause + \n" +
      "\" and pds.daytime < to_date('\" + sdf.format(daytime) + \"', 'YYYY-MM-DD\\\"T\\\"HH24:mi:ss'))\");\n");
      st.append("   log.debug(\"QueryXML created: \" + xmlFormatHelper.toXml());\n");
      st.append("   return queryXML;\n");
      st.append("}\n\n");
   }

   /**
    * Builds getMetaData, which queries CLASS rows whose CLASS_NAME equals this class name. It
    * returns the first parsed row as the metadata pojo, or an empty one when none matches. It
    * appends its own parser and class-section helper and reuses addQueryObjectProperty from the
    * helper block.
    */
   private String generateGetMetaData(String className, Connection conn) {
      StringWriter st = new StringWriter();
      
      st.append("	@WebMethod\n");
      st.append("	public ClassMetaData getMetaData() throws ECWebServiceException{\n");
      st.append("		ClassMetaData pojo = new ClassMetaData();\n");
      
      // The metadata parser and class section are built from the attribute map of CLASS, which is
      // looked up here at generation time.
      Map<String, Map<String, String>> metadataAttributeMap = DatabaseUtil.getAttributeMap("CLASS", conn);
      
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      ClassMetaData tmpPojo = new ClassMetaData();\n");
      st.append("      tmpPojo.setClassName(\"" + metaDataClass + "\");\n");
      st.append("      XMLFormatHelper xmlFormatHelper = new XMLFormatHelper();\n");
      st.append("      Document queryXML = xmlFormatHelper.createDocument();\n");
      st.append("      Element data = queryXML.getRootElement();\n");
      // This name must equal the name createAddClassSection builds from CLASS further down.
      st.append("      addClassSectionClassVariable(data);\n");
      st.append("      Element object = xmlFormatHelper.createObject(\"CLASS\", null);\n");
      st.append("      addQueryObjectProperty(object, \"CLASS_NAME\", \"" + className + "\", \"=\");\n");
      st.append("      log.debug(\"QueryXML created: \" + xmlFormatHelper.toXml());\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      // This name must match the one createParseQueryResult builds from metaDataClass further
      // down.
      st.append("      Map<ClassMetaData, Map> resultMap = parseQueryResultClassMetaData(resultXML);\n");
      st.append("      if(resultMap.size()>0){\n");
      st.append("         Set<ClassMetaData> resultKeySet = resultMap.keySet();\n");
      st.append("         pojo = resultKeySet.iterator().next();\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running getMetaData method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("   return pojo;\n");
      st.append("}   \n");
      // metaDataClass is passed as the role name, so the parser's name suffix comes from it, while
      // CLASS as className filters the object elements.
      createParseQueryResult(st, metadataAttributeMap, "CLASS", metaDataClass, metaDataClass, true);
      createAddClassSection(st, metadataAttributeMap, "CLASS", true);
      
      return st.toString();
   }
   
   /**
    * Builds findByPKTimeRange. It returns, as an array, every row for the given keys whose daytime
    * lies between fromDate and toDate; the array is empty when none match. With OBJECT date
    * handling the keys reduce to objectId.
    */
   private String generateFindByPKTimeRange(String pojoClassName, Map<String, Map<String, String>> attributeMap, String primaryKeyListWithoutDaytime, String dateHandeling) {
      
      StringWriter st = new StringWriter();
      
      st.append("	@WebMethod\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("	public " + pojoClassName + "[] findByPKTimeRange(@WebParam(name = \"objectid\") String objectId, @WebParam(name = \"fromdate\") Date fromDate, @WebParam(name = \"todate\") Date toDate) throws ECWebServiceException{\n");
      }else{
         st.append("	public " + pojoClassName + "[] findByPKTimeRange(" + primaryKeyListWithoutDaytime + ", @WebParam(name = \"fromdate\") Date fromDate, @WebParam(name = \"todate\") Date toDate)throws ECWebServiceException{\n");
      }
      st.append("		List<" + pojoClassName + "> resultList = new LinkedList<" + pojoClassName + ">();\n");
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      " + pojoClassName + " tmpPojo = new " + pojoClassName + "();\n");
      st.append("      if(fromDate==null){\n");
      st.append("         throw new ECWebServiceException(\"findByPKTimeRange called with fromDate = null or empty string\");\n");
      st.append("      }\n");
      st.append("      if(toDate==null){\n");
      st.append("         throw new ECWebServiceException(\"findByPKTimeRange called with toDate = null or empty string\");\n");
      st.append("      }\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("      if((objectId==null)||\"\".equals(objectId)){\n");
         st.append("         throw new ECWebServiceException(\"findByPK called with objectId = null or empty string\");\n");
         st.append("      }\n");
         st.append("      tmpPojo.setObjectId(objectId);\n");
      }else{
         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String type = subMap.get("DATA_TYPE");
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!"daytime".equalsIgnoreCase(attribute)){
                  if ("NUMBER".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("DATE".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("STRING".equals(type)) {
                     st.append("      if((" + attribute + "==null)||\"\".equals(" + attribute + ")){\n");
                  } else if ("BOOLEAN".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  } else if ("INTEGER".equals(type)) {
                     st.append("      if(" + attribute + "==null){\n");
                  }
                  st.append("         throw new ECWebServiceException(\"findByPK called with " + attribute + " = null or empty string\");\n");
                  st.append("      }\n");
               }
            }
         }

         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if(!"daytime".equalsIgnoreCase(attribute)){
                  st.append("      tmpPojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(" + attribute + ");\n");
               }
            }
         }
      }
      st.append("      Document queryXML = createQueryXMLTimeRange(tmpPojo, fromDate, toDate);\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      st.append("      Map<" + pojoClassName + ", Map> resultMap = parseQueryResult(resultXML);\n");
      st.append("      if(resultMap.size()>0){\n");
      st.append("         for(" + pojoClassName + " pojo : resultMap.keySet()){\n");
      st.append("            resultList.add(pojo);\n");
      st.append("         };\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running findByPKTimeRange method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("   " + pojoClassName + "[] array = new " + pojoClassName + "[resultList.size()];\n");
      st.append("   return resultList.toArray(array);\n");
      st.append("}   \n");
      
      return st.toString();
   }

   /**
    * Builds findByPK, the base single-row lookup that callers use directly and role getters call.
    * It checks every key, daytime included, copies the keys onto a probe pojo, builds the
    * single-row query, and returns the first parsed row or null.
    */
   private String generateFindByPK(String pojoClassName, Map<String, Map<String, String>> attributeMap, String primaryKeyList, String dateHandeling) {

      StringWriter st = new StringWriter();
      
      st.append("	@WebMethod\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         st.append("	public " + pojoClassName + " findByPK(@WebParam(name = \"objectid\") String objectId, @WebParam(name = \"daytime\") Date daytime) throws ECWebServiceException{\n");
      }else{
         st.append("	public " + pojoClassName + " findByPK(" + primaryKeyList + ")throws ECWebServiceException{\n");
      }
      st.append("		" + pojoClassName + " pojo = null;\n");
      st.append("   try{\n");
      st.append("      DAO dao = UtilityFactory.createDAO();\n");
      st.append("      DAOProxy daoProxy = new DAOProxy();\n");
      st.append("      ACLChecker acl = new ACLChecker();\n");
      st.append("      ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();\n");
      st.append("      acl.setObjectAccessInfo(oai);\n");
      st.append("      daoProxy.setEcDao(dao);\n");
      st.append("      daoProxy.setACLChecker(acl);\n");
      st.append("      " + pojoClassName + " tmpPojo = new " + pojoClassName + "();\n");
      if("OBJECT".equalsIgnoreCase(dateHandeling)){
         // With OBJECT date handling the signature is fixed to objectId and daytime, and only
         // those two are checked and set.
         st.append("      if(daytime==null){\n");
         st.append("         throw new ECWebServiceException(\"findByPK called with daytime = null or empty string\");\n");
         st.append("      }\n");
         st.append("      if((objectId==null)||\"\".equals(objectId)){\n");
         st.append("         throw new ECWebServiceException(\"findByPK called with objectId = null or empty string\");\n");
         st.append("      }\n");
         st.append("      tmpPojo.setDaytime(daytime);\n");
         st.append("      tmpPojo.setObjectId(objectId);\n");
      }else{
         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String type = subMap.get("DATA_TYPE");
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               if ("NUMBER".equals(type)) {
                  st.append("      if(" + attribute + "==null){\n");
               } else if ("DATE".equals(type)) {
                  st.append("      if(" + attribute + "==null){\n");
               } else if ("STRING".equals(type)) {
                  st.append("      if((" + attribute + "==null)||\"\".equals(" + attribute + ")){\n");
               } else if ("BOOLEAN".equals(type)) {
                  st.append("      if(" + attribute + "==null){\n");
               } else if ("INTEGER".equals(type)) {
                  st.append("      if(" + attribute + "==null){\n");
               }
               st.append("         throw new ECWebServiceException(\"findByPK called with " + attribute + " = null or empty string\");\n");
               st.append("      }\n");
            }
         }

         for (String attribute : attributeMap.keySet()) {
            Map<String, String> subMap = attributeMap.get(attribute);
            String isKey = subMap.get("IS_KEY");
            if ("Y".equalsIgnoreCase(isKey)) {
               st.append("      tmpPojo.set" + StringManipulator.firstLetterToUpper(attribute) + "(" + attribute + ");\n");
            }
         }
      }
      // When the keys match more than one row, only the first parsed row is returned.
      st.append("      Document queryXML = createQueryXMLSingleRow(tmpPojo);\n");
      st.append("      Document resultXML = daoProxy.getObjects(queryXML, null);\n");
      st.append("      Map<" + pojoClassName + ", Map> resultMap = parseQueryResult(resultXML);\n");
      st.append("      if(resultMap.size()>0){\n");
      st.append("         Set<" + pojoClassName + "> resultKeySet = resultMap.keySet();\n");
      st.append("         pojo = resultKeySet.iterator().next();\n");
      st.append("      }\n");
      st.append("   }catch(Exception e){\n");
      st.append("      log.error(\"Caught Exception: \",e);\n");
      st.append("      throw new ECWebServiceException(\"Caught exception while running findByPK method in webservice: \", e);\n");
      st.append("   }finally{\n\n");
      st.append("   }\n");
      st.append("   return pojo;\n");
      st.append("}   \n");
      
      return st.toString();
   }
   
   /**
    * Writes the pojo under the converted class name.
    */
   public void generatePojo(String className, Connection conn) throws IOException {
      generatePojo(className, conn, null);
   }

   /**
    * Writes a bean with a private field, a getter and a setter for each attribute, typed by
    * DATA_TYPE. The accessor names apply firstLetterToUpper to the attribute exactly as the
    * service generator does, so both must keep the same conversion. A non-null jcName replaces the
    * converted name for both the file and the class, so a class can be written under another Java
    * name.
    */
   public void generatePojo(String className, Connection conn, String jcName) throws IOException {
      String absoluteFileName;
      String javaClassName;
      if(jcName == null){
         absoluteFileName = basePath + File.separator + "src" + File.separator + "main" + File.separator + "java" + File.separator + packageName.replace(".", File.separator) + File.separator + "pojo" + File.separator + StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(className)) + ".java";
         javaClassName = StringManipulator.firstLetterToUpper(StringManipulator.toJavaVariable(className));
      }else{
         absoluteFileName = basePath + File.separator + "src" + File.separator + "main" + File.separator + "java" + File.separator + packageName.replace(".", File.separator) + File.separator + "pojo" + File.separator + jcName + ".java";
         javaClassName = jcName;
      }
      File file = new File(absoluteFileName);

      // mkdirs also returns false when the directory already exists, so this message does not mean
      // failure. FileWriter below fails if the directory is really missing.
      if (!file.getParentFile().mkdirs()) {
         System.out.println("mkdirs returned false");
      }

      FileWriter fw = null;
      PrintWriter pw = null;
      Map<String, Map<String, String>> attributeMap = DatabaseUtil.getAttributeMap(className, conn);

      try {
         fw = new FileWriter(file);
         pw = new PrintWriter(fw);

         pw.println("package " + packageName + ".pojo;");
         pw.println();
         pw.println("import java.math.BigDecimal;");
         pw.println("import java.util.Date;");
         pw.println();
         pw.println("public class " + javaClassName + " {");
         pw.println();

         // Fields and accessors come from two passes over the same unchanged map, so their order
         // matches.
         for (String attribute : attributeMap.keySet()) {

            Map<String, String> subMap = attributeMap.get(attribute);
            String type = subMap.get("DATA_TYPE");

            if ("NUMBER".equals(type)) {
               pw.println("	private BigDecimal " + attribute + ";");
            } else if ("DATE".equals(type)) {
               pw.println("	private Date " + attribute + ";");
            } else if ("STRING".equals(type)) {
               pw.println("	private String " + attribute + ";");
            } else if ("BOOLEAN".equals(type)) {
               pw.println("    private Boolean " + attribute + ";");
            } else if ("INTEGER".equals(type)) {
               pw.println("    private Integer " + attribute + ";");
            }
         }
         pw.println();

         for (String attribute : attributeMap.keySet()) {

            Map<String, String> subMap = attributeMap.get(attribute);
            String type = subMap.get("DATA_TYPE");
            String javaType = "";

            if ("NUMBER".equals(type)) {
               javaType = "BigDecimal";
            } else if ("DATE".equals(type)) {
               javaType = "Date";
            } else if ("STRING".equals(type)) {
               javaType = "String";
            } else if ("BOOLEAN".equals(type)) {
               javaType = "Boolean";
            } else if ("INTEGER".equals(type)) {
               javaType = "Integer";
            }
            pw.println("	public " + javaType + " get" + StringManipulator.firstLetterToUpper(attribute) + "() {");
            pw.println("		return " + attribute + ";");
            pw.println("	}");
            pw.println();
            pw.println("	public void set" + StringManipulator.firstLetterToUpper(attribute) + "(" + javaType + " value) {");
            pw.println("		this." + attribute + " = value;");
            pw.println("	}");
            pw.println();
            
         }

         // print is used instead of println, so the file ends without a final newline.
         pw.print("}");

      } catch (IOException e) {
         log.error("Exception while writing pojo for class " + className, e);
         throw e;
      } finally {
         if (fw != null) {
            try {
               fw.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (pw != null) {
            pw.close();
         }
      }
   }
}
