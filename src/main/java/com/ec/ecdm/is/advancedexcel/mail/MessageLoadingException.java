package com.ec.ecdm.is.advancedexcel.mail;

public class MessageLoadingException extends Exception {

	public MessageLoadingException() {

	}

	public MessageLoadingException(String msg) {
		super(msg);
	}

	public MessageLoadingException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public MessageLoadingException(Throwable cause) {
		super(cause);
	}
}
