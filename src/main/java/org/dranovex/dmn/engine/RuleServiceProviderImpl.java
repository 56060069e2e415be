/*
 * Publishes the DMN rule engine as an OSGi component. On activation it registers with the JSR-94
 * RuleServiceProviderManager under "org.dranovex.dmn.engine", and on deactivation it removes that
 * registration. The administrator and runtime are created lazily and then reused. Callers of the
 * same provider instance therefore share one administrator and one registration map.
 */
package org.dranovex.dmn.engine;

import java.util.Map;

import javax.rules.ConfigurationException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.admin.RuleAdministrator;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Component;

@Component( immediate=true, service=RuleServiceProvider.class ) 
public class RuleServiceProviderImpl extends RuleServiceProvider {
  private RuleAdministrator ruleAdministrator; 
  private RuleRuntime ruleRuntime;
  
  protected void activate(BundleContext context, Map<String, Object> properties) {
    try {
      // A failed registration is only printed. The component stays active but is not listed with
      // the manager.
      RuleServiceProviderManager.registerRuleServiceProvider("org.dranovex.dmn.engine", RuleServiceProviderImpl.class, RuleServiceProviderImpl.class.getClassLoader() );
    } catch (ConfigurationException e) {
      e.printStackTrace();
    }
  }

  protected void deactivate(BundleContext context, Map<String, Object> properties) {  
    RuleServiceProviderManager.deregisterRuleServiceProvider("org.dranovex.dmn.engine");
  }
  
  @Override
  public RuleAdministrator getRuleAdministrator() throws ConfigurationException {
    if (ruleAdministrator == null)
      ruleAdministrator = new RuleAdministratorImpl(this);
    return ruleAdministrator;
  }

  @Override
  public RuleRuntime getRuleRuntime() throws ConfigurationException {
    if (ruleRuntime == null)
      ruleRuntime = new RuleRuntimeImpl(this);
    return ruleRuntime;
  }
}
