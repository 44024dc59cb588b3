package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.atttributes.DFARelationInfo;
import com.intellij.rml.dfa.atttributes.DFATuple;
import com.intellij.rml.dfa.domains.DomainTypeManager;

import java.util.List;

/**
 * Prints a relation as a table: the relation with its counts, the names of the selected domains,
 * a "---" line, then one tuple per line in the order of relation.getTuples(). Readers map the n-th
 * line after "---" to the n-th tuple, so nothing else may follow the separator.
 */
public class RelationsConsole {
    private static final int MIN_COLUMN_WIDTH = 16;

    private final Console console;

    public RelationsConsole(Console console) {
        this.console = console;
    }

    /**
     * Prints at most numTuples tuples, with the fields at selectedFields. displayRawValues prints
     * attribute keys instead of their pretty names.
     */
    public void print(DFARelationInfo relation, int numTuples, int[] selectedFields, DomainTypeManager domainTypeManager,
                      boolean displayRawValues) {
        List<String> domainNames = relation.getDomainNames();
        int[] widths = new int[selectedFields.length];
        int lineWidth = 0;

        console.println(relation.toString());
        for (int i = 0; i < selectedFields.length; i++) {
            String name = domainNames.get(selectedFields[i]);
            widths[i] = Math.max(name.length(), MIN_COLUMN_WIDTH);
            lineWidth += widths[i] + 1;
            console.print(name);
            padColumn(i, widths[i] - name.length(), selectedFields.length);
        }
        console.println();
        console.println("-".repeat(Math.max(lineWidth - 1, 3)));

        List<DFATuple> tuples = relation.getTuples();
        for (int t = 0; t < Math.min(numTuples, tuples.size()); t++) {
            List<Attribute> attributes = tuples.get(t).getAttributes();
            for (int i = 0; i < selectedFields.length; i++) {
                int field = selectedFields[i];
                Attribute attribute = displayRawValues ? new Attribute(attributes.get(field).getKey()) : attributes.get(field);
                int printed = console.printAttribute(attribute, domainTypeManager.getDomainType(domainNames.get(field)),
                                                     relation.getVarDependencies().get(field));
                padColumn(i, widths[i] - printed, selectedFields.length);
            }
            console.println();
        }
    }

    private void padColumn(int column, int spaces, int columns) {
        if (column < columns - 1) {
            console.print(" ".repeat(Math.max(spaces, 0) + 1));
        }
    }
}
