/*
 * Builds the shared infrastructure for one analysis and hands out configured RMLInstancesProvider
 * objects. The constructor chains this factory's hypothetic-relations repository to the parent
 * factory's repository, when there is one. init must run before providers are used: it loads the
 * message and config resources, registers a visitor that turns DFATuple input into base relations,
 * loads the scripts for the mode, and then refreshes the repository. Providers read
 * visitorManager, scriptManager, hypotheticRepository and uiInstancesProvider straight from the
 * factory, so every provider made by one factory shares these objects.
 */
package com.intellij.rml.dfa;

import com.intellij.rml.dfa.atttributes.DFATuple;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.domains.DomainTypeManager;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.relations.dump.RelationHandle;
import com.intellij.rml.dfa.repositories.HypoteticRelationsRepository;
import com.intellij.rml.dfa.scripts.Script;
import com.intellij.rml.dfa.scripts.ScriptManager;
import com.intellij.rml.dfa.scripts.rml.dsl.lang.RmlRelation;
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager;
import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.rml.dfa.symtable.AttributeComparator;
import com.intellij.rml.dfa.symtable.InfAttributesComparator;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.FileConfigs;
import com.intellij.rml.dfa.ui.IConfigs;
import com.intellij.rml.dfa.ui.Messages;
import com.intellij.rml.dfa.ui.ThreadCallback;
import com.intellij.rml.dfa.ui.UIInstancesProvider;
import com.intellij.rml.dfa.visitors.Visitor;
import com.intellij.rml.dfa.visitors.VisitorImpl;
import com.intellij.rml.dfa.visitors.VisitorsManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RMLInstancesFactory<T> {
    private static final String CONFIGS_FILE_NAME = "configs.properties";
    private static final String MESSAGES_FILE_URL = "strings.properties";
    /**
     * Stays null until init stores the mode that selected the loaded scripts.
     */
    protected T mode;
    /**
     * May be null. It is used only to chain hypotheticRepository to the parent's repository.
     */
    protected final RMLInstancesFactory<T> parent;
    protected final RMLAnalysisDescription<T> description;

    public RMLInstancesFactory(RMLInstancesFactory<T> parent, RMLAnalysisDescription<T> description, UIInstancesProvider uiInstancesProvider) {
        this.parent = parent;
        this.description = description;
        // The field initializers for visitorManager and scriptManager run before this constructor
        // body, so both managers already exist when the repository is built around them.
        hypotheticRepository = new HypoteticRelationsRepository(visitorManager, scriptManager, parent != null ? parent.hypotheticRepository : null);
        this.uiInstancesProvider = uiInstancesProvider;
    }

    public RMLInstancesFactory(RMLAnalysisDescription<T> description, UIInstancesProvider uiInstancesProvider) {
        this(null, description, uiInstancesProvider);
    }

    protected final VisitorsManager visitorManager = new VisitorsManager<>();
    protected final ScriptManager scriptManager = new ScriptManager();
    protected final HypoteticRelationsRepository hypotheticRepository;
    protected final UIInstancesProvider uiInstancesProvider;

    /**
     * The repository refresh comes last, after the visitors and scripts have been registered in
     * the managers it was built with.
     */
    public void init(boolean isForGlobalVisitor, T mode, ThreadCallback callback) {
        this.mode = mode;
        Messages.init(getURL(MESSAGES_FILE_URL));
        initConfigs();
        initVisitorManager(isForGlobalVisitor);
        initScriptManager(mode, callback);
        hypotheticRepository.refresh();
    }

    /**
     * When the config resource cannot be found, a stub is installed, so the UI provider always
     * ends up with some configs object.
     */
    private void initConfigs() {
        final URL path = getURL(CONFIGS_FILE_NAME);
        if (path == null) {
            uiInstancesProvider.setConfigs(new IConfigs.ConfigsStub());
        } else {
            uiInstancesProvider.setConfigs(new FileConfigs(path.getPath(), uiInstancesProvider.getUICallback()));
        }
    }

    public T getMode() {
        return mode;
    }

    public RMLAnalysisDescription<T> getAnalysisDescription() {
        return description;
    }

    public DomainTypeManager getTypeManager() {
        return description.getTypeManager();
    }

    public @NotNull RMLInstancesProvider createProvider() {
        return createProvider(List.of(), null, null);
    }

    public @NotNull RMLInstancesProvider createProvider(GlobalProfileManager profileManager) {
        return createProvider(List.of(), null, profileManager);
    }

    /**
     * The provider's init creates its symbol table, so init has to run before the comparator is
     * set; getSymbolTable would return null before that.
     */
    public @NotNull RMLInstancesProvider createProvider(List<RMLInstancesProvider> inputParents,
                                                        RMLInstancesProvider outputParent,
                                                        GlobalProfileManager profileManager) {
        RMLInstancesProvider result = new RMLInstancesProvider(this, inputParents, outputParent, profileManager);
        result.init();
        AttributeComparator attributeComparator = createAttributeComparator();
        // A subclass that returns null keeps the symbol table's default comparator.
        if (attributeComparator != null) {
            result.getSymbolTable().setCustomAttributeComparator(attributeComparator);
        }
        return result;
    }

    public RMLInstancesFactory getParent() {
        return parent;
    }

    protected void initVisitorManager(boolean isForGlobalVisitor) {
        Visitor visitor = createVisitor(isForGlobalVisitor);
        if (visitor != null) {
            visitorManager.addVisitor(visitor);
        }
    }

    /**
     * Turns each RmlRelation into a signature by resolving its domain names through the type
     * manager, keeping the declared order. For example, relation "R" with domains ["A","B"]
     * becomes RelationSignature("R", [type of A, type of B]).
     */
    protected List<RelationSignature> getBaseRelationSignatures(boolean isForGlobalVisitor) {
        List<RelationSignature> baseRelationSignatures = new ArrayList<>();
        for (RmlRelation baseRelation : (isForGlobalVisitor ? description.getGlobalBaseRelations() : description.getLocalBaseRelations())) {
            List<DomainType> domainTypes = new ArrayList<>();
            for (String domainName : baseRelation.getDomainNames()) {
                domainTypes.add(description.getTypeManager().getDomainType(domainName));
            }
            baseRelationSignatures.add(new RelationSignature(baseRelation.getName(), domainTypes.toArray(new DomainType[0])));
        }
        return baseRelationSignatures;
    }

    /**
     * Both the global and the local signatures go into one name-keyed map. Local ones are put
     * second, so a local relation that shares a name with a global one replaces it in the lookup.
     */
    protected @Nullable Visitor createVisitor(boolean isForGlobalVisitor) {
        Map<String, RelationSignature> allSignaturesMap = new HashMap<>();
        List<RelationSignature> globalBaseRelationSignatures = getBaseRelationSignatures(true);
        List<RelationSignature> localBaseRelationSignatures = getBaseRelationSignatures(false);

        for(RelationSignature signature: globalBaseRelationSignatures) {
            allSignaturesMap.put(signature.getName(), signature);
        }

        for(RelationSignature signature: localBaseRelationSignatures) {
            allSignaturesMap.put(signature.getName(), signature);
        }

        // Declares only the signatures for its own mode as outputs. run, however, resolves each
        // tuple's relation name against the merged map of both kinds. A name that is missing from
        // the map gives a null signature to addTuple.
        return new VisitorImpl<List<DFATuple>>(isForGlobalVisitor) {
            @Override
            public RelationSignature @NotNull [] getOutputRelations() {
                return (isForGlobalVisitor ? globalBaseRelationSignatures : localBaseRelationSignatures).toArray(RelationSignature.EMPTY_ARRAY);
            }

            @Override
            public void run(List<DFATuple> input, @Nullable Map<RelationSignature, RelationHandle> result, boolean isGlobal, @NotNull SymbolTable symbolTable) {
                for (DFATuple tuple : input) {
                    addTuple(symbolTable, result, isGlobal, allSignaturesMap.get(tuple.getRelation()), tuple.getAttributes());
                }
            }
        };
    }

    /**
     * All the scripts are added first and the manager is refreshed once at the end.
     */
    protected void initScriptManager(T mode, ThreadCallback callback) {
        for (Script script: description.loadScripts(mode, callback)) {
            scriptManager.addScript(script);
        }
        scriptManager.refresh();
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    public HypoteticRelationsRepository getHypotheticRepository() {
        return hypotheticRepository;
    }

    /**
     * Subclasses can override this, and returning null leaves the symbol table's default
     * comparator in place.
     */
    protected @Nullable AttributeComparator createAttributeComparator() {
        return new InfAttributesComparator();
    }

    /**
     * Class.getResource resolves a relative path against this class's package and returns null
     * when nothing is found. Only a Throwable thrown during the lookup is turned into
     * DFAInternalException.
     */
    private static URL getURL(String path) {
        try {
            return RMLInstancesFactory.class.getResource(path);
        } catch (Throwable e) {
            throw new DFAInternalException("Unable to locate \"" + path + "\"");
        }
    }
}
