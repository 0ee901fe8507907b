/*
 * Converts objects to and from Java serialization bytes, turning failures into a null result.
 */
package com.obdaren.mopar.ownersapp.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ObjectSerializer {
    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = null;
        try {
            ObjectOutput outstream = new ObjectOutputStream(out);
            outstream.writeObject(obj);
            outstream.close();
            bytes = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static Object deserialize(byte[] bytes) {
        Object obj = null;
        try {
            ObjectInputStream instream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            obj = instream.readObject();
            instream.close();
        } catch (ClassNotFoundException | IOException e) {
        }
        // Unknown classes and corrupt or truncated input end up here as null, with nothing logged.
        return obj;
    }
}
