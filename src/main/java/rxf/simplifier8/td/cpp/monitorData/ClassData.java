/*
 * Mutable holder for one class's monitoring data: identity fields, a Rhapsody statechart
 * reference, and lists of states, attributes and base-class names, all read and written through
 * plain getters and setters. The constructor starts the three lists empty and refresh true, and
 * the other fields keep Java defaults until set.
 */
package rxf.simplifier8.td.cpp.monitorData;

import com.telelogic.rhapsody.core.IRPStatechart;

import java.util.LinkedList;
import java.util.List;

public class ClassData {

    /** ID */
    private int                     id;

    /** Name of class */
    private String                  name;

    /** Number of parallel states */
    private int                     parallelStateCount;

    /** List of states */
    private List<StateData>         stateList;

    /** List of attributes */
    private List<AttributeData>      attributeList;

    /** List of base classes */
    private List<String>              baseClasses;

    /** ActiveClass */
    private int                     activeClass;

    /** Refresh */
    private boolean                 refresh;

    /** Statechart */
    private IRPStatechart           statechart;

    /** FullPathName */
    private String                  fullPathName;

    /**
     * Create an instance of ClassData
     */
    public ClassData() {

        // Lists start empty rather than null, so callers can append to the returned lists at once;
        // a later setter may still replace them, even with null.
        this.stateList      = new LinkedList<StateData>();
        this.attributeList  = new LinkedList<AttributeData>();
        this.baseClasses    = new LinkedList<String>();
        // A new instance starts marked for refresh, while id and activeClass stay 0 and name and
        // statechart stay null until set.
        this.refresh        = true;
        this.parallelStateCount   = 0;

    }

    /**
     * Returns the live list, not a copy, and with no setter this reference is the only way to add
     * base-class names.
     */
    public List<String> getBaseClasses() {
        return baseClasses;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setStatechart(IRPStatechart statechart) {
        this.statechart = statechart;
    }

    public IRPStatechart getStatechart() {
        return statechart;
    }

    public String getFullPathName() {
        return fullPathName;
    }

    public void setFullPathName(String fullPathName) {
        this.fullPathName = fullPathName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParallelStateCount() {
        return parallelStateCount;
    }

    public void setParallelStateCount(int parallelStateCount) {
        this.parallelStateCount = parallelStateCount;
    }

    /**
     * Returns the live list, so a caller's changes show in this object.
     */
    public List<StateData> getStateList() {
        return stateList;
    }

    /**
     * Replaces the held reference, so the earlier list is no longer tracked here.
     */
    public void setStateList(List<StateData> stateList) {
        this.stateList = stateList;
    }

    public List<AttributeData> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<AttributeData> attributeList) {
        this.attributeList = attributeList;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public int getActiveClass() {
        return activeClass;
    }

    public void setActiveClass(int activeClass) {
        this.activeClass = activeClass;
    }

}
