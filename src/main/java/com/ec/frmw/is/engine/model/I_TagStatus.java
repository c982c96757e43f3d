/*
 * Declares a per-tag outcome tracker in which errors and warnings are recorded with a message and
 * successes without one. Each kind can be read back as a Long count per I_Tag. Error and warning
 * messages can be read for every recorded tag, or only for a given list of tags.
 */
package com.ec.frmw.is.engine.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface I_TagStatus extends Serializable {
    //Used tag is always the metadata tag
    public void addError(I_Tag tag, String errorMessage);
    public void addWarning(I_Tag tag, String warningMessage);
    public void addSuccessful(I_Tag tag);
    public Map<I_Tag, Long> getErrorCount();
    public Map<I_Tag, Long> getWarningCount();
    public Map<I_Tag, String> getErrors();
    public Map<I_Tag, String> getWarnings();
    public Map<I_Tag, String> getErrors(List<I_Tag> tags);
    public Map<I_Tag, String> getWarnings(List<I_Tag> tags);
    public Map<I_Tag, Long> getSuccessfulCount();
}
