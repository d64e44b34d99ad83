/*
 * Records the classes, events, operations and attribute types of an animated model during a code
 * generation, then writes them as a WSTMonitor XML file named after the active component and
 * configuration. A generation starts with checkLoadXMLFile and checkTypesAvailable, which read the
 * previous file back so that known classes keep their IDs and types keep their GUIDs. addClass,
 * addEvent and addOperation then fill the lists, and generateXMLFile writes them out. Types are
 * shared between classes: clearGUIDforType releases those a class held, and addType lets a class
 * claim a declaration with an empty GUID. The target and mode setters decide the root element's
 * attributes, and setVariables also controls whether attributes and event arguments are collected.
 */
package rxf.simplifier8.td.cpp;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPEnumerationLiteral;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPInterfaceItem;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.IRPType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.simplifier8.td.cpp.monitorData.AttributeData;
import rxf.simplifier8.td.cpp.monitorData.ClassData;
import rxf.simplifier8.td.cpp.monitorData.StateData;
import rxf.simplifier8.td.cpp.monitorData.TypeData;

/**
 * Collects what the Target Debugger must know of the animated model (classes, events, operations
 * and attribute types) and writes it to the XML file that the Target Debugger Launcher hands the
 * debugger. The file of the previous generation is read back, so class IDs and types stay.
 */
public class WST_XMLGenerator {
	public static final String SVN_ID = "$Id: WST_XMLGenerator.java 70722 2021-05-03 10:55:51Z devuser2 $";

	/** An event or operation with its ID and, for events, its arguments. */
	private static class EntryData {
		int id;
		String name;
		/**
		 * Filled only by addEvent, and only when eventWithArguments is set; operations are written
		 * without arguments.
		 */
		List<AttributeData> arguments = new LinkedList<AttributeData>();

