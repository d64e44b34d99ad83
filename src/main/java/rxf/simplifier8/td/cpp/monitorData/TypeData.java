package rxf.simplifier8.td.cpp.monitorData;

/**
 * Holds monitor data for one attribute type: its declaration, the namespace it is used in and the
 * GUID of the user class that declared it. An empty GUID marks a type whose class has not been
 * generated again yet.
 */
public class TypeData {

    /** Declaration of the type */
    private String                  name;

    /** Namespace of the type */
    private String                  namespace;

    /** GUID of the declaring class */
    private String                  GUID;

    /**
     * Create an instance of TypeData
     */
    public TypeData(String name, String namespace, String GUID) {
        // No value is checked here, so an empty GUID can be passed in and filled in later through
        // setGUID.
        this.name       = name;
        this.namespace  = namespace;
        this.GUID       = GUID;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getGUID() {
        return GUID;
    }

    /**
     * Only the GUID can change after construction; the name and namespace stay as given.
     */
    public void setGUID(String GUID) {
        this.GUID = GUID;
    }

}
