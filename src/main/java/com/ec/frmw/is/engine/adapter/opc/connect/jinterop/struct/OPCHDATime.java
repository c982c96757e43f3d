/*
 * Holds one history time, either as a string or as a FILETIME-style count of 100 ns ticks split
 * into signed 32-bit high and low halves. setTimeInMillis turns milliseconds into the two halves,
 * adding the epoch offset when isDate is true, and getTimeInMillis reverses this, always
 * subtracting that offset. getStruct marshals the time as a flag, then either the string or four
 * false placeholders, then the low/high pair. getFileTimeStruct yields the low/high pair alone.
 * The static getEmptyStruct gives a type-only template for reading a time back.
 */
package com.ec.frmw.is.engine.adapter.opc.connect.jinterop.struct;

import java.math.BigDecimal;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIStruct;

public class OPCHDATime {

    private boolean useStringbasedTime = false;
    private String szTime = "";
    private int absHigh = 0;
    private int absLow = 0;

    public OPCHDATime(long currentTimeMillis) {
        setTimeInMillis(currentTimeMillis, true);
    }

    public OPCHDATime() {
    }

    public void setUseStringbasedTime(boolean useStringbasedTime) {
        this.useStringbasedTime = useStringbasedTime;
    }

    public void setSzTime(String szTime) {
        this.szTime = szTime;
    }

    public void setAbsHigh(int absHigh) {
        this.absHigh = absHigh;
    }

    public void setAbsLow(int absLow) {
        this.absLow = absLow;
    }

    public long getTimeInMillis() {
        long i = 0xFFFFffffl & ((long) absHigh);
        i = i << 32;
        // The double complement leaves i unchanged, so d1 is the high half already shifted into
        // place; both halves are masked so they count as unsigned.
        BigDecimal d1 = new BigDecimal(~(~0L ^ i));
        BigDecimal d2 = new BigDecimal(0xFFFFffffl & ((long) absLow));
        d1 = d1.add(d2);
        // Example: absHigh 27111902 and absLow -717324288 (unsigned 3577643008) give
        // 116444736000000000 ticks, then 11644473600000 after dividing by 10000 ticks per
        // millisecond, then 0 after the offset; longValue drops any fraction left from ticks below
        // one millisecond.
        d1 = d1.divide(new BigDecimal(10000L));
        d1 = d1.subtract(new BigDecimal(11644473600000l));
        return d1.longValue();
    }

    public void setTimeInMillis(long timeMillis, boolean isDate) {
        BigDecimal d = new BigDecimal(timeMillis);
        //because, this is about filetime
        if (isDate) {
            d = d.add(new BigDecimal(11644473600000l));
        }
        //multiply for 100ns
        d = d.multiply(new BigDecimal(10000));

        // The tick count is split at 2^32: the quotient becomes the high half and the masked
        // remainder the low half, which turns negative as an int once it passes Integer.MAX_VALUE,
        // as in the example above.
        absHigh = (int) (d.longValue() / 4294967296l);
        absLow = (int) (d.longValue() & (0xFFFFffffl));
    }

    public JIStruct getStruct() throws JIException {
        JIStruct struct = new JIStruct();
        //bString
        struct.addMember(useStringbasedTime);
        if (useStringbasedTime) {
            struct.addMember(new JIString(szTime, 4));
        } else {
            struct.addMember(false);
            struct.addMember(false);
            struct.addMember(false);
            struct.addMember(false);
        }

        // Zeroing here changes the object itself, so a later getTimeInMillis or getFileTimeStruct
        // sees zero halves instead of the earlier time.
        if (useStringbasedTime) {
            //so its filetime based just for empty
            absHigh = 0;
            absLow = 0;
        }
        struct.addMember(getFileTimeStruct());
        return struct;
    }

    public JIStruct getFileTimeStruct() throws JIException {
        JIStruct fileTime = new JIStruct();
        //low
        fileTime.addMember(new Integer(absLow));
        //high
        fileTime.addMember(new Integer(absHigh));
        return fileTime;
    }

    public static JIStruct getEmptyStruct() throws JIException {
        JIStruct struct = new JIStruct();
        struct.addMember( Integer.class); //conversion
        struct.addMember( Boolean.class); //BstringTime

        //all 4 char
        struct.addMember( Boolean.class);
        struct.addMember( Boolean.class);
        struct.addMember( Boolean.class);
        struct.addMember( Boolean.class);

        //fileTime
        struct.addMember(getEmptyFileTimeStruct());
        return struct;
    }

    private static JIStruct getEmptyFileTimeStruct() throws JIException {
        JIStruct fileTime = new JIStruct();
        //low
        fileTime.addMember( Integer.class);
        //high
        fileTime.addMember( Integer.class);
        return fileTime;
    }
}
