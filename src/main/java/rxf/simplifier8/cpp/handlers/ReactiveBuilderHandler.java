/*
 * Strips the reactive framework base class from a simplified copy of a user class when the user
 * class has no statechart and no receptions anywhere in its generalization chain, unless
 * CG.Class.ForceReactive is set. handleReactiveBuilder drives the work: it deletes the base
 * generalization, may add a static setActiveContext stub, then rewrites the constructor
 * initializer and body, startBehavior and setActiveContext with regular expressions. The static
 * helpers edit both an operation body and its annotations named synthesizedCode, so both copies of
 * the code stay in step.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPAnnotation;
import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPInstance;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.shared.FrameworkNames;
import rxf.simplifier8.shared.SimplifierHelper;

public class ReactiveBuilderHandler {
	public static final String SVN_ID = "$Id: ReactiveBuilderHandler.java 72349 2021-09-20 11:52:12Z developer $";

	/**
	 * Receives progress text, bodies before and after each rewrite, and exceptions.
	 */
	private Reporter reporter;

	
	
	public ReactiveBuilderHandler(Reporter reporter) {
		this.reporter = reporter;
	}


	/**
	 * Removes setShouldDelete(), initStatechart and setEventGuard calls from the body of the operation
	 * and from its synthesized code annotations.
	 */
	public static void removeDeprecatedCallsFromBodyAndAnnotations(IRPOperation op, Reporter reporter) {
		String body = op.getBody();
		body = removeDeprecatedCallsFromBody(op, reporter, body);
		op.setBody(body);
		
		
		// Only annotations named synthesizedCode (compared case-insensitively) are edited; others
		// keep their text.
		List<IRPAnnotation> annosOfOp = op.getAnnotations().toList();
		for(IRPAnnotation anno : annosOfOp) {
			if(anno.getName().equalsIgnoreCase("synthesizedCode")) {
				body = anno.getBody();
				body = removeDeprecatedCallsFromBody(op, reporter, body);
				anno.setBody(body);
			}
		}
	}

	
	
	public void handleReactiveBuilder(IRPClassifier userClass, IRPClass simplifiedClass, FrameworkNames names) {
		// Compared case-insensitively, so "true" also keeps the class reactive and skips the whole
		// handler.
		boolean forceReactive = userClass.getPropertyValue("CG.Class.ForceReactive").equalsIgnoreCase("True");
		if(isReactiveBuilder(userClass, simplifiedClass, names) && !forceReactive) {
			reporter.report("Handle Reactive Builder Class: " + userClass.getName());
			List<IRPGeneralization> baseClasses = simplifiedClass.getGeneralizations().toList();
			
			for(IRPGeneralization bc : baseClasses) {
				if(bc.getName().equals(names.getReactiveName())) {
					reporter.report(" Delete Generalization to " + names.getReactiveName());
					bc.deleteFromProject();
				}
			}
			
			// The list is taken before addMissingSetActiveContext runs, so an operation added
			// there is not rewritten by the loop below.
			List<IRPOperation> operations = simplifiedClass.getOperations().toList();
			// Reflects only a setActiveContext already on the simplified class; it decides both
			// whether a stub is added and whether constructor setActiveContext calls are dropped.
			boolean setActiveContextLocalAvailable = false;
			for(IRPOperation op : operations) {
				if(op.getName().equals("setActiveContext")) {
					setActiveContextLocalAvailable = true;
				}
			}
			addMissingSetActiveContext(userClass, simplifiedClass, names, setActiveContextLocalAvailable);
			
			for(IRPOperation op : operations) {
				reporter.reportAnnotations(op);
				reporter.report(" Look at " + op.getName());
				try {
					// The constructor is found by its name matching the user class name.
					if(op.getName().equals(userClass.getName())) {
						boolean constructorRemoved = ReactiveHandler.removeUnneededConstructor(op, reporter);
						if(!constructorRemoved) {
							reporter.report(" Remove Base Class call to " + names.getReactiveName());
							String initializer = op.getInitializer();
							reporter.report(initializer);
							// Removes the base constructor call with an optional comma before it.
							// With base name R, "a(1), R()" becomes "a(1)", while "R(), a(1)"
							// becomes ", a(1)", whose leading comma is removed next, leaving "
							// a(1)".
							initializer = initializer.replaceAll(",{0,1}\\s*" + names.getReactiveName() + "\\(\\)", "");
							if(initializer.trim().startsWith(",")) {
								initializer = initializer.replaceFirst(",", "");
							}
							reporter.report(initializer);
							op.setInitializer(initializer);
							
							reporter.report(" Set Initializer successfull");
	
							removeDeprecatedCallsFromBodyAndAnnotations(op, reporter);
							// Without an own setActiveContext, the activeContext argument's name
							// is not printed and every setActiveContext call is dropped from the
							// body and synthesized code.
							if(!setActiveContextLocalAvailable) {
								List<IRPArgument> arguments = op.getArguments().toList();
								for(IRPArgument anArgument : arguments) {
									if(anArgument.getName().equals("activeContext")) {
										anArgument.setPropertyValue("CPP_CG.Argument.PrintName", "false");	
									}
								}
								removeAllSetActiveContextCalls(op, reporter);
							}
						}
					} else if(op.getName().equals("startBehavior")) {
						reporter.report(" Remove " + names.getReactiveName() + "::startBehavior call ");
						String body = op.getBody();
						reporter.report(body);
						// Drops an if(done == true) block whose body calls R::startBehavior; the
						// two single-character wildcards match the opening and closing braces.
						body = body.replaceAll("\\s*if\\(done == true\\)\\s*.\\s*.*" + names.getReactiveName() + "::startBehavior.*\\s*.", "");
						body = body.replaceAll("\\s*done &= " + names.getReactiveName() + "::startBehavior.*", "");
						// "if(done == true) { done = p.startBehavior(); }" becomes "done = done &&
						// p.startBehavior();".
						body = body.replaceAll("if\\(done == true\\)\\s*.\\s*done = (\\w*).startBehavior.*\\s*.", "done = done && $1.startBehavior();");
						body = body.replaceAll("done &=", "done = done &&");
						// Turns a C-style pointer cast into static_cast: "(((A::B*)p))->" becomes
						// "(static_cast<A::B*>(p))->".
						body = body.replaceAll("\\(\\(\\(((\\w*::){0,}\\w*\\*)\\)(\\S*)\\)\\)->", "(static_cast<$1>($3))->");
						reporter.report(body);
						op.setBody(body);
					} else if(op.getName().equals("setActiveContext")) {
						reporter.report(" Remove " + names.getReactiveName() + "::setActiveContext call ");
						String body = op.getBody();
						reporter.report(body);
						body = body.replaceAll(names.getReactiveName() + "::setActiveContext.*\\s*", "");
						reporter.report(body);
						
						// A part's setActiveContext call is removed only when that part's own
						// class has reactive parts and all of them are active.
						List<IRPModelElement> parts = userClass.getNestedElementsByMetaClass("Object", 0).toList();
						for(IRPModelElement part : parts) {
							IRPClass partClass = (IRPClass)((IRPInstance)part).getOtherClass();
							if(partClass != null) {
								if(allReactivePartsAreActive(partClass)) {
									body = body.replaceAll(part.getName() + ".setActiveContext.*\\s*", "");
								}
							}
						}
						reporter.report(body);
						op.setBody(body);
					}
				} catch (Exception e) {
					reporter.reportException(e, op);
				}
			}
		}
	}
	
	
	/**
	 * Searches depth-first through base classes; true as soon as any class in the chain owns a
	 * Reception.
	 */
	private static boolean hasReactiveInterface(IRPClassifier userClass) {
		int numReceptions = userClass.getNestedElementsByMetaClass("Reception", 0).toList().size();
		if(numReceptions != 0) {
			return true; 
		}
		
		List<IRPGeneralization> generalisations = userClass.getGeneralizations().toList();
		for(IRPGeneralization generalization : generalisations) {
			boolean interfaceFoundInBaseClass = hasReactiveInterface(generalization.getBaseClass());
			if(interfaceFoundInBaseClass) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * True only when the simplified class derives from the reactive base, the user class has no
	 * statechart and no receptions exist in its chain; a statechart or a reception keeps the class
	 * reactive.
	 */
	public static boolean isReactiveBuilder(IRPClassifier userClass, IRPClass simplifiedClass, FrameworkNames names) {
		List<IRPGeneralization> baseClasses = simplifiedClass.getGeneralizations().toList();
		for(IRPGeneralization bc :baseClasses) {
			if(bc.getName().equals(names.getReactiveName())) {
				if(userClass.getStatechart() == null) {
					if(hasReactiveInterface(userClass)) {
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}

	

	/**
	 * Returns true only when at least one part's class is reactive and every reactive part's class
	 * is active; no parts, no reactive parts or parts without a class give false.
	 */
	private boolean allReactivePartsAreActive(IRPClassifier userClass) {
		boolean reactivePartsFound = false;
		boolean allReactivePartsActive = true;
		
		List<IRPModelElement> parts = userClass.getNestedElementsByMetaClass("Object", 0).toList();
		for(IRPModelElement part : parts) {
			IRPClass partClass = (IRPClass)((IRPInstance)part).getOtherClass();
			if(partClass != null) {
				if(partClass.getIsReactive()==1) {
					reactivePartsFound = true;
					reporter.report(" Part " + part.getName() + " of class " + partClass.getName() +
							" IS reactive. Active: " + partClass.getIsActive());
					
					allReactivePartsActive = allReactivePartsActive & (partClass.getIsActive()==1);
				}
			}
		}
		
		if(allReactivePartsActive && reactivePartsFound) {
			return true;
		}
		return false;
	}



	/**
	 * Order matters: for-loops whose braced body is a single setShouldDelete line go first, then
	 * remaining setShouldDelete lines.
	 */
	private static String removeAllSetShouldDeleteCalls(String body, Reporter reporter) {
		reporter.report(body);
		body = body.replaceAll("\\s*for.*\\s*\\{\\s*.*setShouldDelete.*\\s*\\}\\s*", "");
		body = body.replaceAll("\\s*.*setShouldDelete.*", ""); 
		// Empty while bodies are marked with square brackets so the empty-brace passes below keep
		// them; the last step restores the braces.
		body = body.replaceAll("(while.*\\s*)(\\{)(\\s*)(\\})", "$1[$3]");
		reporter.report(body);
		body = body.replaceAll("\\{\\s*\\}", ""); 
		// Each pass removes one nesting level, since replaceAll does not rescan its own output: "{
		// { } }" needs both passes to vanish.
		body = body.replaceAll("\\{\\s*\\}", ""); 
		reporter.report(body);
		body = body.replaceAll("(while.*\\s*)(\\[)(\\s*)(\\])", "$1{$3}");
		reporter.report(body);
		return body;
	}
	
	
	
	/**
	 * Each pattern removes the matching line's text but not its newline, because '.' does not
	 * match line breaks.
	 */
	private static String removeDeprecatedCallsFromBody(IRPOperation op, Reporter reporter, String body) {
		reporter.report("   Remove setShouldDelete calls from " + op.getName());
		body = removeAllSetShouldDeleteCalls(body, reporter);
		reporter.report("    Remove initStatechart calls from synthesized code ");
		body = body.replaceAll(".*initStatechart.*", "");
		reporter.report("    Remove initStatechart calls from synthesized code ");
		body = body.replaceAll(".*setEventGuard.*", "");
		
		return body;
	}



	private static String removeAllSetActiveContextCalls(String body, Reporter reporter) {
		reporter.report(body);
		// Greedy match from the first "setActiveContext(" to the last ");" on the same line.
		body = body.replaceAll("setActiveContext\\(.*\\);", "");
		reporter.report(body);
		return body;
	}
	
	/**
	 * Applies the same removal to the body and to each synthesizedCode annotation.
	 */
	private static void removeAllSetActiveContextCalls(IRPOperation op, Reporter reporter) {
		reporter.report("   Remove setActiveContext calls from " + op.getName());
		String body = op.getBody();
		body = removeAllSetActiveContextCalls(body, reporter);
		op.setBody(body);
		
		List<IRPAnnotation> annosOfOp = op.getAnnotations().toList();
		for(IRPAnnotation anno : annosOfOp) {
			if(anno.getName().equalsIgnoreCase("synthesizedCode")) {
				reporter.report("    Remove setActiveContext calls from synthesized code ");
				body = anno.getBody();
				body = removeAllSetActiveContextCalls(body, reporter);
				anno.setBody(body);
			}
		}
	}



	/**
	 * Adds the stub only when the class has no setActiveContext and all its reactive parts are
	 * active.
	 */
	private void addMissingSetActiveContext(IRPClassifier userClass, IRPClass simplifiedClass, FrameworkNames names,
			boolean setActiveContextLocalAvailable) {
		if(!setActiveContextLocalAvailable) {
			if(allReactivePartsAreActive(userClass)) {
				reporter.report("All reactive parts of " + userClass.getFullPathName() + " are active, adding setActiveContext() operation.");
				
				// The stub takes an active pointer and a bool, both const with names not printed,
				// is inline in the declaration and static, and its body holds only comments.
				IRPOperation setActiveContextOp = simplifiedClass.addOperation("setActiveContext");
				
				IRPArgument contextArg = setActiveContextOp.addArgument("aActiveContext");
				contextArg.setDeclaration(names.getActivePointer() + " const");
				contextArg.setPropertyValue("CPP_CG.Argument.PrintName", "False");
				
				IRPArgument activeArg = setActiveContextOp.addArgument("active");
				activeArg.setDeclaration("bool const");
				activeArg.setPropertyValue("CPP_CG.Argument.PrintName", "False");
				
				setActiveContextOp.setPropertyValue("CPP_CG.Operation.Inline", "in_declaration");
				setActiveContextOp.setBody("// All reactive parts of this class are active, so "
						+ "no need to call setActiveContext() operations for the parts.\n"
						+ "// This operation needs to be present, as the Rhapsody code generator might call it "
						+ "and we do not inherit from " + names.getReactiveName() + ".");
				setActiveContextOp.setIsStatic(1);
				
				// Records a MISRA deviation for rules 0-1-8 and 0-1-11 on the stub.
				SimplifierHelper.setMisraDeviation(setActiveContextOp,
						"0-1-8,0-1-11", 
						"XD-0000", 
						"Operation needed for code generator compatibility.", 
						reporter);
			}
		}
	}
}
