// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

import javax.rules.admin.RuleAdministrator;

/**
 * Entry point of a rule engine: gives access to its administrator and its runtime. Subclasses
 * need a public no-arg constructor, because {@link RuleServiceProviderManager} instantiates them.
 */
public abstract class RuleServiceProvider {

    public abstract RuleAdministrator getRuleAdministrator() throws ConfigurationException;

    public abstract RuleRuntime getRuleRuntime() throws ConfigurationException;
}
