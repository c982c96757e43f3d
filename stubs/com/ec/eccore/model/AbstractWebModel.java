// Stand-in for the platform's base of web models (the host's serve mode initialises them).
package com.ec.eccore.model;

public abstract class AbstractWebModel {
}
