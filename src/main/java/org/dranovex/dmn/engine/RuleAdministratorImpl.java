/*
 * Keeps rule execution sets in memory, keyed by URI, and hands out providers that build them from
 * decision tables. RuleRuntimeImpl reaches this same instance through the service provider and
 * reads sets back with getRuleExecutionSet. A set must therefore be registered before a session is
 * created for its URI. The props arguments are ignored throughout.
 */
package org.dranovex.dmn.engine;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.rules.RuleServiceProvider;
import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetDeregistrationException;
import javax.rules.admin.RuleExecutionSetProvider;
import javax.rules.admin.RuleExecutionSetRegisterException;

public class RuleAdministratorImpl implements RuleAdministrator {
  private Map<String, RuleExecutionSet> ruleExecutionSets = new HashMap<String, RuleExecutionSet>();
  RuleServiceProvider provider;

  public RuleAdministratorImpl(RuleServiceProvider provider) {
    this.provider = provider;
  }

  @Override
  public LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map props) throws RemoteException {
    // A new provider is created on each call. It holds no state, so the instances are
    // interchangeable.
    return new LocalRuleExecutionSetProviderImpl();
  }

  @Override
  public RuleExecutionSetProvider getRuleExecutionSetProvider(Map props) throws RemoteException {
    return null;
  }

  @Override
  public void registerRuleExecutionSet(String uri, RuleExecutionSet ruleExecutionSet, Map props) throws RuleExecutionSetRegisterException, RemoteException {
    // Registering again under an existing URI replaces the earlier set. Deregistering an unknown
    // URI does nothing.
    ruleExecutionSets.put(uri, ruleExecutionSet);
  }

  @Override
  public void deregisterRuleExecutionSet(String uri, Map props) throws RuleExecutionSetDeregistrationException, RemoteException {
    ruleExecutionSets.remove(uri);
  }

  /**
   * Returns null for an unregistered URI, which RuleRuntimeImpl reports as not found.
   */
  public RuleExecutionSet getRuleExecutionSet(String uri) {
    return ruleExecutionSets.get(uri);
  }
}
