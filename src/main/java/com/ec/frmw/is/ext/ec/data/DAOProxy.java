package com.ec.frmw.is.ext.ec.data;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.tree.GroupModelException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.ec.security.IACLChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * This class is a proxy class wrapping the EC DAO.
 * Requests passed with a connection get the functional object the user has access to
 * added before they are handed to the EC DAO.
 */
public class DAOProxy
{
	/**
	 * The wrapped DAO. Every public method forwards to it, so setEcDao must be called before any
	 * request is made.
	 */
	private DAO ecDao;

	/**
	 * Used only by the overloads that take a Connection, through insertFunctionalObject.
	 * setACLChecker must be called before either of those runs.
	 */
	private IACLChecker ecACL;

	private static Logger log = Logger.getLogger(DAOProxy.class);
	
	/**
	 * @param ecACL the ecACL to set
	 */
	public void setACLChecker(IACLChecker ecACL) {
		this.ecACL = ecACL;
	}

	// Adds the highest functional object the user has right to to the request XML.
	private Document insertFunctionalObject(Document daoRequest) throws ExecutionException,
			ConfigurationException {
		// The request root is expected to be <data>. The class name is taken from the "name"
		// attribute of its <class> child, and the <object> child is the fallback when no <class>
		// element exists.
		XPath dataClassXPath = DocumentHelper.createXPath("/data/class");
		Element node = (Element) dataClassXPath.selectSingleNode(daoRequest);
		// A request must carry one of the two elements, because the name attribute below is read
		// from whichever one was found.
		if (node == null) {
			dataClassXPath = DocumentHelper.createXPath("/data/object");
			node = (Element) dataClassXPath.selectSingleNode(daoRequest);
		}
		String className = node.attributeValue("name");
		// The ACL checker returns the URL of the highest functional object the user holds for this
		// class. A null result means the user has no access at all, and the request is rejected
		// before it reaches the DAO.
		String accessURL = ecACL.getClassMaxAccessURL(className);
		if (accessURL == null) {
			throw new ExecutionException("User does not have permission to access requested class");
		}
		// The document returned by the helper is what gets passed on to the DAO, not the argument
		// itself.
		XMLFormatHelper xfh = new XMLFormatHelper(daoRequest);
		xfh.addFunctionalObject(accessURL);
		return xfh.getDocument();
	}

	/**
	 * Passthrough method from EC DAO class to the EJB.
	 * Method not modified in any way.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param request The request
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.sql.SQLException the exception
	 * @throws java.io.IOException the exception
	 * @throws javax.xml.transform.TransformerException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public void changeObjects(String request) throws IOException,
			RemoteException, ParseException, FinderException, CreateException,
			NamingException, DAOException, SQLException, DAOException,
			TransformerException, DocumentException {
		// The String overloads forward the request as it is, with no ACL check. Only the
		// Document-and-Connection overloads add the functional object.
		ecDao.changeObjects(request);
		
	}

	/**
	 * Passes the request on to the EC DAO after adding the user's functional object to it.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param request The request
	 * @param connection the connection
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.sql.SQLException the exception
	 * @throws java.io.IOException the exception
	 * @throws javax.xml.transform.TransformerException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public void changeObjects(Document request, Connection connection)
			throws IOException, RemoteException, ParseException,
			FinderException, CreateException, NamingException, DAOException,
			SQLException, DAOException, TransformerException,
			DocumentException {
		Document daoRequest;
		try {
			// The ACL step's checked exceptions are not in this method's throws list, so both are
			// rethrown as DAOException. Only the message is carried over, and the cause is
			// dropped.
			daoRequest = insertFunctionalObject(request);
		} catch (ExecutionException e) {
			throw new DAOException(e.getMessage());
		} catch (ConfigurationException e) {
			throw new DAOException(e.getMessage());
		}
		// This line is reached only after the functional object was added, so no change reaches
		// the DAO without a permission check.
		ecDao.changeObjects(daoRequest, connection);
	}

	/**
	 * Passthrough method from EC DAO class to the EJB.
	 * Method not modified in any way.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param request The request
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.sql.SQLException the exception
	 * @throws java.io.IOException the exception
	 * @throws javax.xml.transform.TransformerException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public Document getEmptyRow(Document request) throws IOException,
			DAOException, SQLException, TransformerException,
			DocumentException, RemoteException, FinderException,
			DAOException, NamingException, CreateException {
		return ecDao.getEmptyRow(request);
	}

	/**
	 * Passthrough method from EC DAO class to the EJB.
	 * Method not modified in any way.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param request The request
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.sql.SQLException the exception
	 * @throws java.io.IOException the exception
	 * @throws javax.xml.transform.TransformerException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public String getEmptyRow(String request) throws IOException, DAOException,
			SQLException, TransformerException, DocumentException,
			RemoteException, FinderException, DAOException,
			NamingException, CreateException {
		return ecDao.getEmptyRow(request);
	}

	/**
	 * Passthrough method from EC DAO class to the EJB.
	 * Method not modified in any way.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param value1 The class reference
	 * @param value2 The attrRefToRoot
	 * @param value3 The Languages
	 * @param value4 The FromRef
	 * @param value5 The FromClassName
	 * @param value6 The FromRefString
	 * @param value7 The FromRefStringWhere
	 * @param value8 The ToRef
	 * @param value9 The ToClassName
	 * @param value10 The ToRefString
	 * @throws javax.naming.NamingException  the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.tree.GroupModelException the exception
	 */
	public Document getGroupModel(String value1, String value2, String value3,
			String value4, String value5, String value6, String value7,
			String value8, String value9, String value10)
			throws NamingException, CreateException, RemoteException,
			FinderException, GroupModelException {
		return ecDao.getGroupModel(value1, value2, value3, value4, value5,
				value6, value7, value8, value9, value10);
	}

