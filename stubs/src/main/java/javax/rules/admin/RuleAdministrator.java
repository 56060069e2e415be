// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules.admin;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Gives access to the rule execution set providers and registers rule execution sets under a URI.
 */
public interface RuleAdministrator {

    LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map properties) throws RemoteException;

    RuleExecutionSetProvider getRuleExecutionSetProvider(Map properties) throws RemoteException;

    void registerRuleExecutionSet(String bindUri, RuleExecutionSet ruleExecutionSet, Map properties)
            throws RuleExecutionSetRegisterException, RemoteException;

    void deregisterRuleExecutionSet(String bindUri, Map properties)
            throws RuleExecutionSetDeregistrationException, RemoteException;
}
