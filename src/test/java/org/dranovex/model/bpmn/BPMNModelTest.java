/*
 * Parses model/model.bpmn before each test and attaches the imported schema bytes, then resolves
 * flow elements by id through BPMNModelUtils. The tests check sequence and message flow links,
 * boundary events, event subprocesses and event gateways. They also cover the link, error and
 * escalation catch-event searches, data input and output maps, associations, and multi-instance
 * wiring. The last test builds an XML tree from a schema-derived structure and checks that encode,
 * decode and re-encode reproduce the same text. Because defs is rebuilt before every test, the
 * change one test makes to the event gateway does not carry into the others.
 */
package org.dranovex.model.bpmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;
import org.dranovex.model.bpmn.elements.core.common.FlowElementsContainer;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.data.Assignment;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataObject;
import org.dranovex.model.bpmn.elements.process.data.DataOutputAssociation;
import org.dranovex.model.util.XMLModelUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Reads model/model.bpmn with its XSD import as RepositoryService does; checks derived answers.
 */
class BPMNModelTest {

    /**
     * Replaced by a fresh parse before each test.
     */
    private Definitions defs;

    @BeforeEach
    void parse() throws Exception {
        defs = BPMNModelUtils.parseBPMN(read("model.bpmn"));
        Map<String, byte[]> imported = new HashMap<>();
        imported.put("model.xsd", read("model.xsd"));
        // The same schema bytes are stored under both the file name and the namespace
        // "urn:t:order", so a lookup by either key finds them.
        imported.put("urn:t:order", read("model.xsd"));
        defs.setImportedContents(imported);
    }

