package org.dranovex.model.bpmn.elements.core.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.util.XMLModelUtils;

/**
 * A root element &lt;interface name implementationRef&gt; with its operations. implementationRef
 * names the WSDL binding (or port type) that implements it.
 */
public class Interface extends BaseElement {

    private static final long serialVersionUID = -4725916419226616946L;

    public Interface(XMLElement parent) {
        super(parent, "interface");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "implementationRef"));
        add(new Operations(this));
    }

    public final Operations getOperations() {
        return (Operations) get("operations");
    }

    /**
     * The address of the service port whose binding is implementationRef, read from the imported
     * WSDL documents: the location of the port's address element. A binding whose type is
     * implementationRef (a port type) also qualifies. Names are compared by local part. "" when
     * no port matches.
     */
    public String getEndPointAddress() {
        // Only the local part is compared, so "tns:OrderBinding" becomes "OrderBinding". A binding
        // with that name in another namespace also matches.
        String implementationRef = BPMNModelUtils.getLocalPart(get("implementationRef").toValue());
        Definitions definitions = BPMNModelUtils.getDefinitions(this);
        // Without a definitions root there are no imported documents. An empty implementationRef
        // matches no port.
        if (definitions == null || implementationRef.isEmpty()) {
            return "";
        }
        for (Document document : definitions.getImportedDocuments()) {
            Element root = document.getDocumentElement();
            // Imported XSD or BPMN documents hold no services and are skipped.
            if (!Definitions.WSDL_NAMESPACE.equals(root.getNamespaceURI())) {
                continue;
            }
            // A fresh set for each document. implementationRef is taken as a binding name itself,
            // and every binding whose type names it as a port type is added.
            Set<String> bindings = new HashSet<>();
            bindings.add(implementationRef);
            for (Element binding : getChildElements(root, "binding")) {
                if (BPMNModelUtils.getLocalPart(binding.getAttribute("type")).equals(implementationRef)) {
                    bindings.add(binding.getAttribute("name"));
                }
            }
            for (Element service : getChildElements(root, "service")) {
                for (Element port : getChildElements(service, "port")) {
                    // Services and ports are checked in document order, and the first match wins.
                    if (bindings.contains(BPMNModelUtils.getLocalPart(port.getAttribute("binding")))) {
                        // The first address child in any namespace gives the location. A matching
                        // port without an address is passed over, and the search goes on.
                        for (Element address : getChildElements(port, "address")) {
                            return address.getAttribute("location");
                        }
                    }
                }
            }
        }
        return "";
    }

    private static List<Element> getChildElements(Node parent, String localName) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Matched by local name only, so prefixed elements such as wsdl:port are found
            // whatever their namespace. Only direct children are returned.
            if (n.getNodeType() == Node.ELEMENT_NODE && XMLModelUtils.getLocalName(n).equals(localName)) {
                list.add((Element) n);
            }
        }
        return list;
    }

}
