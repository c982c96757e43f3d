package com.ec.frmw.is.dc.core.job.impl;

import com.ec.frmw.is.dc.core.data.DTOBodyFormatValidator;
import com.ec.frmw.is.dc.core.job.Job;
import com.ec.frmw.is.dc.core.job.JobAction;
import com.ec.frmw.is.dc.core.job.JobActionConfiguration;
import com.ec.frmw.is.dc.core.job.JobActionTarget;
import com.ec.frmw.is.dc.core.job.JobConfig;
import com.ec.frmw.is.dc.core.transport.TransportConfiguration;
import com.ec.frmw.is.dc.core.transport.TransportSender;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Generates Job objects based on the contents of a job configuration.
 * @see com.ec.frmw.is.dc.core.job.JobConfig
 * @see com.ec.frmw.is.dc.core.job.Job
 */
public class JobBuilder {

	/**
	 * Builds a Job object based on the contents of the supplied jobConfig
	 * @param jobConfig job configuration
	 * @param validator checks that consecutive job actions have compatible formats
	 * @return a job object
	 */
	public static Job buildJob(JobConfig jobConfig, DTOBodyFormatValidator validator) {
		// Configuration order defines the chain: the first action becomes the source, and each
		// later one is checked against its predecessor. An empty configuration yields a job with
		// no actions and no source id.
		Job job = new DefaultJob();
		
		try {
			JobAction previousJobAction = null;
			JobAction currentJobAction = null;

			// Get all job actions of a job
			for (JobActionConfiguration jobActionConfig : jobConfig.getJobActionConfigurations()) {
				// Instantiate the class
				String jobActionClass = jobActionConfig.getJobActionClass();
				Map<String, Object> parameters = jobActionConfig.getJobActionParameters();
				Class<JobAction> classObject = (Class<JobAction>) Class.forName(jobActionClass);
				Class classType = Map.class;
				Constructor<JobAction> c = classObject.getConstructor(classType);
				// The action receives the configuration's parameter map. Its initialization hook
				// then runs before its id is set or isValid is checked.
				currentJobAction = c.newInstance(parameters);

				// Call initialization hook
				currentJobAction.initializeJobAction();

				// Set the job action id
				currentJobAction.setJobActionId(jobActionConfig.getJobActionId());
				currentJobAction.setJobIdentifier(jobConfig.getJobId());

				// Check the job action links
				if (previousJobAction != null) {
					// Every action after the first must implement JobActionTarget. Otherwise the
					// ClassCastException passes through the catches below unwrapped.
					JobActionTarget thisJobAction = (JobActionTarget) currentJobAction;
					if (!validator.isValid(previousJobAction.getOutputFormat(), thisJobAction.getInputFormat())) {
						// Caught by the IllegalArgumentException handler below, so it reaches the
						// caller as an IllegalStateException with this message kept in the cause.
						throw new IllegalArgumentException("The job actions: " + previousJobAction.getJobActionId() + " (" + previousJobAction.getName() + ") and " + currentJobAction.getJobActionId() + " (" + currentJobAction.getName() + ") are not compatible with each other");
					}
				} else {
					// Set before isValid runs, but an invalid source still aborts the build.
					job.setJobActionSourceId(currentJobAction.getJobActionId());
				}
				
				// Ensure that Job Action configuration is valid
				if (currentJobAction.isValid()) {
					// Add the job action
					job.addJobAction(currentJobAction);
					previousJobAction = currentJobAction;
				} else {
					// IllegalStateException is not among the caught types, so this message reaches
					// the caller directly.
					throw new IllegalStateException("Could not instantiate configured job action (" + currentJobAction.getName() + ") due to invalid configuration");
				}
			}
			
			// Get all transport configurations
			for (TransportConfiguration transportConfig : jobConfig.getTransportConfigurations()) {
				// Instantiate the class
				String transportSenderClass = transportConfig.getTransportClass();
				Map<String, Object> parameters = transportConfig.getTransportParameters();
				Class<TransportSender> classObject = (Class<TransportSender>) Class.forName(transportSenderClass);
				Class classType = Map.class;
				Constructor<TransportSender> c = classObject.getConstructor(classType);
				TransportSender sender = c.newInstance(parameters);
				job.addTransport(sender);
			}			
			
			return job;
		} catch (SecurityException e) {
			// Failures while loading transport classes also get these job action messages. The
			// original exception is always kept as the cause.
			throw new IllegalStateException("Could not instantiate configured job action", e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException("Could not instantiate configured job action", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Could not instantiate configured job action. Please recheck the class attributes in the configuration", e);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Could not instantiate configured job action. Specified job action is not compatible with the system requirement.", e);
		} catch (InstantiationException e) {
			throw new IllegalStateException("Could not instantiate configured job action", e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Could not instantiate configured job action", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Could not instantiate configured job action", e);
		}
	}
	
}
