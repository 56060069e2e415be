/*
 * Drives decision tables from ch11example.xml through the javax.rules API, going from provider
 * lookup to execution set, to a registration under the table id, to a stateless session. The tests
 * cover a first-hit table and a collect table with sum aggregation. The same collect table is then
 * run again with its aggregation cleared. A separate test calls validateAssumption directly to pin
 * down how unary-test strings are compared with input values of several types.
 */
package org.dranovex.dmn.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.StatelessRuleSession;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;

import org.dranovex.model.dmn.DMNModelCodec;
import org.dranovex.model.dmn.elements.DecisionTable;
import org.dranovex.model.dmn.elements.Definitions;
import org.junit.jupiter.api.Test;

class DecisionTableRuleEngineTest {

    /**
     * Facts arrive as alternating name and value arguments and become Map.Entry facts. For
     * example, ("Weight", "12", "Zone", "europe") yields Weight=12 and Zone=europe. An odd count
     * fails with ArrayIndexOutOfBoundsException at facts[i + 1]. No arguments gives an empty fact
     * list.
     */
    private static List<?> run(DecisionTable table, Object... facts) throws Exception {
        // Registration is repeated on every call, with the provider class's own class loader, so
        // each test can run on its own.
        RuleServiceProviderManager.registerRuleServiceProvider("org.dranovex.dmn.engine", RuleServiceProviderImpl.class,
                RuleServiceProviderImpl.class.getClassLoader());
        RuleServiceProvider provider = RuleServiceProviderManager.getRuleServiceProvider("org.dranovex.dmn.engine");
        RuleAdministrator administrator = provider.getRuleAdministrator();
        RuleExecutionSet set = administrator.getLocalRuleExecutionSetProvider(null).createRuleExecutionSet(table, null);
        // The session on the next line is looked up by this same table id, so the two ids must
        // match.
        administrator.registerRuleExecutionSet(table.getId(), set, null);
        StatelessRuleSession session = (StatelessRuleSession) provider.getRuleRuntime()
                .createRuleSession(table.getId(), null, RuleRuntime.STATELESS_SESSION_TYPE);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < facts.length; i += 2) {
            list.add(new AbstractMap.SimpleEntry<>((String) facts[i], facts[i + 1]));
        }
        return session.executeRules(list);
    }

    private static DecisionTable table(String decisionId) {
        // Decodes the whole file on each call, so every test gets a fresh table object. This
        // matters because the collect test changes its table's aggregation.
        Definitions definitions = new DMNModelCodec().decode("ch11example.xml");
        return definitions.getDecision(decisionId).getDecisionTable();
    }

    @Test
    void firstHitReturnsTheFirstMatchingRule() throws Exception {
        DecisionTable zone = table("d_zone");
        // Outputs come back as entries, and their string form shows string values quoted, as in
        // Zone="europe".
        assertEquals("[Zone=\"europe\"]", run(zone, "Destination", "FR").toString());
        assertEquals("[Zone=\"world\"]", run(zone, "Destination", "JP").toString());
        // a missing input matches only "-"
        assertEquals("[Zone=\"world\"]", run(zone).toString());
    }

    @Test
    void collectReturnsEveryMatchAndSumAddsThem() throws Exception {
        DecisionTable cost = table("d_cost");
        // With sum aggregation, the result holds a single Cost-style entry whose value is a
        // Double.
        List<?> sum = run(cost, "Weight", "12", "Zone", "europe", "Express", "true");
        assertEquals(22.0, ((Map.Entry<?, ?>) sum.get(0)).getValue());
        // a non-numeric weight counts as 0: only the zone price is left
        sum = run(cost, "Weight", "n/a", "Zone", "domestic", "Express", "false");
        assertEquals(4.5, ((Map.Entry<?, ?>) sum.get(0)).getValue());
        assertEquals(9.0, ((Map.Entry<?, ?>) run(cost, "Zone", "europe").get(0)).getValue());

        // Clearing the aggregation makes the table return each matching rule's output separately.
        // The three costs shown would sum to 28.4.
        cost.set("aggregation", "");
        List<?> collected = run(cost, "Weight", "5", "Zone", "world", "Express", "true");
        assertEquals("[Cost=19.9, Cost=2.5, Cost=6.0]", collected.toString());
    }

    @Test
    void validateAssumptionRules() {
        // The session is built directly, without the provider; the table only serves to construct
        // a rule execution set.
        StatelessRuleSessionImpl session = new StatelessRuleSessionImpl("t", new RuleExecutionSetImpl(table("d_zone")));
        assertTrue(session.validateAssumption("anything", "-", "string"));
        // A quoted comma list matches when the value equals one member, with or without a space
        // after the comma, as this line and the next assert.
        assertTrue(session.validateAssumption("\"b\"", "\"a\", \"b\"", "string"));
        assertFalse(session.validateAssumption("\"c\"", "\"a\",\"b\"", "string"));
        assertTrue(session.validateAssumption(Boolean.TRUE, "true", "boolean"));
        // A "feel:" prefix on the type name is accepted alongside the plain "boolean".
        assertFalse(session.validateAssumption(Boolean.FALSE, "true", "feel:boolean"));
        assertTrue(session.validateAssumption(5.0, "<=5", "double"));
        // "integer", "int" and "double" all compare a Double input numerically here.
        assertFalse(session.validateAssumption(5.0, "<5", "integer"));
        assertTrue(session.validateAssumption(5.0, ">=5", "int"));
        assertFalse(session.validateAssumption(5.0, ">5", "double"));
        assertTrue(session.validateAssumption(4.0, "!=5", "double"));
        assertTrue(session.validateAssumption(5.0, "=5", "double"));
        // Square brackets make a range end inclusive and parentheses make it exclusive, so 10 is
        // in [1..10] but not in [1..10), and 1 is not in (1..10].
        assertTrue(session.validateAssumption(10.0, "[1..10]", "double"));
        assertFalse(session.validateAssumption(10.0, "[1..10)", "double"));
        assertFalse(session.validateAssumption(1.0, "(1..10]", "double"));
        // A bare number without an operator does not match, even when it is equal to the value.
        assertFalse(session.validateAssumption(5.0, "5", "double"));
    }

}
