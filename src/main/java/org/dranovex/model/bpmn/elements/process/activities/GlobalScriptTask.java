/*
 * Models a globalScriptTask root element, adding to GlobalTask's name attribute a scriptLanguage
 * attribute and a script child whose text getScript returns.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.elements.process.GlobalTask;

/**
 * A root element &lt;globalScriptTask scriptLanguage&gt; with its &lt;script&gt;.
 */
public class GlobalScriptTask extends GlobalTask {

    private static final long serialVersionUID = -8416795744880883474L;

    public GlobalScriptTask(XMLElement parent) {
        super(parent, "globalScriptTask");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "scriptLanguage"));
        add(new XMLTextElement(this, "script"));
    }

    /**
     * The script text, "" when there is none.
     */
    public final String getScript() {
        // No trim is applied here, so any whitespace toValue keeps around the script body reaches
        // the caller.
        return get("script").toValue();
    }

}
