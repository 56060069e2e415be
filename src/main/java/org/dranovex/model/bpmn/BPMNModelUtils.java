package org.dranovex.model.bpmn;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.elements.collaboration.Collaboration;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;
import org.dranovex.model.bpmn.elements.core.common.BPMNError;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowElementsContainer;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.core.service.Operation;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.ErrorEventDefinition;
import org.dranovex.model.bpmn.elements.events.Escalation;
import org.dranovex.model.bpmn.elements.events.EscalationEventDefinition;
import org.dranovex.model.bpmn.elements.events.IntermediateCatchEvent;
import org.dranovex.model.bpmn.elements.events.IntermediateThrowEvent;
import org.dranovex.model.bpmn.elements.events.LinkEventDefinition;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.events.ThrowEvent;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.LoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.data.DataObjectReference;
import org.dranovex.model.bpmn.elements.process.data.DataStoreReference;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;

/**
 * BPMNModelUtils: parsing and navigation of the BPMN model.
 */
public class BPMNModelUtils {

    /**
     * Returns an empty Definitions, never null, when the content does not parse.
     */
    public static Definitions parseBPMN(byte[] content) {
        // Created before parsing so that content which fails to parse still yields an empty,
        // non-null model.
        Definitions definitions = new Definitions();
        Document document = XMLModelUtils.parseXml(new ByteArrayInputStream(content));
        // A null document means the content did not parse, and decoding is skipped.
        if (document != null) {
            decode(document.getDocumentElement(), definitions);
        }
        return definitions;
    }

    /**
     * Returns an empty Definitions, never null, when the string does not parse.
     */
    public static Definitions parseBPMN(String xml) {
        Definitions definitions = new Definitions();
        Document document = XMLModelUtils.parseXml(xml);
        // A null document means the string did not parse, and decoding is skipped.
        if (document != null) {
            decode(document.getDocumentElement(), definitions);
        }
        return definitions;
    }

