// Stand-in for the JSR-94 API, written from its callers in 004_engine and 005_engine
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules.admin;

import java.io.Serializable;
import java.util.List;

/**
 * A named set of rules that is registered with a {@link RuleAdministrator} and run by a rule session.
 */
public interface RuleExecutionSet extends Serializable {

    String getName();

    String getDescription();

    Object getProperty(Object key);

    void setProperty(Object key, Object value);

    String getDefaultObjectFilter();

    void setDefaultObjectFilter(String objectFilterClassname);

    List getRules();
}
