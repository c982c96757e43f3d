package com.ec.frmw.is.ext.ws.services;

import com.ec.frmw.is.ext.ws.services.impl.JNDIHelperImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * A small 'registry' for services. Pull in the services you need - and don't build more before later when
 * needed. Is kept as lightweight as possible - a much simpler dependency injector...
 *
 * Services are defined as java-interfaces. These interfaces are used by their 'getService' method.
 *
 * Services are built by the 'buildXXXXX' methods of the registered modules. All these methods must take
 * zero arguments. Make sure to return an interface type from your 'buildXXXXX' methods.
 */
public class Reg {
	final static Logger log = Logger.getLogger(Reg.class);
	private static final String MANIFEST_NAME = "Registry-Modules";

	/**
	 * Caches built instances, keyed by the exact class a build method declares as its return type.
	 */
	private static Hashtable<Class,Object> services;

	private static Hashtable<Class,Constructor> constructors;

	static {
		try {
			buildRegistry();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public static void loginAs(String username, String password)
	{
		JNDIHelperImpl.loginAs(username, password);
	}

	/**
	 * Get the given service. Will be built if needed.
	 * @param serviceClass
	 * @return The service object, or null for non-available services.
	 */
	public static <T> T getService(Class<T> serviceClass) {
		// A miss builds and caches the service. Null results are never cached, so an unavailable
		// service is rebuilt on every call.
		Object o = services.get(serviceClass);
		if (o == null) {
			return(constructService(serviceClass));
		} else {
			return((T)o);
		}
	}

	public static <T> T getService(String serviceId, Class<T> serviceClass)
	{
		// serviceId is ignored, and lookup is by class only.
		return getService(serviceClass);
	}

	@SuppressWarnings("unchecked")
	public static void shutdown() {
		//TODO the shutdown must be called from somewhere, and we need the autobuilder stuff first
	}

	/**
	 * Always builds a new instance and overwrites any cached one. Build errors are printed and
	 * give null.
	 */
	public static <T> T constructService(Class<T> serviceClass) {
		Constructor c = constructors.get(serviceClass);
		if (c == null) {
			System.err.println("No constructor for service " + serviceClass.getCanonicalName());
			return(null);
		} else {
			try {
				Object o = c.buildService();
				services.put(serviceClass, o);
				return((T)o);
			} catch (Exception e) {
				e.printStackTrace();
				return(null);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void buildRegistry() throws IOException {
		services = new Hashtable<Class,Object>();
		constructors = new Hashtable<Class,Constructor>();
		//TODO modules to load should be common for all products???
		try {
			addDefaultModules();
			// Falls back to WSModule when no manifest declares modules, or when loading them
			// fails. Modules added before a failure stay registered.
			if(constructors.size() == 0)
				addModuleByName(WSModule.class.getCanonicalName());
		} catch (Exception e1) {
			log.error("Error building registry: " + e1.getMessage() + " fall back used.");
			try {
				addModuleByName(WSModule.class.getCanonicalName());
			} catch (Exception e2) {
				log.fatal("Could not build registry. No modules contributed.");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void addModuleByName(String line)
			throws ClassNotFoundException,
				InstantiationException,
				IllegalAccessException
	{
		// A module needs a public no-arg constructor. Every public method starting with "build",
		// inherited ones included, is registered. A later module with the same return type
		// replaces the earlier constructor.
		Class c = Class.forName(line);
		Object builder = c.newInstance();
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().startsWith("build")) {
				Class<?> ret = methods[i].getReturnType();
				// The key is the declared return type, so callers must ask for exactly that type,
				// not an implementation.
				constructors.put(ret, new Constructor(builder, methods[i]));
			}
		}
	}

	/**
	 * This method creates an instance of the given implementation class and auto-wires it, before it is
	 * returned. The _class_ must have a default no-arg constructor, e.g.
	 *	Reg.autobuild(ETTokenExample.class)
	 *	will return a correctly wired ETToken, if the corresponding setters exist in the class.
	 */
	public static <T> T autobuild(Class impl) {
		try {
			Object n = impl.newInstance();
			autowire(n);
			return (T)n;
		} catch(Exception e) {
			e.printStackTrace();
			return(null);
		}
	}
	/**
	 * Holds objects whose autowiring is deferred. An autowire call made while another object is
	 * being wired only queues its object and returns. An object from autobuild may therefore come
	 * back with empty setters, which get filled after the outer wiring ends.
	 */
	private static Stack autowireStack;
	public static void autowire(Object s) {
		autowire(s,false);
	}
	public static synchronized void autowire(Object s,boolean override) {
		if(override == false) {
			if(autowireStack != null) {
				//add to back of stack and return
				autowireStack.add(s);
				return;
			} else {
				//prepare the stack
				autowireStack = new Stack();
			}
		}
		
		doAutowiring(s);
		
		//if we were on the stack, pop and process next
		//s is guaranteed to have been handled, so let's pop the top of the stack
		if(autowireStack.isEmpty()) {
			autowireStack = null;
		} else {
			Object o = autowireStack.pop();
			autowire(o,true);
		}
	}
	private static void doAutowiring(Object s) {
		Method[] methods = s.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			// Every public one-argument "set" method is offered a registry service of its
			// parameter type. That lookup may build the service. Setters without a service are
			// skipped, and invoke failures are only printed.
			if (methods[i].getName().startsWith("set")) {
				Class<?>[] params = methods[i].getParameterTypes();
				if (params.length == 1) {
					Object o = Reg.getService(params[0]);
					if (o != null) {
						Object[] args = new Object[1];
						args[0] = o;
						try {
							methods[i].invoke(s, args);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	/**
	 * Get a list of the modules to be loaded from the standard module list.
	 * @throws Exception
	 */
	public static void addDefaultModules() throws Exception
	{
		// Scans every MANIFEST.MF on the class path. The Registry-Modules main attribute lists
		// module class names split on commas, each trimmed of surrounding spaces.
		Enumeration<URL> urls = Reg.class.getClassLoader().getResources("META-INF/MANIFEST.MF");

		while(urls.hasMoreElements()) {
			URL url = urls.nextElement();

			String x = url.toString();
			if(x.endsWith("com.ec.frmw.is.ext-exp.war/META-INF/MANIFEST.MF"))
				x = null;

			InputStream in = url.openStream();
			Manifest mf = new Manifest(in);
			in.close();

			String list = mf.getMainAttributes().getValue(MANIFEST_NAME);
			
			if(list == null) {
				continue;	
			}

			String[] classnames = list.split(",");
			for(String classname: classnames) {
				log.debug("Added module: " + classname);
				// One failing module aborts the remaining manifests, and buildRegistry then adds
				// WSModule.
				addModuleByName(classname.trim());
			}
		}		
	}
}
