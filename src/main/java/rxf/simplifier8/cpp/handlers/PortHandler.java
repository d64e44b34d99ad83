package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPDependency;
import com.telelogic.rhapsody.core.IRPEventReception;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPInterfaceItem;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPort;
import com.telelogic.rhapsody.core.IRPStereotype;

import java.util.List;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.simplifier8.shared.SimplifierHelper;

/**
 * Handles the generation of ports.
 */
public class PortHandler
{
	public static final String SVN_ID = "$Id: PortHandler.java 72349 2021-09-20 11:52:12Z devuser $";

	private Reporter reporter;

	/**
	 * Creates a PortHandler.
	 *
	 * @param reporter the reporter used for progress output
	 */
	public PortHandler(Reporter reporter)
	{
		this.reporter = reporter;
	}


	/**
	 * Handles changes on port.
	 *
	 * @param userClass the port as defined by the user.
	 * @param simplifiedClass the simplified port class.
	 * @param isAnimated flag indication if the event handler needs to be animatiable or not.
	 */
	public void handlePortClass(IRPClassifier userClass, IRPClass simplifiedClass, boolean isAnimated)
	{
		reporter.report("handelPortClass");

		IRPPort port = null;

		List<IRPDependency> dependencies = simplifiedClass.getDependencies().toList();
		for(IRPDependency dep : dependencies)
		{
			IRPModelElement dependsOn = dep.getDependsOn();
			reporter.reportElementWithMetaClass(" Dependency ", dep);
			// Assumes every dependency carries at least one stereotype; item indices of the
			// collection start at 1.
			reporter.reportElementWithMetaClass(" Stereotype ", (IRPStereotype) dep.getStereotypes().getItem(1));
			reporter.reportElementWithMetaClass(" Depends on ", dependsOn);
			
			// If several dependencies target ports, the last one found wins.
			if( dependsOn instanceof IRPPort)
			{
				port = (IRPPort) dependsOn;
			}
		}

		// The user classes "InBound" and "OutBound" only get their simplified class emptied and
		// excluded from generation; port handling still follows.
		if (userClass.getName().equals("InBound") || userClass.getName().equals("OutBound"))
		{
			reporter.report(" delete simplified Class from Model");
			cleanSimplifiedClass(simplifiedClass);
			SimplifierHelper.doNotGenerate(simplifiedClass);
		}
		
		if (port != null)
		{
			handlePort(port, simplifiedClass, isAnimated);
		}

		// Flow interface classes also need NULL defaults of SetValue replaced by nullptr.
		if (simplifiedClass.getName().endsWith("FlowInterface"))
		{
			changeDefaultValueOfSetValue(simplifiedClass);
		}

	}

