package rxf.simplifier8.td.cpp.monitorData;

/**
 * Holds monitor data for one attribute of a class: its name and its type declaration.
 */
public class AttributeData {

    /** Name of attribute */
    private String                  name;

    /** Type of attribute */
    private String                  type;

    /**
     * Create an instance of AttributeData
     */
    public AttributeData(String name, String type) {
        // Used for class attributes and event arguments; both values are written unchanged into
        // the monitor file.
        this.name   = name;
        this.type   = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

}
