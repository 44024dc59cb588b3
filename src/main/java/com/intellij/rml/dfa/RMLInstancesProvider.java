/*
 * Holds the state for one analysis run: a symbol table, a BDD manager, a relations manager and a
 * relations repository. All of them are created in init and tied to any parent providers. The
 * analysis stages are packaged as Task objects, and getRelationBuildPlan puts them in order.
 * First, domain building over the input fills the symbol table. Next, the visitors fill the base
 * relations. Last, the scripts run in the order given by the factory's hypothetic repository. The
 * query methods read relations back from the repository, and getAllTuples keeps its result until
 * invalidateTuplesCache clears it. The visitor and script managers come from the factory and are
 * shared with the other providers it creates.
 */
package com.intellij.rml.dfa;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.atttributes.DFARelationInfo;
import com.intellij.rml.dfa.atttributes.DFATuple;
import com.intellij.rml.dfa.bdd.BddManager;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.relations.plain.PlainRelationsManager;
import com.intellij.rml.dfa.repositories.HypoteticRelationsRepository;
import com.intellij.rml.dfa.repositories.MemoryRelationsRepository;
import com.intellij.rml.dfa.repositories.RelationsRepository;
import com.intellij.rml.dfa.scripts.Script;
import com.intellij.rml.dfa.scripts.ScriptManager;
import com.intellij.rml.dfa.scripts.rml.VariablesManager;
import com.intellij.rml.dfa.scripts.rml.profiler.DummyProfileManager;
import com.intellij.rml.dfa.scripts.rml.profiler.GlobalProfileManager;
import com.intellij.rml.dfa.scripts.rml.profiler.tree.ProfilerTreeKt;
import com.intellij.rml.dfa.summaries.WrongAttributeException;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.Messages;
import com.intellij.rml.dfa.ui.Task;
import com.intellij.rml.dfa.ui.ThreadCallback;
import com.intellij.rml.dfa.ui.UICallback;
import com.intellij.rml.dfa.ui.UIInstancesProvider;
import com.intellij.rml.dfa.ui.console.Console;
import com.intellij.rml.dfa.utils.MetaInfo;
import com.intellij.rml.dfa.visitors.Visitor;
import com.intellij.rml.dfa.visitors.VisitorsManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RMLInstancesProvider {
    protected RMLInstancesFactory factory;
    protected List<RMLInstancesProvider> parentInputProviders;
    protected RMLInstancesProvider parentOutputProvider;
    protected BddManager bddManager;
    protected IRelationsManager relationsManager;
    protected SymbolTable symbolTable;
    protected GlobalProfileManager profileManager;
    protected RelationsRepository relationsRepository;
    private UIInstancesProvider uiInstancesProvider;

    /**
     * Null means nothing is cached. The cache does not depend on attribute or limit, so a later
     * getAllTuples call with different arguments gets the first map back until
     * invalidateTuplesCache runs.
     */
    private Map<String, DFARelationInfo> tuplesCache;

    RMLInstancesProvider(RMLInstancesFactory factory, List<RMLInstancesProvider> parentInputProviders, RMLInstancesProvider parentOutputProvider, @Nullable GlobalProfileManager profileManager) {
        this.factory = factory;
        this.parentInputProviders = parentInputProviders;
        this.parentOutputProvider = parentOutputProvider;
        // The tasks call the profiler without checking for null, so a DummyProfileManager takes
        // the place of a missing one.
        this.profileManager = profileManager != null ? profileManager : new DummyProfileManager();
    }

    public RMLInstancesProvider getParentOutputProvider() {
        return parentOutputProvider;
    }

    public List<RMLInstancesProvider> getParentInputProviders() {
        return parentInputProviders;
    }

    public UIInstancesProvider getUIInstancesProvider() {
        return uiInstancesProvider;
    }

    public UICallback getUICallback() {
        return uiInstancesProvider.getUICallback();
    }

    public Console getConsole() {
        return uiInstancesProvider.getConsole();
    }

    public GlobalProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * Every state field stays null until this runs; RMLInstancesFactory.createProvider calls it
     * straight after construction. The repository is chained to the parent repositories only when
     * an output parent exists. With no output parent, any input parents are ignored here and the
     * repository stands alone.
     */
    public void init() {
        uiInstancesProvider = factory.uiInstancesProvider;
        symbolTable = new SymbolTable(factory.getTypeManager());
        bddManager = new BddManager();
        relationsManager = new PlainRelationsManager(bddManager, symbolTable);
        if (parentOutputProvider != null) {
            relationsRepository = new MemoryRelationsRepository(
                    ContainerUtil.map(parentInputProviders, pp -> pp.relationsRepository),
                    parentOutputProvider.relationsRepository,
                    relationsManager);
        } else {
            relationsRepository = new MemoryRelationsRepository(List.of(),
                    null,
                    relationsManager);
        }

        // Only the first input parent's symbol table is used as this table's parent.
        symbolTable.init(!parentInputProviders.isEmpty() ? parentInputProviders.get(0).symbolTable : null);
        relationsRepository.clear();
    }

    public SymbolTable getSymbolTable() {
        return symbolTable;
    }

    /**
     * Each (input, isGlobal) pair switches every visitor's global-attributes mode before the
     * visitors run over that input with true, where getVisitorsTask passes false. additionalData
     * is handed to the profiler and receives domain information once the work is done.
     */
    public @NotNull <T> Task getDomainsBuilderTask(List<Pair<T, Boolean>> input) {

        return new Task(Messages.getString(HypoteticRelationsRepository.class.getName() + "-20")) {
            @Override
            public void run(@NotNull Cancellation cancellation) {
                List<MetaInfo> additionalData = new ArrayList<>();
                profileManager.withTimeAndBddOpsProfiling(getName(),
                        bddManager,
                        additionalData,
                        new ArrayList<>(),
                        () -> {
                            VisitorsManager<T, Object> visitorsManager = factory.visitorManager;
                            Collection<Visitor<T, Object>> visitors = visitorsManager.getAvailableVisitors();
                            for (var inputAndIsGlobal : input) {
                                for (Visitor<T, Object> visitor : visitors) {
                                    visitor.setGlobalAttributesMode(inputAndIsGlobal.component2());
                                }
                                visitorsManager.run(inputAndIsGlobal.component1(), symbolTable, visitors, RMLInstancesProvider.this, true);
                            }

                            // The attributes are sorted only when at least one visitor could have
                            // added attributes.
                            if (!visitors.isEmpty()) symbolTable.sortAttributes();
                            additionalData.add(ProfilerTreeKt.getProfileDomainInfo(symbolTable));

                            return null;
                        });
            }
        };
    }


    /**
     * Passes over the input again with false, after the domains stage has filled the same symbol
     * table.
     */
    public @NotNull <T> Task getVisitorsTask(T input) {

        return new Task(Messages.getString(HypoteticRelationsRepository.class.getName() + "-22")) {
            @Override
            public void run(@NotNull Cancellation cancellation) {
                profileManager.withTimeAndBddOpsProfiling(getName(),
                        bddManager,
                        new ArrayList<>(),
                        new ArrayList<>(),
                        () -> {
                            VisitorsManager<T, Object> visitorsManager = factory.visitorManager;
                            visitorsManager.run(input, symbolTable, visitorsManager.getAvailableVisitors(), RMLInstancesProvider.this, false);
                            return null;
                        });
            }
        };
    }

    public @NotNull Task getRunScriptTask(final Script script, final RMLOptions options) {
        // The task name is the message text, then the script name, then a closing quote.
        return new Task(Messages.getString(HypoteticRelationsRepository.class.getName() + "-21") + script.getName() + "\"") {
            @Override
            public void run(@NotNull Cancellation cancellation) {
                factory.scriptManager.run(script, symbolTable, factory.hypotheticRepository,
                        options, cancellation, uiInstancesProvider, relationsRepository, getProfileManager());
            }
        };
    }

    /**
     * The script order comes from the factory's hypothetic repository, so one task is made for
     * each script in that order.
     */
    public @NotNull List<Task> getRelationBuildPlan(final RMLOptions options) {
        List<Task> tasks = new ArrayList<>();
        List<Script> orderedScripts = factory.hypotheticRepository.getScriptsOrder();
        for (Script script : orderedScripts) {
            tasks.add(getRunScriptTask(script, options));
        }

        return tasks;
    }

    public @NotNull <T> List<Task> getRelationBuildPlan(T input, final RMLOptions options) {
        List<Task> tasks = new ArrayList<>();

        // The input is always treated as non-global here, and the domains task is placed ahead of
        // the visitors task that relies on the symbol table it fills.
        tasks.add(getDomainsBuilderTask(List.of(new Pair<>(input, false))));
        tasks.add(getVisitorsTask(input));
        tasks.addAll(getRelationBuildPlan(options));
        return tasks;
    }

    public RMLInstancesFactory getFactory() {
        return factory;
    }

    public RelationsRepository getRelationsRepository() {
        return relationsRepository;
    }

    public BddManager getBDDManager() {
        return bddManager;
    }

    public IRelationsManager getRelationsManager()  {
        return relationsManager;
    }

    public void showWrongAttributeWarning(WrongAttributeException e, String scriptName) {
        // The "-17" message and the script name are appended only when scriptName is not null.
        uiInstancesProvider.getUICallback().showError(e.getMessage() + (scriptName != null ? Messages.getString(RMLInstancesProvider.class.getName() + "-17") + scriptName : ""), e, false);
    }

    /**
     * Returns null when the repository has no relation with this name. tuplesLimit is passed on to
     * DFARelationInfo unchanged.
     */
    public @Nullable DFARelationInfo getTuples(@Nullable Attribute attribute, String name, int tuplesLimit) {
        if (getRelationsRepository().containsRelation(name)) {
            IRelation r = getRelationsRepository().getRelation(name);
            return new DFARelationInfo(r, name, attribute, symbolTable, tuplesLimit);
        }
        return null;
    }

    public void invalidateTuplesCache() {
        tuplesCache = null;
    }

    /**
     * A repeat call returns the cached map and ignores the new arguments.
     */
    public Map<String, DFARelationInfo> getAllTuples(@Nullable Attribute attribute, int tuplesLimit) {
        if (tuplesCache != null) return tuplesCache;

        Map<String, DFARelationInfo> tuples = new HashMap<>();
        for (String relationName : getRelationsRepository().getAvailableRelations()) {
            DFARelationInfo info = getTuples(attribute, relationName, tuplesLimit);
            if (info != null) {
                tuples.put(relationName, info);
            }
        }
        tuplesCache = tuples;
        return tuples;
    }

    /**
     * Collects the output relations declared by each script, read with limit -1 and no attribute.
     * When two scripts output the same relation name, the later entry overwrites the earlier one.
     */
    public Map<String, List<DFATuple>> getAllOutputTuples() {
        Map<String, List<DFATuple>> results = new HashMap<>();

        var scriptsManager = factory.scriptManager;
        var scripts = scriptsManager.getAvailableScripts();
        for (var script : scripts) {
            var variableManager = scriptsManager.getVariablesManager(script.getName());
            var relationSignatures = variableManager.getOutputRelations();
            for (RelationSignature signature : relationSignatures) {
                var relation = getTuples(null, signature.getName(), -1);
                if (relation != null) {
                    results.put(signature.getName(), relation.getTuples());
                }
            }
        }
        return results;
    }

    /**
     * An unknown relation gives a new empty list rather than null.
     */
    public List<DFATuple> getTuples(String relationName, int tupleWidthLimit) {
        if (!relationsRepository.containsRelation(relationName)) {
            return new ArrayList<>();
        }

        IRelation relation = relationsRepository.getRelation(relationName);
        // -1 is replaced by the relation's domain count and the method calls itself once. For
        // example, for a 3-domain relation, -1 becomes 3, which leads to the conversion below. The
        // conversion builds one DFATuple from each attribute row returned by
        // relation.getAttributes(symbolTable).
        if (tupleWidthLimit == -1) {
            return getTuples(relationName, relation.getDomains().length);
        }
        else {
            return Arrays.stream(relation.getAttributes(symbolTable)).map(it -> new DFATuple(relationName, Arrays.stream(it).toList())).toList();
        }
    }

    /**
     * Builds the full plan for the input and runs each task in turn on the calling thread, all
     * with the same callback.
     */
    public <T> void run(T input, ThreadCallback callback, RMLOptions options) {
        List<Task> tasks = getRelationBuildPlan(input, options);
        for (Task task : tasks) {
            task.run(callback);
        }
    }

    /**
     * Runs with a freshly constructed RMLOptions.
     */
    public <T> void run(T input, ThreadCallback callback) {
        run(input, callback, new RMLOptions());
    }
}
