package rxf.simplifier8.td.cpp.monitorData;

/**
 * Holds monitor data for one state of a class: its name and its value in the state enumeration.
 */
public class StateData {

    /** Name of state */
    private String                  name;

    /** Value of state */
    private String                  value;

    /**
     * Create an instance of StateData
     */
    public StateData(String name, String value) {
        // The generator passes the state name without its class prefix and the literal's value as
        // text, such as Idle and 0.
        this.name   = name;
        this.value  = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
