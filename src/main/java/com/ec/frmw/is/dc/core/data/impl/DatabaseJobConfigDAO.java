package com.ec.frmw.is.dc.core.data.impl;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.is.dc.core.data.ConvertibleDAO;
import com.ec.frmw.is.dc.core.data.JobConfigDAO;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;
import com.ec.frmw.is.dc.core.job.JobActionConfiguration;
import com.ec.frmw.is.dc.core.job.JobConfig;
import com.ec.frmw.is.dc.core.job.JobIdentifier;
import com.ec.frmw.is.dc.core.job.impl.DefaultJobActionConfiguration;
import com.ec.frmw.is.dc.core.job.impl.DefaultJobConfig;
import com.ec.frmw.is.dc.core.transport.TransportConfiguration;
import com.ec.frmw.is.dc.core.transport.impl.DefaultTransportConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The role, responsibility and design intent of this class is to extract the data needed for a configuration from the
 * database to be able to construct and execute a job.
 * 
 * The class implements the JobConfigDAO for retrieval of configuration data from the database and the ConvertibleDAO
 * for converting other configuration data and persisting it in the database.
 * 
 */
public class DatabaseJobConfigDAO implements JobConfigDAO, ConvertibleDAO {

	private static Logger log = Logger.getLogger(DatabaseJobConfigDAO.class);

	/**
	 * Builds the job from two reads of action_job_config. Rows flagged as transport components
	 * become transport configurations and all other rows become job actions, each list in
	 * job_action_no order.
	 */
	@Override
	public JobConfig getJobConfiguration(JobIdentifier jobIdentifier) throws ConfigurationException {
		// Create the resulting JobConfig object
		JobConfig jobConfig = new DefaultJobConfig();

		// Assign the JobId to the JobConfig
		jobConfig.setJobId(jobIdentifier);

		// Retrieve the JobActionConfigs
		List<JobActionConfiguration> jobActionConfigs = getJobActionConfigs(jobIdentifier.getId());
		for (JobActionConfiguration jobActionConfig : jobActionConfigs) {
			jobConfig.addJobActionConfiguration(jobActionConfig);
		}

		// Retrieve the TransportConfigs
		List<TransportConfiguration> transportConfigs = getTransportConfigs(jobIdentifier.getId());
		for (TransportConfiguration transportConfig : transportConfigs) {
			jobConfig.addTransportConfiguration(transportConfig);
		}

		// Return the job
		return jobConfig;
	}

	/**
	 * Rows arrive sorted by job_action_no, and consecutive rows sharing a number are merged into
	 * one configuration. No rows gives an empty list.
	 */
	private List<JobActionConfiguration> getJobActionConfigs(String jobId) throws ConfigurationException {
		// The result to be returned
		List<JobActionConfiguration> jobActionConfigs = new LinkedList<JobActionConfiguration>();

		// Declare resources
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		// SQL to retrieve the JobActionConfigs (job action class and it's params) from the db
		String sql = "select job_id, job_action_no, job_action_class, param_name, param_value ";
		// Nvl makes a missing transport_component_ind count as 'N', so such rows are read as job
		// actions. The ordering is what lets the loop below group rows.
		sql += "from action_job_config where job_id = ? and Nvl(transport_component_ind, 'N') = 'N' order by job_action_no";

		try {
			con = ConnectionFactory.getConnection();
			st = con.prepareStatement(sql);
			st.setString(1, jobId);
			rs = st.executeQuery();

			// Null until the first row is read, so the first row never closes a group.
			Integer previousActionNo = null;
			Map<String, Object> parameters = new HashMap<String, Object>();
			String previousJobActionClass = null;

			while (rs.next()) {
				// Retrieve all fields of interest
				Integer jobActionNo = rs.getInt("job_action_no");
				String jobActionClass = rs.getString("job_action_class");
				String paramName = rs.getString("param_name");
				String paramValue = rs.getString("param_value");

				// A new action number finishes the previous JobActionConfig
				if (previousActionNo != null && !previousActionNo.equals(jobActionNo)) {
					// The class comes from the last row read for the previous number, so all rows
					// of one action are expected to carry the same class.
					JobActionConfiguration jobActionConfig = new DefaultJobActionConfiguration(previousJobActionClass,
							parameters);

					// Example: action number 3 gives id "action_3" and order 30.
					String actionId = "action_" + previousActionNo;
					jobActionConfig.setJobActionId(actionId);

					int jobActionOrder = previousActionNo * 10;
					jobActionConfig.setJobActionOrder(jobActionOrder);

					jobActionConfigs.add(jobActionConfig);
					parameters = new HashMap<String, Object>();
				}

				// Assign values to be able to store them the next round of looping
				previousActionNo = jobActionNo;
				previousJobActionClass = jobActionClass;
				// A repeated parameter name within one action keeps the last value. A row stored
				// with null name and value (an action without parameters) adds no entry, so that
				// action keeps an empty map.
				if (paramName != null) {
					parameters.put(paramName, paramValue);
				}
			}

			// Create the last JobActionParameter
			if (previousActionNo != null) {
				// Reached whenever at least one row was read. That includes a parameterless
				// action, which gets an empty map.
				JobActionConfiguration jobActionConfig = new DefaultJobActionConfiguration(previousJobActionClass,
						parameters);

				String actionId = "action_" + previousActionNo;
				jobActionConfig.setJobActionId(actionId);

				int jobActionOrder = previousActionNo * 10;
				jobActionConfig.setJobActionOrder(jobActionOrder);

				jobActionConfigs.add(jobActionConfig);
			}

		} catch (SQLException e) {
			log.error("Failed to extract configuration data from database: " + e.getMessage());
			throw new ConfigurationException("Failed to extract configuration data from database", e);
		} catch (NamingException e) {
			log.error("Failed to extract configuration data from database: " + e.getMessage());
			throw new ConfigurationException("Failed to extract configuration data from database", e);
		} finally {
			ConnectionFactory.cleanUp(con, st, rs);
		}
		return jobActionConfigs;
	}

