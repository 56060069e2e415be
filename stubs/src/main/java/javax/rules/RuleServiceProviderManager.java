// Stand-in for the JSR-94 API, written from its callers in the web app (StarterListener) and the DMN rule engine (org.dranovex.dmn.engine)
// (javax.rules is not served by the registry). Only the members used there are declared.
package javax.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of rule service providers, keyed by URI. Registering again under the same URI replaces
 * the earlier provider.
 */
public class RuleServiceProviderManager {
    private static final Map<String, RuleServiceProvider> providers = new HashMap<String, RuleServiceProvider>();

    private RuleServiceProviderManager() {
    }

    /**
     * Instantiates providerClass through its no-arg constructor and keeps the instance under uri.
     * The class is passed already loaded, so classLoader is not needed to resolve it.
     */
    public static synchronized void registerRuleServiceProvider(String uri, Class<?> providerClass, ClassLoader classLoader)
            throws ConfigurationException {
        Object provider;
        try {
            provider = providerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ConfigurationException("Cannot instantiate rule service provider " + providerClass.getName() + " for " + uri, e);
        }
        if (!(provider instanceof RuleServiceProvider)) {
            throw new ConfigurationException(providerClass.getName() + " is not a RuleServiceProvider");
        }
        // classLoader is ignored in this stub; the JSR-94 manager hands it to the new provider
        // through setClassLoader.
        providers.put(uri, (RuleServiceProvider) provider);
    }

    /**
     * Returns the provider registered under uri.
     */
    public static synchronized RuleServiceProvider getRuleServiceProvider(String uri) throws ConfigurationException {
        RuleServiceProvider provider = providers.get(uri);
        if (provider == null) {
            throw new ConfigurationException("No rule service provider registered for " + uri);
        }
        return provider;
    }

    /**
     * Removes the provider registered under uri; does nothing when there is none.
     */
    public static synchronized void deregisterRuleServiceProvider(String uri) {
        providers.remove(uri);
    }
}
