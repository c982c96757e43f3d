/*
 * A job action target that does no work of its own: processData yields no DTOs, hasFinished is
 * always true and the processed count is 0. Its status code and status text come from the
 * STATUS_CODE configuration parameter, so a test can choose the status a job action reports. Its
 * input format is staging output unless FORMAT is "other".
 */
package testsupport;

import com.ec.ecdm.is.advancedexcel.staging.model.StagingOutputBodyFormat;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.DTOBodyFormat;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTOBodyFormat;
import com.ec.frmw.is.dc.core.job.JobActionTarget;
import com.ec.frmw.is.dc.core.monitor.JobActionStatusLogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/** A target that reports the STATUS_CODE it is given and takes staging output (or FORMAT=other). */
public class StatusTarget extends JobActionTarget implements JobActionStatusLogger {

    public StatusTarget(Map<String, Object> configParameters) {
        super(configParameters);
    }

    public Iterator<DTO> processData(DTO inputDTO) {
        return Collections.<DTO>emptyList().iterator();
    }

    public DTOBodyFormat getInputFormat() {
        // Each call returns a new format object, and any FORMAT value other than "other" (or none
        // at all) selects staging output.
        return "other".equals(configParameters.get("FORMAT")) ? new DefaultDTOBodyFormat() : new StagingOutputBodyFormat();
    }

    public DTOBodyFormat getOutputFormat() {
        return null;
    }

    public boolean isValid() {
        return true;
    }

    public String getName() {
        return "status target";
    }

    public void initializeJobAction() {
    }

    public void finalizeJobAction() {
    }

    public int getJobActionStatusCode() {
        // Throws NumberFormatException when STATUS_CODE is missing or not an integer, and
        // ClassCastException when it is not a String.
        return Integer.parseInt((String) configParameters.get("STATUS_CODE"));
    }

    public String getStatusInformation() {
        return "status " + configParameters.get("STATUS_CODE");
    }

    public int getNumberOfObjectsProcessed() {
        return 0;
    }

    public boolean hasFinished() {
        return true;
    }
}
