// Stand-in for the platform's base of streaming downloads.
package com.ec.eccore.util.download;

public abstract class AbstractStreamingDownloadContent implements IStreamingDownloadContent {
}
