/*
 * Lets a type hand itself to a serialization visitor: once to serialize, and once with a string to
 * deserialize.
 */
package com.lanrodex.flowsheet.model.type;

import com.lanrodex.ovid.domain.ov.OvidDomainException;

public interface IsACustomSerializationTarget {
       public void acceptSerializer(IsACustomSerializationVisitor visitor) throws OvidDomainException;
       public void acceptDeserializer(IsACustomSerializationVisitor visitor,String serializedValue) throws OvidDomainException;
}
