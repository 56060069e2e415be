/*
 * Runs rules/shipping.bpmn with its imported rules/zone.dmn and checks which zone values end up in
 * the process data, first with the rule service provider registered and then without it.
 * Registration is global to the JVM, so the second test removes the provider and always registers
 * it again in finally, whatever order the tests run in.
 */
package org.dranovex.bpmn.engine.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.rules.RuleServiceProviderManager;

import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.EngineTestSupport;
import org.dranovex.dmn.engine.RuleServiceProviderImpl;
import org.junit.jupiter.api.Test;

/**
 * Business rule tasks of rules/shipping.bpmn run the decision d_zone of the imported
 * rules/zone.dmn, once with Destination DE and once with FR; the output Zone goes to the data
 * objects zoneDE and zoneFR.
 */
class BusinessRuleTaskTest {

    private static void registerProvider() throws Exception {
        // Registers the DMN provider under the URI that RulesService looks up, using the
        // provider's own class loader.
        RuleServiceProviderManager.registerRuleServiceProvider(RulesService.RULE_SERVICE_PROVIDER_URI,
                RuleServiceProviderImpl.class, RuleServiceProviderImpl.class.getClassLoader());
    }

    private static Long runToCompletion() throws Exception {
        Long processInstanceId = EngineTestSupport.start(EngineTestSupport.deploy("rules/shipping.bpmn", "rules/zone.dmn"));
        // The instance must reach closed.completed within 3000 ms; once it does, its data can be
        // read.
        assertTrue(EngineTestSupport.await(() -> "closed.completed".equals(EngineTestSupport.processState(processInstanceId)), 3000));
        return processInstanceId;
    }

    private static Object data(Long processInstanceId, String dataObjectId) {
        // Reads the stored value of a data object of the instance; the stored values are compared
        // with their quotes, as in "\"domestic\"".
        return BPMEngine.getEngine().getProcessService().getProcessInstanceData(processInstanceId, dataObjectId, false);
    }

    @Test
    void decisionOutputsGoToTheDataOutputsOfTheSameName() throws Exception {
        registerProvider();
        Long processInstanceId = runToCompletion();
        assertEquals("\"domestic\"", data(processInstanceId, "zoneDE"));
        assertEquals("\"europe\"", data(processInstanceId, "zoneFR"));
    }

    @Test
    void withoutProviderTheTaskCompletesAndWritesNothing() throws Exception {
        RuleServiceProviderManager.deregisterRuleServiceProvider(RulesService.RULE_SERVICE_PROVIDER_URI);
        try {
            Long processInstanceId = runToCompletion();
            assertNull(data(processInstanceId, "zoneDE"));
            assertNull(data(processInstanceId, "zoneFR"));
        } finally {
            registerProvider();
        }
    }
}
