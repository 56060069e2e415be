package org.dranovex.model.bpmn.elements.core.infrastructure;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.BPMNError;
import org.dranovex.model.bpmn.elements.core.common.ItemDefinition;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.service.Interface;
import org.dranovex.model.bpmn.elements.core.service.Operation;
import org.dranovex.model.bpmn.elements.events.Escalation;
import org.dranovex.model.bpmn.elements.events.EventDefinition;
import org.dranovex.model.bpmn.elements.events.Signal;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.GlobalTask;
import org.dranovex.model.bpmn.elements.process.data.DataStore;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.model.xsd.XSDModelUtils;
import org.dranovex.model.xsd.elements.Schema;

/**
 * The root of a BPMN model. Besides its XML it holds the URI to prefix map of the file's xmlns
 * declarations (filled by BPMNModelUtils.decode) and the contents of the imported documents
 * (given by setImportedContents).
 */
public class Definitions extends XMLComplexElement {

    private static final long serialVersionUID = -3934066208617187405L;

    public static final String BPMN_NAMESPACE = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";

    /**
     * Keyed by URI, so each URI has one prefix. Several URIs may share a prefix; the insertion
     * order decides which one getNamespaceURI returns.
     */
    private final Map<String, String> namespaces = new LinkedHashMap<>();

    /**
     * Serialized with the element, unlike the parsed forms below. It is never null, because
     * setImportedContents replaces null with an empty map.
     */
    private Map<String, byte[]> importedContents = new HashMap<>();

    // Parsed forms of the imported contents; rebuilt on demand, e.g. after deserialization.
    private transient Map<String, Definitions> importedModels;

    private transient List<Document> importedDocuments;

    private transient List<Schema> schemas;

    public Definitions() {
        super(null, "definitions");
    }

