/*
 * Holds one decision table in the form the stateless session executes: its name, description, hit
 * policy, aggregation, and one RuleImpl per decision rule in table order. The session reads
 * getRules, getHit and getAggregation to decide which rules apply and whether results are
 * collected and summed. Properties and the default object filter are only stored and returned.
 */
package org.dranovex.dmn.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.rules.admin.Rule;
import javax.rules.admin.RuleExecutionSet;

import org.dranovex.model.XMLElement;
import org.dranovex.model.dmn.elements.DecisionRule;
import org.dranovex.model.dmn.elements.DecisionTable;

public class RuleExecutionSetImpl implements RuleExecutionSet {
  private static final long serialVersionUID = 5643112908980688727L;
  private String name;
  private String description;
  private String filter;
  private String hit;
  private String aggregation;
  private List<Rule> rules = new ArrayList<Rule>();
  private Map<Object, Object> props = new HashMap<Object, Object>();

  /**
   * Uses the caller's list as is, so later changes to that list show through getRules. The
   * elements must be RuleImpl for a session to run them. Hit and aggregation stay null, which the
   * session treats as a non-COLLECT table that stops at the first match.
   */
  public RuleExecutionSetImpl(String name, String description, List<Rule> rules) {
    this.name = name;
    this.description = description;
    this.rules = rules;
  }

  public RuleExecutionSetImpl(DecisionTable decisionTable) {
    name = decisionTable.getDecisionName();
    description = decisionTable.getDecisionDescription();
    hit = decisionTable.getHitPolicy();
    aggregation = decisionTable.getAggregation();

    // Each node is cast to DecisionRule, and list order becomes rule evaluation order.
    for (XMLElement ruleNode : decisionTable.getDecisionRuleList()) {
      DecisionRule rule = (DecisionRule) ruleNode;
      RuleImpl ruleImpl = new RuleImpl(decisionTable, rule);
      rules.add(ruleImpl);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getDefaultObjectFilter() {
    return filter;
  }

  @Override
  public Object getProperty(Object tag) {
    return props.get(tag);
  }

  public String getHit() {
    return hit;
  }

  public String getAggregation() {
    return aggregation;
  }

  @Override
  public List<?> getRules() {
    return rules;
  }

  @Override
  public void setDefaultObjectFilter(String defaultObjectFilter) {
    this.filter = defaultObjectFilter;
  }

  @Override
  public void setProperty(Object tag, Object value) {
    props.put(tag, value);
  }
}
