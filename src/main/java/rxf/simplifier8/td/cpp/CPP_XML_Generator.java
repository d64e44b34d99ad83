/*
 * Builds the monitor description of one C++ class for the target debugger. addClass gathers the
 * namespaced name, statechart, state literals, base classes and attribute declarations into a
 * ClassData, reusing the ID of an earlier entry with the same full path. For each attribute whose
 * type addType returns, it adds a static sizeof operation to the class and a forwarding operation
 * to the enclosing _CGModule class.
 */
package rxf.simplifier8.td.cpp;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPEnumerationLiteral;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPStatechart;
import com.telelogic.rhapsody.core.IRPType;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.td.cpp.monitorData.AttributeData;
import rxf.simplifier8.td.cpp.monitorData.ClassData;
import rxf.simplifier8.td.cpp.monitorData.StateData;
import rxf.simplifier8.td.cpp.monitorData.TypeData;

public class CPP_XML_Generator extends WST_XMLGenerator {
	public static final String SVN_ID = "$Id: CPP_XML_Generator.java 70714 2021-04-30 12:45:18Z jdoe $";

	public CPP_XML_Generator(IRPApplication application, Reporter reporter) {
		super(application, reporter);
	}

	@Override
	public String getLanguage() {
		return "CPP";
	}

	@Override
	public int addClass(IRPClass simpleClass, IRPClass userElement, int parallelStateCount) {	
		// Zero means no ID yet; an existing entry supplies its ID, otherwise classIdCounter does.
		int myClassId = 0;
		
		// prefix the class name with the namespace of the nearest package that defines one
		IRPModelElement parent = userElement.getOwner();
		String className =   userElement.getName();
		// Only the nearest owning package whose DefineNameSpace is "True" adds its namespace,
		// giving for example "ns::Motor"; outer packages are not visited after it.
		while(parent != null)
		{
			if (parent instanceof IRPPackage)
			{
				IRPPackage myPackage = (IRPPackage) parent;
				if (myPackage.getPropertyValue("CPP_CG.Package.DefineNameSpace").equals("True"))
				{
					className = myPackage.getNamespace() + "::" + className;
							
					break;
				}
				
			}
				
			parent = parent.getOwner();
		}
					
		// The old entry is removed so the new one replaces it; the break stops the iteration right
		// after the removal.
		for (ClassData c : classDataList) {
			if (c.getFullPathName().equals(userElement.getFullPathName())) { // find class in classDataList with same full path name
				myClassId = c.getID();								// take its ID
				classDataList.remove(c);							// and remove it
				break;
			}	
		}

		// classCounter grows on every call, while classIdCounter grows only for classes without an
		// earlier entry.
		classCounter++;
		ClassData myNewClass = new ClassData();

		if(myClassId == 0) { // newly discovered class: assign a fresh ID
			myClassId = classIdCounter;
			classIdCounter++;
		} 

		if(userElement.getIsActive()==0) { 
			myNewClass.setActiveClass(0);
		} else {
			myNewClass.setActiveClass(1);
		}
		
		myNewClass.setID(myClassId);
		myNewClass.setName(className);
		myNewClass.setFullPathName(userElement.getFullPathName());
		myNewClass.setParallelStateCount(parallelStateCount);

		if (userElement.getBehavioralDiagrams().getCount() > 0) {
			// The behavioral diagram at item 1 is taken as the statechart.
			myNewClass.setStatechart((IRPStatechart)userElement.getBehavioralDiagrams().getItem(1));
		} else {
			myNewClass.setStatechart(null);
		}
		List<IRPType> types = simpleClass.getNestedElementsByMetaClass("Type", 0).toList();
		for (IRPType t : types) {
			// States come from the enumeration type named "<class>_Enum" in simpleClass; the
			// "<class>_" text is removed from each literal name, so Motor_Idle becomes Idle with
			// its value kept.
			if(t.getName().equals(userElement.getName()+"_Enum")) {
				List<IRPEnumerationLiteral> literals = t.getEnumerationLiterals().toList();
				for (IRPEnumerationLiteral l : literals) {
					myNewClass.getStateList().add(new StateData(l.getName().replace(userElement.getName()+"_", ""), l.getValue()));
				}
			}
		}

		List<IRPGeneralization> generalisations = userElement.getGeneralizations().toList();
		List<String> baseList = myNewClass.getBaseClasses();
		for (IRPGeneralization g : generalisations) {
			baseList.add(g.getBaseClass().getFullPathName());
		}

		clearGUIDforType(userElement);

		List<IRPAttribute> attributes = simpleClass.getAttributes().toList();
				// Attributes are described only outside trace mode and for non-template classes,
				// and static attributes are skipped.
				if (!traceMode && userElement.isATemplate() == 0) {
					for (IRPAttribute at : attributes) {
						if (at.getIsStatic() == 0) {
							String attributeNameString = at.getName();
							String declaration = at.getDeclaration();
							reporter.report("rawDeclaration: = " + declaration + "\n");
							// The declaration is a template where %s stands for the attribute
							// name.
							declaration = declaration.replace("%s", attributeNameString);
							// An attribute named ric_task marks the class active whatever
							// getIsActive said.
							if (attributeNameString.equals("ric_task")) { 
								myNewClass.setActiveClass(1);
							}
							if (!at.getMultiplicity().equals("1") || declaration.contains("[")) {
								// Array case: "int buf[8]" for attribute buf splits into "int buf"
								// and "8]", giving type "int" and name "buf[8]".
								String[] declarationParts = declaration.split("\\[");
								String[] arraySizeParts = declarationParts[1].split("\\]");
								int index = declarationParts[0].lastIndexOf(attributeNameString);
								declaration = declarationParts[0].substring(0, index).trim();
								attributeNameString = attributeNameString + "[" + arraySizeParts[0] + "]";
							} else	{
								// Scalar case: "uint8_t speed" split on " speed" leaves the type
								// "uint8_t".
								String[] declarationParts = declaration.split(" "+attributeNameString);
								declaration = declarationParts[0].trim();
							}
							reporter.report("attributeNameString = " + attributeNameString + "\n");
							reporter.report("declaration = " + declaration + "\n");
							myNewClass.getAttributeList().add(new AttributeData(attributeNameString, declaration));
							if (declaration.equals("")) {
								reporter.report(at.getFullPathName() + " oriDecl: "+at.getDeclaration());
							}
							TypeData myType = addType(declaration, userElement);
							if(myType != null) {
								// add type-size operations to the class and to its enclosing CG module
								IRPClass cgModule = (IRPClass)simpleClass.getOwner();
								// Builds the qualified class name by walking owners until one ends
								// with _CGModule: Motor inside Drive inside X_CGModule gives
								// "Drive::Motor::".
								String classNames = simpleClass.getName()+"::";
								while(!cgModule.getName().endsWith("_CGModule")) {
									classNames = cgModule.getName() + "::" + classNames;
									cgModule = (IRPClass)cgModule.getOwner();
								}
								try {
									// Both operation names end in the absolute hash of the type
									// name, so the module operation can call the class operation
									// by a name derived from the same type; any failure is
									// reported and the class is still added.
									IRPOperation myClassOP = simpleClass.addOperation("ClassWSTMonitor_getTypeSize_"+Math.abs(myType.getName().hashCode()));
									myClassOP.setVisibility("public");
									myClassOP.setIsStatic(1);
									myClassOP.setBody("return sizeof( "+declaration+" );");
									myClassOP.setReturnTypeDeclaration("uint16_t");
									IRPOperation myOP = cgModule.addOperation("WSTMonitor_getTypeSize_"+Math.abs(myType.getName().hashCode()));
									myOP.setVisibility("public");
									myOP.setBody("return "+classNames+"ClassWSTMonitor_getTypeSize_"+Math.abs(myType.getName().hashCode())+"();");
									myOP.setReturnTypeDeclaration("uint16_t");
								} catch (Exception e) {
									reporter.reportException(e);
								}
							}
						}
					}
				}
				classDataList.add(myNewClass);
		
		return myClassId;
	}

}
