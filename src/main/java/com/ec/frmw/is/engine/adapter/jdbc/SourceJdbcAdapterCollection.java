/*
 * Runs several SQL sub-adapters over one shared JDBC connector and merges their rows into one
 * list. initializeAdapter must run first. It takes each parameter whose key contains SRC_TARGET,
 * builds a SourceRowJdbcAdapter for it on the shared connector, keeps a column-sorted copy of its
 * parameters and reads its comma-separated depends attribute. getRows then runs the sub-adapters
 * in key order, holding back any whose dependencies have not yet produced rows and running it as
 * soon as they have. Each sub-adapter's rows are preceded by a DTOSeperator carrying its
 * parameters, and the shared connector is reset once at the end.
 */
package com.ec.frmw.is.engine.adapter.jdbc;

import com.ec.frmw.is.engine.adapter.I_RowAdapter;
import com.ec.frmw.is.engine.adapter.UserEventTransporter;
import com.ec.frmw.is.engine.adapter.jdbc.connect.ECJdbcConnectorFactory;
import com.ec.frmw.is.engine.adapter.jdbc.connect.I_ECJdbcAdapterConnector;
import com.ec.frmw.is.engine.exception.AdapterException;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.model.I_Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 
 *         <p>
 *         this class serves as a wrapper around multiple
 *         SourceRowJDBCAdapters. It allows fetching properties from the
 *         adapter.file based on the adapter.id of this adapter
 *         </p>
 * 
 *         <p>
 *         The user also specifies the dependencies between the subadapters
 *         through the adapter.attributes, and how to split the fetched data up
 *         into DTO's on the target side.
 */
public class SourceJdbcAdapterCollection implements I_RowAdapter {

	/**
	 * Keyed by SRC_TARGET parameter name; these sorted maps become the DTOSeperator target
	 * properties.
	 */
	private Map<String, Map<String, Object>> subAdapterParams = new TreeMap<String, Map<String, Object>>();
	/**
	 * The TreeMap fixes the order in which getRows visits sub-adapters: natural string order of
	 * their keys.
	 */
	private Map<String, SourceRowJdbcAdapter> adapters = new TreeMap<String, SourceRowJdbcAdapter>();
	/**
	 * Maps a sub-adapter key to the keys named in its depends attribute; names must match the
	 * parameter keys exactly, case included.
	 */
	private Map<String, List<String>> dependencies = new HashMap<String, List<String>>();
	/**
	 * Created in initializeAdapter and handed to every sub-adapter, which then leave resetting it
	 * to this class.
	 */
	I_ECJdbcAdapterConnector connector = null;

	private String adapterId = "";

	private Logger log = Logger.getLogger(SourceJdbcAdapterCollection.class);

	AdapterFactory factory = new AdapterFactory();

	@Override
	public List<I_Row> getRows() throws AdapterException {

		try {
			// Attached for the duration of this call and removed again in the finally block.
			UserEventTransporter.instance.addAppenderToLogger(adapterId, log);

			// maintain a set of successfull executes, and adapters not run due to
			// dependency
			Set<String> successAdapter = new HashSet<String>();
			// Maps a sub-adapter key to the dependency keys that had not succeeded when it was
			// tried; entries shrink as those dependencies succeed.
			Map<String, List<String>> adaptersNotRunDueToDepends = new HashMap<String, List<String>>();

			List<I_Row> retur = new ArrayList<I_Row>();

			// get results
			for (String key : adapters.keySet()) {
				// Example: if SRC_TARGET_A depends on SRC_TARGET_B, A is visited first and parked
				// under B; when B then returns rows, A runs right after it, so the output is B's
				// separator and rows, then A's.
				attemtExecAdapter(successAdapter, adaptersNotRunDueToDepends, retur, key);
			}

			// log warnings about fetches not run
			for (String skippedAdapter : adaptersNotRunDueToDepends.keySet()) {
				log.warn("Fetch with name: " + skippedAdapter + " not executed due to failure in dependent fetch: "
						+ adaptersNotRunDueToDepends.get(skippedAdapter).toString());
			}

			if (retur.size() == 0) {
				log.warn("Retrieved no rows from adapter");
			}

			return retur;
		} catch (Exception e) {
			// Any failure is logged and yields an empty list rather than an exception, discarding
			// rows already collected.
			log.error("error executing getRows " + e.getMessage(), e);
			return new ArrayList<I_Row>();
		} finally {
			// Sub-adapters built on the shared connector do not reset it themselves, so this is
			// the single reset for the whole run.
			if (connector != null) {
				connector.reset();
			}

			UserEventTransporter.instance.removeAppender(adapterId, log);
		}

	}

