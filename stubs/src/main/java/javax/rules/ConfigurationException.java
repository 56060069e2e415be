// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

/**
 * Thrown when a rule service provider cannot be registered, found or configured.
 */
public class ConfigurationException extends RuleException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
