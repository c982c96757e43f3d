/*
 * Lays out a date and time in a 32-byte native block for JNative calls: month at offset 0, year at
 * 4, day at 8, hour at 12, minute at 16, tzinfo at 20, and seconds as a double at 24. The Calendar
 * constructor fills the block, getTimestamp reads it back, and cleanUp must be called to free it.
 */
package com.ec.frmw.is.ext.pi;

import com.ec.frmw.is.core.util.JNativeHelper;

import java.util.Calendar;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class PiTimeStamp {

	private static final int INT_SIZE = 4;

	private static final int DOUBLE_SIZE = 8;

	Pointer pointer = null;
	
	/**
	 * Allocates a block without filling any field.
	 */
	protected PiTimeStamp() throws NativeException{
		createPointer();
	}
	
	public PiTimeStamp(Calendar timeStamp) throws NativeException{
		createPointer();
		setDay(timeStamp.get(Calendar.DAY_OF_MONTH));
		setHour(timeStamp.get(Calendar.HOUR_OF_DAY));
		setMinute(timeStamp.get(Calendar.MINUTE));
		// Calendar months start at 0, so a Calendar.MONTH of 2 is stored as 3; getTimestamp
		// subtracts 1 again.
		setMonth(timeStamp.get(Calendar.MONTH) + 1);
		setSecond(timeStamp.get(Calendar.SECOND));
		setTzinfo(0);
		setYear(timeStamp.get(Calendar.YEAR));
	}

	public Pointer createPointer() throws NativeException{
		pointer = new Pointer(
				MemoryBlockFactory.createMemoryBlock(getSizeOf()));
		return pointer;
	}
	
	public void cleanUp(){
		JNativeHelper.cleanUp(pointer);
	}
	
	public Pointer getPointer(){
		return pointer;
	}
	
	public int getSizeOf(){
		// Six 4-byte ints plus one 8-byte double give 6*4 + 8 = 32 bytes.
		return INT_SIZE*6 + DOUBLE_SIZE;
	}
	
	public int getDay() throws NativeException{
		return pointer.getAsInt(8);
	}
	
	public void setDay(int day) throws NativeException{
		pointer.setIntAt(8, day);
	}
	
	public int getHour() throws NativeException{
		return pointer.getAsInt(12);
	}
	
	public void setHour(int hour) throws NativeException{
		pointer.setIntAt(12, hour);
	}
	
	public int getMinute() throws NativeException{
		return pointer.getAsInt(16);
	}
	
	public void setMinute(int minute) throws NativeException{
		pointer.setIntAt(16, minute);
	}
	
	public int getMonth() throws NativeException{
		return pointer.getAsInt(0);
	}
	
	public void setMonth(int month) throws NativeException{
		pointer.setIntAt(0, month);
	}
	
	public double getSecond() throws NativeException{
		return Double.longBitsToDouble(pointer.getAsLong(24));
	}

	public void setSecond(double second) throws NativeException{
		pointer.setLongAt(24, Double.doubleToLongBits(second));
	}

	public int getTzinfo() throws NativeException{
		return pointer.getAsInt(20);
	}
	
	public void setTzinfo(int tzinfo) throws NativeException{
		pointer.setIntAt(20, 0);
	}
	
	public int getYear() throws NativeException{
		return pointer.getAsInt(4);
	}
	
	public void setYear(int year) throws NativeException{
		pointer.setIntAt(4, year);
	}
	
	/**
	 * Builds a Calendar in the default time zone with milliseconds cleared; seconds are truncated,
	 * so 9.75 becomes 9.
	 */
	public Calendar getTimestamp() throws NativeException{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(getYear(), 
				getMonth()-1, 
				getDay(), 
				getHour(), 
				getMinute(), 
				(int)getSecond());
		return c;
	}
	
}
