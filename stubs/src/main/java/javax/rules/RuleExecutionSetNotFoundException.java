// Stand-in for the JSR-94 API, written from its callers in 004_engine and 005_engine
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