	/**
	 * Generate the simplified port class according to the UserPort.
	 *
	 * @param port the userport or systemport on which to depend on
	 * @param simplifiedPortClass the simplified port class
	 * @param isAnimated flag indication if the event handler needs to be animatiable or not.
	 */
	public void handlePort(IRPPort port, IRPClass simplifiedPortClass, boolean isAnimated)
	{
		// A name ending in "_SP_C" marks a flow port class: its owner's set operations are patched
		// and no interface forwarding is generated.
		if(simplifiedPortClass.getName().endsWith("_SP_C"))
		{
			reporter.report(" Handle Flow Port");
			
			List<IRPOperation> ops = ((IRPClass) simplifiedPortClass.getOwner()).getOperations().toList();
			for (IRPOperation op : ops)
			{
				if (op.getName().startsWith("set"))
				{
					// in set operations, add () inside each GEN() call
					String body = op.getBody().replaceAll("(GEN\\([^\\(\\)]*)(\\))", "$1()$2");
					op.setBody(body);
				}
			}
			changeDefaultValueOfSetValue(simplifiedPortClass);
		}
		else
		{
			reporter.report(" Handle Port");
			
			cleanSimplifiedClass(simplifiedPortClass);
			
			List<IRPClass> requiredOut = port.getRequiredInterfaces().toList(); // we have outbound
			List<IRPClass> providedIn = port.getProvidedInterfaces().toList(); // we have InBound
	
			if(requiredOut.size() > 0 || providedIn.size() > 0)
			{
				StringBuilder initializerGeneralizations = new StringBuilder("");
				StringBuilder initializer = new StringBuilder("");
				implementInterfaces(port, requiredOut, simplifiedPortClass, initializerGeneralizations, initializer, isAnimated);
				implementInterfaces(port, providedIn, simplifiedPortClass, initializerGeneralizations, initializer, isAnimated);
	
				IRPOperation constructor = simplifiedPortClass.addConstructor("");
				// Called only when at least one interface exists, so both builders are non-empty
				// and the joining ", " never leaves a dangling comma.
				constructor.setInitializer(initializerGeneralizations.toString() + ", " + initializer.toString());
	
				String handleDisconnectedPort = port.getPropertyValue("CPP_CG.Port.HandleDisconnectedPort");
	
				// Code from HandleDisconnectedPort that uses RXF::ErrorHandler needs its
				// specification included by the port class.
				if(handleDisconnectedPort.contains("RXF::ErrorHandler"))
				{
					SimplifierHelper.addIncludeDependency(port.getOwner(), simplifiedPortClass, "RXF_ErrorHandler", "Specification", reporter);
				}
			}
	

			// add our own connect operation to the portClass to be used by the container
			if(port.getIsBehavioral() == 1)
			{
				IRPClass owner = (IRPClass) simplifiedPortClass.getOwner();
	
				IRPOperation initRelations = (IRPOperation) owner.findNestedElement("initRelations", "Operation");
				if(initRelations != null)
				{
					String body =  initRelations.getBody();
					// Keeps only the captured get...connect... line of each "if (get_" block; the
					// guarding if line and the line after the connect call are dropped, so the
					// container's generated connect calls become unconditional.
					body = body.replaceAll(".*if \\(get_.*\\R.*(get.*connect.*)\\R.*", "$1");
					
					initRelations.setBody(body);
					
					IRPOperation connectOperation = simplifiedPortClass.addOperation("connect" + SimplifierHelper.getUpperCaseName(owner.getName()));
					
					IRPArgument arg = connectOperation.addArgument("part");
					arg.setTypeDeclaration(owner.getName()+"* const");
					
					body = "";
					// The generated connect body sets every provided interface pointer to the
					// given part, one statement per line; with none provided the body stays empty.
					for(IRPClass providedInterface : providedIn)
					{
						body+= (body.isEmpty()? "" : "\n")+ "setIts"+SimplifierHelper.getUpperCaseName(providedInterface.getName()) + "(part);";
					}
					connectOperation.setBody(body);
					connectOperation.setPropertyValue("CPP_CG.Operation.Inline", "in_declaration");
				}
			}
		}
		
	}

	/**
	 * Replaces NULL default values of the arguments of the SetValue operation with nullptr.
	 *
	 * @param simplifiedPortClass the simplified port class
	 */
	private void changeDefaultValueOfSetValue(IRPClass simplifiedPortClass)
	{
		List<IRPOperation> ops = simplifiedPortClass.getOperations().toList();
		for(IRPOperation op : ops)
		{
			if (op.getName().equals("SetValue"))
			{
				List<IRPArgument> args = op.getArguments().toList();
				for(IRPArgument arg : args)
				{
					if (arg.getDefaultValue().equals("NULL"))
					{
						arg.setDefaultValue("nullptr");
					}
				}
				// Only the first SetValue operation is handled.
				return;
			}
		}
	}

	/**
	 * Creates the simplified operations for all given interfaces and adds them to the simplifiedPortClass.
	 *
	 * @param port the userport or systemport which is currently handled.
	 * @param interfaces the interfaces which will be implemented.
	 * @param simplifiedPortClass the simplified serialized port
	 * @param initializerGeneralizations collects the base class initializers of the constructor
	 * @param initializer collects the attribute initializers of the constructor
	 * @param isAnimated flag indication if the event handler needs to be animatiable or not.
	 */
	private void implementInterfaces(IRPPort port, List<IRPClass> interfaces, IRPClass simplifiedPortClass, StringBuilder initializerGeneralizations, StringBuilder initializer, boolean isAnimated)
	{
		for(IRPClass interf : interfaces)
		{
			reporter.report("  Implement Interface: " + interf.getName());
			reporter.reportNestedElementsRecursive(interf);

			// Each interface gets a private pointer "its<Name>" with inline getter and setter plus
			// a base class, so the port class becomes a subclass of every interface it forwards.
			IRPAttribute attribute = simplifiedPortClass.addAttribute("its" + SimplifierHelper.getUpperCaseName(interf.getName()));
			String attributeTypeDeclaration = interf.getName() + "*";
			attribute.setTypeDeclaration(attributeTypeDeclaration);
			attribute.setVisibility("private");

			simplifiedPortClass.addGeneralization(interf);
			// The separator test reads initializer, not initializerGeneralizations, so both
			// builders must always be appended together in this order; the check is done before
			// initializer grows for the same interface.
			initializerGeneralizations.append((initializer.toString().isEmpty() ? "" : ", ") + interf.getName() + "()");
			// For interfaces A and B this yields "A(), B()" and "itsA(nullptr), itsB(nullptr)";
			// the constructor joins them as "A(), B(), itsA(nullptr), itsB(nullptr)".
			initializer.append((initializer.toString().isEmpty() ? "" : ", ") + attribute.getName() +"(nullptr)");

			// The getter returns the port itself, not the stored pointer.
			generateGetter(simplifiedPortClass, attribute.getName(), attributeTypeDeclaration,"this");
			generateSetter(simplifiedPortClass, attribute.getName(), attributeTypeDeclaration + " const");

			List<IRPOperation> operations = interf.getOperations().toList();
			for(IRPOperation op : operations)
			{
				reporter.report("   add Operation: " + op.getName());
				addOperation(port, simplifiedPortClass, attribute, op, isAnimated);
			}

			List<IRPEventReception> receptions = interf.getNestedElementsByMetaClass("Reception", 0).toList();
			for(IRPEventReception rec : receptions)
			{
				reporter.report("   add Operation: " + rec.getName());
				addOperation(port, simplifiedPortClass, attribute, rec, isAnimated);
			}
		}
	}

