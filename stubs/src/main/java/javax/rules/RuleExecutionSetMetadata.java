// Stand-in for the JSR-94 API, written from its callers in 004_engine and 005_engine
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
