/*
 * Wraps one remote history-server COM object and issues its calls by operation number through
 * j-Interop's JICallBuilder, returning the raw out-parameter arrays to the caller. Each call
 * method builds a fresh JICallBuilder, sets the opnum, declares in- and out-parameters in wire
 * order and then calls the server. Several of them, on failure, return any results the builder
 * still holds and otherwise wrap the error in ECOPCException. getAvailableTags chains calls:
 * callCreateBrowse yields a browser object, a call on that browser yields an enumerator, and the
 * enumerator is read in chunks until a call fails. isServerAvailable reduces a status call to a
 * boolean.
 */
package com.ec.frmw.is.engine.adapter.opc.connect.jinterop.wrappers;

import com.ec.frmw.is.engine.adapter.opc.connect.ECOPCException;
import com.ec.frmw.is.engine.adapter.opc.connect.I_OPCHDACallableHolder;
import com.ec.frmw.is.engine.adapter.opc.connect.InvalidHandleException;
import com.ec.frmw.is.engine.adapter.opc.connect.jinterop.JInteropResultDump;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICallBuilder;
import org.jinterop.dcom.core.JIPointer;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIStruct;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;

public class OPCHDAServerWrapper {

    private final Logger log = Logger.getLogger(OPCHDAServerWrapper.class);
    /**
     * Number of strings requested from the enumerator on each call in getAvailableTags.
     */
    private static final int ENUMCHUNKS_SZ = 10;
    private IJIComObject hdaServerHandle;
    /**
     * Used to log the contents of returned result arrays.
     */
    private JInteropResultDump jInteropResultDump = new JInteropResultDump();

    /**
     * CTOR
     *
     * @param comInterface
     */
    public OPCHDAServerWrapper(IJIComObject comInterface) {
        this.hdaServerHandle = comInterface;
    }

