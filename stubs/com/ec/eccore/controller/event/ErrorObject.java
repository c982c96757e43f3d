// Stand-in for the platform's collection of the errors and warnings of a run.
package com.ec.eccore.controller.event;

import java.util.ArrayList;
import java.util.List;

public class ErrorObject {

    private final List<String> errors = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();

    public void addError(String error) {
        errors.add(error);
    }

    public void addErrors(List<String> more) {
        errors.addAll(more);
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
