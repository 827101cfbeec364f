package com.lanrodex.ovid.common.uuid;

import java.util.UUID;

/**
 * Makes unique keys, such as session ids.
 */
public class KeyGenerator {

    /**
     * @return a new random (type 4) UUID in its 36-character text form
     */
    public String getUUID() {
        return UUID.randomUUID().toString();
    }
}
