package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_CommandObject;
import com.ec.frmw.is.engine.model.I_CommandProperty;

import java.util.List;

/**
 * Command object implementation
 */
public class CommandObject implements I_CommandObject {

    /**
     * <p/>
     * Executes the command
     */
    public void execute() {
    }

    /**
     * <p/>
     * Returns the list of command properties
     *
     * @return always null
     */
    public List<I_CommandProperty> getProperties() {
        // Callers get null here, not an empty list, so they must check for null before iterating.
        return null;
    }

    /**
     * Ignores the given list; getProperties still returns null afterwards.
     */
    public void setProperties(List<I_CommandProperty> cpList) {

    }

    /**
     * <p/>
     * Adds a command property
     *
     * @param prop
     */
    public void setProperty(I_CommandProperty prop) {
    }

    /**
     * <p/>
     * Validates the command properties
     *
     * @return always false
     */
    public boolean validate() {
        // Always false, so every command of this type counts as invalid to callers that check
        // validate.
        return false;
    }

}
