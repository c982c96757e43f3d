/*
 * JPA entity holding one row per EC system and configuration. The composite key comes from the
 * IdClass, whose field names and types must match the two @Id fields. The aggregation state is
 * kept as a byte array in a LOB column.
 */
package com.ec.frmw.is.engine.process.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The aggregation state of a configuration (the serialized open periods), kept between DTOs.
 */
@Entity
@Table(name = "TRANS_TAG_AGGREGATION")
@IdClass(TransTagAggregationPK.class)
public class TransTagAggregationEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "SYSTEM_ID")
    private String system_id;

    @Id
    @Column(name = "CONFIG_ID")
    private String config_id;

    /**
     * The array is stored and returned as the same object, not a copy.
     */
    @Lob
    @Column(name = "AGG_FILE")
    private byte[] agg_file;

    public TransTagAggregationEntity() {
    }

    public void setSystem_id(String system_id) {
        this.system_id = system_id;
    }

    public void setConfig_id(String config_id) {
        this.config_id = config_id;
    }

    public byte[] getAgg_file() {
        return agg_file;
    }

    public void setAgg_file(byte[] agg_file) {
        this.agg_file = agg_file;
    }
}