	/**
	 * Same grouping as getJobActionConfigs, but over rows flagged 'Y', and no id or order is set
	 * on the results.
	 */
	private List<TransportConfiguration> getTransportConfigs(String jobId) throws ConfigurationException {
		// The result to be returned
		List<TransportConfiguration> transportConfigs = new LinkedList<TransportConfiguration>();

		// Declare resources
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		// SQL to retrieve the TransportConfigs (transport class and it's params) from the db
		String sql = "select job_id, job_action_no, job_action_class, param_name, param_value ";
		sql += "from action_job_config where job_id = ? and Nvl(transport_component_ind, 'N') = 'Y' order by job_action_no";

		try {
			con = ConnectionFactory.getConnection();
			st = con.prepareStatement(sql);
			st.setString(1, jobId);
			rs = st.executeQuery();

			Integer previousTransportNo = null;
			Map<String, Object> parameters = new HashMap<String, Object>();
			String previousTransportClass = null;

			while (rs.next()) {
				// Retrieve all fields of interest
				Integer jobActionNo = rs.getInt("job_action_no");
				String transportClass = rs.getString("job_action_class");
				String paramName = rs.getString("param_name");
				String paramValue = rs.getString("param_value");

				// An existing TransportConfig is finished
				// 1. When a new TransportConfig is found
				// 2. When all records in the result set are used
				if (previousTransportNo != null && !previousTransportNo.equals(jobActionNo)) {
					// Create the new TransportConfig with all parameters for previous transport
					TransportConfiguration transportConfig = new DefaultTransportConfiguration(previousTransportClass,
							parameters);

					transportConfigs.add(transportConfig);
					parameters = new HashMap<String, Object>();
				}

				// Assign values to be able to store them the next round of looping
				previousTransportNo = jobActionNo;
				previousTransportClass = transportClass;
				if (paramName != null) {
					parameters.put(paramName, paramValue);
				}
			}

			// Create the last TransportConfig
			if (previousTransportNo != null) {
				TransportConfiguration transportConfig = new DefaultTransportConfiguration(previousTransportClass,
						parameters);
				transportConfigs.add(transportConfig);

				parameters = new HashMap<String, Object>();
			}

		} catch (SQLException e) {
			log.error("Failed to extract configuration data from database: " + e.getMessage());
			throw new ConfigurationException("Failed to extract configuration data from database", e);
		} catch (NamingException e) {
			log.error("Failed to extract configuration data from database: " + e.getMessage());
			throw new ConfigurationException("Failed to extract configuration data from database", e);
		} finally {
			ConnectionFactory.cleanUp(con, st, rs);
		}
		return transportConfigs;
	}

