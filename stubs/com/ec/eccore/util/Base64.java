// Stand-in for the platform's object coder: a serialized object as Base64 text and back. It reads
// back the project's own classes and the JDK's only.
package com.ec.eccore.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Base64 {

    private static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter("com.ec.**;java.**;!*");

    public String encode(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public Object decode(String text) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            in.setObjectInputFilter(CLASSES);
            return in.readObject();
        }
    }
}
