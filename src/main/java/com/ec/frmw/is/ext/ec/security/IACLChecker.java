package com.ec.frmw.is.ext.ec.security;

import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;

/**
 * Checks access rights to individual Java classes.
 */
public interface IACLChecker {
  /**
   * Returns the URL granting the highest access level for the named class.
   */
  public String getClassMaxAccessURL(String className) throws ExecutionException, ConfigurationException;
}