	/**
	 * Fully adds an operation to the simplified port class that forwards the call to the connected interface.
	 *
	 * @param port the port which is currently handled
	 * @param simplifiedPortClass the simplified port class
	 * @param attr the attribute holding the connected interface
	 * @param interfaceItem the operation or reception to implement
	 * @param isAnimated flag indication if the event handler needs to be animatiable or not.
	 */
	private void addOperation(IRPPort port, IRPClass simplifiedPortClass, IRPAttribute attr, IRPInterfaceItem interfaceItem, boolean isAnimated)
	{
		String opName = interfaceItem.getName();
		if (interfaceItem instanceof IRPEventReception)
		{
			opName = EventHandler.getReceptionName(opName, isAnimated);
		}
		IRPOperation op = simplifiedPortClass.addOperation(opName);

		List<IRPArgument> arguments = interfaceItem.getArguments().toList();
		String argumentString = "";
		for(IRPArgument arg : arguments)
		{
			reporter.report("    add Argument: " + arg.getName());
			IRPArgument opArgument = op.addArgument(arg.getName());
			
			
			String codePatternProperty = "";
			if (interfaceItem instanceof IRPEventReception)
			{
				// Receptions resolve argument types by the metaclass of the argument type,
				// operations by the argument direction.
				codePatternProperty = "CPP_CG."+arg.getType().getMetaClass()+".TriggerArgument";
			} 
			if (interfaceItem instanceof IRPOperation)
			{
				codePatternProperty = "CPP_CG.Type."+arg.getArgumentDirection();
			}
			String	argType = ReactiveHandler.resolveArgumentType(arg,codePatternProperty,reporter, true);

			opArgument.setDeclaration(argType);

			argumentString += (argumentString.isEmpty() ? "" : ", ") + arg.getName();
		}
		if(isAnimated && interfaceItem instanceof IRPEventReception)
		{
			// Animated receptions get an extra trailing void* "source" argument, which is also
			// forwarded to the connected interface.
			argumentString += (argumentString.isEmpty() ? "" : ", ") + "source";
			IRPArgument arg = op.addArgument("source");
			arg.setDeclaration("void*");
		}

		String returnTypeDeclaration = "void";
		String returnDefaultValue = "";

		if(interfaceItem instanceof IRPOperation)
		{
			returnTypeDeclaration = ((IRPOperation) interfaceItem).getReturnTypeDeclaration();
			IRPClassifier returnType = ((IRPOperation) interfaceItem).getReturns();

			// An empty return type name means only the raw declaration from the interface
			// operation is used; otherwise the ReturnType pattern is applied, preferring a local
			// override on the operation over the type's own pattern.
			if(!returnType.getName().isEmpty())
			{
				returnTypeDeclaration = ReactiveHandler.getNameSpacePrefix(returnType, reporter) +  returnType.getName();

				boolean locallyOverridden = Helper.isPropertyLocallyOverridden(interfaceItem, "CPP_CG.Type.ReturnType" );
				if(locallyOverridden)
				{
					returnTypeDeclaration = interfaceItem.getPropertyValue("CPP_CG.Type.ReturnType").replace("$type", returnTypeDeclaration);
				}
				else
				{
					returnTypeDeclaration = returnType.getPropertyValue("CPP_CG.Type.ReturnType").replace("$type", returnTypeDeclaration);
				}

			}
			op.setIsConst(((IRPOperation) interfaceItem).getIsConst());

			returnDefaultValue = returnType.getPropertyValue("CPP_CG.Type.DefaultValue");
		}
		op.setReturnTypeDeclaration(returnTypeDeclaration);
		// Operations copied from interfaces may be abstract; the forwarding implementation must be
		// concrete and virtual.
		op.setIsAbstract(0); // we want to implement the interface
		SimplifierHelper.setOverrideKeyword(op);


		boolean returnTypeIsVoid= returnTypeDeclaration.equals("void");
		String body = "";
		if(!returnTypeIsVoid)
		{

			// The result variable drops every "const " so it can be assigned after declaration;
			// the default value comes from the return type and is omitted when empty.
			body += returnTypeDeclaration.replaceAll("const ", "") + " res" + (returnDefaultValue.isEmpty()? "" : " = " + returnDefaultValue) + ";\n";
		}
		body += "if( nullptr != " + attr.getName() + " )\n";
		body += "{\n";
		// Calls through the interface pointer only when it is connected; for receptions opName is
		// already the mapped reception name, so the call matches the declared operation.
		body += "	" + (returnTypeIsVoid ? "" : " res = ") + attr.getName() + "->" + opName + "( " + argumentString +" );\n";
		body += "}\n";

		String handleDisconnectedPort = port.getPropertyValue("CPP_CG.Port.HandleDisconnectedPort");

		// An empty or whitespace-only HandleDisconnectedPort property adds no else branch, so a
		// disconnected port then silently returns the default result.
		if(!handleDisconnectedPort.trim().isEmpty())
		{
			body += "else\n";
			body += "{\n";
			body += "	" + handleDisconnectedPort + "\n";
			body += "}\n";
		}
		if(!returnTypeIsVoid)
		{
			body += "return res;";
		}

		op.setBody(body);
		op.setPropertyValue("CPP_CG.Operation.Inline", "in_declaration");

		op.setIsVirtual(1);
	}


