/*
 * Runs a registered decision table against one set of named inputs and returns the matched outputs
 * as name-value entries. executeRules copies the facts into a map and tests each rule's entries
 * against those inputs with validateAssumption. It then gathers the outputs of the matching rules.
 * Under the COLLECT hit policy every matching rule contributes, and SUM aggregation folds the
 * results into one total. Under any other policy, evaluation stops at the first match. No state
 * survives a call, so release has nothing to free.
 */
package org.dranovex.dmn.engine;

import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.rules.InvalidRuleSessionException;
import javax.rules.ObjectFilter;
import javax.rules.RuleExecutionSetMetadata;
import javax.rules.RuleRuntime;
import javax.rules.StatelessRuleSession;
import javax.rules.admin.RuleExecutionSet;

public class StatelessRuleSessionImpl implements StatelessRuleSession {
  private String uri;
  private RuleExecutionSetImpl ruleSet;

  public StatelessRuleSessionImpl(String uri, RuleExecutionSet ruleSet) {
    this.uri = uri;
    // The set must be a RuleExecutionSetImpl holding RuleImpl rules, because both are cast.
    this.ruleSet = (RuleExecutionSetImpl) ruleSet;
  }

  @Override
  public RuleExecutionSetMetadata getRuleExecutionSetMetadata() throws InvalidRuleSessionException, RemoteException {
    return new RuleExecutionSetMetadataImpl(uri, ruleSet);
  }

  @Override
  public int getType() throws RemoteException, InvalidRuleSessionException {
    return RuleRuntime.STATELESS_SESSION_TYPE;
  }

  @Override
  public void release() throws RemoteException, InvalidRuleSessionException {

  }

  @Override
  public List<?> executeRules(List facts) throws InvalidRuleSessionException, RemoteException {
    return executeRules(facts, null);
  }

  @Override
  public List<?> executeRules(List facts, ObjectFilter filter) throws InvalidRuleSessionException, RemoteException {
    System.out.println("\tExecuting Decision Table [" + ruleSet.getName() + "] ...");
    List<Object> ruleOutputs = new ArrayList<Object>();
    Map<String, Object> inputs = new LinkedHashMap<String, Object>();

    for (Object entry : facts) {
      // Each fact must be a Map.Entry keyed by input expression. A repeated key keeps the last
      // value.
      inputs.put(((Map.Entry<String, Object>) entry).getKey(), ((Map.Entry<String, Object>) entry).getValue());
    }
    System.out.println("\tInputs: " + inputs);

    for (RuleImpl rule : (List<RuleImpl>) ruleSet.getRules()) {
      boolean match = true;

      // Rules are tested in table order. A rule fails as soon as one of its input entries does not
      // match.
      for (Map.Entry<String, Map.Entry<String, String>> assumption : rule.getRuleAssumptions().entrySet()) {
        String type = assumption.getValue().getValue();
        Object value = inputs.get(assumption.getKey());

        // Table string entries carry quotes, so input abc is wrapped as "abc" to compare equal to
        // an entry such as "abc", "def". A missing input stays null.
        if (value == null) {
        } else if (type.endsWith("string")) {
          if (!value.toString().startsWith("\"")) {
            value = "\"" + value + "\"";
          }
        } else if (type.endsWith("boolean")) {
          value = Boolean.valueOf(value.toString());
        } else if (type.endsWith("integer") || type.endsWith("int") || type.endsWith("double")) {
          try {
            value = Double.valueOf(value.toString());
          } catch (NumberFormatException e) {
            value = Double.valueOf(0);
          }
        }
        String string_value = assumption.getValue().getKey();
        match = match && validateAssumption(value, string_value, type);
        if (!match) {
          break;
        }
      }
      if (match) {
        // A matching rule adds one entry per output clause, in clause order.
        ruleOutputs.addAll(new ArrayList<Map.Entry<String, Object>>(rule.getRuleOutputs().entrySet()));
        if (!"COLLECT".equals(ruleSet.getHit())) {
          break;
        }
      }
    }

    // Summing needs Double values, which numeric output types produce. The result keeps the first
    // entry's name: rules giving score 10 and 5 yield score=15.0. With no match at all, the result
    // is a single entry null=0.0.
    if ("COLLECT".equals(ruleSet.getHit()) && "SUM".equals(ruleSet.getAggregation())) {
      List<Map.Entry<String, Object>> aggregatedOutputs = new ArrayList<Map.Entry<String, Object>>();
      String outputName = null;
      double sum = 0;
      for (Object ruleOutput : ruleOutputs) {
        if (null == outputName) {
          outputName = ((Map.Entry<String, Object>) ruleOutput).getKey();
        }
        sum += (double) ((Map.Entry<String, Object>) ruleOutput).getValue();
      }
      aggregatedOutputs.add(new AbstractMap.SimpleEntry<String, Object>(outputName, sum));
      ruleOutputs = new ArrayList<Object>(aggregatedOutputs);
    }

    System.out.println("\tDecision Table [" + ruleSet.getName() + "] Results: " + ruleOutputs);
    return ruleOutputs;
  }

