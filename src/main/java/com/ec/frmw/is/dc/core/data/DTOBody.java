package com.ec.frmw.is.dc.core.data;

/**
 * Interface for DTO bodys, determines what methods a DTO body must
 * implement. One of the more important methods is getBodyAsString() which is
 * used extensively through out the move and store framework.
 * <p>
 * This interface is one of the core building blocks of the move and store
 * framework.
 * <p/>
 */
public interface DTOBody {

    /**
     * The maximum size of a String body
     */
    public static final int MAX_STRING_SIZE = 10000;

    /**
     * Get the body of the DTO as a String.
     * @return the body of the DTO as a string.
     */
    public String getBodyAsString();
}
