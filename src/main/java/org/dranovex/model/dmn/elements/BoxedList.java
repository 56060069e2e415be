/*
 * Expression that holds a nested collection of expressions, added after the children every
 * expression inherits.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLElement;

public class BoxedList extends Expression {

    private static final long serialVersionUID = 581685790432489717L;

    public BoxedList(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new Expressions(this));
    }
}
