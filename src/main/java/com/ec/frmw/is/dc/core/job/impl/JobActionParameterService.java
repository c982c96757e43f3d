/*
 * Loads a job action class by name and creates an instance through its public constructor that
 * takes one Map argument, passing an empty map. It returns that instance's parameter descriptions
 * when the instance implements JobActionParameterProvider. Otherwise, and for each reflection
 * failure, it logs the error and throws an ECISException that carries a message only, not the
 * original exception.
 */
package com.ec.frmw.is.dc.core.job.impl;

import com.ec.frmw.is.dc.core.exception.ECISException;
import com.ec.frmw.is.dc.core.job.JobAction;
import com.ec.frmw.is.dc.core.job.JobActionParameter;
import com.ec.frmw.is.dc.core.job.JobActionParameterProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides parameter information of Job Action classes.
 * @see com.ec.frmw.is.dc.core.job.JobActionParameter
 */
public class JobActionParameterService {
	
	private static Logger log = Logger.getLogger(JobActionParameterService.class);
	
	public static Map<String, JobActionParameter> getJobActionParameters(String className) throws ECISException {
		
		try {
			Class<JobAction> classObject = (Class<JobAction>) Class.forName(className);
			Class classType = Map.class;
			// getConstructor finds only a public constructor whose single parameter is exactly
			// Map, so classes without one end in the NoSuchMethodException branch.
			Constructor<JobAction> c = classObject.getConstructor(classType);
			Map<String, Object> parameters = new HashMap<String, Object>();
			// The empty map means the constructor runs with no configured parameters.
			JobAction jobAction = c.newInstance(parameters);
			
			// The instance is used only to ask for its parameter description and is not returned.
			if (jobAction instanceof JobActionParameterProvider) {
				JobActionParameterProvider provider = (JobActionParameterProvider) jobAction;
				return provider.getJobActionParameters();
			} else {
				throw new ECISException("The specified class name does not support providence of parameter information");
			}
		} catch (SecurityException e) {
			String errorMessage = "No access to referenced class name " + className;
			log.error(errorMessage);
			throw new ECISException(errorMessage);
		} catch (IllegalArgumentException e) {
			String errorMessage = "The class " + className + " does not satisfy the expected Job Action requirements";
			log.error(errorMessage);
			throw new ECISException(errorMessage);
		} catch (ClassNotFoundException e) {
			String errorMessage = "Could not find class " + className;
			log.error(errorMessage);
			throw new ECISException(errorMessage);
		} catch (NoSuchMethodException e) {
			String errorMessage = "The class " + className + " does not satisfy the expected Job Action requirements";
			log.error(errorMessage);
			throw new ECISException(errorMessage);
		} catch (InstantiationException e) {
			String errorMessage = "The class " + className + " does not satisfy the expected Job Action requirements";
			log.error(errorMessage);
			throw new ECISException(errorMessage);
		} catch (IllegalAccessException e) {
			String errorMessage = "No access to referenced class name " + className;
			log.error(errorMessage);
			throw new ECISException(errorMessage);
		} catch (InvocationTargetException e) {
			String errorMessage = "No access to referenced class name " + className;
			log.error(errorMessage);
			throw new ECISException(errorMessage);
		}
	}

}
