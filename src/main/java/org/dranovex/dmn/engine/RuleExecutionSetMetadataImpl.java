package org.dranovex.dmn.engine;

import javax.rules.RuleExecutionSetMetadata;
import javax.rules.admin.RuleExecutionSet;

/**
 * Pairs a registration URI with its rule set. Name and description are read from the set on every
 * call, so they follow later changes to it.
 */
public class RuleExecutionSetMetadataImpl implements RuleExecutionSetMetadata {
  private static final long serialVersionUID = -7747230372205655697L;
  private String uri;
  private RuleExecutionSet ruleSet;

  /**
   * The set is held by reference. uri may be null for a set that was never registered.
   */
  public RuleExecutionSetMetadataImpl(String uri, RuleExecutionSet ruleSet) {
    super();
    this.uri = uri;
    this.ruleSet = ruleSet;
  }

  /**
   * Returns a short text description of the <code>RuleExecutionSet</code>
   * represented by this metadata object.This method may return a null.
   *
   * @return String : the short textual description.
   * @see #getName()
   */
  public String getDescription() {
    return ruleSet.getDescription();
  }

  /**
   * Returns the name of the <code>RuleExecutionSet</code> represented by this
   * metadata object.
   *
   * @return String : the rule execution set name.
   * @see #getDescription()
   */
  public String getName() {
    return ruleSet.getName();
  }

  /**
   * Returns a URI that uniquely identifies this <code>RuleExecutionSet</code>.
   * For rule execution sets that are not registered with the rule execution set
   * provider, this method may return a null value.
   *
   * @return String : the uniform resource identifier.
   */
  public String getUri() {
    return uri;
  }
}
