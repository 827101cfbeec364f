/*
 * Declares a serializable value type with no members of its own.
 */
package com.lanrodex.flowsheet.model.type;

import java.io.Serializable;

public class GlasgowChart extends SerializableValue implements Serializable {
}
