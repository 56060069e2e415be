package org.dranovex.model.dmn;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * DMNModelEntityResolver
 *
 * The DMN schema is not shipped, so every entity, "DMN.xsd" included, resolves to null: the parser
 * falls back to its default resolution and DMN files are decoded without schema validation.
 */
public class DMNModelEntityResolver implements EntityResolver {

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Under the SAX contract, returning null makes the parser open the system identifier
        // itself.
        return null;
    }
}
