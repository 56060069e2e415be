// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/**
 * Creates rule execution sets in the caller's own process.
 */
public interface LocalRuleExecutionSetProvider {

    RuleExecutionSet createRuleExecutionSet(InputStream ruleExecutionSetStream, Map properties)
            throws RuleExecutionSetCreateException, IOException;

    RuleExecutionSet createRuleExecutionSet(Reader ruleExecutionSetReader, Map properties)
            throws RuleExecutionSetCreateException, IOException;

    RuleExecutionSet createRuleExecutionSet(Object ruleExecutionSetDefinition, Map properties)
            throws RuleExecutionSetCreateException;
}
