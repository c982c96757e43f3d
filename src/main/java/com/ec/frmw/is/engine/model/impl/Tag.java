package com.ec.frmw.is.engine.model.impl;

import com.ec.frmw.is.engine.model.I_Tag;

import java.util.Objects;

/**
 * A tag of a source, known by its id; two tags with the same id are the same tag.
 */
public class Tag implements I_Tag {

    private static final long serialVersionUID = 1L;

    private String tagId;

    public Tag() {
    }

    public Tag(String tagId) {
        this.tagId = tagId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof I_Tag && Objects.equals(tagId, ((I_Tag) o).getTagId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tagId);
    }

    @Override
    public String toString() {
        return tagId;
    }
}
