/*
 * Declares a composite of source tags: single I_SourceTag objects and whole nested groups can both
 * be added, and a list of I_SourceTag is read back.
 */
package com.ec.frmw.is.engine.model;

import java.util.List;

public interface I_SourceTagGroup {
    public void addSourceTag(I_SourceTag sourceTag);

    public void addSourceTagGroup(I_SourceTagGroup sourceTagGroup);

    public List<I_SourceTag> getSourceTags();
}
