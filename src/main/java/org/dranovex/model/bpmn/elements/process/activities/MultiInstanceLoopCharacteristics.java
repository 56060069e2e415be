package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/**
 * &lt;multiInstanceLoopCharacteristics isSequential behavior&gt;: the loop data input and
 * output of the activity and the item of each iteration.
 */
public class MultiInstanceLoopCharacteristics extends LoopCharacteristics {

    private static final long serialVersionUID = 6181734567393405287L;

    public MultiInstanceLoopCharacteristics(XMLElement parent) {
        super(parent, "multiInstanceLoopCharacteristics");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // No attribute has a default value here: Activity.getLoopCharacteristics tells presence
        // from isEmpty().
        add(new XMLAttribute(this, "isSequential"));
        add(new XMLAttribute(this, "behavior"));
        add(new XMLTextElement(this, "loopCardinality"));
        add(new XMLTextElement(this, "loopDataInputRef"));
        add(new XMLTextElement(this, "loopDataOutputRef"));
        // inputDataItem is a DataInput under its own tag, outside ioSpecification, so
        // Activity.getDataInput never finds it.
        add(new DataInput(this, "inputDataItem"));
        add(new DataOutput(this, "outputDataItem"));
        add(new XMLTextElement(this, "completionCondition"));
    }

    /**
     * The element loopDataInputRef names: the activity's own data input (the same object
     * Activity.getDataInput returns), else any item-aware element of the definitions, or null.
     */
    public ItemAwareElement getLoopDataInput() {
        // Trimmed because the id is element text and may be written with surrounding whitespace.
        String ref = get("loopDataInputRef").toValue().trim();
        // The cast assumes the parent is an Activity, as Activity.fillStructure sets it; any other
        // parent throws ClassCastException.
        ItemAwareElement element = ((Activity) getParent()).getDataInput(ref);
        // The activity's own inputs are searched first, so an id that also names an element of the
        // definitions resolves to the activity's input.
        if (element == null) {
            element = BPMNModelUtils.getItemAwareElement(BPMNModelUtils.getDefinitions(this), ref);
        }
        return element;
    }

    /**
     * The element loopDataOutputRef names, found like getLoopDataInput, or null.
     */
    public ItemAwareElement getLoopDataOutput() {
        String ref = get("loopDataOutputRef").toValue().trim();
        // Trimmed and cast like getLoopDataInput; the activity's outputs come before the
        // definitions.
        ItemAwareElement element = ((Activity) getParent()).getDataOutput(ref);
        if (element == null) {
            element = BPMNModelUtils.getItemAwareElement(BPMNModelUtils.getDefinitions(this), ref);
        }
        return element;
    }

    /**
     * The inputDataItem, or null when the XML has none.
     */
    public DataInput getInputDataItem() {
        DataInput dataInput = (DataInput) get("inputDataItem");
        // The child always exists from fillStructure; isEmpty tells whether the XML filled it in.
        return dataInput.isEmpty() ? null : dataInput;
    }

    /**
     * The outputDataItem, or null when the XML has none.
     */
    public DataOutput getOutputDataItem() {
        DataOutput dataOutput = (DataOutput) get("outputDataItem");
        return dataOutput.isEmpty() ? null : dataOutput;
    }

}
