/*
 * Turns an already parsed decision table into a rule execution set that the session code can run.
 * Only the Object overload builds anything: the stream and reader overloads return null. Callers
 * must pass a DecisionTable object.
 */
package org.dranovex.dmn.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetCreateException;

import org.dranovex.model.dmn.elements.DecisionTable;

public class LocalRuleExecutionSetProviderImpl implements LocalRuleExecutionSetProvider {
  @Override
  public RuleExecutionSet createRuleExecutionSet(InputStream stream, Map properties) throws RuleExecutionSetCreateException, IOException {
    return null;
  }

  @Override
  public RuleExecutionSet createRuleExecutionSet(Reader reader, Map properties) throws RuleExecutionSetCreateException, IOException {
    return null;
  }

  @Override
  public RuleExecutionSet createRuleExecutionSet(Object ruleExecutionSetDefinition, Map properties) throws RuleExecutionSetCreateException {
    // Any other type is rejected, with its toString as the message. A null argument throws
    // NullPointerException instead.
    if (ruleExecutionSetDefinition instanceof DecisionTable) {
      return new RuleExecutionSetImpl((DecisionTable) ruleExecutionSetDefinition);
    }
    throw new RuleExecutionSetCreateException(ruleExecutionSetDefinition.toString());
  }
}