    @Override
    protected void fillStructure() {
        add(new XMLAttribute(this, "id"));
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "targetNamespace"));
        add(new XMLAttribute(this, "expressionLanguage"));
        add(new XMLAttribute(this, "typeLanguage"));
        add(new XMLAttribute(this, "exporter"));
        add(new XMLAttribute(this, "exporterVersion"));
        add(new Imports(this));
        add(new RootElements(this));
    }

    public final String getTargetNamespace() {
        return get("targetNamespace").toValue();
    }

    /**
     * Namespace URI to prefix, as declared by the xmlns:* attributes of the file.
     */
    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    /**
     * The URI bound to the prefix, or null.
     */
    public String getNamespaceURI(String prefix) {
        // A linear scan, because the map is keyed by URI, not by prefix. The first URI bound to
        // the prefix wins.
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            if (entry.getValue().equals(prefix)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public final Imports getImports() {
        return (Imports) get("imports");
    }

    public final RootElements getRootElements() {
        return (RootElements) get("rootElements");
    }

    /**
     * Attaches the imported documents: the key is an import's location or its namespace, the
     * value the document's content, e.g. the rows of YAO_DEFINITION_IMPORTED_ELEMENTS.
     */
    public void setImportedContents(Map<String, byte[]> importedContents) {
        // The map is kept, not copied. Later changes to it reach getImportedContent, but not the
        // cached parsed forms.
        this.importedContents = (importedContents == null) ? new HashMap<>() : importedContents;
        // Every parsed form came from the old contents, so all of them are dropped.
        importedModels = null;
        importedDocuments = null;
        schemas = null;
    }

    /**
     * The content given for the import's location, else for its namespace, or null. The
     * location comes first because two imports (e.g. a WSDL and an XSD) may share a namespace.
     */
    public byte[] getImportedContent(Import imp) {
        byte[] content = importedContents.get(imp.getLocation());
        if (content == null) {
            content = importedContents.get(imp.getNamespace());
        }
        return content;
    }

    /**
     * The imported documents that parse, in import order.
     */
    public List<Document> getImportedDocuments() {
        if (importedDocuments == null) {
            List<Document> list = new ArrayList<>();
            for (XMLElement e : getImports().getXMLElements()) {
                byte[] content = getImportedContent((Import) e);
                // An import with no content, or whose parse gives null, is left out, so the list
                // may be shorter than the imports. The list is cached until setImportedContents is
                // called.
                Document document = (content == null) ? null : XMLModelUtils.parseXml(new ByteArrayInputStream(content));
                if (document != null) {
                    list.add(document);
                }
            }
            importedDocuments = list;
        }
        return importedDocuments;
    }

    /**
     * The model of the BPMN import whose namespace the prefix is bound to, or null. The imported
     * definitions are their own root, so their elements report the import's namespace.
     */
    public Definitions getImportedBPMNModel(String prefix) {
        String uri = getNamespaceURI(prefix);
        if (uri == null) {
            return null;
        }
        // Created on demand, because the field is transient and is null after deserialization.
        if (importedModels == null) {
            importedModels = new HashMap<>();
        }
        Definitions definitions = importedModels.get(uri);
        // Only hits are cached. A prefix with no matching import rescans the imports on every
        // call.
        if (definitions == null) {
            for (XMLElement e : getImports().getXMLElements()) {
                Import imp = (Import) e;
                byte[] content = getImportedContent(imp);
                // Both the namespace and the BPMN importType must match, so a WSDL or XSD import
                // that shares the namespace is skipped.
                if (uri.equals(imp.getNamespace()) && BPMN_NAMESPACE.equals(imp.getImportType()) && content != null) {
                    definitions = BPMNModelUtils.parseBPMN(content);
                    // The imported model shares the same map, so its own BPMN imports resolve from
                    // the same contents.
                    definitions.setImportedContents(importedContents);
                    importedModels.put(uri, definitions);
                    break;
                }
            }
        }
        return definitions;
    }

    /**
     * The schema element declaration a QName such as "tns:Order" names, from the schemas of the
     * imported XSD and WSDL documents, or null.
     */
    public XMLComplexElement getStructure(String structureRef) {
        // A blank ref has no structure.
        if (structureRef.trim().isEmpty()) {
            return null;
        }
        int pos = structureRef.indexOf(":");
        // For "tns:Order", the prefix "tns" is resolved to its URI and "Order" is the local name.
        // With no prefix, or an unbound one, the namespace is null, and XSDModelUtils decides what
        // that matches.
        String namespaceURI = (pos == -1) ? null : getNamespaceURI(structureRef.substring(0, pos).trim());
        return XSDModelUtils.getElement(getSchemas(), namespaceURI, BPMNModelUtils.getLocalPart(structureRef));
    }

    private List<Schema> getSchemas() {
        if (schemas == null) {
            List<Schema> list = new ArrayList<>();
            for (Document document : getImportedDocuments()) {
                Node root = document.getDocumentElement();
                if (WSDL_NAMESPACE.equals(root.getNamespaceURI())) {
                    // A WSDL holds its schemas in its types element.
                    root = XMLModelUtils.getChildByName(root, "types");
                }
                // A WSDL without a types element gives null and is skipped. Imported BPMN
                // documents are skipped too. Any other root, an XSD schema included, is searched
                // for schemas.
                if (root != null && !BPMN_NAMESPACE.equals(root.getNamespaceURI())) {
                    list.addAll(XSDModelUtils.getSchemas(root));
                }
            }
            schemas = list;
        }
        return schemas;
    }

    /**
     * The root element with the local part of the reference as id, or null. A prefix bound to an
     * imported BPMN model looks the id up in that model.
     */
    public XMLElement getRootElement(String ref) {
        int pos = ref.indexOf(":");
        if (pos != -1) {
            String prefix = ref.substring(0, pos).trim();
            String uri = getNamespaceURI(prefix);
            // A prefix bound to this model's own namespace, or an unbound one, falls through to
            // the local lookup by local part. For example, "ext:Msg1", with ext bound to an
            // imported BPMN namespace, is looked up as "Msg1" in that model.
            if (uri != null && !uri.equals(getTargetNamespace())) {
                Definitions definitions = getImportedBPMNModel(prefix);
                if (definitions != null) {
                    // The id is found in the imported model's own root elements.
                    return definitions.getRootElement(ref.substring(pos + 1));
                }
            }
        }
        // Also reached when the imported model is missing, so a prefixed ref can then resolve to a
        // local element with the same id.
        return getRootElements().getCollectionElement(BPMNModelUtils.getLocalPart(ref));
    }

    /**
     * The process with exactly this id, or null.
     */
    public BPMNProcess getProcess(String id) {
        // Unlike the ref lookups below, the id is not split at a colon, so a prefixed ref finds
        // nothing.
        return ofType(getRootElements().getCollectionElement(id), BPMNProcess.class);
    }

    /**
     * The global task (of any kind) with exactly this id, or null.
     */
    public GlobalTask getGlobalTask(String id) {
        return ofType(getRootElements().getCollectionElement(id), GlobalTask.class);
    }

    public Message getMessage(String ref) {
        return ofType(getRootElement(ref), Message.class);
    }

    public BPMNError getError(String ref) {
        return ofType(getRootElement(ref), BPMNError.class);
    }

    public Signal getSignal(String ref) {
        return ofType(getRootElement(ref), Signal.class);
    }

    public Escalation getEscalation(String ref) {
        return ofType(getRootElement(ref), Escalation.class);
    }

    public ItemDefinition getItemDefinition(String ref) {
        return ofType(getRootElement(ref), ItemDefinition.class);
    }

    public Interface getInterface(String ref) {
        return ofType(getRootElement(ref), Interface.class);
    }

    public DataStore getDataStore(String ref) {
        return ofType(getRootElement(ref), DataStore.class);
    }

    /**
     * A root-level event definition, as named by an eventDefinitionRef, or null.
     */
    public XMLElement getEventDefinition(String ref) {
        return ofType(getRootElement(ref), EventDefinition.class);
    }

    /**
     * The operation with the local part of the reference as id, from any interface, or null.
     */
    public Operation getOperation(String ref) {
        // The prefix is dropped and never resolved, so only this model's interfaces are searched.
        // The first interface in document order that holds the id wins.
        String id = BPMNModelUtils.getLocalPart(ref);
        for (XMLElement e : getRootElements().getXMLElements()) {
            if (e instanceof Interface) {
                XMLElement operation = ((Interface) e).getOperations().getCollectionElement(id);
                if (operation instanceof Operation) {
                    return (Operation) operation;
                }
            }
        }
        return null;
    }

    /**
     * The element if it is of that type, else null.
     */
    private static <T extends XMLElement> T ofType(XMLElement e, Class<T> type) {
        // isInstance is false for null, so a missing element also gives null.
        return type.isInstance(e) ? type.cast(e) : null;
    }

}