	/**
	 * Passthrough method from EC DAO class to the EJB.
	 * Method not modified in any way.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param request The request
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.io.IOException the exception
	 * @throws javax.xml.transform.TransformerException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public Document getMetaData(Document request) throws IOException,
			DAOException, TransformerException, DocumentException,
			RemoteException, FinderException, DAOException,
			NamingException, CreateException {
		return ecDao.getMetaData(request);
	}

	/**
	 * Passthrough method from EC DAO class to the EJB.
	 * Method not modified in any way.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param request The request
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.io.IOException the exception
	 * @throws javax.xml.transform.TransformerException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public String getMetaData(String request) throws IOException, DAOException,
			TransformerException, DocumentException, RemoteException,
			FinderException, DAOException, NamingException,
			CreateException {
		return ecDao.getMetaData(request);
	}

	/**
	 * Passthrough method from EC DAO class to the EJB.
	 * Method not modified in any way.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param request The request
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.sql.SQLException the exception
	 * @throws java.io.IOException the exception
	 * @throws javax.xml.transform.TransformerException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public String getObjects(String request) throws IOException,
			RemoteException, DAOException, ParseException, SQLException,
			NamingException, CreateException, FinderException,
			DAOException, TransformerException, DocumentException {
		return ecDao.getObjects(request);
		
	}

	/**
	 * Passes the request on to the EC DAO after adding the user's functional object to it.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param request The request
	 * @param connection the connection
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.sql.SQLException the exception
	 * @throws java.io.IOException the exception
	 * @throws javax.xml.transform.TransformerException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public Document getObjects(Document request, Connection connection)
			throws IOException, RemoteException, DAOException, ParseException,
			SQLException, NamingException, CreateException, FinderException,
			DAOException, TransformerException, DocumentException {
		Document daoRequest;
		try {
			// This uses the same ACL step and exception rewrapping as changeObjects. A user
			// without access to the class gets a DAOException instead of a result.
			daoRequest = insertFunctionalObject(request);
		} catch (ExecutionException e) {
			throw new DAOException(e.getMessage());
		} catch (ConfigurationException e) {
			throw new DAOException(e.getMessage());
		}
		
		// The DAO sees the request with the functional object included, so results are limited to
		// what that access URL allows.
		Document ret = ecDao.getObjects(daoRequest, connection);
		return ret;
	}

	/**
	 * Passthrough method from EC DAO class to the EJB.
	 * Method not modified in any way.
	 * @see com.ec.eccommon.dao.model.ejb.util.DAO
	 * 
	 * @param value1 The Class
	 * @param value2 The AttrRefToRoot
	 * @param value3 The Refs
	 * @throws javax.naming.NamingException the exception
	 * @throws javax.ejb.CreateException the exception
	 * @throws java.rmi.RemoteException the exception
	 * @throws javax.ejb.FinderException the exception
	 * @throws com.ec.eccommon.dao.model.ejb.ecdb.DAOException the exception
	 * @throws java.sql.SQLException the exception
	 * @throws java.text.ParseException the exception
	 * @throws org.dom4j.DocumentException the exception
	 */
	public Document getRevisionInfo(String value1, String value2, String value3)
			throws DocumentException, DAOException, RemoteException,
			FinderException, DAOException, SQLException, NamingException,
			ParseException, CreateException {
		return ecDao.getRevisionInfo(value1, value2, value3);

	}

	/**
	 * Set EJB DAO instance.
	 * 
	 * @param dao Data Access Object
	 */
	public void setEcDao(DAO dao){
		// The same instance serves every call made through this proxy.
		ecDao = dao;
	}

	// O--------------------------------==---------------------------------O
	// O-------- Purpose: Debugging output of XML document
	// O--------------------------------==---------------------------------O
	private void writeXMLDocumentToFileForDebugging(String pathString,
			Document doc) throws ConfigurationException {
		// This writes the document's XML to pathString and replaces any existing content, because
		// append is false. The bytes use the platform default charset.
		File xmlFile = new File(pathString);
		FileOutputStream os;
		try {
			os = new FileOutputStream(xmlFile, false);
			os.write(doc.asXML().getBytes());
			os.close();
		} catch (FileNotFoundException e) {
			throw new ConfigurationException(
					"Could not find xml file for debugging");
		} catch (IOException e) {
			throw new ConfigurationException(
					"Could not write to xml debug file");
		}

	}
}