    /**
     * Opnum 0 has no in-parameters; the returned array holds the out-parameters in the order
     * declared: an int, a pointer to an int array, two pointers to string arrays and a pointer to
     * a short array.
     */
    public Object[] callGetItemAttributes() throws ECOPCException {
        JICallBuilder callObject = new JICallBuilder(true);
        callObject.reInit();
        //opn num
        callObject.setOpnum(0);
        //
        callObject.addOutParamAsType(Integer.class, 0);
        //itemattr
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);
        //2x LPwstr pointers
        callObject.addOutParamAsObject(new JIPointer(new JIArray(new JIString(1), null, 1, true)), 0);
        callObject.addOutParamAsObject(new JIPointer(new JIArray(new JIString(1), null, 1, true)), 0);
        //WRType
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Short.class, null, 1, true)), 0);
        try {
            Object[] o = hdaServerHandle.call(callObject);
            log.info("Got result from dcom GetItemAttributes=" + callObject.getHRESULT());
            jInteropResultDump.dumpResult(o);
            return o;
        } catch (JIException e) {
            // The builder may still hold decoded out-parameters after a failed call; if it does,
            // they are returned with the same layout as on success, so the caller must check the
            // contents itself.
            Object[] o = callObject.getResultsInCaseOfException();
            if (o != null) {
                // return the partial results instead of failing
                log.info("Got exception from dcom GetItemAttributes, but returning objects inside response HRES=" +callObject.getHRESULT());
                return o;
            }
            throw new ECOPCException(e);
        }
    }

    /**
     * Same pattern as callGetItemAttributes with opnum 1 and three array pointers after the
     * leading int; the strings are built with flag 4 instead of 1.
     */
    public Object[] callGetAggregates() throws ECOPCException {
        JICallBuilder callObject = new JICallBuilder(true);
        callObject.reInit();
        //opn num
        callObject.setOpnum(1);
        //
        callObject.addOutParamAsType(Integer.class, 0);

        //array of DWORDs itemattr
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);
        //2x LPwstr pointers
        callObject.addOutParamAsObject(new JIPointer(new JIArray(new JIString(4), null, 1, true)), 0);
        callObject.addOutParamAsObject(new JIPointer(new JIArray(new JIString(4), null, 1, true)), 0);
        try {
            Object[] o = hdaServerHandle.call(callObject);
            log.info("Got result from dcom GetItemAggregates=" + callObject.getHRESULT());
            jInteropResultDump.dumpResult(o);
            return o;
        } catch (JIException e) {
            Object[] o = callObject.getResultsInCaseOfException();
            if (o != null) {
                // return the partial results instead of failing
                log.info("Got exception from dcom GetItemAggregates, but returning objects inside response HRES=" +callObject.getHRESULT());
                return o;
            }
            throw new ECOPCException(e);
        }
    }

    /**
     * Sends exactly one filter, so each of the three in-arrays (holding 13, holding 1, and holding
     * the filter text as a VARIANT) must have one element to match the count of 1. The first
     * out-parameter is narrowed to a usable COM object. Any Exception from the call is caught, but
     * a JIException thrown by narrowObject inside the catch escapes as declared.
     */
    public IJIComObject callCreateBrowse(String tagFilter) throws ECOPCException, JIException {
        JICallBuilder callObject = new JICallBuilder(true);
        callObject.reInit();
        //opn num
        callObject.setOpnum(6);
        //number of filters
        callObject.addInParamAsInt(1, 0);
        //conditions
        callObject.addInParamAsArray(new JIArray(new Integer[]{13} , true), 0);
        //bNever
        callObject.addInParamAsArray(new JIArray(new Integer[]{1} , true), 0);
        //simple1
        callObject.addInParamAsArray(new JIArray(new JIVariant[]{new JIVariant(tagFilter)}, true), 0);
        //IUnknown Out
        callObject.addOutParamAsType(IJIComObject.class, 0);
        //errors array
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);
        try {
            Object[] o = hdaServerHandle.call(callObject);
            log.info("Got result from dcom CreateBrowse=" + callObject.getHRESULT());
            return JIObjectFactory.narrowObject((IJIComObject) o[0]);
        } catch (Exception e) {
            Object[] o = callObject.getResultsInCaseOfException();
            if (o != null) {
                log.info("Got exception from dcom CreateBrowse, but returning objects inside response HRES=" +callObject.getHRESULT());
                return JIObjectFactory.narrowObject((IJIComObject) o[0]);
            }
            throw new ECOPCException(e);
        }
    }

    /**
     * Client handles are numbered from lastClientHandle upward in list order; the increment is
     * local, so the caller must advance its own counter by itemIds.size() before the next call.
     * Any JIException becomes InvalidHandleException, with no partial results.
     */
    public Object[] callGetItemHandles(List<String> itemIds, int lastClientHandle) throws ECOPCException {
        JICallBuilder callObject = new JICallBuilder(true);
        callObject.reInit();
        //opn num
        callObject.setOpnum(3);
        //num items
        int length = itemIds.size();
        callObject.addInParamAsInt(length, 0);
        JIString[] tagsA = new JIString[length];
        Integer[] myIds = new Integer[length];
        int i = 0;
        for (String tag : itemIds) {
            tagsA[i] = new JIString(tag, 4);
            // Example: itemIds ["a", "b", "c"] with lastClientHandle 100 send client handles 100,
            // 101 and 102.
            myIds[i] = lastClientHandle++;
            i++;
        }
        callObject.addInParamAsArray(new JIArray(tagsA, true), 0);

        //myhandles array
        callObject.addInParamAsArray(new JIArray(myIds, true), 0);

        //*pphServer
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);
        //*pError
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);

        try {
            Object[] o = hdaServerHandle.call(callObject);
            log.info("Got result from dcom GetItemHandles=" + callObject.getHRESULT());
            // o[0] and o[1] are pointers to the server-handle and error arrays, each with one
            // entry per requested item, in request order.
            return o;
        } catch (JIException e) {
            throw new InvalidHandleException(e);
        }
    }

    /**
     * Calls GetItemHandles with a fixed set of tags and the client
     * handles 1002, 1003 and 1004.
     *
     * @return result of call (Object[])
     * @throws ECOPCException
     */
    public Object[] callGetItemHandlesHardCoded() throws ECOPCException {
        JICallBuilder callObject = new JICallBuilder(true);
        callObject.reInit();
        //opn num
        callObject.setOpnum(3);
        //num items
        callObject.addInParamAsInt(3, 0);
        String tag = "Random.Int1";
        StringBuffer b = new StringBuffer();
        b.append(tag);
        b.append('\0');
        // The first entry is the tag with a NUL character appended, the second the plain tag and
        // the third a different tag, so two entries differ only by the trailing NUL.
        JIArray tagsInput = new JIArray(new JIString[]{new JIString(b.toString(), 4), new JIString(tag, 4), new JIString("Random.Boolean", 4)}, true);
        callObject.addInParamAsArray(tagsInput, 0);
        JIArray myIdsInput = new JIArray(new Integer[]{1002, 1003, 1004} , true);
        callObject.addInParamAsArray(myIdsInput, 0);
        //*pphServer
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);
        //*pError
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);
        try {
            Object[] o = hdaServerHandle.call(callObject);
            log.info("Got result from dcom GetItemHandles=" + callObject.getHRESULT());
            return o;
        } catch (Exception e) {
            Object[] o = callObject.getResultsInCaseOfException();
            if (o != null) {
                // return the partial results instead of failing
                log.info("Got exception from dcom GetItemHandles, but returning objects inside response HRES=" +callObject.getHRESULT());
                return o;
            }
            throw new ECOPCException(e);
        }
    }

    /**
     * To call ReleaseItems
     *
     * @param serverItems
     */
    public boolean releaseItems(Integer[] serverItems) {
        JICallBuilder callObject = new JICallBuilder(true);
        callObject.reInit();
        //opn num
        callObject.setOpnum(4);
        //num items
        callObject.addInParamAsInt(serverItems.length, 0);
        callObject.addInParamAsArray(new JIArray(serverItems, true), 0);
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);
        try {
            Object[] res = hdaServerHandle.call(callObject);
            jInteropResultDump.dumpResult(res);
            return true;
        } catch (JIException e) {
            log.error("Error releasing objects, nothing to do returning false");
        }
        return false;
    }

    public Object[] callValidateItemIDS(List<String> tagIds) throws ECOPCException {
        JICallBuilder callObject = new JICallBuilder(true);
        callObject.reInit();
        //opn num
        callObject.setOpnum(5);
        //num items
        int length = tagIds.size();
        callObject.addInParamAsInt(length, 0);
        //IDS and blob
        JIString[] tagsA = new JIString[length];
        int i = 0;
        for (String tag : tagIds) {
            // Postfix increment fills tagsA in list order, so entry i of the returned error array
            // belongs to tagIds element i.
            tagsA[i++] = new JIString(tag, 4);
        }
        JIArray tagsInput = new JIArray(tagsA, true);
        callObject.addInParamAsArray(tagsInput, 0);
        //error array for items
        callObject.addOutParamAsObject(new JIPointer(new JIArray(Integer.class, null, 1, true)), 0);
        try {
            Object[] o = hdaServerHandle.call(callObject);
            log.info("Got result from dcom callValidateItemIDS=" + callObject.getHRESULT());
            return o;
        } catch (Exception e) {
            Object[] o = callObject.getResultsInCaseOfException();
            if (o != null) {
                // return the partial results instead of failing
                log.info("Got exception from dcom callValidateItemIDS, but returning objects inside response HRES=" +callObject.getHRESULT());
                return o;
            }
            throw new ECOPCException(e);
        }
    }

    /**
     * Invokes GetStatus on the Adapter
     * @return boolean true if server is available
     */
    public boolean isServerAvailable() {
        JICallBuilder callObject = new JICallBuilder(true);
        callObject.reInit();
        //opn num
        callObject.setOpnum(2);
        try {
            callObject.addOutParamAsType(Short.class, 0);
            // FILETIME
            callObject.addOutParamAsObject(new JIPointer(this.getEmptyFiletimeStruct()), 0);
            callObject.addOutParamAsObject(new JIPointer(this.getEmptyFiletimeStruct()), 0);
            //short
            callObject.addOutParamAsType(Short.class, 0);
            callObject.addOutParamAsType(Short.class, 0);
            callObject.addOutParamAsType(Short.class, 0);
            callObject.addOutParamAsType(Integer.class, 0);
            //fixstring
            callObject.addOutParamAsObject(new JIPointer(new JIString(4)), 0);
            //fixstirng
            callObject.addOutParamAsObject(new JIPointer(new JIString(4)), 0);
            //besides the HRESULT, the returned server state has to be 1
            Object[] result = hdaServerHandle.call(callObject);
            jInteropResultDump.dumpResult(result);
            boolean statusUP = (short)result[0]==1;
            if (!statusUP) {
                log.warn("The opc server returned status"+result[0]+", please skip this call by setting attribute SKIP_STATUS_REQUEST in adapter if everything should be in order.");
            }
            // The warning is logged whenever the state differs from 1, but the result also needs
            // an HRESULT of 0.
            return callObject.getHRESULT() == 0 && statusUP;
        } catch (JIException je) {
            log.error("error getting status", je);
            return false;
        }
    }

    /**
     * Type-only template for one FILETIME, low then high; each out-parameter gets its own
     * instance.
     */
    private JIStruct getEmptyFiletimeStruct() throws JIException {
        JIStruct fileTime = new JIStruct();
        fileTime.addMember( Integer.class);
        fileTime.addMember( Integer.class);
        return fileTime;
    }

    /**
     * The local hdaServerHandle shadows the field and holds the browser from callCreateBrowse, so
     * every call below goes to that browser or its enumerator, not to the server. Errors from
     * creating the browser are wrapped in ECOPCException.
     */
    public List<String> getAvailableTags(String filter, I_OPCHDACallableHolder comServerObject) throws ECOPCException {
        List<String> tags = new ArrayList<String>();
        IJIComObject hdaServerHandle = null;
        try {
            hdaServerHandle = callCreateBrowse(filter);
        } catch (JIException e) {
            throw new ECOPCException(e);
        }
        JICallBuilder callObject = new JICallBuilder(true);
        try {
            callObject.reInit();
            //opn num
            callObject.setOpnum(0);

            //direction
            callObject.addInParamAsInt(3, 0);
            //enum pointer
            callObject.addOutParamAsType(IJIComObject.class, 0);
            Object[] call = hdaServerHandle.call(callObject);
            jInteropResultDump.dumpResult(call);
            IJIComObject ji = (IJIComObject) call[0];
            IJIComObject enumHandle = JIObjectFactory.narrowObject(ji);
            // One builder is reused for every chunk; reInit clears the previous chunk's parameters
            // before they are declared again.
            JICallBuilder enumCallObject = new JICallBuilder(true);
            boolean dataRemaining = true;
            boolean receivedResponse = false;
            // The loop stops when a call throws, either with a final partial chunk or after at
            // least one good chunk. A short or empty chunk without an error does not end it.
            while (dataRemaining) {
                try {
                    enumCallObject.reInit();
                    //opn num
                    enumCallObject.setOpnum(0);
                    //fetchfirst
                    enumCallObject.addInParamAsInt(ENUMCHUNKS_SZ, 0);
                    //Array delivered
                    enumCallObject.addOutParamAsObject(new JIArray(new JIPointer(new JIString(4)), null, 1, true, true), 0);
                    //length
                    enumCallObject.addOutParamAsType(Integer.class, 0);
                    Object[] call2 = enumHandle.call(enumCallObject);
                    // Only the string array is read; the returned length in call2[1] is ignored,
                    // and every pointer in the array is taken as a string. Tags keep the server's
                    // order, and duplicates are kept.
                    JIPointer[] pointers = (JIPointer[])((JIArray)call2[0]).getArrayInstance();
                    for (JIPointer pointer : pointers) {
                        tags.add(((JIString) pointer.getReferent()).getString());
                    }
                    receivedResponse = true;
                } catch (JIException e) {
                    //an error carrying a final chunk or after at least one received chunk ends the enumeration, otherwise an error on the first chunk fails
                    Object[] partial = enumCallObject.getResultsInCaseOfException();
                    if (partial != null && partial[0] instanceof JIArray) {
                        JIPointer[] pointers = (JIPointer[])((JIArray)partial[0]).getArrayInstance();
                        for (JIPointer pointer : pointers) {
                            tags.add(((JIString) pointer.getReferent()).getString());
                        }
                        dataRemaining = false;
                    } else if (receivedResponse) {
                        dataRemaining = false;
                    } else {
                        throw new ECOPCException(e);
                    }
                }
            }
            return tags;
        } catch (JIException e) {
            // callObject is the builder of the enumerator-creating call, so the results dumped
            // here come from that call, not from a chunk call.
            Object[] o = callObject.getResultsInCaseOfException();
            if (o != null) {
                log.error("getAvailableTags threw exception but delivered result enable debug to see result dump, HRES=" + callObject.getHRESULT() + "=====");
                jInteropResultDump.dumpResult(o);
            }
            throw new ECOPCException(e);
        }
    }
}
