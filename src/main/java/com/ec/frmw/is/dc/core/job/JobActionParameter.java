package com.ec.frmw.is.dc.core.job;

/**
 * Describes one configuration parameter of a {@link JobAction}: its name, what it is for, the value
 * used when it is left out and whether it must be given.
 */
public class JobActionParameter {

    private String name;
    private String description;
    private String defaultValue;
    private boolean mandatory = false;

    public JobActionParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public String toString() {
        return name + (mandatory ? " (mandatory)" : "") + ", default: " + defaultValue + ", " + description;
    }
}
