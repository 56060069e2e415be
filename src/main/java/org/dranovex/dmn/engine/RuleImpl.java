/*
 * Pairs one decision rule with its table so the session can read the rule's input conditions and
 * output values, both keyed by clause and in clause order. Each clause's order selects the
 * matching entry from the rule. The clause's typeRef string decides how values are typed.
 */
package org.dranovex.dmn.engine;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.rules.admin.Rule;

import org.dranovex.model.XMLElement;
import org.dranovex.model.dmn.elements.DecisionRule;
import org.dranovex.model.dmn.elements.DecisionTable;
import org.dranovex.model.dmn.elements.InputClause;
import org.dranovex.model.dmn.elements.OutputClause;

public class RuleImpl implements Rule {
  private static final long serialVersionUID = -1392354259980416046L;
  private DecisionTable decisionTable;
  private DecisionRule rule;

  public RuleImpl(DecisionTable decisionTable, DecisionRule rule) {
    this.decisionTable = decisionTable;
    this.rule = rule;
  }

  public Map<String, Map.Entry<String, String>> getRuleAssumptions() {
    // Each key is an input expression. Its value pairs the rule's entry text, such as "<=18" or
    // "-", with the clause typeRef. If two clauses share an expression, only the later one is
    // kept.
    Map<String, Map.Entry<String, String>> assumptions = new LinkedHashMap<String, Map.Entry<String, String>>();

    for (XMLElement inputNode : decisionTable.getInputList()) {
      assumptions.put(((InputClause) inputNode).getInputExpressionString(),
              new AbstractMap.SimpleEntry<String, String>(rule.getInputEntry(inputNode.getOrder()).getText(), ((InputClause) inputNode).getTypeRef()));
    }
    return assumptions;
  }

  public Map<String, Object> getRuleOutputs() {
    Map<String, Object> ruleOutputs = new LinkedHashMap<String, Object>();

    for (XMLElement outputNode : decisionTable.getOutputList()) {
      String type = ((OutputClause) outputNode).getTypeRef();
      Object value = rule.getOutputEntry(outputNode.getOrder()).getExpressionString();

      // Types are matched by suffix, so "feel:integer" counts as integer. Numeric outputs become
      // Double, so "5" gives 5.0. Booleans are true only for "true" in any case. Other types keep
      // the expression string.
      if (type.endsWith("boolean")) {
        value = Boolean.valueOf(value.toString());
      } else if (type.endsWith("integer") || type.endsWith("int") || type.endsWith("double")) {
        value = Double.valueOf(value.toString());
      }
      ruleOutputs.put(((OutputClause) outputNode).getName(), value);
    }
    return ruleOutputs;
  }



  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public Object getProperty(Object key) {
    return null;
  }

  @Override
  public void setProperty(Object key, Object value) {

  }
}
