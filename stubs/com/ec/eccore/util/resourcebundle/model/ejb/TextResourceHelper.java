// Stand-in for the platform's text helper: line breaks taken out of text for the log, and the
// check that a name is a plain SQL name ([schema.][package.]name).
package com.ec.eccore.util.resourcebundle.model.ejb;

public class TextResourceHelper {

    private static final String NAME = "[A-Za-z][A-Za-z0-9_$#]*";

    public static String removeCRLF(String text) {
        return text == null ? null : text.replace("\r", "").replace("\n", "");
    }

    public static boolean isValidSqlFunctionName(String name) {
        return name != null && name.matches(NAME + "(\\." + NAME + "){0,2}");
    }

    public static boolean isValidSqlObjectName(String name) {
        return isValidSqlFunctionName(name);
    }
}
