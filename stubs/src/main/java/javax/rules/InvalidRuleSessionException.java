// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

/**
 * Thrown when a rule session is used that is no longer valid.
 */
public class InvalidRuleSessionException extends RuleException {
    private static final long serialVersionUID = 1L;

    public InvalidRuleSessionException(String message) {
        super(message);
    }
}
