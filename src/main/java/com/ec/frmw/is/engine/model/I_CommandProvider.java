/*
 * Declares a source that hands out its commands as an I_CommandObject array.
 */
package com.ec.frmw.is.engine.model;

public interface I_CommandProvider {
    public I_CommandObject[] getCommands();
}