  /**
   * Returns whether one rule entry accepts an input that executeRules has already converted. A
   * numeric entry with no recognised operator or interval matches nothing.
   */
  public boolean validateAssumption(Object value, String string_match, String type) {
    boolean valid = false;
    // The "-" entry matches any input, including a missing one.
    if (string_match.equals("-")) {
      valid = true;
    } else if (value == null) {
      // A missing input matches only "-" and "!=" entries.
      valid = string_match.startsWith("!=");
    } else if (type.endsWith("string")) {
      List<String> string_list = new ArrayList<String>();
      String[] string_array = string_match.split(",");
      for (String string : string_array) {
        string_list.add(string.trim());
      }
      // The entry is split on commas and trimmed, so "abc", "def" yields two quoted candidates to
      // compare against the quoted input.
      valid = string_list.contains(value);
    } else if (type.endsWith("boolean")) {
      // Any entry text other than "true" parses as false, so such an entry matches a false input.
      Boolean value_boolean = Boolean.valueOf(string_match);
      valid = ((Boolean) value).equals(value_boolean);
    } else if (type.endsWith("integer") || type.endsWith("int") || type.endsWith("double")) {
      Double value_double = (Double) value;
      // Two-character operators are tested before "<" and ">". Read as "<", the entry "<=5" would
      // leave "=5", which Double.valueOf rejects.
      if (string_match.startsWith("<=")) {
        Double bound = Double.valueOf(string_match.substring(2));
        valid = value_double <= bound;
      } else if (string_match.startsWith(">=")) {
        Double bound = Double.valueOf(string_match.substring(2));
        valid = value_double >= bound;
      } else if (string_match.startsWith("!=")) {
        Double bound = Double.valueOf(string_match.substring(2));
        valid = value_double == null || value_double.doubleValue() != bound.doubleValue();
      } else if (string_match.startsWith("<")) {
        Double bound = Double.valueOf(string_match.substring(1));
        valid = value_double < bound;
      } else if (string_match.startsWith(">")) {
        Double bound = Double.valueOf(string_match.substring(1));
        valid = value_double > bound;
      } else if (string_match.startsWith("=")) {
        Double bound = Double.valueOf(string_match.substring(1));
        valid = value_double != null && value_double.doubleValue() == bound.doubleValue();
      } else if ((string_match.startsWith("[") || string_match.startsWith("(")) && (string_match.endsWith("]") || string_match.endsWith(")"))) {
        // Intervals have the form "[a..b]", where "(" or ")" makes that end exclusive. For
        // "[1..10)", the index is 2 and the bounds are "1" and "10". So 1 matches and 10 does not.
        int index = string_match.indexOf("..");
        boolean head = false;
        if (string_match.startsWith("[")) {
          head = value_double >= Double.valueOf(string_match.substring(1, index));
        } else {
          head = value_double > Double.valueOf(string_match.substring(1, index));
        }
        if (string_match.endsWith("]")) {
          valid = head && value_double <= Double.valueOf(string_match.substring(index + 2, string_match.length() - 1));
        } else {
          valid = head && value_double < Double.valueOf(string_match.substring(index + 2, string_match.length() - 1));
        }
      }
    }
    return valid;
  }
}
