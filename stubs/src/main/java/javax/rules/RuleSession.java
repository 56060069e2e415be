// Stand-in for the JSR-94 API, written from its callers in 004_engine and 005_engine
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
