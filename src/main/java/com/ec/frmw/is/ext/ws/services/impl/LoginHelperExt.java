/*
 * Declares an empty class with no members.
 */
package com.ec.frmw.is.ext.ws.services.impl;

public class LoginHelperExt {
}
