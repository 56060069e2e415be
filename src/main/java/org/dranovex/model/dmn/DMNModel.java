/*
 * Reads a DMN document through DMNModelCodec and prints its structure to standard output as an
 * indented text tree. main gets a Definitions object and walks its decisions and business
 * knowledge models. It hands any whose expression is a DecisionTable to printDecisionTable, which
 * lists that table's inputs, outputs and numbered rules. Nothing in the model is changed.
 */
package org.dranovex.model.dmn;

import org.dranovex.model.XMLElement;
import org.dranovex.model.dmn.elements.BusinessKnowledgeModel;
import org.dranovex.model.dmn.elements.Decision;
import org.dranovex.model.dmn.elements.DecisionRule;
import org.dranovex.model.dmn.elements.DecisionTable;
import org.dranovex.model.dmn.elements.Definitions;
import org.dranovex.model.dmn.elements.InputClause;
import org.dranovex.model.dmn.elements.OutputClause;

/**
 * DMN Model
 *
 */
public class DMNModel {

    /**
     * Printed in the banner line of main; no other code here reads it.
     */
    public static final String VERSION = "201612161000";

    /**
     * Demo entry point. It decodes a fixed file name relative to the working directory and prints
     * every decision and business knowledge model. decode returns null when the file yields no
     * document, and then only that is printed.
     */
    public static void main(String[] args) {
        System.out.println("DMN 1.1 Model Version " + VERSION);

        DMNModelCodec codec = new DMNModelCodec();
        Definitions definitions = codec.decode("ch11example.xml");
        if (definitions == null) {
            System.out.println("No DMN document in ch11example.xml");
            return;
        }

        System.out.println("Definitions Id: " + definitions.getId());
        System.out.println("Definitions Name: " + definitions.getName());

        System.out.println("Decisions: ");
        for(Decision decision : definitions.getDecisions()){
            System.out.println("\tDecision: " + decision);

            // Only decision tables get the detailed listing; a decision with any other expression
            // type, or none, is printed just through its toString.
            if (decision.getExpression() instanceof DecisionTable) {
                DecisionTable dt = (DecisionTable) decision.getExpression();
                printDecisionTable(dt);
            }
        }

        for(BusinessKnowledgeModel bkm : definitions.getBusinessKnowledgeModels()){
            System.out.println("\tBusinessKnowledgeModel: " + bkm);

            // getEncapsulatedLogic is dereferenced without a check, so each business knowledge
            // model printed here must carry encapsulated logic.
            if (bkm.getEncapsulatedLogic().getExpression() instanceof DecisionTable) {
                DecisionTable dt = (DecisionTable) bkm.getEncapsulatedLogic().getExpression();
                printDecisionTable(dt);
            }
        }

    }

    /**
     * Prints at tab depth two and deeper, nested under the decision line. List elements are cast
     * to their clause and rule types, so the lists must hold only those types or a
     * ClassCastException is thrown.
     */
    private static void printDecisionTable(DecisionTable decisionTable){
        System.out.println("\t\t" + decisionTable.getClass().getSimpleName() + ": " + decisionTable);

        System.out.println("\t\t\tInputs: ");
        for(XMLElement element : decisionTable.getInputList()){
            InputClause inputClause = (InputClause)element;
            System.out.println("\t\t\t\tInput: " + inputClause);
            // Input values are printed only when non-empty, whereas the output loop below prints
            // its values line even when it is empty.
            if (!inputClause.getInputValuesString().isEmpty()) {
                System.out.println("\t\t\t\tValues: " + inputClause.getInputValuesString());
            }
        }
        System.out.println("\t\t\tOutputs: ");
        for(XMLElement element : decisionTable.getOutputList()){
            OutputClause outputClause = (OutputClause)element;
            System.out.println("\t\t\t\tOutput: " + outputClause);
            System.out.println("\t\t\t\tValues: " + outputClause.getOutputValuesString());
            if (!outputClause.getDefaultOutputEntry().isEmpty()) {
                System.out.println("\t\t\t\tDefaultOutputEntry: " + outputClause.getDefaultOutputEntry());
            }
        }
        System.out.println("\t\t\tRules: ");
        // Rules are numbered from 1 in list order, so the third rule in the list prints as 3.
        int i = 1;
        for(XMLElement element : decisionTable.getDecisionRuleList()){
            DecisionRule decisionRule = (DecisionRule)element;
            System.out.println("\t\t\t\t" + (i++) + "\t" + decisionRule);
        }
    }

}
