/*
 * JPA id class for the aggregation row. The provider needs its no-argument constructor, field
 * names matching the entity's @Id fields, and equality over both fields.
 */
package com.ec.frmw.is.engine.process.entities;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the stored aggregation state: EC system and configuration.
 */
public class TransTagAggregationPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private String system_id;
    private String config_id;

    public TransTagAggregationPK() {
    }

    public void setSystem_id(String system_id) {
        this.system_id = system_id;
    }

    public void setConfig_id(String config_id) {
        this.config_id = config_id;
    }

    @Override
    public boolean equals(Object o) {
        // Both fields must match, with two nulls counting as equal; an instance of a subclass also
        // passes the instanceof check.
        return o instanceof TransTagAggregationPK && Objects.equals(system_id, ((TransTagAggregationPK) o).system_id)
                && Objects.equals(config_id, ((TransTagAggregationPK) o).config_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(system_id, config_id);
    }
}
