/*
 * Static helpers around the Definitions model. They parse a DMN string into a new Definitions and
 * walk up an element's parent chain to the nearest enclosing Definitions, Decision, business
 * knowledge model or decision table. They also read the dranovex:style extension as a string. The
 * four parent lookups share one pattern and keep no state.
 */
package org.dranovex.model.dmn;

import org.w3c.dom.Document;
import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLExtensionElement;
import org.dranovex.model.dmn.elements.BusinessKnowledgeModel;
import org.dranovex.model.dmn.elements.DMNElement;
import org.dranovex.model.dmn.elements.Decision;
import org.dranovex.model.dmn.elements.DecisionTable;
import org.dranovex.model.dmn.elements.Definitions;
import org.dranovex.model.util.XMLModelUtils;

/**
 * DMNModelUtils
 *
 */
public class DMNModelUtils {

    public static Definitions parseDMN(String xml) {
        // Unlike DMNModelCodec.decode, this never returns null: when the string does not parse,
        // the empty Definitions is returned.
        Definitions definitions = new Definitions();
        Document document = XMLModelUtils.parseXml(xml);
        if (document != null) {
            DMNModelCodec codec = new DMNModelCodec();
            codec.decode(document.getDocumentElement(), definitions);
        }
        return definitions;
    }

    public static Definitions getDefinitions(XMLElement element) {
        if (element == null) {
            return null;
        }
        // The element itself counts if it already has the wanted type; when the root is passed
        // without a match, element becomes null and null is returned.
        while (!(element instanceof Definitions)) {
            if ((element = element.getParent()) == null) {
                break;
            }
        }
        return (Definitions) element;
    }

    public static Decision getParentDecision(XMLElement element) {
        if (element == null) {
            return null;
        }
        // Same upward walk, stopping at the nearest Decision, which may be the element itself;
        // null when there is none.
        while (!(element instanceof Decision)) {
            if ((element = element.getParent()) == null) {
                break;
            }
        }
        return (Decision) element;
    }

    public static BusinessKnowledgeModel getParentBusinessKnowledgeModel(XMLElement element) {
        if (element == null) {
            return null;
        }
        // Same upward walk, stopping at the nearest business knowledge model; null when there is
        // none.
        while (!(element instanceof BusinessKnowledgeModel)) {
            if ((element = element.getParent()) == null) {
                break;
            }
        }
        return (BusinessKnowledgeModel) element;
    }

    public static DecisionTable getParentDecisionTable(XMLElement element) {
        if (element == null) {
            return null;
        }
        // Same upward walk, stopping at the nearest decision table; null when there is none.
        while (!(element instanceof DecisionTable)) {
            if ((element = element.getParent()) == null) {
                break;
            }
        }
        return (DecisionTable) element;
    }

    /**
     * The dranovex:style extension attributes are joined as ";name=value" pairs. For example,
     * fill=red and stroke=blue give ";fill=red;stroke=blue". The result is empty when the
     * extension is absent. Every child must be an XMLAttribute.
     */
    public static String getDranovexStyle(DMNElement element) {
        String s = "";
        // getExtensionElements is dereferenced directly, so the element must carry an extension
        // container even when it is empty.
        XMLExtensionElement extension = element.getExtensionElements().getChildElement("dranovex:style");
        if (extension != null) {
            for (XMLElement e : extension.toElements()) {
                s += ";" + ((XMLAttribute)e).toName() + "=" + ((XMLAttribute)e).toValue();
            }
        }
        return s;
    }
}
