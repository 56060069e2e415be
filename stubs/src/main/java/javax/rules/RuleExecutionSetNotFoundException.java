// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

/**
 * Thrown when no rule execution set is registered under the requested URI.
 */
public class RuleExecutionSetNotFoundException extends RuleException {
    private static final long serialVersionUID = 1L;

    public RuleExecutionSetNotFoundException(String message) {
        super(message);
    }
}