	/**
	 * 
	 * This method executes the adapter key
	 * 
	 * It recursively executes adapters that were avoided due to dependencies
	 * 
	 * @param successAdapter
	 *            the set of adapters that have been fetched from.
	 * @param adaptersNotRunDueToDepends
	 *            the set of adapters not executed dur to dependency failures
	 * @param retur
	 *            the output
	 * @param key
	 *            the key of the adapter to fetch from
	 */
	private void attemtExecAdapter(Set<String> successAdapter, Map<String, List<String>> adaptersNotRunDueToDepends,
			List<I_Row> retur, String key) {

		// A key is skipped if any dependency is absent from successAdapter, whether it failed,
		// returned no rows, or has not run yet because it sorts later.
		boolean skipDueToDepFailure = false;
		if (dependencies.containsKey(key)) {
			for (String adapter : dependencies.get(key)) {
				if (!successAdapter.contains(adapter)) {
					skipDueToDepFailure = true;
					if (!adaptersNotRunDueToDepends.containsKey(key)) {
						adaptersNotRunDueToDepends.put(key, new ArrayList<String>());
					}
					List<String> dependentOn = adaptersNotRunDueToDepends.get(key);
					dependentOn.add(adapter);
				}
			}
		}

		// run
		List<String> removeddepKeys = new ArrayList<String>();

		if (!skipDueToDepFailure) {
			List<I_Row> rows = null;
			try {
				rows = adapters.get(key).getRows();
			} catch (AdapterException ae) {
				// A failed sub-adapter is never marked successful, so anything depending on it
				// stays parked and is reported as skipped by getRows.
				log.warn("error gettingrows in sql under src_target: " + key + "cont.", ae);
				return;
			}
			// Zero rows count as failure for dependents: the key is not added to successAdapter
			// and no separator is emitted.
			if (rows != null && rows.size() > 0) {

				DTOSeperator dtoSep = new DTOSeperator();

				dtoSep.setTargetProperties(subAdapterParams.get(key));

				// The separator goes before the rows so the consumer knows whose target properties
				// apply to the rows that follow.
				retur.add(dtoSep);
				retur.addAll(rows);

				successAdapter.add(key);

				// attempt executing dependent on me
				for (String depKey : new ArrayList<String>(adaptersNotRunDueToDepends.keySet())) {
					List<String> runIfEmptyAfterRemove = adaptersNotRunDueToDepends.get(depKey);
					// The null check covers a key that a nested call has already removed.
					if (runIfEmptyAfterRemove != null && runIfEmptyAfterRemove.contains(key)) {

						// Removes one occurrence of this key; the dependent runs only when its
						// list becomes empty, meaning every dependency it waited on has now
						// succeeded.
						runIfEmptyAfterRemove.remove(key);
						// attempt running
						if (runIfEmptyAfterRemove.isEmpty()) {
							removeddepKeys.add(depKey);
							attemtExecAdapter(successAdapter, adaptersNotRunDueToDepends, retur, depKey);
						}
					}
				}
			}
		}

		// Dependents that were run here are dropped so getRows does not report them as skipped,
		// even if their own run failed.
		for (String depKey : removeddepKeys) {
			adaptersNotRunDueToDepends.remove(depKey);
		}

	}

	@Override
	public void finalizeAdapter() throws ConfigurationException, AdapterException {

		// Clears all sub-adapter state so initializeAdapter can rebuild it; the connector object
		// itself is kept and passed to getValidConnector on the next initialization.
		if (connector != null) {
			connector.reset();
		}

		subAdapterParams = new TreeMap<String, Map<String, Object>>();
		adapters = new TreeMap<String, SourceRowJdbcAdapter>();
		dependencies = new HashMap<String, List<String>>();

	}

	@Override
	public String getAdapterId() {
		return adapterId;
	}

