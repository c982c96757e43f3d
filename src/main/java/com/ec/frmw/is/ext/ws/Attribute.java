/*
 * Describes one class attribute and translates its type name into an XML Schema type name through
 * a lookup table that is built once when the class loads.
 */
package com.ec.frmw.is.ext.ws;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Attribute")
public class Attribute extends NameType
{	
	private static final String BOOLEAN = "BOOLEAN";

	private static Map<String, String> XStypeMap;	
	/**
	 * A new type must be added at the same index in xstypes, or the pairs built by makeTypeMapping
	 * shift.
	 */
	private static String[] ectypes = {"STRING", "BOOLEAN", "INTEGER", "NUMBER", "DATE"};
	/**
	 * Index-aligned with ectypes. For example, NUMBER maps to xs:decimal.
	 */
	private static String[] xstypes = {"xs:string", "xs:boolean", "xs:integer", "xs:decimal", "xs:dateTime"};

	static {
		// Runs after ectypes and xstypes are assigned, because static initialisers execute in
		// textual order.
		makeTypeMapping();
	}
	
	
	public Attribute()
	{
	}
	
	@Override
	public String toString()
	{
		return "ATTRIBUTE<"+name+":"+type+">";
	}
	
	private static void makeTypeMapping()
	{
		XStypeMap = new HashMap<String, String>();
		for (int i=0; i<ectypes.length; i++) {
			XStypeMap.put(ectypes[i], xstypes[i]);	
		}
	}
	
	public String getXSType()
	{
		String xst = XStypeMap.get(type);
		if (xst==null) {
			// An unmapped type such as TEXT yields the string "UNKNOWN EC TYPE: TEXT" as the
			// result rather than null.
			xst = "UNKNOWN EC TYPE: "+type;
			System.err.println(xst);
		}
		return xst;
	}
	
	public boolean isNilType() {
		return isBoolean() || type.equals("DATE");
	}
	public boolean isBoolean()
	{
		return type.equals(BOOLEAN);
	}
}