	/**
	 * Generates a simple getter operation in the simplified port class.
	 *
	 * @param simplifiedClass the simplified port
	 * @param attributeName the name of the attribute
	 * @param returnTypeDeclaration the attributes type name
	 * @param returnValue the expression returned by the getter
	 */
	private void generateGetter(IRPClass simplifiedClass, String attributeName, String returnTypeDeclaration, String returnValue)
	{
		IRPOperation getter = simplifiedClass.addOperation("get" +SimplifierHelper.getUpperCaseName(attributeName));
		getter.setReturnTypeDeclaration(returnTypeDeclaration);
		getter.setBody("return " + returnValue + ";");
		getter.setPropertyValue("CPP_CG.Operation.Inline", "in_declaration");
	}

	/**
	 * Generates a simple setter operation in the simplified port class.
	 *
	 * @param simplifiedClass the simplified port
	 * @param attributeName the name of the attribute which will be set by the setter
	 * @param argumentTypeDeclaration the attributes type name
	 */
	private void generateSetter(IRPClass simplifiedClass, String attributeName, String argumentTypeDeclaration)
	{
		IRPOperation portSetter = simplifiedClass.addOperation("set" +SimplifierHelper.getUpperCaseName(attributeName));
		portSetter.setReturnTypeDeclaration("void");
		IRPArgument arg = portSetter.addArgument("a"+SimplifierHelper.getUpperCaseName(attributeName));
		arg.setTypeDeclaration(argumentTypeDeclaration);
		portSetter.setBody(attributeName + " = " + arg.getName() + ";");
		portSetter.setPropertyValue("CPP_CG.Operation.Inline", "in_declaration");
	}


	/**
	 * Removes all attributes, operations, generalizations and usage dependencies from the simplified port class
	 * and cleans its nested classes the same way.
	 *
	 * @param portClass the simplified port class
	 */
	private void cleanSimplifiedClass(IRPClass portClass)
	{
		reporter.report(" Cleanup Simplified Port Class");

		List<IRPAttribute> attributes = portClass.getAttributes().toList();
		List<IRPOperation> operations = portClass.getOperations().toList();
		List<IRPGeneralization> generalizations = portClass.getGeneralizations().toList();
		List<IRPDependency> dependencies = portClass.getDependencies().toList();
		// All lists are collected before deleting anything so deletions do not disturb the
		// iteration.
		List<IRPClass> classes = portClass.getNestedElementsByMetaClass("Class", 0).toList();

		attributes.forEach(attribute -> attribute.deleteFromProject());
		operations.forEach(op -> op.deleteFromProject());
		generalizations.forEach(gen -> gen.deleteFromProject());
		dependencies.forEach(dep -> {
			// Only dependencies stereotyped "Usage" are removed, compared without case; each
			// dependency must have at least one stereotype.
			if(((IRPStereotype) dep.getStereotypes().getItem(1)).getName().equalsIgnoreCase("Usage"))
			{
				reporter.report("  delete " + dep.getName());
				dep.deleteFromProject();
			}
		});
		
		// Nested classes are cleaned recursively with the same rules, but they are not deleted
		// themselves.
		classes.forEach(nestedClass -> {
			reporter.report("  clean " + nestedClass.getName());
			cleanSimplifiedClass(nestedClass);});
	}
}
