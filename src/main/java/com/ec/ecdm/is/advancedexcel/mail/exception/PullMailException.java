package com.ec.ecdm.is.advancedexcel.mail.exception;

/**
 * Checked exception for pull mail failures; PullMailManager passes on only the text of the
 * underlying exception.
 */
public class PullMailException  extends Exception{
	
	 /**
     * constructor to create an exception with a message
     *
     * @param message	String data to put with exception
     */
     public PullMailException(String message) {
            super(message);
    }
    /**
     * constructor to wrap a message around an exception
     *
     * @param message	String data to put with exception
     * @param e			Exception to wrap
    */
     public PullMailException(String message, Throwable e) {
            super(message, e);
    }

}
