// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

import java.io.Serializable;

/**
 * Describes the rule execution set a session runs.
 */
public interface RuleExecutionSetMetadata extends Serializable {

    String getUri();

    String getName();

    String getDescription();
}
