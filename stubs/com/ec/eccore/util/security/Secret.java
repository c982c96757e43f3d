// Stand-in for the platform's secret store: an encrypted config value here is the stand-in's own
// encoding, plain Base64 of the UTF-8 text, and decode reverses it.
package com.ec.eccore.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

public class Secret {

    public static String decode(String encoded) throws GeneralSecurityException {
        try {
            return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encoded value", e);
        }
    }
}
