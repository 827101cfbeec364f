package com.lanrodex.flowsheet.model.type;

import com.lanrodex.ovid.domain.ov.OvidDomainException;

/**
 * This serialization interface is used for types that need custom serialization.
 *
 */
public interface IsACustomSerializationVisitor {
       /**
        * One method per direction. Deserialization receives both the target to fill and the
        * serialized text to read.
        */
       public void visitSerializer(IsACustomSerializationTarget customSerializationTarget)throws OvidDomainException;
       public void visitDeserializer(IsACustomSerializationTarget customSerializationTarget,String serializedValue)throws OvidDomainException;
}