	@Override
	public void initializeAdapter(Map<String, Object> adapterParameters, Map<String, Object> adapterAttributes)
			throws ConfigurationException, AdapterException {

		connector = ECJdbcConnectorFactory.getValidConnector(adapterParameters, connector);
		// Transactions stay enabled unless DISABLE_TRANSACTIONS is the string true in any case; a
		// missing value enables them.
		connector.setTransactionEnabled(
				!"true".equalsIgnoreCase((String) adapterParameters.get(SourceRowJdbcAdapter.DISABLE_TRANSACTIONS)));

		for (String key : adapterParameters.keySet()) {

			// Matches SRC_TARGET anywhere in the key and in any case, e.g. my_src_target_1; other
			// keys create no sub-adapter.
			if (key.toUpperCase().indexOf("SRC_TARGET") != -1) {

				// The value must itself be a map of sub-adapter parameters; the sorted copy is
				// kept for the separator, while the sub-adapter receives the original map and
				// sorts it itself.
				Map<String, Object> tmpSubAdapterParams = ((Map<String, Object>) adapterParameters.get(key));
				tmpSubAdapterParams = sortColumns(tmpSubAdapterParams);
				subAdapterParams.put(key, tmpSubAdapterParams);

				SourceRowJdbcAdapter sjdbc = factory.createSubAdapter();
				sjdbc.initializeAdapter((Map<String, Object>) adapterParameters.get(key), adapterAttributes, connector);

				// With no id set yet, sub-adapter ids are assigned later by setAdapterId.
				if (adapterId != null && !"".equals(adapterId)) {
					sjdbc.setAdapterId(adapterId + "." + key);
				}

				adapters.put(key, sjdbc);

				// setup dependencies
				if (adapterAttributes != null && adapterAttributes.get(key) != null
						&& ((Map<String, Object>) adapterAttributes.get(key)).get("depends") != null) {

					String depends = (String) ((Map<String, Object>) adapterAttributes.get(key)).get("depends");
					List<String> depList = new ArrayList<String>();

					// Tokens are trimmed and empty ones dropped, so "SRC_TARGET_A, SRC_TARGET_B"
					// gives [SRC_TARGET_A, SRC_TARGET_B].
					StringTokenizer t = new StringTokenizer(depends, ",");
					while (t.hasMoreTokens()) {
						String temp = t.nextToken();
						depList.add(temp.trim());
					}

					dependencies.put(key, depList);
				}

			}
		}

	}

	/**
	 * 
	 * Will sort columns to be in col_1, col_2, etc. order
	 * 
	 * @param adapterParameters
	 * @return
	 * @throws ConfigurationException
	 */
	private Map<String, Object> sortColumns(Map<String, Object> adapterParameters) throws ConfigurationException {
		// Non-column keys come first in their original iteration order, then Col_ keys in numeric
		// order, e.g. {Name, Col_10, Col_2} becomes {Name, Col_2, Col_10}.
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		Map<String, Object> colMap = new LinkedHashMap<String, Object>();
		Set<String> keySet = adapterParameters.keySet();
		for (String key : keySet) {
			if (key.startsWith("Col_")) {
				colMap.put(key, adapterParameters.get(key));
			} else {
				resultMap.put(key, adapterParameters.get(key));
			}
		}
		List<String> colHeaderList = new LinkedList<String>(colMap.keySet());
		try {
			Collections.sort(colHeaderList, new ColumnHeaderComparator());
		} catch (ClassCastException e) {
			// A Col_ key whose suffix is not an integer, such as Col_A, surfaces here as a
			// configuration error.
			throw new ConfigurationException("Column names not properly set: ", e);
		}
		for (String key : colHeaderList) {
			resultMap.put(key, adapterParameters.get(key));
		}
		return resultMap;
	}

	/**
	 * Compares Col_ keys by the integer after the prefix, so Col_9 sorts before Col_10 unlike
	 * plain string order; any parse failure is rethrown as ClassCastException for sortColumns to
	 * catch.
	 */
	class ColumnHeaderComparator implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			try {
				String col1 = (String) arg0;
				String col2 = (String) arg1;
				String col1Number = col1.substring("Col_".length());
				String col2Number = col2.substring("Col_".length());
				int res = new Integer(Integer.parseInt(col1Number)).compareTo(new Integer(Integer.parseInt(col2Number)));
				return res;
			} catch (Exception e) {
				throw new ClassCastException("columns does not have correct format: " + arg0 + ", " + arg1);
			}

		}

	}

	/**
	 * initializeAdapter obtains every sub-adapter through the factory field, so replacing that
	 * field changes what gets built.
	 */
	protected class AdapterFactory {

		SourceRowJdbcAdapter createSubAdapter() {
			SourceRowJdbcAdapter sjdbc = new SourceRowJdbcAdapter();
			return sjdbc;
		}

	}

	@Override
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
		// Renames existing sub-adapters to id.key, e.g. id jobA and key SRC_TARGET_1 give
		// jobA.SRC_TARGET_1.
		if (adapters != null && !adapters.isEmpty()) {
			for (String key : adapters.keySet()) {
				adapters.get(key).setAdapterId(adapterId + "." + key);
			}
		}

	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void setUserEventParameters(Map<String, String> nameByValue) {
		// Only sub-adapters already created receive the values, so this must follow
		// initializeAdapter.
		for (String key : adapters.keySet()) {
			SourceRowJdbcAdapter adapter = adapters.get(key);
			adapter.setUserEventParameters(nameByValue);
		}
	}

}
