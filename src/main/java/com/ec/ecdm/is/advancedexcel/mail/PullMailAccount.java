package com.ec.ecdm.is.advancedexcel.mail;

/**
 * Holds the settings for one pull run. PullMailBusinessAction fills it from user event parameters,
 * and nothing here checks the values.
 */
public class PullMailAccount {
    /**
     * String fields default to null and boolean fields to false. Fields the business action never
     * sets keep these defaults.
     */
    String mailPullProtocol = null ;
	/**
	 * The port is kept as the raw parameter text and is not parsed here.
	 */
	String mailPort = null ;
    String mailPullServer = null ;
    String mailPullUserID = null ;
    String mailPullPassword = null;
    /**
     * MhmManager throws PullMailException when this is null. Values are compared without regard to
     * case against the PullMailConstants operators.
     */
    String mailCompareOperator = null;
    String mailSubject = null;
    /**
     * Compared against each message subject by the operator in mailCompareOperator.
     */
    String mailSearchString = null;
    boolean mailDeleteMailInd;
    String mailPullFolder = null;
    /**
     * Written into each MHM attachment's parameter XML as drop_folder.
     */
    String mailDropFolder = null;
    boolean mailMarkAsReadInd;
    boolean mailReadUnreadOnlyInd;
	/**
	 * The MHM parameter XML carries both unzip flags as "true" or "false".
	 */
	boolean mailUnzipDelete;
	boolean mailUnzip;
    /**
     * Chooses the manager. It is compared without regard to case against the PullMailConstants
     * targets.
     */
    String target = null;
    String interfaceCode = null;
    boolean sslRequired;

   
	/**
	 * @return Returns the interfaceCode.
	 */
	public String getInterfaceCode() {
		return interfaceCode;
	}
	/**
	 * @param interfaceCode The interfaceCode to set.
	 */
	public void setInterfaceCode(String interfaceCode) {
		this.interfaceCode = interfaceCode;
	}
	/**
	 * @return Returns the sslRequired.
	 */
	public boolean isSslRequired() {
		return sslRequired;
	}
	/**
	 * @param sslRequired The sslRequired to set.
	 */
	public void setSslRequired(boolean sslRequired) {
		this.sslRequired = sslRequired;
	}
	/**
	 * @return Returns the target.
	 */
	public String getTarget() {
		return target;
	}
	/**
	 * @param target The target to set.
	 */
	public void setTarget(String target) {
		this.target = target;
	}
	public boolean isMailUnzipDelete() {
		return mailUnzipDelete;
	}
	/**
	 * @param mailUnzipDelete The mailUnzipDelete to set.
	 */
	public void setMailUnzipDelete(boolean mailUnzipDelete) {
		this.mailUnzipDelete = mailUnzipDelete;
	}
	/**
	 * @return Returns the mailUnzip.
	 */
	public boolean isMailUnzip() {
		return mailUnzip;
	}
	/**
	 * @param mailUnzip The mailUnzip to set.
	 */
	public void setMailUnzip(boolean mailUnzip) {
		this.mailUnzip = mailUnzip;
	}
	/**
     * @return Returns the mailPort.
     */
    public String getMailPort(){
        return mailPort;
    }
    /**
     * @param mailPort The mailPort to set.
     */
    public void setMailPort(String mailPort){
        this.mailPort = mailPort;
    }
    public boolean isMailDeleteMailInd() {
		return mailDeleteMailInd;
	}

	public void setMailDeleteMailInd(boolean mailDeleteMailInd) {
		this.mailDeleteMailInd = mailDeleteMailInd;
	}

	public String getMailDropFolder() {
		return mailDropFolder;
	}

	public void setMailDropFolder(String mailDropFolder) {
		this.mailDropFolder = mailDropFolder;
	}

	public boolean isMailMarkAsReadInd() {
		return mailMarkAsReadInd;
	}

	public void setMailMarkAsReadInd(boolean mailMarkAsReadInd) {
		this.mailMarkAsReadInd = mailMarkAsReadInd;
	}

	public boolean isMailReadUnreadOnlyInd() {
		return mailReadUnreadOnlyInd;
	}

	public void setMailReadUnreadOnlyInd(boolean mailReadUnreadOnlyInd) {
		this.mailReadUnreadOnlyInd = mailReadUnreadOnlyInd;
	}

	public String getMailSearchString() {
		return mailSearchString;
	}

	public void setMailSearchString(String mailSearchString) {
		this.mailSearchString = mailSearchString;
	}

    /**
	 * @return Returns the mailCompareOperator.
	 */
	public String getMailCompareOperator() {
		return mailCompareOperator;
	}

	/**
	 * @param mailOperator The mailCompareOperator to set.
	 */
	public void setMailCompareOperator(String mailOperator) {
		this.mailCompareOperator = mailOperator;
	}

	/**
	 * @return Returns the mailSubject.
	 */
	public String getMailSubject() {
		return mailSubject;
	}
	/**
	 * @param mailSubject The mailSubject to set.
	 */
	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}
    /**
     * @return Returns the mailPullProtocol.
     */
    public String getMailPullProtocol() {
        return mailPullProtocol;
    }
    /**
     * @param mailPullProtocol The mailPullProtocol to set.
     */
    public void setMailPullProtocol(String mailPullProtocol) {
        this.mailPullProtocol = mailPullProtocol;
    }

    /**
     * @return Returns the mailPullServer.
     */
    public String getMailPullServer() {
        return mailPullServer;
    }
    /**
     * @param mailPullServer The mailPullServer to set.
     */
    public void setMailPullServer(String mailPullServer) {
        this.mailPullServer = mailPullServer;
    }
    /**
     * @return Returns the mailPullUserID.
     */
    public String getMailPullUserID() {
        return mailPullUserID;
    }
    /**
     * @param mailPullUserID The mailPullUserID to set.
     */
    public void setMailPullUserID(String mailPullUserID) {
        this.mailPullUserID = mailPullUserID;
    }
    /**
     * @return Returns the mailPullPassword.
     */
    public String getMailPullPassword() {
        return mailPullPassword;
    }
    /**
     * @param mailPullPassword The mailPullPassword to set.
     */
    public void setMailPullPassword(String mailPullPassword) {
        this.mailPullPassword = mailPullPassword;
    }
    /**
     * @return Returns the mailPullFolder.
     */
    public String getMailPullFolder() {
        return mailPullFolder;
    }
    /**
     * @param mailPullInFolder The mailPullFolder to set.
     */
    public void setMailPullFolder(String mailPullInFolder) {
        this.mailPullFolder = mailPullInFolder;
    }
    
   
    
}
