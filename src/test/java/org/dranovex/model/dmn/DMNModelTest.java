/*
 * Checks the DMN model built from "ch11example.xml" in three ways. It captures what DMNModel.main
 * prints and checks that output, then checks the navigation getters on the decoded Definitions.
 * Last, it runs a round trip: the decoded model is encoded into a DOM document, serialized, parsed
 * again with DMNModelUtils.parseDMN, and each decision's rules and hit policy are compared.
 */
package org.dranovex.model.dmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.dmn.elements.Decision;
import org.dranovex.model.dmn.elements.DecisionRule;
import org.dranovex.model.dmn.elements.DecisionTable;
import org.dranovex.model.dmn.elements.Definitions;
import org.dranovex.model.dmn.elements.InputClause;
import org.dranovex.model.util.XMLModelUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DMNModelTest {

    @Test
    void mainPrintsDecisionsTablesAndRules() {
        // The real stdout is kept so the finally block can restore it even if main throws; without
        // that, later output in the same JVM would go into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before the buffer is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            DMNModel.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString();
        assertTrue(printed.contains("Definitions Name: Shipping"), printed);
        assertTrue(printed.contains("Decision: d_cost"), printed);
        assertTrue(printed.contains("DecisionTable: dt_zone"), printed);
        // This is the same text the fourth sorted rule's toString gives in the next test, led by 4
        // and a tab, so the printed rules are numbered from 1.
        assertTrue(printed.contains("4\t|(2..10]\t|-\t|-\t||2.5\t|"), printed);
    }

    @Test
    void decodedModelAnswersItsNavigation() {
        Definitions definitions = new DMNModelCodec().decode("ch11example.xml");
        Decision cost = definitions.getDecision("d_cost");
        DecisionTable table = cost.getDecisionTable();

        assertEquals("COLLECT", table.getHitPolicy());
        assertEquals("SUM", table.getAggregation());
        assertEquals("Cost", table.getDecisionName());
        // Index 1 is the table's second input clause. The cast is needed because getInputList
        // yields generic XML elements.
        assertEquals("Zone", ((InputClause) table.getInputList().get(1)).getInputExpressionString());
        // The allowed values come back as one string, with their quotes and commas unchanged.
        assertEquals("\"domestic\",\"europe\",\"world\"", ((InputClause) table.getInputList().get(1)).getInputValuesString());
        assertEquals(List.of("Zone"), cost.getRequiredDecisionNames());
        assertEquals("double", cost.getRequiredInputNameTypes().get("Weight"));
        // Looking up the required decision by its name "Zone" must give the same decision that is
        // stored under id "d_zone".
        assertEquals(definitions.getDecision("d_zone"), cost.getRequiredDecision("Zone"));
        // An unknown id gives null rather than an exception.
        assertNull(definitions.getDecision("no_such_decision"));

        // The rules are sorted before indexing, so position 3 is fixed and the expected text below
        // belongs to a known rule.
        List<XMLElement> rules = table.getDecisionRules().sortElements().getXMLElements();
        assertEquals(6, rules.size());
        assertEquals("|(2..10]\t|-\t|-\t||2.5\t|", rules.get(3).toString());
        // The entry asked for with 2 reports order 2.
        assertEquals(2, ((DecisionRule) rules.get(3)).getInputEntry(2).getOrder());
    }

    @Test
    void encodedModelDecodesToTheSameTables() {
        DMNModelCodec codec = new DMNModelCodec();
        Definitions definitions = codec.decode("ch11example.xml");
        Document document = XMLModelUtils.createDocument();
        // encode writes the model into the fresh document, and getXml then serializes that
        // document to text.
        codec.encode(document, definitions);
        String xml = XMLModelUtils.getXml(document);

        Definitions again = DMNModelUtils.parseDMN(xml);
        // Decisions are matched by id across the two models; an id missing after the round trip
        // leaves other null and fails on the next line.
        for (Decision decision : definitions.getDecisions()) {
            Decision other = again.getDecision(decision.getId());
            List<XMLElement> rules = decision.getDecisionTable().getDecisionRules().getXMLElements();
            List<XMLElement> otherRules = other.getDecisionTable().getDecisionRules().getXMLElements();
            // The rule lists are compared as strings without sorting, so this also checks that
            // encoding keeps the rules in the same order.
            assertEquals(rules.toString(), otherRules.toString());
            assertEquals(decision.getDecisionTable().getHitPolicy(), other.getDecisionTable().getHitPolicy());
        }
        assertEquals("Shipping", again.getName());
    }

}
