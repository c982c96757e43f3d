// Stand-in for the platform's collection of the errors and warnings of a run; a list is null
// until something is added to it, as its callers check.
package com.ec.eccore.controller.event;

import java.util.ArrayList;
import java.util.List;

public class ErrorObject {

    private List<String> errors;
    private List<String> warnings;

    public void addError(String error) {
        addErrors(java.util.Collections.singletonList(error));
    }

    public void addErrors(List<String> more) {
        if (errors == null) {
            errors = new ArrayList<String>();
        }
        errors.addAll(more);
    }

    public void addWarning(String warning) {
        if (warnings == null) {
            warnings = new ArrayList<String>();
        }
        warnings.add(warning);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
