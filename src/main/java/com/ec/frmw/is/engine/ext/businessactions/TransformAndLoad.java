/*
 * Runs one stored data transfer object through DataTransferAction and reports the outcome as a
 * UserEventResponse. execute loads the object named by the DTO_ID request parameter. It maps the
 * returned errors and warnings to status code 2, 1 or 0, with ERROR_LIST and WARNING_LIST
 * attributes, and turns configuration, system and illegal-state failures into a single-error
 * response with status 2. A second step then deletes the stored object, or marks it ERROR when
 * LEAVE_ERROR_DTO asks to keep it and the run ended with status 2. A failure in that step is
 * appended to the error list.
 */
package com.ec.frmw.is.engine.ext.businessactions;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.ErrorObject;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.frmw.is.engine.data.DTOStorageDAO;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_DataTransferObject;
import com.ec.frmw.is.engine.process.action.DataTransferAction;

import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TransformAndLoad extends AbstractBusinessAction {

  public Object execute(Connection conn) throws BusinessActionExecuteException {

    UserEventResponse userEventResponse = new UserEventResponse();
    DataTransferAction dta = new DataTransferAction();

    // Both parameters may be absent; a null LEAVE_ERROR_DTO counts as no, so the object is deleted
    // afterwards.
    String dtoId = this.userEvent.getParameter("DTO_ID");
    String leaveErrorDTO = this.userEvent.getParameter("LEAVE_ERROR_DTO");
    ECSessionContext.getSystemName(this.userEvent.getUserPrincipal().getName());
    I_DataTransferObject dto = null;
    try {
      this.log.info("Retrieving DTO with ID " + dtoId);
      dto = DTOStorageDAO.getDTO(conn, dtoId);
      this.log.info("DTO with " + dto.getSampleSize() + " samples retrieved.");
      // Problems found during processing come back in the ErrorObject rather than as exceptions,
      // and either list may be null.
      ErrorObject errorObject = dta.process(dto);
      List<String> errors = errorObject.getErrors();
      List<String> warnings = errorObject.getWarnings();

      int errorCount = 0;
      int warningCount = 0;
      // Status 2 means at least one error, 1 means warnings only, and 0 means neither; a null list
      // counts as empty. When both errors and warnings exist, both lists are attached.
      if (errors != null) {
        errorCount = errors.size();
        if (errors.size() > 0) {
          userEventResponse.setStatusCode(2);
          userEventResponse.setAttribute("ERROR_LIST", errors);
          if (warnings != null) {
            warningCount = warnings.size();
            if (warnings.size() > 0) {
              userEventResponse.setAttribute("WARNING_LIST", warnings);
            }
          }
        } else if (warnings != null) {
          warningCount = warnings.size();
          if (warnings.size() > 0) {
            userEventResponse.setStatusCode(1);
            userEventResponse.setAttribute("WARNING_LIST", warnings);
          } else {
            userEventResponse.setStatusCode(0);
          }
        } else {
          userEventResponse.setStatusCode(0);
        }
      } else if (warnings != null) {
        warningCount = warnings.size();
        if (warnings.size() > 0) {
          userEventResponse.setStatusCode(1);
          userEventResponse.setAttribute("WARNING_LIST", warnings);
        } else {
          userEventResponse.setStatusCode(0);
        }
      } else {
        userEventResponse.setStatusCode(0);
      }
      // For example, no errors and three warnings give status 1 and the text "finished with 0
      // errors and 3 warnings".
      userEventResponse.setText("DTO With ID " + dtoId + " finished with " + errorCount
          + " errors and " + warningCount + " warnings");
    } catch (ConfigurationException e) {
      this.log.error("ConfigurationException while running transform and load: ", e);
      // Each caught failure becomes exactly one error entry, and the cleanup step below still runs
      // afterwards.
      List<String> errors =
          Arrays.asList("ConfigurationException while running transform and load: "
              + e.getMessage());
      userEventResponse.setStatusCode(2);
      userEventResponse.setAttribute("ERROR_LIST", errors);
      userEventResponse.setText("DTO With ID " + dtoId + " finished with 1 errors.");

    } catch (SystemException e) {
      this.log.error("SystemException while running transform and load: ", e);
      List<String> errors =
          Arrays.asList("SystemException while running transform and load: " + e.getMessage());
      userEventResponse.setStatusCode(2);
      userEventResponse.setAttribute("ERROR_LIST", errors);
      userEventResponse.setText("DTO With ID " + dtoId + " finished with 1 errors.");
    } catch (IllegalStateException e) {
      this.log.error("IllegalStateException while running transform and load: ", e);
      List<String> errors =
          Arrays.asList("IllegalStateException while running transform and load: " + e.getMessage());
      userEventResponse.setStatusCode(2);
      userEventResponse.setAttribute("ERROR_LIST", errors);
      userEventResponse.setText("DTO With ID " + dtoId + " finished with 1 errors.");
    }

    // Remove DTO from db, or mark it as failed
    try {
      // Y, true or yes, in any case, keep a failed object; any other value, null included, deletes
      // the object whatever the outcome.
      if (!("Y".equalsIgnoreCase(leaveErrorDTO) || "true".equalsIgnoreCase(leaveErrorDTO)
          || "yes".equalsIgnoreCase(leaveErrorDTO))) {
        // A false result from the DAO is turned into an IllegalStateException so that it reaches
        // the handler below like any other failure.
        if (!DTOStorageDAO.removeDTO(conn, dtoId)) {
          throw new IllegalStateException("Did not manage to delete dto after processing it");
        }
      } else {
        // Even when keeping is requested, objects whose run ended with status 0 or 1 are still
        // deleted.
        if (userEventResponse.getStatusCode() != 2) {
          if (!DTOStorageDAO.removeDTO(conn, dtoId)) {
            throw new IllegalStateException("Did not manage to delete dto after processing it");
          }
        } else {
          if (!DTOStorageDAO.updateDTOStatus(conn, dtoId, "ERROR")) {
            throw new IllegalStateException("Did not manage to update status of Error dto to ERROR");
          }
        }
      }
    } catch (Exception e) {
      this.log.error("Exception while deleting dto or updating status: ", e);

      List<String> errors = null;
      // Only status 2 guarantees that an ERROR_LIST attribute was set, so any other status starts
      // a fresh list.
      if (userEventResponse.getStatusCode() == 2) {
        // Copy, since the stored list may be fixed-size
        errors = new LinkedList<String>((List<String>) userEventResponse.getAttribute("ERROR_LIST"));
      } else {
        errors = new LinkedList<String>();
      }

      errors.add("Exception while deleting dto or updating status: " + e.getMessage());
      userEventResponse.setStatusCode(2);
      userEventResponse.setAttribute("ERROR_LIST", errors);
      // For example, one processing error plus a failed status update reports "finished with 2
      // errors"; a WARNING_LIST set earlier is left unchanged.
      userEventResponse.setText("DTO With ID " + dtoId + " finished with " + errors.size()
          + " errors.");
    }
    return userEventResponse;
  }

}
