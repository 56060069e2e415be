// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules.admin;

/**
 * Creates rule execution sets from serializable definitions; used here only as a return type.
 */
public interface RuleExecutionSetProvider {
}