    /**
     * Namespaces are copied into the model before the definitions are decoded. For example,
     * xmlns:tns="U" stores U -> "tns"; a URI declared twice keeps the last prefix. A plain
     * default xmlns is not recorded.
     */
    public static void decode(Element element, Definitions definitions) {
        NamedNodeMap attrs = element.getAttributes();
        Map<String, String> nss = definitions.getNamespaces();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String name = a.getNodeName();
            // Only prefixed declarations pass this test. 6 is the length of "xmlns:", so
            // "xmlns:tns" yields the prefix "tns".
            if (name.startsWith("xmlns:")) {
                nss.put(a.getNodeValue(), name.substring(6));
            }
        }
        new XMLModelCodec().decode(element, definitions);
    }

    /**
     * The part after the prefix of a QName ("tns:Order" gives "Order"), trimmed.
     */
    public static String getLocalPart(String qname) {
        // Without a colon, indexOf gives -1 and the whole string is kept, so "Order" stays
        // "Order". Only the first colon splits, so "a:b:c" gives "b:c".
        return qname.substring(qname.indexOf(':') + 1).trim();
    }

    /**
     * Whether two references name the same thing: equal non-empty local parts.
     */
    public static boolean isSameRef(String ref1, String ref2) {
        String local = getLocalPart(ref1);
        // Blank references never match, so isSameRef("", "") is false and two unset attributes are
        // not taken as the same reference.
        return !local.isEmpty() && local.equals(getLocalPart(ref2));
    }

    /**
     * The search starts at the element itself and then walks up parents. It returns null when no
     * ancestor matches. getParentProcess follows the same rule.
     */
    public static Definitions getDefinitions(XMLElement element) {
        return findAncestor(element, Definitions.class);
    }

    public static BPMNProcess getParentProcess(XMLElement element) {
        return findAncestor(element, BPMNProcess.class);
    }

    /**
     * The nearest SubProcess or BPMNProcess above the element, not the element itself, or null.
     */
    public static FlowElementsContainer getParentFlowElementsContainer(FlowElement element) {
        // The parent is a FlowElements collection, so the walk needs one more step to reach its
        // owner. Starting above the element keeps a SubProcess from matching itself.
        return findAncestor(element.getParent(), FlowElementsContainer.class);
    }

    /**
     * The element itself or its nearest ancestor of that type, or null.
     */
    private static <T> T findAncestor(XMLElement element, Class<T> type) {
        // If element is null or nothing matches, element ends null, and type.cast(null) returns
        // null without throwing.
        while (element != null && !type.isInstance(element)) {
            element = element.getParent();
        }
        return type.cast(element);
    }

    /**
     * Data input id to data input: the ioSpecification inputs of an activity, the data inputs of
     * a throw event, empty for other nodes.
     */
    public static Map<String, XMLElement> getDataInputMap(FlowNode node) {
        // Starts empty so that a node that is neither an activity nor a throw event gives an empty
        // map.
        List<XMLElement> list = new ArrayList<>();
        if (node instanceof Activity) {
            list = ((Activity) node).getIoSpecification().getDataInputs().getXMLElements();
        } else if (node instanceof ThrowEvent) {
            list = ((ThrowEvent) node).getDataInputList();
        }
        return getMapById(list);
    }

    /**
     * Data output id to data output: the ioSpecification outputs of an activity, the data outputs
     * of a catch event, empty for other nodes.
     */
    public static Map<String, XMLElement> getDataOutputMap(FlowNode node) {
        List<XMLElement> list = new ArrayList<>();
        if (node instanceof Activity) {
            list = ((Activity) node).getIoSpecification().getDataOutputs().getXMLElements();
        } else if (node instanceof CatchEvent) {
            list = ((CatchEvent) node).getDataOutputList();
        }
        return getMapById(list);
    }

    private static Map<String, XMLElement> getMapById(List<XMLElement> list) {
        // Entries keep list order. A repeated id keeps its first position but holds the last
        // element with that id.
        Map<String, XMLElement> map = new LinkedHashMap<>();
        for (XMLElement e : list) {
            map.put(((ItemAwareElement) e).getId(), e);
        }
        return map;
    }

    /**
     * The flow element with that id in any process of the definitions, subprocesses included, or
     * null.
     */
    public static FlowElement getFlowElement(Definitions definitions, String id) {
        // Null definitions give null.
        if (definitions == null) {
            return null;
        }
        // Processes are tried in root element order, and the first process holding the id wins.
        for (XMLElement e : definitions.getRootElements().getXMLElements()) {
            if (e instanceof BPMNProcess) {
                FlowElement flowElement = getFlowElement(((BPMNProcess) e).getFlowElements(), id);
                if (flowElement != null) {
                    return flowElement;
                }
            }
        }
        return null;
    }

    private static FlowElement getFlowElement(FlowElements flowElements, String id) {
        // Direct elements are checked before any nested subprocess, so a match at this level beats
        // a deeper one. Subprocesses are then searched depth first, in document order.
        FlowElement flowElement = flowElements.getFlowElement(id);
        if (flowElement == null) {
            for (XMLElement e : flowElements.getXMLElements()) {
                if (e instanceof SubProcess) {
                    flowElement = getFlowElement(((SubProcess) e).getFlowElements(), id);
                    if (flowElement != null) {
                        break;
                    }
                }
            }
        }
        return flowElement;
    }

    /**
     * The item-aware element with that id anywhere in the definitions; a data object reference
     * leads to its data object and a data store reference to its data store. Null when there is
     * none.
     */
    public static ItemAwareElement getItemAwareElement(Definitions definitions, String id) {
        // The id is trimmed only for this check. A blank id returns null before any search.
        if (definitions == null || id.trim().isEmpty()) {
            return null;
        }
        // Matching uses the local part, so "tns:DO_1" and "DO_1" find the same element.
        XMLElement e = findById(definitions, getLocalPart(id));
        if (e instanceof DataObjectReference) {
            // A data object reference is followed exactly one step, to its dataObjectRef by local
            // part. The result is not followed again.
            e = findById(definitions, getLocalPart(((DataObjectReference) e).getDataObjectRef()));
        } else if (e instanceof DataStoreReference) {
            // The data store is looked up by the dataStoreRef as written, prefix kept.
            e = definitions.getDataStore(((DataStoreReference) e).getDataStoreRef());
        }
        // A reference that resolves to nothing, or to a non-item-aware element, gives null.
        return (e instanceof ItemAwareElement) ? (ItemAwareElement) e : null;
    }

    private static XMLElement findById(XMLElement element, String id) {
        List<XMLElement> children = new ArrayList<>();
        if (element instanceof XMLComplexElement) {
            // Only an id held as an XMLAttribute counts. An element's own id is checked before its
            // children, so the search is pre-order and the first match in document order wins.
            XMLElement idAttribute = ((XMLComplexElement) element).get("id");
            if (idAttribute instanceof XMLAttribute && idAttribute.toValue().equals(id)) {
                return element;
            }
            children = ((XMLComplexElement) element).getXMLElements();
        } else if (element instanceof XMLCollectionElement) {
            // A collection has no id of its own; only its items are searched.
            children = ((XMLCollectionElement) element).getXMLElements();
        }
        for (XMLElement child : children) {
            XMLElement found = findById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The operation the reference names in the element's definitions, or null.
     */
    public static Operation getOperation(XMLElement element, String ref) {
        Definitions definitions = getDefinitions(element);
        // ref must be non-null. A blank ref returns null without consulting the definitions.
        return (ref.trim().isEmpty() || definitions == null) ? null : definitions.getOperation(ref);
    }

    /**
     * The message flows of every collaboration of the definitions; empty for null.
     */
    public static List<MessageFlow> getMessageFlows(Definitions definitions) {
        List<MessageFlow> list = new ArrayList<>();
        if (definitions != null) {
            for (XMLElement e : definitions.getRootElements().getXMLElements()) {
                if (e instanceof Collaboration) {
                    for (XMLElement messageFlow : ((Collaboration) e).getMessageFlows().getXMLElements()) {
                        // Items of MessageFlows are always built as MessageFlow, so the cast
                        // holds.
                        list.add((MessageFlow) messageFlow);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The nearest enclosing multi-instance subprocess (the node itself not included) whose
     * inputDataItem (input) or outputDataItem (not input) has the id dataId, or null.
     */
    public static SubProcess getParentMISubProcess(FlowNode node, String dataId, boolean input) {
        FlowElementsContainer container = getParentFlowElementsContainer(node);
        // Climbs one container per step. Only a SubProcess keeps the loop going, so the search
        // stops at the first BPMNProcess.
        while (container instanceof SubProcess) {
            SubProcess subProcess = (SubProcess) container;
            LoopCharacteristics loopCharacteristics = subProcess.getLoopCharacteristics();
            if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics) {
                MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics) loopCharacteristics;
                // Only the item for the requested direction is compared. A subprocess whose
                // matching item is on the other side is passed over.
                ItemAwareElement item = input ? mi.getInputDataItem() : mi.getOutputDataItem();
                // Compared by exact id, with no prefix stripped.
                if (item != null && item.getId().equals(dataId)) {
                    return subProcess;
                }
            }
            container = getParentFlowElementsContainer(subProcess);
        }
        return null;
    }

    /**
     * The catch event for an error with that code, searched from the container outwards: in each
     * container the error start events of its event subprocesses, then the error boundary events
     * of its call activities (errors coming out of a called process), then, for a subprocess, its
     * own error boundary events before moving to the container around it. An error definition
     * without an error catches every code. Null when nothing catches it.
     */
    public static CatchEvent getErrorCatchEvent(FlowElementsContainer container, String errorCode) {
        FlowElementsContainer c = container;
        while (c != null) {
            // Event subprocesses come first, so an error start event in one of them wins over any
            // boundary event at the same level.
            for (SubProcess subProcess : c.getEventSubProcesses()) {
                for (XMLElement e : subProcess.getFlowElementList()) {
                    if (e instanceof StartEvent && catchesError((CatchEvent) e, errorCode)) {
                        return (CatchEvent) e;
                    }
                }
            }
            for (XMLElement e : c.getFlowElementList()) {
                // Only boundary events attached to a call activity of this same container are
                // taken here. attachedToRef is matched by its local part.
                if (e instanceof BoundaryEvent && catchesError((CatchEvent) e, errorCode)
                        && c.getFlowElements().getFlowElement(getLocalPart(((BoundaryEvent) e).getAttachedToRef())) instanceof CallActivity) {
                    return (CatchEvent) e;
                }
            }
            if (c instanceof SubProcess) {
                // A subprocess's boundary events are checked before climbing, so they catch ahead
                // of anything in the outer container.
                for (BoundaryEvent boundaryEvent : ((SubProcess) c).getBoundaryEvents()) {
                    if (catchesError(boundaryEvent, errorCode)) {
                        return boundaryEvent;
                    }
                }
                c = getParentFlowElementsContainer((SubProcess) c);
            } else {
                // Reaching a process ends the search. Call activities that call this process are
                // not tried.
                c = null;
            }
        }
        return null;
    }

    private static boolean catchesError(CatchEvent catchEvent, String errorCode) {
        for (XMLElement eventDefinition : catchEvent.getAllEventDefinitionList()) {
            if (eventDefinition instanceof ErrorEventDefinition) {
                BPMNError error = ((ErrorEventDefinition) eventDefinition).getError();
                // A missing error acts as a catch-all. Otherwise the code must match exactly, case
                // included.
                if (error == null || error.getErrorCode().equals(errorCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every catch event (start, boundary, intermediate) of every process of the definitions,
     * subprocesses and event subprocesses included; empty for null.
     */
    public static List<XMLElement> getAllCatchEvents(Definitions definitions) {
        List<XMLElement> list = new ArrayList<>();
        // Works on the flattened flow element list, so subprocess contents appear in document
        // order.
        for (XMLElement e : getAllFlowElements(definitions)) {
            if (e instanceof CatchEvent) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * The catch event for an escalation with that code, searched from the container outwards: in
     * each container the escalation start events of its event subprocesses, then, for a
     * subprocess, its own escalation boundary events before moving to the container around it. At
     * a process, the escalation boundary events of the call activities of the definitions that
     * call it are tried last. An escalation definition without an escalation or with an empty
     * code catches every code. visited holds the subprocesses already searched. Null when nothing
     * catches it.
     */
    public static CatchEvent getEscalationCatchEvent(Definitions definitions, Set<SubProcess> visited, FlowElementsContainer from, String escalationCode) {
        FlowElementsContainer c = from;
        while (c != null) {
            for (SubProcess subProcess : c.getEventSubProcesses()) {
                for (XMLElement e : subProcess.getFlowElementList()) {
                    if (e instanceof StartEvent && catchesEscalation((CatchEvent) e, escalationCode)) {
                        return (CatchEvent) e;
                    }
                }
            }
            if (c instanceof SubProcess) {
                SubProcess subProcess = (SubProcess) c;
                // add returns false for a subprocess already in the set, which ends the search
                // with null. Passing the same set on later calls therefore skips subprocesses
                // already searched.
                if (!visited.add(subProcess)) {
                    return null;
                }
                for (BoundaryEvent boundaryEvent : subProcess.getBoundaryEvents()) {
                    if (catchesEscalation(boundaryEvent, escalationCode)) {
                        return boundaryEvent;
                    }
                }
                c = getParentFlowElementsContainer(subProcess);
            } else {
                String processId = ((BPMNProcess) c).getId();
                for (XMLElement e : getAllFlowElements(definitions)) {
                    // The called element is matched by local part against the process id, so
                    // "tns:P1" calls process "P1". Call activities in every process, subprocesses
                    // included, are tried in document order.
                    if (e instanceof CallActivity && getLocalPart(((CallActivity) e).getCalledElement()).equals(processId)) {
                        for (BoundaryEvent boundaryEvent : ((CallActivity) e).getBoundaryEvents()) {
                            if (catchesEscalation(boundaryEvent, escalationCode)) {
                                return boundaryEvent;
                            }
                        }
                    }
                }
                // The search does not climb any further from a calling activity.
                c = null;
            }
        }
        return null;
    }

    private static boolean catchesEscalation(CatchEvent catchEvent, String escalationCode) {
        for (XMLElement eventDefinition : catchEvent.getAllEventDefinitionList()) {
            if (eventDefinition instanceof EscalationEventDefinition) {
                Escalation escalation = ((EscalationEventDefinition) eventDefinition).getEscalation();
                // An empty escalation code is also a catch-all. An empty error code, by contrast,
                // must match exactly.
                if (escalation == null || escalation.getEscalationCode().isEmpty() || escalation.getEscalationCode().equals(escalationCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every flow element of every process of the definitions, subprocesses included, in
     * document order; empty for null.
     */
    private static List<XMLElement> getAllFlowElements(Definitions definitions) {
        List<XMLElement> list = new ArrayList<>();
        if (definitions != null) {
            for (XMLElement e : definitions.getRootElements().getXMLElements()) {
                if (e instanceof BPMNProcess) {
                    addFlowElements(((BPMNProcess) e).getFlowElements(), list);
                }
            }
        }
        return list;
    }

    private static void addFlowElements(FlowElements flowElements, List<XMLElement> list) {
        for (XMLElement e : flowElements.getXMLElements()) {
            // Each subprocess is added before its own contents, which gives pre-order document
            // order.
            list.add(e);
            if (e instanceof SubProcess) {
                addFlowElements(((SubProcess) e).getFlowElements(), list);
            }
        }
    }

    /**
     * The intermediate catch event of the thrower's container with a link definition of that
     * name, or null.
     */
    public static IntermediateCatchEvent getLinkEvent(IntermediateThrowEvent throwEvent, String linkName) {
        // Only siblings in the same FlowElements are searched, so a link catch in another
        // subprocess or process is not found. Names are compared exactly.
        for (XMLElement e : throwEvent.getParent().getXMLElements()) {
            if (e instanceof IntermediateCatchEvent) {
                for (XMLElement eventDefinition : ((IntermediateCatchEvent) e).getAllEventDefinitionList()) {
                    if (eventDefinition instanceof LinkEventDefinition && ((LinkEventDefinition) eventDefinition).getName().equals(linkName)) {
                        return (IntermediateCatchEvent) e;
                    }
                }
            }
        }
        return null;
    }

}
