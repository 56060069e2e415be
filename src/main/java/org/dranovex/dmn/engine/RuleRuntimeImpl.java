/*
 * Creates sessions for registered rule execution sets. It fetches the administrator from the
 * provider it was built with and looks the URI up there. It then wraps the set in a
 * StatelessRuleSessionImpl. The administrator must be a RuleAdministratorImpl for the cast to
 * succeed, and any session type other than stateless is refused.
 */
package org.dranovex.dmn.engine;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.rules.ConfigurationException;
import javax.rules.RuleExecutionSetNotFoundException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleSession;
import javax.rules.RuleSessionCreateException;
import javax.rules.RuleSessionTypeUnsupportedException;
import javax.rules.admin.RuleExecutionSet;

public class RuleRuntimeImpl implements RuleRuntime {
  private static final long serialVersionUID = 1718470280756334597L;
  RuleServiceProvider provider;

  public RuleRuntimeImpl(RuleServiceProvider provider) {
    this.provider = provider;
  }

  @Override
  public RuleSession createRuleSession(String uri, Map props, int ruleSessionType) throws RuleSessionTypeUnsupportedException, RuleSessionCreateException, RuleExecutionSetNotFoundException, RemoteException {
    RuleExecutionSet ruleExecutionSet = null;
    try {
      // Going through the provider means this runtime sees exactly the sets registered with that
      // provider's administrator.
      RuleAdministratorImpl ruleAdministratorImpl = (RuleAdministratorImpl) provider.getRuleAdministrator();
      ruleExecutionSet = ruleAdministratorImpl.getRuleExecutionSet(uri);
    } catch (ConfigurationException e) {
      e.printStackTrace();
    }
    // A configuration failure above also leaves ruleExecutionSet null. It then surfaces as not-found.
    if (ruleExecutionSet == null) {
      throw new RuleExecutionSetNotFoundException(uri);
    }
    // The URI lookup runs first, so an unknown URI is reported as not found even when the session
    // type is also unsupported.
    if (ruleSessionType == RuleRuntime.STATELESS_SESSION_TYPE) {
      return new StatelessRuleSessionImpl(uri, ruleExecutionSet);
    } else {
      throw new RuleSessionTypeUnsupportedException(String.valueOf(ruleSessionType));
    }
  }

  @Override
  public List<?> getRegistrations() throws RemoteException {
    return null;
  }
}
