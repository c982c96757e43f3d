// Stand-in for the platform's input checks: a day and time in ISO form (yyyy-MM-ddTHH:mm:ss).
package com.ec.eccore.util.security.validation;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TextValidator {

    public static boolean isValidDayTime(String text) {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setLenient(false);
        try {
            format.parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
