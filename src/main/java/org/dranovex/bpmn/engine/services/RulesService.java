package org.dranovex.bpmn.engine.services;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.rules.ConfigurationException;
import javax.rules.RuleException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.StatelessRuleSession;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;
import javax.script.ScriptException;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.infrastructure.Import;
import org.dranovex.model.bpmn.elements.process.activities.BusinessRuleTask;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.dmn.DMNModelUtils;
import org.dranovex.model.dmn.elements.Decision;

/**
 * Runs business rule tasks on the DMN decision tables of the rule service provider registered as
 * "org.dranovex.dmn.engine".
 */
public class RulesService {

	public static final String RULE_SERVICE_PROVIDER_URI = "org.dranovex.dmn.engine";

	public static final String DMN_NAMESPACE = "http://www.omg.org/spec/DMN/20151101/dmn.xsd";

	private ServiceManager serviceManager;

	public RulesService(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * True when the DMN rule service provider is registered.
	 */
	public boolean isAvailable() {
		try {
			// An unregistered URI may come back as null or as a ConfigurationException, and both
			// mean unavailable.
			return RuleServiceProviderManager.getRuleServiceProvider(RULE_SERVICE_PROVIDER_URI) != null;
		} catch (ConfigurationException e) {
			return false;
		}
	}

	/**
	 * Evaluates the task's decision with the task's data inputs as facts (data name → value) and
	 * returns the decision's outputs by output name. The decision is the one of the DMN files
	 * imported by the task's definitions whose id is the task's implementation (a reference such
	 * as "dmn:decision1"). Outputs meant for a complex data output are returned as bytes. Without
	 * a matching decision table the result is empty. A failure of the rule engine is thrown as a
	 * ScriptException.
	 */
	public Map<String, Object> executeBusinessRuleTask(Long activityInstanceId, BusinessRuleTask task) throws ScriptException, ParseException {
		Map<String, Object> results = new LinkedHashMap<String, Object>();

		Decision decision = findDecision(task);
		if (decision == null || decision.getDecisionTable() == null) {
			System.out.println("No decision table found for business rule task " + task.getId());
			return results;
		}

		// There is one name/value entry per data input row. A null value is kept as a fact.
		List<Map.Entry<String, Object>> facts = new ArrayList<Map.Entry<String, Object>>();
		for (Map<String, Object> data : serviceManager.getActivityService().getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataInputMap(task))) {
			Object value = data.get("data_value");
			if (value == null) {
				// Simple values come from data_value. XML-valued data falls back to
				// data_xml_value.
				value = data.get("data_xml_value");
			}
			if (value instanceof byte[]) {
				// Byte content is handed to the rules as text, decoded with the platform default
				// charset.
				value = new String((byte[]) value);
			}
			facts.add(new AbstractMap.SimpleEntry<String, Object>((String) data.get("data_name"), value));
		}

		// The set is keyed by DMN namespace and decision id: namespace "urn:x" and id "decision1"
		// give "urn:x#decision1". The set is created and registered again on every call.
		String uri = DMNModelUtils.getDefinitions(decision).getNamespace() + "#" + decision.getId();
		try {
			RuleServiceProvider provider = RuleServiceProviderManager.getRuleServiceProvider(RULE_SERVICE_PROVIDER_URI);
			RuleAdministrator administrator = provider.getRuleAdministrator();
			RuleExecutionSet ruleExecutionSet = administrator.getLocalRuleExecutionSetProvider(null).createRuleExecutionSet(decision.getDecisionTable(), null);
			administrator.registerRuleExecutionSet(uri, ruleExecutionSet, null);
			StatelessRuleSession session = (StatelessRuleSession) provider.getRuleRuntime().createRuleSession(uri, null, RuleRuntime.STATELESS_SESSION_TYPE);
			for (Object output : session.executeRules(facts)) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) output;
				String name = (String) entry.getKey();
				Object value = entry.getValue();
				DataOutput dataOutput = task.getDataOutputByName(name);
				// Complex data outputs are stored as bytes, so the value's string form is encoded.
				// Null values stay null.
				if (value != null && dataOutput != null && dataOutput.isComplexData()) {
					value = value.toString().getBytes();
				}
				results.put(name, value);
			}
			session.release();
		} catch (RuleException | RemoteException e) {
			// Rule and remote failures are wrapped so callers handle a single exception type.
			throw new ScriptException(e);
		}
		return results;
	}

	/**
	 * Searches the decisions of the DMN files the task's definitions import.
	 */
	private Decision findDecision(BusinessRuleTask task) {
		// Only the local part of the reference is compared, so "dmn:decision1" matches the
		// decision id "decision1". The prefix is not checked against the import.
		String ref = BPMNModelUtils.getLocalPart(task.get("implementation").toValue());
		org.dranovex.model.bpmn.elements.core.infrastructure.Definitions definitions = BPMNModelUtils.getDefinitions(task);
		for (XMLElement element : definitions.getImports().getXMLElements()) {
			Import imp = (Import) element;
			byte[] content = definitions.getImportedContent(imp);
			// Imports of other types, and imports whose content is not stored, are skipped.
			if (!DMN_NAMESPACE.equals(imp.getImportType()) || content == null) {
				continue;
			}
			// Each DMN import is parsed again on every call. The first decision with a matching id
			// wins, in import order.
			for (Decision decision : DMNModelUtils.parseDMN(new String(content, StandardCharsets.UTF_8)).getDecisions()) {
				if (ref.equals(decision.getId())) {
					return decision;
				}
			}
		}
		return null;
	}
}
