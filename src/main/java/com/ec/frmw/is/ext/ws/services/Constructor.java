/*
 * Wraps a no-argument build method of a module object so that Reg can call it later. buildService
 * invokes the method on the stored builder with an empty argument array.
 */
package com.ec.frmw.is.ext.ws.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class Constructor
{
	static private final Object[] args = new Object[0];
	private Object builder;
	private Method constructor;
	
	public Constructor(Object builder, Method method)
	{
		this.builder = builder;
		this.constructor = method;		
	}
	
	public Object buildService()
			throws IllegalArgumentException,
			IllegalAccessException,
			InvocationTargetException
	{
		return constructor.invoke(builder, args);
	}
		
}
