/*
 * Opens a mail folder for the account passed to setAccount. setAccount stores the account, then
 * picks one of three connections: an SSL POP3 store, an SSL IMAP store, or a plain store from a
 * session built on the JVM system properties. It then gets the account's pull folder from that
 * store and opens it for reading and writing. The connect methods read the mailAccount field and
 * fill the session and store fields, so they rely on setAccount having set the account first. The
 * remaining helpers trim a content type and compare message text with a criterion.
 */
package com.ec.ecdm.is.advancedexcel.mail;

import com.ec.ecdm.is.advancedexcel.mail.exception.PullMailException;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.pop3.POP3SSLStore;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import org.apache.log4j.Logger;

/**
 * Connects to the mail store of a {@link PullMailAccount} (plain, or SSL for
 * pop3 and imap) and opens the configured pull folder in read/write mode.
 */
public class PullMailManager { 

    private static Logger log = Logger.getLogger(PullMailManager.class);

    /**
     * Filled by the connect methods and by setAccount, and also reachable through the accessors at
     * the end of the class.
     */
    Session session = null;
    Store store = null;
    Folder folder = null;
    /**
     * Set by setAccount before any connect method runs; the connect methods use it without a null
     * check.
     */
    PullMailAccount mailAccount = null;
    String dropFolder = null;

    public void setAccount (PullMailAccount mailAccount) throws PullMailException{

        try {

            log.debug(">> in PullMail(..)");

            this.mailAccount = mailAccount;

            //Connect...
            try{
                // SSL stores are used only for pop3 and imap; any other protocol goes to connect
                // even when isSslRequired is true.
                if("pop3".equalsIgnoreCase(mailAccount.getMailPullProtocol())&&mailAccount.isSslRequired()){
                    connectSSLPop3();
                }else if("imap".equalsIgnoreCase(mailAccount.getMailPullProtocol())&&mailAccount.isSslRequired()){
                    connectSSLImap();
                }else{
                    connect();
                }
            }catch (Exception e){
                // Every failure while connecting, including a non-numeric port, becomes a
                // PullMailException that carries only the exception's text.
                throw new PullMailException(e.toString()); 
            }

            log.debug("Start initialize Folder()");

            //Set folder to proccess in.
            setFolder(getStore().getFolder(mailAccount.getMailPullFolder()));

            log.debug("Start opening the Folder");

            //Open folder in read/write mode
            getFolder().open(Folder.READ_WRITE);

            log.debug("Folder is open");

        }catch (NoSuchProviderException e) {
            throw new PullMailException(e.toString()); 
        }catch (MessagingException e) {
            throw new PullMailException(e.toString()); 
        }

    }

    /**
     * Builds the session from the JVM system properties, so any mail settings there apply; the
     * port string is parsed to an int, and a non-numeric port throws NumberFormatException.
     */
    public void connect() throws Exception{

        log.debug(">> Connect()");

        log.debug("Start initialize Sesion()");

        //Get  session.
        setSession(Session.getInstance(System.getProperties(), null));

        log.debug("Start initialize Store()");

        //Get  store
        setStore(session.getStore(mailAccount.getMailPullProtocol()));

        log.debug("Get connection");

        //Start  connection
        store.connect(mailAccount.getMailPullServer(),new Integer( mailAccount.getMailPort()).intValue(),
                mailAccount.getMailPullUserID(), mailAccount.getMailPullPassword());

    }


    public void connectSSLImap() throws Exception{

        log.debug(">> connectImap()");

        final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
        String port=mailAccount.getMailPort();

        //Define session properties
        Properties props = new Properties();

        props.setProperty("mail.imap.socketFactory.class", SSL_FACTORY); 
        // Makes the connection check the host name in the server's certificate against the server
        // it connects to.
        props.setProperty("mail.imap.ssl.checkserveridentity", "true");
        // With fallback off, a failed SSL connection is an error rather than a retry over a plain
        // socket.
        props.setProperty("mail.imap.socketFactory.fallback", "false");
        props.setProperty("mail.imap.port", port);
        props.setProperty("mail.imap.socketFactory.port", port); 

        // The URLName carries the protocol, host, port, an empty file part and the credentials, so
        // store.connect() below needs no arguments.
        URLName url = new URLName(mailAccount.mailPullProtocol, mailAccount.mailPullServer, new Integer(port), "", mailAccount.getMailPullUserID(), mailAccount.getMailPullPassword());

        //Get session.
        setSession(Session.getInstance(props,null));
        setStore(new IMAPSSLStore(session, url));

        log.debug("Get connection");

        //Start  connection
        store.connect();

    }

    /**
     * Works like connectSSLImap, but with the mail.pop3 property names and a POP3SSLStore.
     */
    public void connectSSLPop3() throws Exception{

        log.debug(">> connectPop3()");

        final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
        String port=mailAccount.getMailPort();

        //Define session properties
        Properties props = new Properties();

        props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY); 
        props.setProperty("mail.pop3.ssl.checkserveridentity", "true");
        props.setProperty("mail.pop3.socketFactory.fallback", "false");
        props.setProperty("mail.pop3.port", port);
        props.setProperty("mail.pop3.socketFactory.port", port);

        URLName url = new URLName(mailAccount.mailPullProtocol, mailAccount.mailPullServer, new Integer(port), "", mailAccount.getMailPullUserID(), mailAccount.getMailPullPassword());

        //Get session.
        setSession(Session.getInstance(props, null));
        setStore(new POP3SSLStore(session, url));

        log.debug("Get connection");

        //Start  connection
        store.connect();

    }


    /**
     * Keeps the part before the first ";", so "text/plain; charset=UTF-8" gives "text/plain"; null
     * gives null, and ";" splits to an empty array and also gives null.
     */
    public String getContentType(String contentTypeIn){

        String contentTypeOut = null;

        if (contentTypeIn!=null){
            String[] content=contentTypeIn.split(";");
            if(content.length>0){
                contentTypeOut=content[0];
            }
        }else{
            contentTypeOut=contentTypeIn;
        }

        return contentTypeOut;
    }

    /**
     * These four tests throw NullPointerException for a null message; an empty criterion matches
     * every message in startsWidth, endsWidth and contains.
     */
    public boolean equals(String message,String criteria){
        return message.equals(criteria);
    }

    public boolean startsWidth(String message,String criteria){
        return message.startsWith(criteria);
    }

    public boolean endsWidth(String message,String criteria){
        return message.endsWith(criteria);
    }

    public boolean contains(String message,String criteria){
        return message.indexOf(criteria)!=-1;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

}
