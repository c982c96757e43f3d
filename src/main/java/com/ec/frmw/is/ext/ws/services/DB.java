/*
 * Abstract contract for reading class metadata, attribute lists and the class list.
 * WSModule.buildDB registers a DBImpl made by Reg.autobuild under this type.
 */
package com.ec.frmw.is.ext.ws.services;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.ext.ws.Attribute;
import com.ec.frmw.is.ext.ws.ClassInfo;

import java.util.List;

public abstract class DB {

	public abstract void test();
	
	/**
	 * This lookup declares plain Exception, while the list lookups declare only
	 * ExecutionException.
	 */
	public abstract DAOClass getClassMetaData(String className) throws Exception;
	
	public abstract List<Attribute> getClassAttributesDAOMeta(String className) throws ExecutionException;
	
	public abstract List<Attribute> getClassAttributes(String className) throws ExecutionException;
	
	public abstract List<ClassInfo> getClassList() throws ExecutionException;
	
	public abstract void login(String username, String password);
	
	

}
