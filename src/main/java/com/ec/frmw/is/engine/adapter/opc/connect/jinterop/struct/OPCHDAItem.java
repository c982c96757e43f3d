/*
 * Collects the rows of one history item and marshals them into a j-Interop JIStruct for a DCOM
 * call. A row is a time, a quality and a value, kept in three parallel lists next to a client
 * handle and an aggregate. getStruct writes the two ints and the row count, followed by three
 * pointers to conformant arrays built from the lists. getEmptyStruct builds a template with the
 * same layout, holding member types only, so that a call can read such a struct back.
 */
package com.ec.frmw.is.engine.adapter.opc.connect.jinterop.struct;

import java.util.ArrayList;
import java.util.List;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIPointer;
import org.jinterop.dcom.core.JIStruct;
import org.jinterop.dcom.core.JIVariant;

public class OPCHDAItem {

    private int clientHandle;
    private int haAggregate;
    /**
     * Index i of fileTimes, quals and values together form one row; addValueRow is the only code
     * that appends, and it keeps the three lists in step.
     */
    private List<OPCHDATime> fileTimes = new ArrayList<OPCHDATime>();
    private List<Integer> quals = new ArrayList<Integer>();
    private List<JIVariant> values = new ArrayList<JIVariant>();

    public OPCHDAItem() {

    }

    public void setClientHandle(int clientHandle) {
        this.clientHandle = clientHandle;
    }

    public void setHaAggregate(int haAggregate) {
        this.haAggregate = haAggregate;
    }

    public void addValueRow(OPCHDATime time, int qual, JIVariant value) {
        fileTimes.add(time);
        quals.add(new Integer(qual));
        values.add(value);
    }

    public JIStruct getStruct() throws JIException {
        JIStruct struct = new JIStruct();
        struct.addMember(new Integer(clientHandle));
        struct.addMember(new Integer(haAggregate));
        int size = fileTimes.size();
        // The count written next is taken from fileTimes, so this check guarantees the count also
        // matches quals and values.
        if (size != quals.size() || size != values.size()) {
            throw new IllegalArgumentException("List should only be manipulated by addValueRow.");
        }
        struct.addMember(new Integer(size));

        JIStruct[] times = new JIStruct[size];
        int i = 0;
        for (OPCHDATime time : fileTimes) {
            times[i] = time.getFileTimeStruct();
            i++;
        }
        // Member order is fixed: client handle, aggregate, count, then pointers to the time,
        // quality and value arrays, the order getEmptyStruct mirrors; with no rows each array is
        // empty but is still sent behind its pointer.
        struct.addMember(new JIPointer(new JIArray(times, true)));
        struct.addMember(new JIPointer(new JIArray(quals.toArray(new Integer[size]), true)));
        struct.addMember(new JIPointer(new JIArray(values.toArray(new JIVariant[size]), true)));
        return struct;
    }

    public static JIStruct getEmptyStruct() throws JIException {
        JIStruct struct = new JIStruct();
        struct.addMember(Integer.class); // hClient
        struct.addMember(Integer.class); // haAggregate
        struct.addMember(Integer.class); // dwCount

        //array ofstruct
        JIStruct fileTime = new JIStruct(); //one dimensional
        fileTime.addMember(Integer.class);//low
        fileTime.addMember(Integer.class);//high
        struct.addMember(new JIPointer(new JIArray(fileTime, null, 1, true)));
        //qually integer
        struct.addMember(new JIPointer(new JIArray(Integer.class, null, 1, true)));
        //values union VARIANT
        struct.addMember(new JIPointer(new JIArray(JIVariant.class, null, 1, true)));
        return struct;
    }
}
