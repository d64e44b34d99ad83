// Stand-in for the host tool's model elements, not the real API: a plain in-memory model of
// named elements with owners, nested elements, properties, stereotypes and tags. This class holds
// the members of every element kind; a small subclass per metaclass gives each its API type.
// set(key, value) and get(key) are for the host's part alone: they set what the API only reads,
// and read what it only sets.
package com.telelogic.rhapsody.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class StubElement implements IRPUnit {
	private final String metaClass;
	private final String guid = "GUID " + UUID.randomUUID();
	private String name;
	private StubElement owner;
	private final List<StubElement> nested = new ArrayList<>();
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final List<IRPStereotype> stereotypes = new ArrayList<>();
	private final Map<String, Object> data = new HashMap<>();

	StubElement(String metaClass, String name) {
		this.metaClass = metaClass;
		this.name = name;
	}

	/** A new project, the root of a model, saved in the given folder. */
	public static IRPProject newProject(String name, String directory) {
		return (IRPProject) create("Project", name).set("directory", directory);
	}

	static StubElement create(String metaClass, String name) {
		switch (metaClass) {
		case "Project": return new Project(metaClass, name);
		case "Package": return new Pkg(metaClass, name);
		case "Profile": return new Profile(metaClass, name);
		case "Class": return new Cls(metaClass, name);
		case "Actor": return new Actor(metaClass, name);
		case "Type": return new Type(metaClass, name);
		case "Operation": case "TriggeredOperation": return new Operation(metaClass, name);
		case "Event": return new Event(metaClass, name);
		case "Reception": return new Reception(metaClass, name);
		case "Argument": return new Argument(metaClass, name);
		case "Attribute": return new Attribute(metaClass, name);
		case "Comment": return new Comment(metaClass, name);
		case "Requirement": return new Requirement(metaClass, name);
		case "Component": return new Component(metaClass, name);
		case "Configuration": return new Configuration(metaClass, name);
		case "Dependency": return new Dependency(metaClass, name);
		case "EnumerationLiteral": return new Literal(metaClass, name);
		case "File": return new FileElement(metaClass, name);
		case "Generalization": return new Generalization(metaClass, name);
		case "AssociationEnd": return new Relation(metaClass, name);
		case "Object": return new Instance(metaClass, name);
		case "Message": case "ConditionMark": case "Timeout": return new Message(metaClass, name);
		case "Port": return new Port(metaClass, name);
		case "Statechart": return new Statechart(metaClass, name);
		case "State": return new State(metaClass, name);
		case "Stereotype": return new Stereotype(metaClass, name);
		case "Tag": return new Tag(metaClass, name);
		case "ClassifierRole": return new Role(metaClass, name);
		case "Collaboration": return new Collaboration(metaClass, name);
		default: return new StubElement(metaClass, name);
		}
	}

	/** Sets a value that the API only reads (a build type, a directory, a port's interfaces, ...). */
	public StubElement set(String key, Object value) {
		data.put(key, value);
		return this;
	}

	/** Reads back what an API setter without a getter keeps (isVirtual, isAbstract, isStatic). */
	public Object get(String key) {
		return data.get(key);
	}

	private String text(String key, String otherwise) {
		return (String) data.getOrDefault(key, otherwise);
	}

	private int number(String key) {
		return (Integer) data.getOrDefault(key, 0);
	}

	private IRPCollection list(String key) {
		return new StubCollection((List<?>) data.getOrDefault(key, Collections.emptyList()));
	}

	private List<StubElement> recursive() {
		List<StubElement> all = new ArrayList<>();
		for (StubElement e : nested) {
			all.add(e);
			all.addAll(e.recursive());
		}
		return all;
	}

	private IRPCollection select(List<StubElement> elements, Predicate<StubElement> which) {
		StubCollection result = new StubCollection();
		elements.stream().filter(which).forEach(result::addItem);
		return result;
	}

	private IRPCollection nested(String... metaClasses) {
		List<String> wanted = java.util.Arrays.asList(metaClasses);
		return select(nested, e -> wanted.contains(e.metaClass));
	}

	private IRPModelElement find(List<StubElement> elements, String name, String metaClass) {
		for (StubElement e : elements) {
			if (e.name.equals(name) && e.metaClass.equals(metaClass)) {
				return e;
			}
		}
		return null;
	}

	// IRPModelElement

	public IRPDependency addDependencyTo(IRPModelElement element) {
		return (IRPDependency) addNewAggr("Dependency", element.getName()).set("dependsOn", element);
	}

	public void addSpecificStereotype(IRPStereotype stereotype) {
		stereotypes.add(stereotype);
	}

	public StubElement addNewAggr(String metaClass, String name) {
		StubElement element = create(metaClass, name);
		element.owner = this;
		nested.add(element);
		return element;
	}

	public void deleteFromProject() {
		if (owner != null) {
			owner.nested.remove(this);
			owner = null;
		}
	}

	public IRPModelElement findNestedElement(String name, String metaClass) {
		return find(nested, name, metaClass);
	}

	public IRPModelElement findNestedElementRecursive(String name, String metaClass) {
		return find(recursive(), name, metaClass);
	}

	public IRPCollection getAnnotations() {
		return select(nested, e -> e instanceof IRPAnnotation);
	}

	public IRPCollection getDependencies() {
		return nested("Dependency");
	}

	public String getDescription() {
		return text("description", "");
	}

	public String getDescriptionPlainText() {
		return getDescription();
	}

	public String getFullPathName() {
		return owner == null || owner instanceof IRPProject ? name : owner.getFullPathName() + "::" + name;
	}

	public String getFullPathNameIn() {
		return getFullPathName();
	}

	public String getGUID() {
		return guid;
	}

	public int getIsExternal() {
		return number("isExternal");
	}

	public String getMetaClass() {
		return metaClass;
	}

	public String getName() {
		return name;
	}

	public IRPCollection getNestedElements() {
		return new StubCollection(nested);
	}

	public IRPCollection getNestedElementsByMetaClass(String metaClass, int recursive) {
		return select(recursive == 0 ? nested : recursive(), e -> e.metaClass.equals(metaClass));
	}

	public IRPCollection getNestedElementsRecursive() {
		return new StubCollection(recursive());
	}

	public IRPCollection getOverriddenProperties(int recursive) {
		return new StubCollection(new ArrayList<>(properties.keySet()));
	}

	public IRPModelElement getOwner() {
		return owner;
	}

	/** The element's own value, else its owners'; a key that none of them defines throws. */
	public String getPropertyValue(String key) {
		for (StubElement e = this; e != null; e = e.owner) {
			if (e.properties.containsKey(key)) {
				return e.properties.get(key);
			}
		}
		throw new IllegalArgumentException("Property " + key + " is not defined for " + getFullPathName());
	}

	public String getPropertyValueConditional(String key, String contextKey, String contextValue) {
		// This stub ignores the context key and value and returns the same value as
		// getPropertyValue, whereas the host evaluates the property under the given context.
		return getPropertyValue(key);
	}

	public IRPUnit getSaveUnit() {
		StubElement e = this;
		while (!e.data.containsKey("directory") && e.owner != null) {
			e = e.owner;
		}
		return e;
	}

	public IRPCollection getStereotypes() {
		return new StubCollection(stereotypes);
	}

	/** The element's own tag, else the tag of that name defined on one of its stereotypes. */
	public IRPTag getTag(String name) {
		IRPModelElement tag = findNestedElement(name, "Tag");
		for (int i = 0; tag == null && i < stereotypes.size(); i++) {
			tag = stereotypes.get(i).findNestedElement(name, "Tag");
		}
		return (IRPTag) tag;
	}

	public int isDescriptionRTF() {
		// This stub always answers 0, as if every description were plain text, whereas the host
		// answers 1 for a description held as RTF.
		return 0;
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public void setName(String name) {
		// As in the host, a class's constructors and destructor take its new name with it.
		if (this instanceof IRPClass) {
			for (StubElement element : nested) {
				if (element instanceof IRPOperation && (element.name.equals(this.name) || element.name.equals("~" + this.name))) {
					element.name = element.name.replace(this.name, name);
				}
			}
		}
		this.name = name;
	}

	public void setPropertyValue(String key, String value) {
		properties.put(key, value);
	}

	public void setTagValue(IRPTag tag, String value) {
		IRPTag own = (IRPTag) findNestedElement(tag.getName(), "Tag");
		if (own == null) {
			own = (IRPTag) addNewAggr("Tag", tag.getName());
		}
		own.setValue(value);
	}

	// IRPUnit, IRPProject, IRPPackage, IRPComponent, IRPConfiguration

	public String getCurrentDirectory() {
		return text("directory", "");
	}

	public int isReadOnly() {
		return number("readOnly");
	}

	public IRPPackage addPackage(String name) {
		return (IRPPackage) addNewAggr("Package", name);
	}

	public IRPComponent getActiveComponent() {
		return (IRPComponent) data.get("activeComponent");
	}

	public IRPConfiguration getActiveConfiguration() {
		return (IRPConfiguration) data.get("activeConfiguration");
	}

	public IRPPackage getCgSimplifiedModelPackage() {
		return (IRPPackage) findNestedElement("CGSimplifiedModelPackage", "Package");
	}

	public String getLanguage() {
		return text("language", "C++");
	}

	public IRPCollaboration getNewCollaboration() {
		return (IRPCollaboration) create("Collaboration", "Collaboration");
	}

	public IRPCollection getPackages() {
		return nested("Package");
	}

	public IRPCollection getClasses() {
		return nested("Class");
	}

	public IRPCollection getGlobalObjects() {
		return nested("Object");
	}

	public String getNamespace() {
		return name;
	}

	public IRPCollection getNestedComponents() {
		return nested("Component");
	}

	public IRPFile addFile(String name) {
		return (IRPFile) addNewAggr("File", name);
	}

	public String getBuildType() {
		return text("buildType", "executable");
	}

	public IRPCollection getConfigurations() {
		return nested("Configuration");
	}

	/** The generated-code folder: the project's directory, the component, the configuration. */
	public String getPath(int fullPath) {
		// The fullPath flag is ignored in this stub, and the path is always built from the
		// project's directory, the owner's name and this element's name. The host returns a
		// relative or a full path depending on that flag.
		return getProject().getCurrentDirectory() + File.separator + owner.name + File.separator + name;
	}

	public IRPProject getProject() {
		StubElement e = this;
		while (e.owner != null) {
			e = e.owner;
		}
		return (IRPProject) e;
	}

	// IRPClassifier, IRPClass, IRPType, IRPStatechart

	public IRPCollection getAttributes() {
		return nested("Attribute");
	}

	public IRPCollection getBehavioralDiagrams() {
		return nested("Statechart");
	}

	public IRPCollection getGeneralizations() {
		return nested("Generalization");
	}

	public IRPCollection getOperations() {
		return nested("Operation", "TriggeredOperation");
	}

	public IRPStatechart getStatechart() {
		return (IRPStatechart) getBehavioralDiagrams().getItem(1);
	}

	public IRPAttribute addAttribute(String name) {
		return (IRPAttribute) addNewAggr("Attribute", name);
	}

	public IRPOperation addConstructor(String arguments) {
		// This stub ignores the arguments text and adds a plain operation named after the class,
		// with no arguments. The host creates the constructor's arguments from that text.
		return addOperation(name);
	}

	public void addGeneralization(IRPClassifier baseClass) {
		addNewAggr("Generalization", baseClass.getName()).set("baseClass", baseClass);
	}

	public IRPOperation addOperation(String name) {
		return (IRPOperation) addNewAggr("Operation", name);
	}

	public IRPGeneralization findGeneralization(String name) {
		return (IRPGeneralization) findNestedElement(name, "Generalization");
	}

	/** Active when CG.Class.Concurrency is "active". */
	public int getIsActive() {
		try {
			return getPropertyValue("CG.Class.Concurrency").equals("active") ? 1 : 0;
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/** Reactive when the class has a statechart or receptions. */
	public int getIsReactive() {
		return getStatechart() != null || nested("Reception").getCount() > 0 ? 1 : 0;
	}

	public IRPCollection getRelations() {
		return select(nested, e -> e instanceof IRPRelation);
	}

	public int isATemplate() {
		return number("template");
	}

	public IRPCollection getEnumerationLiterals() {
		return nested("EnumerationLiteral");
	}

	public IRPCollection getGraphicalElements() {
		return select(recursive(), e -> e instanceof IRPGraphElement);
	}

	public IRPModelElement getModelObject() {
		return this;
	}

	// IRPInterfaceItem, IRPOperation, IRPEventReception, IRPArgument, IRPAttribute

	/** A reception's arguments are those of its event. */
	public IRPCollection getArguments() {
		return getEvent() != null ? getEvent().getArguments() : nested("Argument");
	}

	public IRPEvent getEvent() {
		return (IRPEvent) data.get("event");
	}

	public IRPArgument addArgument(String name) {
		return (IRPArgument) addNewAggr("Argument", name);
	}

	public String getBody() {
		return text("body", "");
	}

	public void setBody(String body) {
		set("body", body);
	}

	public String getInitializer() {
		return text("initializer", "");
	}

	public void setInitializer(String initializer) {
		set("initializer", initializer);
	}

	public int getIsConst() {
		return number("isConst");
	}

	public void setIsConst(int isConst) {
		set("isConst", isConst);
	}

	public int getIsInline() {
		return number("isInline");
	}

	public int getIsTrigger() {
		return metaClass.equals("TriggeredOperation") ? 1 : 0;
	}

	public String getReturnTypeDeclaration() {
		return text("returnType", "void");
	}

	public void setReturnTypeDeclaration(String declaration) {
		set("returnType", declaration);
	}

	public IRPClassifier getReturns() {
		return (IRPClassifier) data.get("returns");
	}

	public String getSignature() {
		StringBuilder signature = new StringBuilder(name + "(");
		for (StubElement argument : nested) {
			if (argument instanceof IRPArgument) {
				signature.append(signature.toString().endsWith("(") ? "" : ",").append(argument.getDeclaration());
			}
		}
		return signature + ")";
	}

	public String getVisibility() {
		return text("visibility", "public");
	}

	public void setVisibility(String visibility) {
		set("visibility", visibility);
	}

	public void setIsAbstract(int isAbstract) {
		set("isAbstract", isAbstract);
	}

	public void setIsStatic(int isStatic) {
		set("isStatic", isStatic);
	}

	public int getIsStatic() {
		return number("isStatic");
	}

	public void setIsVirtual(int isVirtual) {
		set("isVirtual", isVirtual);
	}

	public String getArgumentDirection() {
		return text("direction", "In");
	}

	public String getDeclaration() {
		return text("declaration", "");
	}

	public void setDeclaration(String declaration) {
		set("declaration", declaration);
	}

	public void setTypeDeclaration(String declaration) {
		set("declaration", declaration);
	}

	public String getDefaultValue() {
		return text("defaultValue", "");
	}

	public void setDefaultValue(String value) {
		set("defaultValue", value);
	}

	public IRPClassifier getType() {
		return (IRPClassifier) data.get("type");
	}

	public int getIsConstant() {
		return number("isConstant");
	}

	public String getMultiplicity() {
		return text("multiplicity", "1");
	}

	// IRPAnnotation, IRPComment, IRPRequirement, IRPTag, IRPEnumerationLiteral, IRPStereotype

	public String getSpecification() {
		return text("specification", "");
	}

	public void setSpecification(String specification) {
		set("specification", specification);
	}

	public String getValue() {
		return text("value", "");
	}

	public void setValue(String value) {
		set("value", value);
	}

	public int getIsNewTerm() {
		return number("newTerm");
	}

	// IRPDependency, IRPFile, IRPGeneralization, IRPRelation, IRPPort, IRPMessage

	public void addProperty(String key, String type, String value) {
		setPropertyValue(key, value);
	}

	public IRPModelElement getDependsOn() {
		return (IRPModelElement) data.get("dependsOn");
	}

	public void addModelElement(IRPModelElement element, String fragment) {
		set(fragment, element);
	}

	public String getFileType() {
		return text("fileType", "");
	}

	public void setFileType(String fileType) {
		set("fileType", fileType);
	}

	public IRPClassifier getBaseClass() {
		return (IRPClassifier) data.get("baseClass");
	}

	public IRPClassifier getOtherClass() {
		return (IRPClassifier) data.get("otherClass");
	}

	public String getRelationType() {
		return text("relationType", "Association");
	}

	public int getIsBehavioral() {
		return number("behavioral");
	}

	public IRPCollection getProvidedInterfaces() {
		return list("provided");
	}

	public IRPCollection getRequiredInterfaces() {
		return list("required");
	}

	public void setTimerValue(String value) {
		set("timerValue", value);
	}

	static class Project extends StubElement implements IRPProject { Project(String m, String n) { super(m, n); } }
	static class Pkg extends StubElement implements IRPPackage { Pkg(String m, String n) { super(m, n); } }
	static class Profile extends StubElement implements IRPProfile { Profile(String m, String n) { super(m, n); } }
	static class Cls extends StubElement implements IRPClass { Cls(String m, String n) { super(m, n); } }
	static class Actor extends StubElement implements IRPActor { Actor(String m, String n) { super(m, n); } }
	static class Type extends StubElement implements IRPType { Type(String m, String n) { super(m, n); } }
	static class Operation extends StubElement implements IRPOperation { Operation(String m, String n) { super(m, n); } }
	static class Event extends StubElement implements IRPEvent { Event(String m, String n) { super(m, n); } }
	static class Reception extends StubElement implements IRPEventReception { Reception(String m, String n) { super(m, n); } }
	static class Argument extends StubElement implements IRPArgument { Argument(String m, String n) { super(m, n); } }
	static class Attribute extends StubElement implements IRPAttribute { Attribute(String m, String n) { super(m, n); } }
	static class Comment extends StubElement implements IRPComment { Comment(String m, String n) { super(m, n); } }
	static class Requirement extends StubElement implements IRPRequirement { Requirement(String m, String n) { super(m, n); } }
	static class Component extends StubElement implements IRPComponent { Component(String m, String n) { super(m, n); } }
	static class Configuration extends StubElement implements IRPConfiguration { Configuration(String m, String n) { super(m, n); } }
	static class Dependency extends StubElement implements IRPDependency { Dependency(String m, String n) { super(m, n); } }
	static class Literal extends StubElement implements IRPEnumerationLiteral { Literal(String m, String n) { super(m, n); } }
	static class FileElement extends StubElement implements IRPFile { FileElement(String m, String n) { super(m, n); } }
	static class Generalization extends StubElement implements IRPGeneralization { Generalization(String m, String n) { super(m, n); } }
	static class Relation extends StubElement implements IRPRelation { Relation(String m, String n) { super(m, n); } }
	static class Instance extends StubElement implements IRPInstance { Instance(String m, String n) { super(m, n); } }
	static class Message extends StubElement implements IRPMessage { Message(String m, String n) { super(m, n); } }
	static class Port extends StubElement implements IRPPort { Port(String m, String n) { super(m, n); } }
	static class Statechart extends StubElement implements IRPStatechart { Statechart(String m, String n) { super(m, n); } }
	static class State extends StubElement implements IRPState, IRPGraphElement { State(String m, String n) { super(m, n); } }
	static class Stereotype extends StubElement implements IRPStereotype { Stereotype(String m, String n) { super(m, n); } }
	static class Tag extends StubElement implements IRPTag { Tag(String m, String n) { super(m, n); } }
	static class Role extends StubElement implements IRPClassifierRole { Role(String m, String n) { super(m, n); } }

	/** Keeps its classifier roles and messages; a generated sequence diagram holds them. */
	static class Collaboration extends StubElement implements IRPCollaboration {
		Collaboration(String m, String n) { super(m, n); }

		public IRPClassifierRole addClassifierRole(String name, IRPClassifier classifier) {
			return (IRPClassifierRole) addNewAggr("ClassifierRole", name).set("classifier", classifier);
		}

		public IRPMessage addConditionMark(IRPClassifierRole role) {
			return (IRPMessage) addNewAggr("ConditionMark", "").set("to", role);
		}

		public IRPMessage addMessage(IRPInterfaceItem item, String arguments, IRPClassifierRole from, IRPClassifierRole to) {
			return (IRPMessage) addNewAggr("Message", item.getName()).set("from", from).set("to", to);
		}

		public IRPMessage addTimeout(IRPInterfaceItem item, String arguments, IRPClassifierRole from, IRPClassifierRole to) {
			return (IRPMessage) addNewAggr("Timeout", "tm").set("from", from).set("to", to);
		}

		public void generateSequence(String name, IRPPackage owner) {
			StubElement diagram = ((StubElement) owner).addNewAggr("SequenceDiagram", name);
			diagram.nested.add(this);
			((StubElement) this).owner = diagram;
		}
	}
}
