// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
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
