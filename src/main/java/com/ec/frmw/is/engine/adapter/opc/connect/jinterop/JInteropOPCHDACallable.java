package com.ec.frmw.is.engine.adapter.opc.connect.jinterop;

import com.ec.frmw.is.engine.adapter.opc.connect.ECOPCException;
import com.ec.frmw.is.engine.adapter.opc.connect.I_OPCHDACallableHolder;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.callback.OPCDAShutdown;

import java.util.Map;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;

/**
 * Encapsulates the communication with the server.
 */
public class JInteropOPCHDACallable implements I_OPCHDACallableHolder {

	private final Logger log = Logger.getLogger(JInteropOPCHDACallable.class);

	// vars needed to clean up
	JISession session = null;

	IJIComObject serverObject = null;

	// the IDs must be defined, make sure there is complete configuration
	private String authDomain;

	private String usr;

	private String pwd;

	private String opcHost;

	private boolean useProgId;

	private String progId;

	private String IID = null;

	private boolean useNTLMv2;

	private boolean addShutdownCallBack;

	/**
	 * Every connection field gets a default here. initLazySessionImpl overwrites them from the
	 * property map unless "NULL_IMPL" is present, in which case initServerObject connects with
	 * these defaults.
	 */
	public JInteropOPCHDACallable() {
		authDomain = "opchost.example";
		usr = "opcuser";
		pwd = "<PASSWORD>";
		opcHost = "opchost.example";
		useProgId = true;
		progId = "Matrikon.OPC.Simulation.1";
		IID = null;
		useNTLMv2 = false;
		addShutdownCallBack = false;
	}

	/**
	 * Create this container
	 */
	public IJIComObject getInitializedServerObject() throws ECOPCException {
		// Connects lazily: a session and server object are created only when isValid() reports one
		// of them missing. Any failure is wrapped in ECOPCException.
		try {
			if (!isValid())
				initServerObject();
			return this.serverObject;
		} catch (Exception e) {
			throw new ECOPCException(e);
		}
	}

	/**
	 * Each call destroys any earlier session, then creates a new session and server object. If
	 * creation fails, the new session is destroyed and both fields are cleared.
	 */
	public void initServerObject() throws ECOPCException {
		JISystem.setAutoRegisteration(true);
		try {
			// this just reduces output
			JISystem.getLogger().setLevel(Level.SEVERE);
		} catch (SecurityException e) {
			// This unchecked exception is not caught by the ECOPCException handler in
			// initLazySessionImpl, so it reaches that caller unwrapped.
			throw new IllegalStateException(
					"Cannot set log preferences, OPC functionality disabled.");
		}
		releaseSession();
		this.session = JISession.createSession(this.authDomain, this.usr,
				this.pwd);
		// Both flags are set before the server is created so they apply to the DCOM connection
		// below.
		if (this.useNTLMv2) {
			this.session.useSessionSecurity(true);
			this.session.useNTLMv2(true);
		}
		try {
			JIComServer comServer = null;
			if (this.useProgId)
				// to be used in most cases
				comServer = new JIComServer(JIProgId.valueOf(this.progId),
						this.opcHost, this.session);
			else
				// try this if above fails!
				comServer = new JIComServer(JIClsid.valueOf(this.IID),
						this.opcHost, this.session);
			// serverObject is assigned before the callback is attached; if attaching throws, it is
			// cleared again below.
			this.serverObject = comServer.createInstance();
			if (this.addShutdownCallBack) {
				OPCDAShutdown shutdown = new OPCDAShutdown();
				shutdown.createAndAttachCOClass(this.serverObject);
			}
		} catch (Exception e) {
			releaseSession();
			throw new ECOPCException(e);
		}

	}

	/**
	 * Destroys the session as finalize does, then clears both fields.
	 */
	private void releaseSession() {
		finalize();
		this.session = null;
		this.serverObject = null;
	}

