/*
 * Represents one rule of a decision table, made of a collection of input entries (unary tests) and
 * a collection of output entries (literal expressions). Every entry carries an order value, and
 * the list accessors sort by it; the insert, remove and swap operations rewrite order values
 * instead of moving elements in a list. createEntries reaches the owning table through the parent
 * DecisionRules and gives a new rule one blank entry per input clause and per output clause.
 */
package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;

public class DecisionRule extends DMNElement {

	private static final long serialVersionUID = 8963150110154406227L;
	
	public DecisionRule(DecisionRules parent) {
		super(parent, "rule");
	}
	
	@Override
	protected void fillStructure() {
		super.fillStructure();
		add(new InputEntries(this)); 
		add(new OutputEntries(this));
   	}
	
	public DecisionRules getParent() {
		// The cast holds because the only constructor takes a DecisionRules as parent.
		return (DecisionRules) parent;
	}

	/* input entries */
	public final InputEntries getInputEntries() {
		return (InputEntries) get("inputEntries");		
	}
	
	/**
	 * Inserting at an index already in use moves the entry holding that order to order size() and
	 * gives the new entry the index. Example: with orders A=0, B=1, C=2 and index 1, B becomes 3
	 * and the new entry takes 1, so the sorted row reads A, new, C, B. When index equals size(),
	 * the new entry is simply appended.
	 */
	public final void createInputEntry(int index) {
		InputEntries inputEntries = getInputEntries();
		XMLElement inputEntry = inputEntries.generateNewElement();
		if (index != inputEntries.size()) {
			XMLElement currentInputEntry = inputEntries.getCollectionElementByOrder(index);
			if (currentInputEntry != null)
				currentInputEntry.setOrder(inputEntries.size());
		}
		inputEntry.setOrder(index);
		inputEntries.add(inputEntry);
	}

	/**
	 * Removes the entry with that order value; the remaining entries keep their orders, so a gap
	 * can be left.
	 */
	public void removeInputEntry(int index) {
		InputEntries inputEntries = getInputEntries();
		XMLElement collectionElement = inputEntries.getCollectionElementByOrder(index);
		inputEntries.removeCollectionElement(collectionElement);
	}
	
	public final List<UnaryTests> getInputEntryList() {
		List<UnaryTests> inputEntryList = new ArrayList<>();
		// Sorting by order value comes before listing, and each entry is cast to UnaryTests.
		for (XMLElement each : getInputEntries().sortElements().getXMLElements()) {
			inputEntryList.add((UnaryTests) each);
		}
		return 	inputEntryList;		
	}

	public final UnaryTests getInputEntry(int pos) {
		// pos is a position in the sorted list, not an order value; a position out of range throws
		// IndexOutOfBoundsException.
		return getInputEntryList().get(pos);		
	}

	/**
	 * Swaps the order values of the two entries, so both orders must be present.
	 */
	public final void switchInputEntryOrder(int order1, int order2) {
		XMLElement element1 = getInputEntries().sortElements().getCollectionElementByOrder(order1);
		XMLElement element2 = getInputEntries().sortElements().getCollectionElementByOrder(order2);
		element1.setOrder(order2);
		element2.setOrder(order1);
	}

	/* output entries */
	public final OutputEntries getOutputEntries() {
		return (OutputEntries) get("outputEntries");		
	}
	
	/**
	 * Follows the same order-value scheme as createInputEntry, applied to the output entries.
	 */
	public final void createOutputEntry(int index) {
		OutputEntries outputEntries = getOutputEntries();
		XMLElement outputEntry = outputEntries.generateNewElement();
		if (index != outputEntries.size()) {
			XMLElement currentOutputEntry = outputEntries.getCollectionElementByOrder(index);
			if (currentOutputEntry != null)
				currentOutputEntry.setOrder(outputEntries.size());
		}
		outputEntry.setOrder(index);
		outputEntries.add(outputEntry);
	}

	public void removeOutputEntry(int index) {
		OutputEntries outputEntries = getOutputEntries();
		XMLElement collectionElement = outputEntries.getCollectionElementByOrder(index);
		outputEntries.removeCollectionElement(collectionElement);
	}
	
	/**
	 * Each output entry is cast to LiteralExpression after sorting by order value.
	 */
	public final List<LiteralExpression> getOutputEntryList() {					
		List<LiteralExpression> outputEntryList = new ArrayList<>();		
		for (XMLElement each : getOutputEntries().sortElements().getXMLElements()) {
			outputEntryList.add((LiteralExpression) each);
		}
		return 	outputEntryList;		
	}	
	
	public final LiteralExpression getOutputEntry(int pos) {
		return getOutputEntryList().get(pos);		
	}

	public final void switchOutputEntryOrder(int order1, int order2) {
		XMLElement element1 = getOutputEntries().sortElements().getCollectionElementByOrder(order1);
		XMLElement element2 = getOutputEntries().sortElements().getCollectionElementByOrder(order2);
		element1.setOrder(order2);
		element2.setOrder(order1);
	}
	
	/* entries */
	public final List<XMLElement> getEntryList() {					
		// Puts the input entries first and the output entries after them, each sorted by order
		// value.
		List<XMLElement> entryList = getInputEntries().sortElements().getXMLElements();
		entryList.addAll(getOutputEntries().sortElements().getXMLElements());
		return 	entryList;		
	}	
	
	public void createEntries() {
    	// The grandparent is the decision table, so the number of entries follows its current
    	// input and output clause counts.
    	for (int i = 0; i < getParent().getParent().getInputs().size(); i++) {
    		getInputEntries().add(getInputEntries().generateNewElement());
    	}
    	for (int i = 0; i < getParent().getParent().getOutputs().size(); i++) {
    		getOutputEntries().add(getOutputEntries().generateNewElement());
    	}	
	}

	/**
	 * Renders the row as text: a pipe, each input entry followed by a tab and a pipe, a second
	 * pipe, then the outputs the same way. For example, inputs a and b with output x give
	 * "|a\t|b\t||x\t|".
	 */
	public String toString() {
		String result = "|";
		for (UnaryTests inputEntry : getInputEntryList()) {
			result += inputEntry + "\t|"; 
		}
		result += "|";
		for (LiteralExpression outputEntry : getOutputEntryList()) {
			result += outputEntry + "\t|"; 
		}
		return result;
	}

}
