/*
 * Builds the model object for each root element of the definitions. generateNewElement switches on
 * the type inherited from XMLFactoryElement, so that type must be set before each call. Tags with
 * their own class get that class, and every other tag is passed to
 * EventDefinitions.newEventDefinition.
 */
package org.dranovex.model.bpmn.elements.core.infrastructure;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;
import org.dranovex.model.bpmn.elements.collaboration.Collaboration;
import org.dranovex.model.bpmn.elements.core.common.BPMNError;
import org.dranovex.model.bpmn.elements.core.common.ItemDefinition;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.service.Interface;
import org.dranovex.model.bpmn.elements.events.Escalation;
import org.dranovex.model.bpmn.elements.events.EventDefinitions;
import org.dranovex.model.bpmn.elements.events.Signal;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.GlobalTask;
import org.dranovex.model.bpmn.elements.process.activities.GlobalScriptTask;
import org.dranovex.model.bpmn.elements.process.data.DataStore;

/**
 * The root elements of the definitions (the rootElement substitution group), keyed by id.
 */
public class RootElements extends XMLFactoryElement {

    private static final long serialVersionUID = -8853400869526604449L;

    public RootElements(XMLElement parent) {
        super(parent, "rootElements");
    }

    @Override
    public XMLElement generateNewElement() {
        // The event definitions are built by EventDefinitions; any other type yields null, so
        // unknown root elements are skipped.
        switch (type) {
        case "process":
            return new BPMNProcess(this);
        case "collaboration":
            return new Collaboration(this);
        case "message":
            return new Message(this);
        case "error":
            return new BPMNError(this);
        case "escalation":
            return new Escalation(this);
        case "signal":
            return new Signal(this);
        case "itemDefinition":
            return new ItemDefinition(this);
        case "interface":
            return new Interface(this);
        case "dataStore":
            return new DataStore(this);
        case "globalTask":
            return new GlobalTask(this);
        case "globalScriptTask":
            return new GlobalScriptTask(this);
        default:
            // An event definition built here is parented to this RootElements and not to an
            // event's EventDefinitions. This is how a definition can sit at root level, where
            // eventDefinitionRef can name it. For example, "timerEventDefinition" yields a
            // TimerEventDefinition under the root elements.
            return EventDefinitions.newEventDefinition(this, type);
        }
    }

}
