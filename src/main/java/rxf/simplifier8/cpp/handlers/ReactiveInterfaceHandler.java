/*
 * Turns a user class stereotyped Interface that owns receptions into an abstract operations
 * interface, but only when EventHandler.receptionsAsOperations is set. handleReactiveInterface
 * adds an include on RXF_Macros, deletes the IOxfEventSender and reactive base generalizations,
 * strips their constructor calls from the initializer, drops includes on RXF_Event and, unless
 * animated, RXF_Reactive, then adds one abstract operation per reception. The result tells whether
 * the class is a reactive interface, even when receptionsAsOperations left it unchanged.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPEventReception;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.IRPStereotype;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.shared.FrameworkNames;
import rxf.simplifier8.shared.SimplifierHelper;

public class ReactiveInterfaceHandler {
	public static final String SVN_ID = "$Id: ReactiveInterfaceHandler.java 71951 2021-08-19 21:18:04Z developer $";
	
	enum ReactiveInterfaceScheme {
		Full,
		Thin,
		Operations
	};
	
	private Reporter reporter;
	
	public ReactiveInterfaceHandler(Reporter reporter) {
		this.reporter = reporter;
	}
	
	public boolean handleReactiveInterface(IRPClassifier userClass, IRPClass simplifiedClass, IRPProject activeProject, FrameworkNames names, boolean isAnimated) {
		boolean isReactiveInterface = isReactiveInterface(userClass);
			
		// Only the operations derivation is implemented
		if(isReactiveInterface && EventHandler.receptionsAsOperations) {
			reporter.report("Handle Reactive Interface: " + userClass.getName());
			SimplifierHelper.addIncludeDependency(userClass, simplifiedClass, 
					"RXF_Macros", "specification", reporter);

			List<IRPGeneralization> baseClasses = simplifiedClass.getGeneralizations().toList();
			
			for(IRPGeneralization bc : baseClasses) {
				if(bc.getName().equals("IOxfEventSender")) {
					bc.deleteFromProject();
				} else if(bc.getName().equals(names.getReactiveName())) {
					bc.deleteFromProject();
				}
			}
			
			
			List<IRPOperation> operations = simplifiedClass.getOperations().toList();
			for(IRPOperation op : operations) {
				// The constructor is found by its name matching the user class name.
				if(op.getName().equals(userClass.getName())) {
					String initializer = op.getInitializer();
					// Removes a base constructor call together with the comma after it, or, when it
					// comes after another call, the comma and at most one whitespace character before
					// it. The trim cleans up the remaining edges.
					initializer = initializer.replaceAll(names.getReactiveName() + "\\(\\),{0,1}|,{0,1}\\s{0,1}" + names.getReactiveName() + "\\(\\)","").trim();
					// Same pattern for IOxfEventSender: "IOxfEventSender(), x(0)" loses
					// "IOxfEventSender()," and trims to "x(0)".
					initializer = initializer.replaceAll("IOxfEventSender\\(\\),{0,1}|,{0,1}\\s{0,1}IOxfEventSender\\(\\)", "").trim();
					op.setInitializer(initializer);
				}
			}
			// Casts the classifier to a class.
			SimplifierHelper.removeIncludeDependency((IRPClass)userClass, simplifiedClass, 
					"RXF_Event", "Specification", reporter);
			if(!isAnimated) {
				SimplifierHelper.removeIncludeDependency((IRPClass)userClass, simplifiedClass, 
						"RXF_Reactive", "Specification", reporter);
			}
			
			List<IRPEventReception> receptions = userClass.getNestedElementsByMetaClass("Reception", 0).toList();
			for(IRPEventReception rec : receptions) {
				reporter.report(" Add Operation for reception " + rec.getName());
				
				try {
					// The operation name comes from EventHandler.getReceptionName and depends on
					// whether animation is on.
					IRPOperation op = simplifiedClass.addOperation(EventHandler.getReceptionName(rec.getName(), isAnimated));
					
					List<IRPArgument> arguments = rec.getArguments().toList();
					for(IRPArgument arg: arguments) {
						IRPArgument newArg = op.addArgument(arg.getName());
						
						// The property name is built from the argument type's metaclass, for
						// example "CPP_CG.Type.TriggerArgument" for a type of metaclass Type.
						String codePatternProperty = "CPP_CG." + arg.getType().getMetaClass() + ".TriggerArgument"; 
						
						String argType = ReactiveHandler.resolveArgumentType(arg, codePatternProperty, reporter, true);
						newArg.setDeclaration(argType);
					}
					// Abstract, so classes deriving from the interface supply each reception's
					// body.
					op.setIsAbstract(1);
					if(isAnimated) {
						// When animated, a void* source argument is appended after the reception's
						// own arguments.
						IRPArgument sourceArg = op.addArgument("source");
						sourceArg.setDeclaration("void*");
						
					}
				}
				catch (Exception e) {
					// A failure is reported against this reception and the remaining receptions
					// are still processed.
					reporter.reportException(e, rec);
				}
			}
		}
		return isReactiveInterface;
	}

	

	/**
	 * True only when the class has at least one Reception and a stereotype named Interface,
	 * compared case-insensitively; every stereotype is reported.
	 */
	private boolean isReactiveInterface(IRPClassifier userClass) {
		reporter.report(" check for Reactive Interface");
		boolean isInterface = false;
		boolean hasReceptions = false;

		List<IRPModelElement> receptions =  userClass.getNestedElementsByMetaClass("Reception", 0).toList();
		if(receptions.size() != 0) {
			hasReceptions = true;
		}

		List<IRPStereotype> stereotypes = userClass.getStereotypes().toList();
		for(IRPStereotype stereotype : stereotypes) {
			reporter.report(" class has stereotype " + stereotype.getName());
			if(stereotype.getName().equalsIgnoreCase("Interface")) {
				isInterface = true;
			}
		}
		if(isInterface && hasReceptions) {
			return true;
		}
		return false;
	}
}
