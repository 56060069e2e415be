// Stand-in for the JSR-94 API, written from its callers in 004_engine and 005_engine
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

/**
 * Thrown when a rule session of the requested type cannot be created.
 */
public class RuleSessionTypeUnsupportedException extends RuleException {
    private static final long serialVersionUID = 1L;

    public RuleSessionTypeUnsupportedException(String message) {
        super(message);
    }
}
