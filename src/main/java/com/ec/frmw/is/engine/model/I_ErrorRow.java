/*
 * Declares a serializable pairing of an I_Row with an Integer error code. It also has a flag for
 * appending the error row, which can be set but has no getter here.
 */
package com.ec.frmw.is.engine.model;

import java.io.Serializable;

public interface I_ErrorRow extends Serializable {
    public abstract void setErrorCode(Integer errorCode);

    public abstract Integer getErrorCode();

    public abstract void setRow(I_Row row);

    public abstract I_Row getRow();

    public void setAppendErrorRow(boolean appendErrorRow);
}
