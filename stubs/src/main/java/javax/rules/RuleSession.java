// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

import java.rmi.RemoteException;

/**
 * A session against one registered rule execution set.
 */
public interface RuleSession {

    RuleExecutionSetMetadata getRuleExecutionSetMetadata() throws InvalidRuleSessionException, RemoteException;

    int getType() throws InvalidRuleSessionException, RemoteException;

    void release() throws InvalidRuleSessionException, RemoteException;
}
