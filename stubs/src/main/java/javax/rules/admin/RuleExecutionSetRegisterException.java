// Stand-in for the JSR-94 API, written from its callers in 004_engine and 005_engine
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules.admin;

import javax.rules.RuleException;

/**
 * Thrown when a rule execution set cannot be registered.
 */
public class RuleExecutionSetRegisterException extends RuleException {
    private static final long serialVersionUID = 1L;

    public RuleExecutionSetRegisterException(String message) {
        super(message);
    }
}
