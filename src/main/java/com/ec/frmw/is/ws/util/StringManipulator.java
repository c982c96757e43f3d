package com.ec.frmw.is.ws.util;

import java.util.StringTokenizer;

/**
 * This class provides string helpers for the code generation.<BR>
 * It converts meta data names into Java names.
 *
 */
public class StringManipulator
{

    /** 
     * This method retrieves a Stringm transforms the first letter to a uppercase-letter.
     * 
     * @param inString is the string we want to manipulate.
     * 
     * @return the new translated String.
     */
    public static String firstLetterToUpper(String inString)
    {
        // Only the first character changes: fooBar gives FooBar. An empty string throws
        // StringIndexOutOfBoundsException.
        String first = inString.substring(0,1);
        String second = inString.substring(1,inString.length());
        inString = first.toUpperCase() + second;
        return inString;
    }

    /** 
     * This method generates a java variable name out of a string (its transforms 'Java_attribut_Name' to 'javaAttributName').
     * 
     * @param attribute is the string we want to manipulate.
     * 
     * @return the new String in CamelCase.
     */
    public static String toJavaVariable(String attribute)
    {
        attribute = attribute.trim();
        // Java keywords are replaced only as a whole name, after trimming and ignoring case, so
        // CLASS gives classVariable while CLASS_ID is unaffected.
        if ("class".equalsIgnoreCase(attribute))
            return "classVariable";
        if ("new".equalsIgnoreCase(attribute))
            return "newVariable";
        if ("do".equalsIgnoreCase(attribute))
            return "doVariable";
        //JAVA_ATTRIBUTE_NAME to javaAttributeName        
        StringTokenizer st = new StringTokenizer(attribute, "_");
        String result = "";
        boolean firstPart = true;
        while (st.hasMoreTokens())
        {
            String part = st.nextToken();
            if (firstPart)
            {
                // The first part is fully lowercased, so a name without underscores such as
                // myValue becomes myvalue.
                part = part.toLowerCase();
                firstPart = false;
            }
            else
            {
                if (part.length() > 1)
                {
                    String first = part.substring(0, 1);
                    String second = part.substring(1, part.length());
                    part = first.toUpperCase() + second.toLowerCase();
                }
                else
                    part = part.toUpperCase();
                
            }
            result += part;
        }
        return result;
    }
 

}