		EntryData(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	protected Reporter reporter;
	/**
	 * Holds classes read from the previous file plus those added in this generation. A previous
	 * class that addClass never matches is still written out.
	 */
	protected List<ClassData> classDataList = new LinkedList<ClassData>();
	/**
	 * Counts addClass calls since the last checkLoadXMLFile.
	 */
	protected int classCounter = 0;
	/** The next new class ID; 0 means "no ID yet" to addClass, so IDs start at 1. */
	protected int classIdCounter = 1;
	/**
	 * When true, addClass records no attributes and therefore claims no types.
	 */
	protected boolean traceMode = false;

	private IRPApplication application;
	private boolean eventWithArguments = false;
	private boolean isMulti = false;
	private int targetId = 0;
	private String targetName = "";
	/**
	 * Supplies IDs only for events that lack a numeric ID attribute; restarts at 1 each
	 * generation.
	 */
	private int eventIdCounter = 1;
	private List<EntryData> eventList = new LinkedList<EntryData>();
	private List<EntryData> operationList = new LinkedList<EntryData>();
	private List<TypeData> typeDataList = new LinkedList<TypeData>();

	public WST_XMLGenerator(IRPApplication application, Reporter reporter) {
		this.application = application;
		this.reporter = reporter;
	}

	/**
	 * Written as the root's language attribute; a subclass can override it.
	 */
	public String getLanguage() {
		return "C";
	}

	/**
	 * Returns the live list, so changes made by a caller affect what generateXMLFile writes.
	 */
	public List<TypeData> getTypeDataList() {
		return typeDataList;
	}

	public void setSingleTarget() {
		isMulti = false;
		targetId = 0;
		targetName = "";
	}

	public void setMultiTarget(int targetId, String targetName) {
		isMulti = true;
		this.targetId = targetId;
		this.targetName = targetName;
	}

	public void setVariables(boolean traceMode, boolean eventWithArguments) {
		this.traceMode = traceMode;
		this.eventWithArguments = eventWithArguments;
	}

	/**
	 * Starts a generation: events and operations are numbered anew, and the classes of the previous
	 * file are read back, so that each keeps its ID and new classes are numbered after the highest.
	 */
	public void checkLoadXMLFile() {
		// Everything is reset first, so a missing or unreadable file leaves an empty start with
		// IDs from 1.
		eventList.clear();
		operationList.clear();
		eventIdCounter = 1;
		classCounter = 0;
		classDataList.clear();
		classIdCounter = 1;

		Document document = readXMLFile();
		if (document == null) {
			return;
		}
		for (Element c : children(document.getDocumentElement(), "Class")) {
			ClassData classData = new ClassData();
			// getAttribute returns "" when an attribute is absent, and parseInt throws
			// NumberFormatException on it; nothing in this method catches that.
			classData.setID(Integer.parseInt(c.getAttribute("id")));
			classData.setName(c.getAttribute("name"));
			classData.setFullPathName(c.getAttribute("fullPathName"));
			classData.setActiveClass(Integer.parseInt(c.getAttribute("active")));
			classData.setParallelStateCount(Integer.parseInt(c.getAttribute("parallelStates")));
			for (Element s : children(c, "State")) {
				classData.getStateList().add(new StateData(s.getAttribute("name"), s.getAttribute("value")));
			}
			for (Element a : children(c, "Attribute")) {
				classData.getAttributeList().add(new AttributeData(a.getAttribute("name"), a.getAttribute("type")));
			}
			for (Element b : children(c, "BaseClass")) {
				classData.getBaseClasses().add(b.getAttribute("name"));
			}
			classDataList.add(classData);
			// For previous IDs 1 and 4, the counter ends at 5, so a new class never reuses an ID.
			classIdCounter = Math.max(classIdCounter, classData.getID() + 1);
		}
	}

	/**
	 * Reads the types of the previous file back, with the GUIDs of the classes that declared them.
	 */
	public void checkTypesAvailable() {
		typeDataList.clear();
		Document document = readXMLFile();
		if (document == null) {
			return;
		}
		for (Element t : children(document.getDocumentElement(), "Type")) {
			typeDataList.add(new TypeData(t.getAttribute("name"), t.getAttribute("namespace"), t.getAttribute("GUID")));
		}
	}

	public int addClass(IRPClass simplifiedClass, IRPClass userClass, int parallelStateCount) {
		// Zero means no class from the previous file matched.
		int classId = 0;
		for (ClassData c : classDataList) {
			// Matching uses the user class's full path, so a renamed or moved class gets a new ID.
			if (c.getFullPathName().equals(userClass.getFullPathName())) { // keep the ID of a known class
				classId = c.getID();
				// Removed here and re-added at the end, which avoids a duplicate. The break is
				// required, because continuing a for-each after remove would throw
				// ConcurrentModificationException.
				classDataList.remove(c);
				break;
			}
		}
		if (classId == 0) {
			classId = classIdCounter;
			classIdCounter++;
		}
		classCounter++;

		ClassData classData = new ClassData();
		classData.setID(classId);
		classData.setName(userClass.getName());
		classData.setFullPathName(userClass.getFullPathName());
		// Any nonzero getIsActive value is stored as 1.
		classData.setActiveClass(userClass.getIsActive() == 0 ? 0 : 1);
		classData.setParallelStateCount(parallelStateCount);
		classData.setStatechart(userClass.getStatechart());

		@SuppressWarnings("unchecked")
		List<IRPType> types = simplifiedClass.getNestedElementsByMetaClass("Type", 0).toList();
		for (IRPType t : types) {
			// For Motor, the type Motor_Enum with literal Motor_Idle = "0" gives state Idle with
			// value "0".
			if (t.getName().equals(userClass.getName() + "_Enum")) {
				@SuppressWarnings("unchecked")
				List<IRPEnumerationLiteral> literals = t.getEnumerationLiterals().toList();
				for (IRPEnumerationLiteral l : literals) {
					classData.getStateList().add(new StateData(l.getName().replace(userClass.getName() + "_", ""), l.getValue()));
				}
			}
		}

		@SuppressWarnings("unchecked")
		List<IRPGeneralization> generalizations = userClass.getGeneralizations().toList();
		for (IRPGeneralization g : generalizations) {
			classData.getBaseClasses().add(g.getBaseClass().getFullPathName());
		}

		// Releases this class's types first, so addType can hand them back; types the class no
		// longer uses keep an empty GUID.
		clearGUIDforType(userClass);
		if (!traceMode && userClass.isATemplate() == 0) {
			@SuppressWarnings("unchecked")
			List<IRPAttribute> attributes = simplifiedClass.getAttributes().toList();
			for (IRPAttribute at : attributes) {
				if (at.getIsStatic() == 0) {
					// As in CPP_XML_Generator: "uint8_t %s[8]" is attribute name[8] of type uint8_t.
					String name = at.getName();
					// For "uint8_t %s[8]" and name buf: the declaration becomes "uint8_t buf[8]",
					// the name becomes "buf[8]" and the type "uint8_t".
					String declaration = at.getDeclaration().replace("%s", name);
					int bracket = declaration.indexOf('[');
					if (bracket >= 0) {
						name = name + declaration.substring(bracket, declaration.indexOf(']') + 1);
						declaration = declaration.substring(0, bracket);
					}
					// Strips a trailing attribute name, so "int speed" becomes "int". Declarations
					// without "%s", such as "IOxfTimeout*", pass through unchanged; Pattern.quote
					// matches the name literally.
					declaration = declaration.replaceAll("\\b" + Pattern.quote(at.getName()) + "\\s*$", "").trim();
					classData.getAttributeList().add(new AttributeData(name, declaration));
					addType(declaration, userClass);
				}
			}
		}
		classDataList.add(classData);

		return classId;
	}

	/**
	 * Registers an animated operation; the IDs count 1, 2, ... in call order, each generation.
	 */
	public int addOperation(IRPOperation operation) {
		// The ID is the list size plus one, so the third call gets 3. The name is
		// Owner::Operation, for example "Motor::initStatechart".
		EntryData entry = new EntryData(operationList.size() + 1, operation.getOwner().getName() + "::" + operation.getName());
		operationList.add(entry);
		return entry.id;
	}

	/**
	 * Registers an event, or the event class of a triggered operation. Its ID is the numeric default
	 * value of the simplified class's ID or &lt;name&gt;_id attribute where it has one.
	 */
	public void addEvent(IRPClass simplifiedEvent, IRPModelElement eventOrTriggeredOperation) {
		// -1 marks "no ID found yet"; a parsed negative value is treated the same way.
		int id = -1;
		@SuppressWarnings("unchecked")
		List<IRPAttribute> attributes = simplifiedEvent.getAttributes().toList();
		for (IRPAttribute at : attributes) {
			// If several attributes match, the last parsable one wins. The name comparison ignores
			// case, so EVSTART_ID also matches evStart.
			if (at.getName().equals("ID") || at.getName().equalsIgnoreCase(simplifiedEvent.getName() + "_id")) {
				try {
					// An empty or non-numeric default is reported, and the event then falls back
					// to the counter.
					id = Integer.parseInt(at.getDefaultValue().trim());
				} catch (NumberFormatException e) {
					reporter.report("Event ID " + at.getDefaultValue() + " of " + simplifiedEvent.getName() + " is not a number.");
				}
			}
		}
		if (id < 0) {
			id = eventIdCounter++;
		}

		// A triggered operation is named after its simplified event class; a real event keeps its
		// user name.
		String name = (eventOrTriggeredOperation instanceof IRPOperation) ? simplifiedEvent.getName() : eventOrTriggeredOperation.getName();
		EntryData event = new EntryData(id, name);
		if (eventWithArguments) {
			@SuppressWarnings("unchecked")
			List<IRPArgument> arguments = ((IRPInterfaceItem) eventOrTriggeredOperation).getArguments().toList();
			for (IRPArgument arg : arguments) {
				event.arguments.add(new AttributeData(arg.getName(), arg.getDeclaration()));
			}
		}
		eventList.add(event);
	}

	/**
	 * Each declaration is held once. Returns the type when it is new, or when its class is
	 * generated again (its GUID was cleared); returns null while another class holds it.
	 */
	protected TypeData addType(String declaration, IRPClass userClass) {
		for (TypeData t : typeDataList) {
			if (t.getName().equals(declaration)) {
				// A non-empty GUID means another class, or this class earlier in this generation,
				// already holds the type.
				if (!t.getGUID().equals("")) {
					return null;
				}
				t.setGUID(userClass.getGUID());
				return t;
			}
		}
		String namespace = "";
		// Walks outward through the owners. The first package with DefineNameSpace "True" supplies
		// the namespace; with the example defaults ("False") the result is "".
		for (IRPModelElement parent = userClass.getOwner(); parent != null; parent = parent.getOwner()) {
			if (parent instanceof IRPPackage && parent.getPropertyValue("CPP_CG.Package.DefineNameSpace").equals("True")) {
				namespace = ((IRPPackage) parent).getNamespace();
				break;
			}
		}
		TypeData type = new TypeData(declaration, namespace, userClass.getGUID());
		typeDataList.add(type);
		return type;
	}

	/**
	 * Clears the GUID of each type that this class holds, until the class registers it again.
	 */
	protected void clearGUIDforType(IRPClass userClass) {
		for (TypeData t : typeDataList) {
			// Compares GUIDs only, so a class regenerated under a new GUID leaves its old types
			// unclaimed.
			if (t.getGUID().equals(userClass.getGUID())) {
				t.setGUID("");
			}
		}
	}

	/**
	 * The stream opens before the document is built. Any failure, including an unwritable path, is
	 * reported rather than thrown, and try-with-resources closes the stream.
	 */
	public void generateXMLFile() {
		String path = getXMLFilePath();
		reporter.report("Generating file " + path + " (by WST RXF Simplifier, for the Embedded UML Target Debugger)", true);
		try (OutputStream out = new FileOutputStream(path)) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// Values go through String.valueOf, so booleans are written as "true" or "false" and
			// numbers as decimal text.
			Element root = add(document, "WSTMonitor", "language", getLanguage(), "target", isMulti ? "multi" : "single",
					"targetId", targetId, "targetName", targetName, "traceMode", traceMode, "eventArguments", eventWithArguments);
			// Output order is classes, then events, then operations, then types; checkLoadXMLFile
			// and checkTypesAvailable read back classes and types only.
			for (ClassData c : classDataList) {
				Element classElement = add(root, "Class", "id", c.getID(), "name", c.getName(), "fullPathName", c.getFullPathName(),
						"active", c.getActiveClass(), "parallelStates", c.getParallelStateCount());
				for (StateData s : c.getStateList()) {
					add(classElement, "State", "name", s.getName(), "value", s.getValue());
				}
				for (AttributeData a : c.getAttributeList()) {
					add(classElement, "Attribute", "name", a.getName(), "type", a.getType());
				}
				for (String b : c.getBaseClasses()) {
					add(classElement, "BaseClass", "name", b);
				}
			}
			for (EntryData e : eventList) {
				Element eventElement = add(root, "Event", "id", e.id, "name", e.name);
				for (AttributeData a : e.arguments) {
					add(eventElement, "Argument", "name", a.getName(), "type", a.getType());
				}
			}
			for (EntryData o : operationList) {
				add(root, "Operation", "id", o.id, "name", o.name);
			}
			for (TypeData t : typeDataList) {
				add(root, "Type", "name", t.getName(), "namespace", t.getNamespace(), "GUID", t.getGUID());
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {
			reporter.report("Could not create " + path + " file:\n" + Helper.getExceptionTraceString(e), true);
		}
	}

	/**
	 * The file the Target Debugger Launcher hands the debugger: the project's directory, then
	 * &lt;component&gt;_&lt;configuration&gt;.xml with spaces as underscores.
	 */
	private String getXMLFilePath() {
		IRPProject project = application.activeProject();
		// A backslash is joined in as the separator. For component "My App" and configuration
		// "Debug" the result is <dir>\My_App_Debug.xml.
		return project.getSaveUnit().getCurrentDirectory() + "\\"
				+ project.getActiveComponent().getName().replace(" ", "_") + "_"
				+ project.getActiveConfiguration().getName().replace(" ", "_") + ".xml";
	}

	private Document readXMLFile() {
		File file = new File(getXMLFilePath());
		// A missing file is not an error; both callers then keep their freshly cleared lists.
		if (!file.exists()) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			// A parse failure is reported and handled like a missing file.
			reporter.report("Could not read " + file + " file:\n" + Helper.getExceptionTraceString(e), true);
			return null;
		}
	}

	private static Element add(Node parent, String tag, Object... attributes) {
		// Accepts the document itself for the root element, or any element whose owner document
		// creates the child.
		Document document = (parent instanceof Document) ? (Document) parent : parent.getOwnerDocument();
		Element element = document.createElement(tag);
		// Attributes alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attributes.length; i += 2) {
			element.setAttribute((String) attributes[i], String.valueOf(attributes[i + 1]));
		}
		parent.appendChild(element);
		return element;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> elements = new LinkedList<Element>();
		// getElementsByTagName matches descendants at any depth, not only direct children; the
		// live NodeList is copied into a plain list.
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}
}
