// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Creates rule sessions for rule execution sets registered under a URI.
 */
public interface RuleRuntime extends Serializable {

    /** Session type of a {@link StatelessRuleSession}. */
    static final int STATELESS_SESSION_TYPE = 1;

    RuleSession createRuleSession(String uri, Map properties, int ruleSessionType)
            throws RuleSessionTypeUnsupportedException, RuleSessionCreateException, RuleExecutionSetNotFoundException, RemoteException;

    List getRegistrations() throws RemoteException;
}
