// Stand-in for the platform's download type: initialised from the request parameters, then its
// headers and content are streamed (host.WebHost does this).
package com.ec.eccore.util.download;

import java.io.OutputStream;
import java.util.Map;

public interface IStreamingDownloadContent {

    void init(Map parameters) throws DownloadContentException;

    String getContentType() throws DownloadContentException;

    String getContentDisposition() throws DownloadContentException;

    void writeContent(OutputStream out) throws DownloadContentException;
}
