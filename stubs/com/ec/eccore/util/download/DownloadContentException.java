// Stand-in for the platform's download failure.
package com.ec.eccore.util.download;

public class DownloadContentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DownloadContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