    private static byte[] read(String name) throws Exception {
        // getResourceAsStream returns null for a missing resource, which would surface as a
        // NullPointerException on readAllBytes.
        try (InputStream in = BPMNModelTest.class.getResourceAsStream("/model/" + name)) {
            return in.readAllBytes();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T el(String id) {
        return (T) BPMNModelUtils.getFlowElement(defs, id);
    }

    private static List<String> ids(Iterable<? extends XMLElement> elements) {
        List<String> ids = new ArrayList<>();
        // Every element must be an XMLComplexElement with an id attribute; the ids keep the
        // iteration order of the input.
        elements.forEach(e -> ids.add(((XMLComplexElement) e).get("id").toValue()));
        return ids;
    }

    @Test
    void flowsConnectTheModelsOwnNodes() {
        FlowNode xor = el("xor");
        FlowNode incl = el("incl");
        assertEquals(List.of("s2", "s3"), ids(xor.getOutgoingSequenceFlows()));
        assertEquals(List.of("s3", "s8"), ids(incl.getIncomingSequenceFlows()));
        // The flow from xor to incl is the same object in both lists; assertSame checks identity,
        // not equality.
        assertSame(xor.getOutgoingSequenceFlows().get(1), incl.getIncomingSequenceFlows().get(0));
        // Each flow leaving fork must point back to fork and be the first incoming flow of its
        // target.
        for (SequenceFlow flow : ((FlowNode) el("fork")).getOutgoingSequenceFlows()) {
            assertSame(el("fork"), flow.getSourceFlowNode());
            assertSame(flow, flow.getTargetFlowNode().getIncomingSequenceFlows().get(0));
        }
        // Inside the subprocess flows resolve in its own container.
        assertSame(el("escThrow"), ((FlowNode) el("pack")).getOutgoingSequenceFlows().get(0).getTargetFlowNode());
        // A node inside the subprocess has the subprocess as its container, while getParentProcess
        // goes past it to the seller process.
        assertSame(el("sub"), BPMNModelUtils.getParentFlowElementsContainer(el("pack")));
        assertSame(defs.getProcess("seller"), BPMNModelUtils.getParentProcess(el("pack")));

        // Message flows between the pools: to a node, and to a participant.
        MessageFlow mf1 = ((FlowNode) el("send")).getOutgoingMessageFlows().get(0);
        assertEquals(List.of(mf1), ((FlowNode) el("receive")).getIncomingMessageFlows());
        assertSame(el("receive"), mf1.getTargetElement());
        MessageFlow mf2 = ((FlowNode) el("confirm")).getOutgoingMessageFlows().get(0);
        // This message flow ends on a participant rather than a flow node; ids() still works
        // because the participant carries an id.
        assertEquals(List.of("buyerPool"), ids(List.of(mf2.getTargetElement())));
    }

    @Test
    void boundaryEventsEventSubProcessesAndEventGateway() {
        SubProcess sub = el("sub");
        // Boundary events are returned in a fixed order, and a call activity has its own separate
        // list.
        assertEquals(List.of("errBoundary", "timerBoundary", "escBoundary"), ids(sub.getBoundaryEvents()));
        assertEquals(List.of("callErr", "callEsc"), ids(((Activity) el("call")).getBoundaryEvents()));
        // A root definition named by eventDefinitionRef counts as the event's definition.
        assertSame(defs.getEventDefinition("escDef2"), ((BoundaryEvent) el("escBoundary")).getEventDefinition());

        BPMNProcess seller = defs.getProcess("seller");
        assertEquals(List.of("onError", "onComp"), ids(seller.getEventSubProcesses()));
        // Of the seller's two event subprocesses, only onComp is returned as the compensation one.
        assertSame(el("onComp"), seller.getCompensationEventSubProcess());
        assertEquals(List.of("subEsp"), ids(sub.getEventSubProcesses()));
        assertTrue(((StartEvent) el("escStart")).isStartEventOfEventSubProcess());
        assertFalse(((StartEvent) el("subStart")).isStartEventOfEventSubProcess());

        // The method returns the exclusive event gateway itself, or null when there is none.
        assertSame(el("evGw"), ((CatchEvent) el("timeout")).isUsedInExclusiveEventGateway());
        assertNull(((CatchEvent) el("linkCatch")).isUsedInExclusiveEventGateway());
        ((XMLComplexElement) el("evGw")).set("eventGatewayType", "Parallel");
        assertNull(((CatchEvent) el("gotConfirm")).isUsedInExclusiveEventGateway());

        // The search spans both processes and the nested subprocess, and the asserted list fixes
        // the order of the results.
        assertEquals(List.of("gotConfirm", "timeout", "receive", "subStart", "escStart", "errBoundary",
                "timerBoundary", "escBoundary", "callErr", "callEsc", "linkCatch", "errStart", "compStart"),
                ids(BPMNModelUtils.getAllCatchEvents(defs)));
    }

    @Test
    void linkErrorAndEscalationSearches() {
        // A link catch is matched by the name "toConfirm"; an unknown name gives null.
        assertSame(el("linkCatch"), BPMNModelUtils.getLinkEvent(el("linkThrow"), "toConfirm"));
        assertNull(BPMNModelUtils.getLinkEvent(el("linkThrow"), "elsewhere"));

        // Errors: own boundary, then the event subprocess outside; from the caller's container
        // (the engine's second search) the catch-all boundary of the call activity.
        FlowElementsContainer sub = BPMNModelUtils.getParentFlowElementsContainer(el("escThrow"));
        FlowElementsContainer seller = BPMNModelUtils.getParentFlowElementsContainer(el("call"));
        // E1 is caught by the subprocess's own boundary event. E2 falls through to the event
        // subprocess start errStart. From the seller container, E9 reaches the call activity's
        // catch-all boundary callErr. The buyer process has no handler for E1, so that search
        // gives null.
        assertSame(el("errBoundary"), BPMNModelUtils.getErrorCatchEvent(sub, "E1"));
        assertSame(el("errStart"), BPMNModelUtils.getErrorCatchEvent(sub, "E2"));
        assertSame(el("callErr"), BPMNModelUtils.getErrorCatchEvent(seller, "E9"));
        assertNull(BPMNModelUtils.getErrorCatchEvent(defs.getProcess("buyer"), "E1"));

        // Escalations: event subprocess inside, own boundary (by reference), the caller's boundary.
        assertSame(el("escStart"), BPMNModelUtils.getEscalationCatchEvent(defs, new HashSet<>(), sub, "X1"));
        assertSame(el("escBoundary"), BPMNModelUtils.getEscalationCatchEvent(defs, new HashSet<>(), sub, "X2"));
        // X3 has no catcher reachable from the subprocess, but searching from the buyer process
        // finds callEsc on the call activity.
        assertNull(BPMNModelUtils.getEscalationCatchEvent(defs, new HashSet<>(), sub, "X3"));
        assertSame(el("callEsc"), BPMNModelUtils.getEscalationCatchEvent(defs, new HashSet<>(),
                defs.getProcess("buyer"), "X3"));
    }

    @Test
    void dataMapsAssociationsAndMultiInstance() {
        SubProcess sub = el("sub");
        // Data maps are keyed by element id; the subprocess has only "orders" and the receive
        // event has only "recvOut".
        assertEquals(List.of("orders"), new ArrayList<>(BPMNModelUtils.getDataInputMap(sub).keySet()));
        assertEquals(List.of("recvOut"), new ArrayList<>(BPMNModelUtils.getDataOutputMap(el("receive")).keySet()));
        DataInput confIn = (DataInput) BPMNModelUtils.getDataInputMap(el("confirm")).get("confIn");
        assertFalse(confIn.isComplexData());
        assertTrue(sub.getDataInput("orders").isComplexData());

        // References lead to the data store and the data object.
        DataInputAssociation fromStore = (DataInputAssociation) sub.getDataInputAssociationList().get(0);
        // The data store is found under the prefixed reference "tns:store".
        assertSame(defs.getDataStore("tns:store"), fromStore.getSourceDataElement());
        DataOutputAssociation toObject = (DataOutputAssociation) ((CatchEvent) el("receive"))
                .getDataOutputAssociationList().get(0);
        assertTrue(toObject.getTargetDataElement() instanceof DataObject);

        MultiInstanceLoopCharacteristics mi = (MultiInstanceLoopCharacteristics) sub.getLoopCharacteristics();
        // The multi-instance loop reads the subprocess's "orders" input, and pack's input
        // association takes its data from the loop's input data item.
        assertSame(sub.getDataInput("orders"), mi.getLoopDataInput());
        Activity pack = el("pack");
        DataInputAssociation toPack = (DataInputAssociation) pack.getDataInputAssociationList().get(0);
        assertSame(mi.getInputDataItem(), toPack.getSourceDataElement());
        // For the same source reference, a true flag returns the enclosing multi-instance
        // subprocess and a false flag returns null.
        assertSame(sub, BPMNModelUtils.getParentMISubProcess(pack, toPack.getSourceRef(), true));
        assertNull(BPMNModelUtils.getParentMISubProcess(pack, toPack.getSourceRef(), false));
        Assignment assignment = (Assignment) toPack.getAssignmentList().get(0);
        assertEquals("order.customer", assignment.getFromExpression().toValue());
        assertEquals("item.customer", assignment.getToExpression().toValue());
    }

    @Test
    void structureFromTheSchemaEncodesAndDecodes() {
        XMLComplexElement structure = ((Activity) el("pack")).getDataInput("packIn").getStructure();
        // Builds an element tree from the schema structure, using "m" as the namespace prefix.
        XMLComplexElement order = XMLModelUtils.generateXmlFromSchema(structure, "m");
        order.set("status", "new");
        order.set("customer", "ACME");
        XMLCollectionElement lines = (XMLCollectionElement) order.get("line");
        for (String sku : List.of("A1", "B2")) {
            // generateNewElement only creates a blank entry; it appears in the collection only
            // after the add call below.
            XMLComplexElement line = (XMLComplexElement) lines.generateNewElement();
            line.set("sku", sku);
            lines.add(line);
        }
        Document document = XMLModelUtils.createDocument();
        new XMLModelCodec().encode(document, order, "m");
        String xml = XMLModelUtils.getXml(document);
        assertTrue(xml.contains("xmlns:m=\"urn:t:order\""), xml);
        // The unset qty is written as the empty element m:qty, and the namespace is declared on
        // the prefix m.
        assertTrue(xml.contains("<m:line><m:sku>B2</m:sku><m:qty/></m:line>"), xml);

        XMLComplexElement again = XMLModelUtils.generateXmlFromSchema(structure, "m");
        // Decodes into a second tree generated from the same schema; re-encoding it must reproduce
        // the first XML string exactly.
        new XMLModelCodec().decode(XMLModelUtils.parseXml(xml).getDocumentElement(), again);
        assertEquals(2, ((XMLCollectionElement) again.get("line")).size());
        Document copy = XMLModelUtils.createDocument();
        new XMLModelCodec().encode(copy, again, "m");
        assertEquals(xml, XMLModelUtils.getXml(copy));
    }
}
