// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A rule session that executes the rules on the facts passed in each call and keeps no state.
 */
public interface StatelessRuleSession extends RuleSession {

    List executeRules(List objects) throws InvalidRuleSessionException, RemoteException;

    List executeRules(List objects, ObjectFilter filter) throws InvalidRuleSessionException, RemoteException;
}
