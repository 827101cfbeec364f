package com.lanrodex.flowsheet.store.mock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves the mock store's objects to files with Java serialization and loads them back. A relative
 * file name is taken from the working directory.
 */
public final class MockSerializer {

    private MockSerializer() {
    }

    /**
     * Writes the object, replacing the file.
     */
    public static void save(Object object, String fileName) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }

    /**
     * Reads the object written by save.
     * @throws IOException when the file is missing or unreadable
     * @throws ClassNotFoundException when the file holds a class not on the class path
     */
    public static Object load(String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