	/**
	 * Reads the connection settings, then always opens a new connection and returns the server
	 * object. With "NULL_IMPL" this is allowed only when debug logging is enabled.
	 */
	public Object initLazySessionImpl(Map<String, Object> properties) throws IllegalArgumentException {
		// In debug simulation mode it is ok to get no info, we can just fake it to not use OPC at all
		if (!properties.containsKey("NULL_IMPL")) {

			// the IDs must be defined, make sure there is complete configuration
			this.authDomain = (String) properties.get("AUTH_DOMAIN");
			this.usr = (String) properties.get("USR");
			this.pwd = (String) properties.get("PWD");
			this.opcHost = (String) properties.get("OPC_HOST");
			// system won't run with no config related to OPC
			if (this.usr == null || this.authDomain == null || this.pwd == null || this.opcHost == null)
				throw new IllegalArgumentException(
						"Bad configuration. Please specify usr, authdomain, password and host in ecisconfig.xml");

			this.progId = (String) properties.get("PROG_ID");
			this.IID = (String) properties.get("IID");
			// Only "true" in any case enables this; a missing value disables it. Afterwards a
			// non-empty progId with no IID forces useProgId on. The selected identifier must then
			// be non-empty, or IllegalArgumentException is thrown.
			this.useProgId = "true".equalsIgnoreCase((String) properties
					.get("USE_PROG_ID"));

			String useNTLM2 = (String) properties.get("usentlmv2");

			// Set default to use program id
			if (!this.useProgId && (this.progId != null && !this.progId.isEmpty()) && (this.IID == null || this.IID.isEmpty()))
				this.useProgId = true;

			// Fail if no program id given but flag set to use progid
			if (this.useProgId && (this.progId == null || this.progId.isEmpty()))
				throw new IllegalArgumentException(
						"Bad configuration. Please specify progId to the OPC server in ecisconfig.xml when use_prog_id flag is set to 'true' in configuration.");
			// Fail if not set to use progid but no IID found
			if (!this.useProgId && (this.IID == null || this.IID.isEmpty()))
				throw new IllegalArgumentException(
						"Bad configuration. Please specify IID to the OPC server in ecisconfig.xml when use_prog_id flag is not set to 'true' in configuration.");

			// Accepts "y", "yes" or "true" in any case. Any other value leaves the flag as it was
			// and never resets it to false.
			if (!(useNTLM2 == null || useNTLM2.isEmpty()))
				if ("y".equalsIgnoreCase(useNTLM2) || "true".equalsIgnoreCase(useNTLM2) || "yes".equalsIgnoreCase(useNTLM2))
					this.useNTLMv2 = true;

			// The key's presence alone enables the callback; its value, even "false", is ignored.
			this.addShutdownCallBack = (properties
					.get("ADD_SHUTDOWN_CALLBACK") != null);
		} else if (!log.isDebugEnabled())
			throw new IllegalArgumentException("Cannot init a null impl of the opc adapter in a non debug envirnoment.");
		// Runs even when a connection already exists. getInitializedServerObject then finds
		// isValid() true and just returns it.
		try {
			initServerObject();
		} catch (ECOPCException e) {
			throw new IllegalArgumentException(e);
		}
		return getInitializedServerObject();
	}

	/**
	 * @return false when one of client and server init() failed.
	 */
	public boolean isValid() {
		return this.session != null && this.serverObject != null;
	}

	/**
	 * Clean up
	 */
	@Override
	public void finalize() {
		// Only the session is destroyed; a failure is logged and not rethrown.
		if (session != null)
			try {
				JISession.destroySession(this.session);
			} catch (JIException e) {
				log.error(e);
			}
	}

	public IJIComObject getComInterface(String IID) throws ECOPCException {
		try {
			// The parameter shadows the IID field; the server object is created first if needed.
			return getInitializedServerObject().queryInterface(IID);
		} catch (Exception e) {
			throw new ECOPCException(e);
		}
	}
}
