/*
 * Drives a PIAdapter as a source service. initializeService copies the connection properties from
 * the config into the adapter and logs in. process reads every configured source tag and puts one
 * DTO per tag on the output queue, and finalizeService disconnects. setConfig, setAdapter and
 * setOutputQueue must be called before initializeService and process, which read those fields
 * without null checks.
 */
package com.ec.frmw.is.ext.pi;

import com.ec.frmw.is.core.adapter.IAdapter;
import com.ec.frmw.is.core.config.IConfig;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.model.IDataTransferObject;
import com.ec.frmw.is.core.model.IDataTransferObjectQueue;
import com.ec.frmw.is.core.model.IProcessListener;
import com.ec.frmw.is.core.model.IStatusListener;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.util.DateHelper;
import com.ec.frmw.is.ext.ec.model.I_SourceTag;

import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class PIService implements ISourceService {

	private IDataTransferObjectQueue targetQueue; //!< Stores the target queue the read values are written to

	private PIAdapter adapter; //!< Stores the inserted adapter instance
	private List<IProcessListener> processListeners = new LinkedList<IProcessListener>(); //!< Stores all Listeners of current processing status (not equal to status)
	private List<IStatusListener> statusListeners = new LinkedList<IStatusListener>(); //!< Stores all Listeners for status changes
	private String elementId; //!< Stores the current id of the service
	private IConfig config; //!< Stores the config provided by the inserted ServiceProcess

	private static Logger log = Logger.getLogger(PIService.class);

	public void finalizeService() throws ExecutionException, ConfigurationException {
		// The adapter frees its server-node handle even if disconnecting fails.
		adapter.finalizeAdapter();
	}

	public void initializeService() throws ExecutionException, ConfigurationException {
		String connectUrl = config.getServiceProperty("service.pi.connectURL");
		String userName = config.getServiceProperty("service.pi.userName");
		String password = config.getServiceProperty("service.pi.password");
		String iswNativeDll = config.getServiceProperty("service.pi.nativeDll");

		adapter.setConnectUrl(connectUrl);
		adapter.setUserName(userName);
		adapter.setPassword(password);
		adapter.setIswNativeDll(iswNativeDll);

		// The properties are set first because initializeAdapter needs the library and credentials
		// for the login.
		adapter.initializeAdapter();
	}

	public void process() throws ExecutionException, ConfigurationException {
		try {
			// Each tag supplies its own function code (0 for raw values, 1 to 5 for aggregates),
			// interval and date strings; an empty list still marks the queue finished.
			List<I_SourceTag> sourceTags = (List<I_SourceTag>)config.getJobObjectProperty("SOURCE_TAGS");

			for(I_SourceTag sourceTag : sourceTags){
				int sourceFunction = sourceTag.getSourceFunctionValue();
				String sourceInterval = sourceTag.getSourceInterval();
				String startTime = sourceTag.getStartDate();
				String endTime = sourceTag.getEndDate();
				String tagId = sourceTag.getTagId();

				Calendar cStart = DateHelper.toCalendar(startTime);
				// A missing end date reaches the adapter as null.
				Calendar cEnd = endTime != null ? DateHelper.toCalendar(endTime) : null;
				IDataTransferObject dto = adapter.getTagValues(tagId, cStart, cEnd, sourceInterval, sourceFunction);
				// An exception on any tag stops the loop. DTOs from earlier tags stay queued, but
				// listeners are not notified and the queue is not marked finished.
				targetQueue.putObject(dto);
			}
			notifyStatusListeners();
		} 
		catch (ParseException e) {
			throw new ConfigurationException("Could not interpret start or end date");
		}
		catch (InterruptedException e) {
			throw new ExecutionException("Could not retrieve data from adapter");
		}

	}

	/**
	 * Listeners are told first, and only then is the queue marked finished.
	 */
	private void notifyStatusListeners() {
		if(statusListeners!=null){
			for(IStatusListener statusListener: statusListeners){
				statusListener.complete(this);
			}
		}
		targetQueue.setFinished();
	}

	/**
	 * Checked exceptions become RuntimeException carrying only the message, not the cause.
	 */
	public void run() {
		try {
			process();
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getMessage());
		} catch (ConfigurationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Only a PIAdapter is accepted; any other IAdapter fails here with ClassCastException.
	 */
	public void setAdapter(IAdapter adapter) {
		this.adapter = (PIAdapter)adapter;
	}

	public void setServiceId(String id){
		this.elementId = id;
	}

	public String getServiceId(){
		return this.elementId;
	}

	public void addStatusListener(IStatusListener statusListener) {
		this.statusListeners.add(statusListener);
	}

	public void setOutputQueue(IDataTransferObjectQueue queue) {
		this.targetQueue = queue;
	}

	public void setConfig(IConfig processConfig) {
		this.config = processConfig;
	}

}
