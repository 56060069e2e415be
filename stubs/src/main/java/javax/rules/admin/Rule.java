// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules.admin;

import java.io.Serializable;

/**
 * One rule of a rule execution set.
 */
public interface Rule extends Serializable {

    String getName();

    String getDescription();

    Object getProperty(Object key);

    void setProperty(Object key, Object value);
}