	/**
	 * Appends rows for the job without removing existing ones. It writes one row per parameter, or
	 * a single row with null name and value when a configuration has none, so every action and
	 * transport gets at least one row to be read back from.
	 */
	@Override
	public void convertAndStoreConfig(JobConfig jobConfig) throws ConfigurationException {
		// Extract relevant data from JobConfig
		JobIdentifier jobId = jobConfig.getJobId();

		// Declare resources to be used
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;

		try {
			con = ConnectionFactory.getConnection();
			// New job_config_no values start just above the table's current maximum and go up by
			// one for every inserted row.
			long maxConfigId = getMaxConfigId(con) + 1;

			// Extract job action configuration trees to use for writing a new flat tree to the db
			List<JobActionConfiguration> jobActionConfigs = jobConfig.getJobActionConfigurations();
			List<TransportConfiguration> jobTransportConfigs = jobConfig.getTransportConfigurations();

			// Contains the current action number to be written to the database
			int actionCounter = 1;

			// Prepare the insert statement used to store all parameters connected to how the job is configured and
			// to execute
			String sql = "insert into action_job_config(job_config_no, job_id, job_action_no, job_action_class, param_name, param_value, transport_component_ind) ";
			sql += "values(?,?,?,?,?,?,?)";
			pstm = con.prepareStatement(sql);

			// Actions are numbered 1, 2, 3 ... in list order, and transports continue the same
			// counter. For example, two actions and one transport give numbers 1, 2 and 3; the 'Y'
			// flag keeps them apart on reading.
			for (JobActionConfiguration config : jobActionConfigs) {
				// Retrieve the action class and action parameters to use for the storage of a single job
				String className = config.getJobActionClass();
				Map<String, Object> params = config.getJobActionParameters();

				// Map through all parameters and insert them into the database in the action_job_config table
				if (params.size() > 0) {
					for (String paramName : params.keySet()) {
						// The cast requires every parameter value to be a String, otherwise a
						// ClassCastException is thrown.
						String paramValue = (String) params.get(paramName);

						// Assign values to the prepared statement
						pstm.setLong(1, maxConfigId);
						pstm.setString(2, jobId.getId());
						pstm.setInt(3, actionCounter);
						pstm.setString(4, className);
						pstm.setString(5, paramName);
						pstm.setString(6, paramValue);
						pstm.setString(7, "N");

						// Finally execute the insert statement
						pstm.execute();

						// Increase the maxConfig, so it's unique for each insert
						maxConfigId++;
					}
				} else {
					pstm.setLong(1, maxConfigId);
					pstm.setString(2, jobId.getId());
					pstm.setInt(3, actionCounter);
					pstm.setString(4, className);
					pstm.setNull(5, Types.VARCHAR);
					pstm.setNull(6, Types.VARCHAR);
					pstm.setString(7, "N");

					// Finally execute the insert statement
					pstm.execute();

					// Increase the maxConfig, so it's unique for each insert
					maxConfigId++;
				}

				actionCounter++;
			}

			for (TransportConfiguration config : jobTransportConfigs) {
				// Retrieve the transport class and transport parameters to use for the storage of a single transport
				String transportClass = config.getTransportClass();
				Map<String, Object> params = config.getTransportParameters();

				// Map through all parameters and insert them into the database in the action_job_config table
				if (params.size() > 0) {
					for (String paramName : params.keySet()) {
						String paramValue = (String) params.get(paramName);

						// Assign values to the prepared statement
						pstm.setLong(1, maxConfigId);
						pstm.setString(2, jobId.getId());
						pstm.setInt(3, actionCounter);
						pstm.setString(4, transportClass);
						pstm.setString(5, paramName);
						pstm.setString(6, paramValue);
						pstm.setString(7, "Y");

						// Finally execute the insert statement
						pstm.execute();

						// Increase the maxConfig, so it's unique for each insert
						maxConfigId++;
					}
				} else {
					pstm.setLong(1, maxConfigId);
					pstm.setString(2, jobId.getId());
					pstm.setInt(3, actionCounter);
					pstm.setString(4, transportClass);
					pstm.setNull(5, Types.VARCHAR);
					pstm.setNull(6, Types.VARCHAR);
					pstm.setString(7, "Y");

					// Finally execute the insert statement
					pstm.execute();

					// Increase the maxConfig, so it's unique for each insert
					maxConfigId++;
				}

				actionCounter++;
			}

			if (log.isDebugEnabled()) {
				log.debug("Configuration for job " + jobId.getId() + " was successfully converted");
			}
		} catch (SQLException e) {
			String errorMessage = "Could not find lookup the next job config id from the database";
			log.error(errorMessage);
			throw new ConfigurationException(errorMessage, e);
		} catch (NamingException e) {
			String errorMessage = "Could not connect to database";
			log.error(errorMessage);
			throw new ConfigurationException(errorMessage, e);
		} finally {
			// Do clean-up to release all resources properly
			ConnectionFactory.cleanUp(con, pstm, rs);
		}
	}

	/**
	 * Over an empty table max() yields SQL NULL, which getLong reads as 0, so the first id written
	 * is 1.
	 */
	private long getMaxConfigId(Connection con) throws SQLException {
		// Query to find the maximum job config id in the configuration table
		String sql = "select max(job_config_no) max_id from action_job_config";

		// Declare resources used in this method
		Statement st = null;
		ResultSet rs = null;

		// The maximum id to be returned
		long maxId = 0;

		try {
			st = con.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				maxId = rs.getLong(1);
			}
		} catch (SQLException e) {
			// Just throw the exception
			throw e;
		} finally {
			// Include the clean up in the finally block
			ConnectionFactory.cleanUp(st, rs);
		}

		return maxId;
	}
}
