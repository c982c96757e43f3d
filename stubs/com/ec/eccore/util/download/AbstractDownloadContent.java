// Stand-in for the platform's base of downloads that are not streamed.
package com.ec.eccore.util.download;

public abstract class AbstractDownloadContent {
}
