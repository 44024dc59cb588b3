/*
 * Maps the named attributes of each domain type to integer indices and back, with one slot per
 * type index from the DomainTypeManager. addAttribute only collects attributes into an unordered
 * pending set; sortAttributes then orders them, appends them to the index list and records each
 * index from the type's AttributesInfo, and name or index lookups find them only after that. With
 * a parent, init shares or copies the parent's data according to each type's lookup mode. Integer
 * domain types store no names, because an attribute's text is its own number.
 */
package com.intellij.rml.dfa.symtable;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.AttributesInfo;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.domains.DomainTypeManager;
import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.rml.dfa.summaries.WrongAttributeException;
import com.intellij.rml.dfa.ui.Messages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SymbolTable {
    private final DomainTypeManager typeManager;
    /**
     * Attributes collected by addAttribute but not yet sorted, one set per type index.
     */
    protected Set<Attribute>[] attributesSet;
    /**
     * Per type, the index-ordered attributes; getAttribute reads position intAttr.
     */
    private List<Attribute>[] attributes;
    /**
     * Per type, attribute key to the index handed out by AttributesInfo.addAttribute.
     */
    private Map<String, Integer>[] backwardMap;
    /**
     * Keyed by domain type name, not by type index.
     */
    private Map<String, AttributesInfo> domainTypeInfos;
    private AttributeComparator customAttributeComparator;
    /**
     * Null for a top-level table; addAttribute uses the parent to skip attributes it already owns.
     */
    private SymbolTable parentTable;
    /**
     * Per domain type, where each attribute came from; null unless a subclass tracks sources.
     */
    protected Map<Attribute, kotlin.Pair<String, String>>[] attributeSources;

    public SymbolTable(final DomainTypeManager typeManager) {
        this.typeManager = typeManager;
    }

    /**
     * Must run before any other method that touches the per-type arrays, because the constructor
     * allocates none of them.
     */
    public void init(SymbolTable parentTable){
        this.parentTable = parentTable;
        int availableTypesCnt = typeManager.getDomainTypesCount();
        attributesSet = new Set[availableTypesCnt];
        attributes = new List[availableTypesCnt];
        backwardMap = new Map[availableTypesCnt];
        domainTypeInfos = new HashMap<>();
        for (int i = 0; i < availableTypesCnt; i++){
            DomainType type = typeManager.getDomainType(i);

            attributesSet[i] = new HashSet<>();
            AttributesInfo cur;

            // LOCAL_AND_GLOBAL: copies of the parent's list and map, so attributes added here stay
            // out of the parent while the parent's indices remain valid.
            if (parentTable != null && type.getLookupMode() == DomainType.LookupMode.LOCAL_AND_GLOBAL){
                attributes[i] = new ArrayList<>(parentTable.attributes[i]);
                backwardMap[i] = new HashMap<>(parentTable.backwardMap[i]);
                // The info is derived from the parent's info for this type, not built fresh from
                // the type.
                cur = AttributesInfo.Companion.create(parentTable.domainTypeInfos.get(type.getName()));
            }
            else if (parentTable != null && type.getLookupMode() == DomainType.LookupMode.GLOBAL){
                // GLOBAL: the very same list and map objects as the parent, so anything the parent
                // sorts in later is visible here as well.
                attributes[i] = parentTable.attributes[i];
                backwardMap[i] = parentTable.backwardMap[i];
                cur = AttributesInfo.Companion.create(parentTable.domainTypeInfos.get(type.getName()));
            }
            else{
                // No parent, or a LOCAL type: an empty list and map, with the info built from the
                // type itself.
                attributes[i] = new ArrayList<>();
                backwardMap[i] = new HashMap<>();
                cur = AttributesInfo.Companion.create(type);
            }
            domainTypeInfos.put(type.getName(), cur);
        }
    }

    /**
     * Shallow: takes the other table's arrays and info map by reference, so later changes through
     * either table show in both; typeManager, parentTable and the comparator are not taken over.
     */
    public void copyFrom(SymbolTable from){
        attributesSet = from.attributesSet;
        attributes = from.attributes;
        backwardMap = from.backwardMap;
        domainTypeInfos = from.domainTypeInfos;
    }

    public void setCustomAttributeComparator(AttributeComparator comparator) {
        this.customAttributeComparator = comparator;
    }

    /**
     * The pending sets are not cleared here, and sorted attributes are appended after whatever the
     * lists already hold.
     */
    public void sortAttributes() {
        for (int i = 0; i < typeManager.getDomainTypesCount(); i++) {
            // Chooses on each comparison: the custom comparator if one is set, otherwise the
            // attributes' natural order.
            Comparator<Attribute> comp = (o1, o2) -> {
                if (customAttributeComparator != null) {
                    return customAttributeComparator.compare(o1, o2);
                }
                return o1.compareTo(o2);
            };

            // Indices follow sorted order, so the first attribute in this order receives the first
            // new index for the type.
            List<Attribute> sortedAttrs = attributesSet[i].stream().sorted(comp).toList();

            for (Attribute attribute : sortedAttrs) {
                attributes[i].add(attribute);
                String domainTypeName = typeManager.getDomainType(i).getName();
                AttributesInfo attributesInfo = domainTypeInfos.get(domainTypeName);

                // The index comes from AttributesInfo, which also keeps the count that
                // getComparableAttributeSubset iterates up to.
                int index = attributesInfo.addAttribute();
                backwardMap[i].put(attribute.getKey(), index);
            }
        }
    }

    public DomainType[] getAvailableDomainTypes() {
        return typeManager.getAvailableDomainTypes().toArray(new DomainType[0]);
    }

    public DomainType getDomainType(final String domainName) {
        return typeManager.getDomainType(domainName);
    }

    public DomainTypeManager getTypeManager(){
        return typeManager;
    }

    public AttributesInfo getAttributesInfo(DomainType domainType){
        return domainTypeInfos.get(domainType.getName());
    }

    /**
     * Integer types parse the name as the index itself (for example "5" gives 5), and a
     * non-numeric name throws NumberFormatException. Other types use the index map, which holds
     * only sorted attributes, so an unknown or still pending name throws WrongAttributeException.
     */
    public int getAttributeInt(DomainType domainType, String attr){
        if (domainType.isIntegerType()) {
            return Integer.parseInt(attr);
        }
        Integer intAttr = backwardMap[domainType.getIndex()].get(attr);
        if (intAttr == null){
            throw new WrongAttributeException(Messages.getString(SymbolTable.class.getName() + "-1") + attr + '\"');
        }
        return intAttr;
    }

    /**
     * Inverse of getAttributeInt: integer types build a new Attribute from the number, while other
     * types read the list, which throws IndexOutOfBoundsException outside its range.
     */
    public Attribute getAttribute(DomainType domainType, int intAttr){
        if (domainType.isIntegerType()){
            return new Attribute(String.valueOf(intAttr));
        }
        return attributes[domainType.getIndex()].get(intAttr);
    }

    /**
     * Add attribute only when it does not belong to already processed symbol table
    */
    public void addAttribute(Attribute attr, DomainType domainType, boolean addGlobal){
        AttributesInfo info = domainTypeInfos.get(domainType.getName());
        // In a child table, GLOBAL attributes are left to the parent, and LOCAL_AND_GLOBAL ones
        // are skipped when already pending in the parent, so only new local ones are kept here.
        if (parentTable != null) {
            if (domainType.getLookupMode() == DomainType.LookupMode.GLOBAL ||
                    (domainType.getLookupMode() == DomainType.LookupMode.LOCAL_AND_GLOBAL &&
                            parentTable.attributesSet[domainType.getIndex()].contains(attr))) {
                return;
            }
        } else {
            // A root table never holds LOCAL attributes: asking for one with addGlobal throws, and
            // otherwise the call is ignored.
            if (domainType.getLookupMode() == DomainType.LookupMode.LOCAL) {
                if (addGlobal) {
                    throw new DFAInternalException("Local attribute of type " + domainType.getName() +
                            " is put to global symbol table");
                }
                return;
            }
            // LOCAL_AND_GLOBAL attributes enter the root only when addGlobal is set.
            if (domainType.getLookupMode() == DomainType.LookupMode.LOCAL_AND_GLOBAL && !addGlobal) {
                return;
            }
        }
        // Integer types only widen the count until the number fits: with 3 attributes, adding "7"
        // adds 7 - 3 + 1 = 5 more, giving 8 and covering 0..7, while numbers below the count
        // change nothing.
        if (domainType.isIntegerType()){
            int attrInt = Integer.parseInt(attr.getKey());
            if (attrInt >= info.getNumOfAttributes()){
                info.addAttributes(attrInt - info.getNumOfAttributes() + 1);
            }
            return;
        }
        // Pending until sortAttributes; the set drops an attribute equal to one already pending.
        attributesSet[domainType.getIndex()].add(attr);
    }

    public List<Attribute> getAttributes(DomainType domainType) {
        return getAttributes(domainType.getIndex());
    }

    /**
     * The sorted attributes of the type, in index order.
     */
    public List<Attribute> getAttributes(int typeIndex) {
        // Returns the table's own list, not a copy; for GLOBAL types in a child table it is the
        // parent's list.
        return attributes[typeIndex];
    }

    /**
     * Like getAttributeInt, but null for an unknown name.
     */
    public Integer getAttributeIntOrNull(DomainType domainType, String attr) {
        // Integer types still parse the name, so a non-numeric name throws NumberFormatException
        // instead of returning null.
        return domainType.isIntegerType() ? Integer.valueOf(attr) : backwardMap[domainType.getIndex()].get(attr);
    }

    /**
     * Whether the attribute is in the table, sorted or still waiting for sortAttributes.
     */
    public boolean containsAttribute(int typeIndex, Attribute attr) {
        // Sorted entries match by key, and pending ones match by Attribute equality.
        return backwardMap[typeIndex].containsKey(attr.getKey()) || attributesSet[typeIndex].contains(attr);
    }

    public Map<Attribute, kotlin.Pair<String, String>>[] getAttributeSources() {
        return attributeSources;
    }

    /**
     * Collects every index from 0 up to the info's count whose attribute is comparable on its own
     * or by the custom comparator; for integer types each index is turned into a new Attribute
     * from its number.
     */
    public List<Integer> getComparableAttributeSubset(DomainType domainType) {
        ArrayList<Integer> res = new ArrayList<>();
        for (int i = 0; i < getAttributesInfo(domainType).getNumOfAttributes(); i++) {
            Attribute attribute = getAttribute(domainType, i);
            if (attribute.isComparable() ||
                    (customAttributeComparator != null && customAttributeComparator.isComparable(attribute))) {
                res.add(i);
            }
        }
        return res;
    }
}
