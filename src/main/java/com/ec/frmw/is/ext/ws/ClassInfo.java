package com.ec.frmw.is.ext.ws;

import javax.xml.bind.annotation.XmlType;

/**
 * A NameType subclass meant to contain ECClass Info
 */
@XmlType(name = "ClassInfo")
public class ClassInfo extends NameType
{
	/**
	 * Renders as CLASS<name:type> from the inherited fields.
	 */
	@Override
	public String toString()
	{
		return "CLASS<"+name+":"+type+">";
	}
}
