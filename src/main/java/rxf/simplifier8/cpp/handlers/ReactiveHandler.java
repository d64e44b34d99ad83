/*
 * Rewrites the Rhapsody model of a reactive class's simplified copy so that the generated C++ uses
 * the types and names supplied by FrameworkNames. handleReactiveClass is the entry point. It
 * returns at once unless the class or one of its bases is reactive. It then fixes statechart state
 * attributes on the class and on bases that have statecharts, and optionally adds an operation for
 * each event reception. Next it walks every operation, deleting some, marking some override and
 * rewriting bodies with regular expressions, and finally retypes timeout and event-sender pointer
 * attributes. One StringBuilder collects member initializers from the attribute and reception
 * steps; the constructor step later appends it, so those steps must run before the operation loop.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPAnnotation;
import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPDependency;
import com.telelogic.rhapsody.core.IRPEventReception;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPStatechart;
import com.telelogic.rhapsody.core.IRPType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.simplifier8.shared.FrameworkNames;
import rxf.simplifier8.shared.SimplifierHelper;

public class ReactiveHandler {

	public static final String SVN_ID = "$Id: ReactiveHandler.java 73649 2021-12-07 11:14:00Z devuser $";
	/**
	 * Used for all logging by the instance methods; the static helpers take a Reporter as a
	 * parameter instead.
	 */
	private Reporter reporter;

	public ReactiveHandler(Reporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * getItem is indexed from 1 here, so with a count of 2, item 2 is the last argument. The
	 * constructor is deleted only when that argument's trimmed declaration is exactly "const". The
	 * returned flag lets the caller skip further edits on an operation that no longer exists.
	 */
	public static boolean removeUnneededConstructor(IRPOperation op, Reporter reporter) {
		boolean constructorRemoved = false;
		reporter.report("  Check for unneded Constructor that was generated instead of setActiveContext");
		if (op.getArguments().getCount() == 2) {
			if (((IRPArgument) op.getArguments().getItem(2)).getDeclaration().trim().equals("const")) {
				reporter.report("  Remove unneded Constructor that was generated instead of setActiveContext");
				op.deleteFromProject();
				constructorRemoved = true;
			}
		}
		return constructorRemoved;
	}

	/**
	 * Builds text only for arguments that have a description, for example "Argument int count
	 * :\n<description>", with entries separated by a newline. Any "unused" text is stripped from
	 * the argument name, and an operation with no described arguments yields "".
	 */
	public static String getArgumentDescription(IRPOperation userOp, Reporter reporter) {
		String argumentDescription = "";
		List<IRPArgument> arguments = userOp.getArguments().toList();

		for (IRPArgument arg : arguments) {
			String desc = Helper.getDescription(arg);

			if (!desc.isEmpty()) {
				// The property key joins the argument type's metaclass and the argument direction.
				// resolveArgumentType reads the "$type" pattern from that key when the declaration
				// is empty.
				String codePatternProperty = "CPP_CG." + arg.getType().getMetaClass() + "."
						+ arg.getArgumentDirection();
				String type = resolveArgumentType(arg, codePatternProperty, reporter, false);
				// Adds a newline only when earlier text exists, so the first entry has no leading
				// separator.
				argumentDescription = argumentDescription + (argumentDescription.trim().isEmpty() ? "" : "\n");
				String typeAndName = type + " " + arg.getName().replace("unused", "");
				argumentDescription = argumentDescription + "Argument " + typeAndName.trim() + " :\n" + desc;
			}
		}
		return argumentDescription.trim();
	}

	/**
	 * adapts the simplified class of a reactive class, i.e. its state attributes,
	 * its operations and its timeout and event sender attributes
	 * 
	 * @param userClass
	 * @param simplifiedClass
	 * @param names
	 * @param isAnimated
	 */
	public void handleReactiveClass(IRPClassifier userClass, IRPClass simplifiedClass, FrameworkNames names,
			boolean isAnimated) {
		// A non-reactive class with no reactive base is left completely untouched.
		boolean isReactive = isReactiveOrHasReactiveBase(userClass);

		if (isReactive) {
			reporter.report("Handle Reactive Class: " + userClass.getName() + "isReactiveOrHasReactiveBase:"
					+ isReactive);

			// handle state attributes of reused base state machines
			boolean makeStateAttributesProtected = handleStatechartInheritance(userClass, simplifiedClass, names);

			// Receives comma-separated entries such as "x_active(OMNonState)" or "localEv(this)"
			// from handleStateAttributes and createLocalEventAttribute.
			StringBuilder initializerGeneratedAttributes = new StringBuilder("");

			handleStateAttributes(simplifiedClass, makeStateAttributesProtected, initializerGeneratedAttributes,
					names);

			if (EventHandler.receptionsAsOperations) {
				addReceptionsAsOperations(userClass, simplifiedClass, initializerGeneratedAttributes, isAnimated);
			}

			// Iterate over class operations
			List<IRPOperation> operations = simplifiedClass.getOperations().toList();
			// Each operation is handled inside its own try, so an exception on one is reported and
			// the loop moves on to the next.
			for (IRPOperation op : operations) {
				reporter.report(" Look at " + op.getName());
				try {
					// Constructors are matched by the class name or by the class name with "_C"
					// appended.
					if (op.getName().equals(userClass.getName())
							|| op.getName().equals(userClass.getName() + "_C")) {
						boolean constructorRemoved = removeUnneededConstructor(op, reporter);
						if (!constructorRemoved) {
							ReactiveBuilderHandler.removeDeprecatedCallsFromBodyAndAnnotations(op, reporter);

							reporter.report("  initializerGeneratedAttributes: " + initializerGeneratedAttributes);
							reporter.report("  initializerGeneratedAttributes isEmpty: "
									+ initializerGeneratedAttributes.toString().isEmpty());
							// Example: an initializer "a(1)" plus collected "tm_timeout(this)"
							// becomes "a(1), tm_timeout(this)"; an empty initializer gets no
							// leading comma.
							if (!initializerGeneratedAttributes.toString().isEmpty()) {
								String initializer = op.getInitializer();
								reporter.report("   initializer before: " + initializer);
								initializer = initializer + (initializer.trim().isEmpty() ? "" : ", ")
										+ initializerGeneratedAttributes;
								reporter.report("   initializer after: " + initializer);
								op.setInitializer(initializer);
								reporter.report("   initializer inModel: " + op.getInitializer());
							}
						}
					} else if (op.getName().equals("~" + userClass.getName())
							|| op.getName().equals("~" + userClass.getName() + "_C")) {
						reporter.report("  Make destructor " + op.getName() + " virtual");
						op.setIsVirtual(1); // Make destructor virtual
						String body = op.getBody();
						// Because "." does not match a newline, each match removes one line that
						// contains cancelTimeouts together with the newlines before it.
						body = body.replaceAll("\\n*.*cancelTimeouts.*", "");
						op.setBody(body);

						List<IRPAnnotation> annotations = op.getAnnotations().toList();
						for (IRPAnnotation anno : annotations) {
							if (anno.getName().equalsIgnoreCase("synthesizedCode")) {
								reporter.report("    Remove cancelTimeouts calls from synthesized code ");
								// body is reassigned here, so the emptiness check below tests the
								// last synthesizedCode annotation when one exists, and otherwise
								// the operation body.
								body = anno.getBody();
								body = body.replaceAll("\\n*.*cancelTimeouts.*", "");
								anno.setBody(body);
							}
						}
						// The destructor is suppressed only if nothing remains in it and the class
						// property also turns destructor generation off.
						if (body.isEmpty() && userClass.getPropertyValue("CPP_CG.Class.GenerateDestructor")
								.equalsIgnoreCase("False")) {
							SimplifierHelper.doNotGenerate(op);
						}
					} else if (op.getName().equals("initStatechart")) {
						SimplifierHelper.doNotGenerate(op);
					} else if (op.getName().equals("cancelTimeout")) {
						SimplifierHelper.doNotGenerate(op);
					} else if (op.getName().equals("cancelTimeouts")) {
						SimplifierHelper.doNotGenerate(op);
					} else if (op.getName().equals("processEvent")) {
						SimplifierHelper.setOverrideKeyword(op);
					} else if (op.getName().equals("setActiveContext")) {
						// When the body does not use activeInstance, the name of the second
						// argument is not printed in the generated signature.
						if (!op.getBody().contains("activeInstance")) {
							IRPArgument destinationArg = (IRPArgument) op.getArguments().getItem(2);
							destinationArg.setPropertyValue("CPP_CG.Argument.PrintName", "False");
						}
					} else if (op.getName().equals("rootState_entDef")) {
						SimplifierHelper.setOverrideKeyword(op);
					} else if (op.getName().equals("startBehavior")) {
						// startBehavior gets the override keyword only for classes that
						// ReactiveBuilderHandler does not treat as reactive builders.
						boolean isReactiveBuilder = ReactiveBuilderHandler.isReactiveBuilder(userClass, simplifiedClass,
								names);
						if (!isReactiveBuilder) {
							SimplifierHelper.setOverrideKeyword(op);
						}
					} else if (op.getName().equals("rootState_processEvent")) {
						SimplifierHelper.setOverrideKeyword(op);
					}

					else if (op.getName().equals("handleNotConsumed")) {
						// replace types in first argument
						reporter.report("  " + op.getName() + ": Replace IOxfEvent* with" + names.getEventPointer()
								+ " in first Argument");
						((IRPArgument) op.getArguments().getItem(1))
								.setDeclaration("const " + names.getEventPointer() + " const event");

						// The deletion has its own try, so a missing second argument does not stop
						// the override keyword from being set afterwards.
						try {
							// delete second argument of NotconsumedHandler
							reporter.report("  " + op.getName() + ": Delete second Argument EventNotConsumedReason");
							((IRPArgument) op.getArguments().getItem(2)).deleteFromProject();
						} catch (Exception e) {
						}
						SimplifierHelper.setOverrideKeyword(op);
					}

					// handle the send operation
					else if (op.getName().equals("send")) {
						// With receptions generated as operations, send is removed entirely;
						// otherwise it is retyped and its body is rewritten by
						// simplifySendOperation.
						if (EventHandler.receptionsAsOperations) {
							op.deleteFromProject();
						} else {
							SimplifierHelper.setOverrideKeyword(op);
							simplifySendOperation(op, names, isAnimated, false, reporter);

						}
					}

					// The dependency check runs for every operation after the name-based handling.
					// A CGTraceback dependency on a statechart marks a statechart-generated
					// operation whose body is rewritten; one on an operation goes to
					// handleTriggeredOperation.
					List<IRPDependency> dpList = op.getDependencies().toList();

					for (IRPDependency d : dpList) {
						reporter.report("Check Dependency " + d.getName() + " for op " + op.getName());
						reporter.reportElementWithMetaClass(" depends on ", d.getDependsOn());
						if (Helper.hasStereotype(d, "CGTraceback", reporter)) {
							if (d.getDependsOn() instanceof IRPStatechart) {
								handleStatechartOp(userClass, op, names);
							}
						}
						if (Helper.hasStereotype(d, "CGTraceback", reporter)) {
							if (d.getDependsOn() instanceof IRPOperation) {
								handleTriggeredOperation(op);
							}
						}
					}

				} catch (Exception e) {
					reporter.report("  Exception while processing Operation " + op.getName() + ": " + e.getMessage());
				}
			}

			// Only exact declarations "IOxfTimeout*" and "IOxfEventSender*" are replaced; any
			// spacing variant is left as it is.
			List<IRPAttribute> attributes = simplifiedClass.getAttributes().toList();
			for (IRPAttribute at : attributes) {
				if (at.getDeclaration().equals("IOxfTimeout*")) {
					reporter.report("  Replace Declaration " + at.getDeclaration() + " in Attribute " + at.getName()
							+ " with " + names.getTimeoutPointer());
					at.setDeclaration(names.getTimeoutPointer());
				}
				if (at.getDeclaration().equals("IOxfEventSender*")) {
					reporter.report("  Replace Declaration " + at.getDeclaration() + " in Attribute " + at.getName()
							+ " with " + names.getEventSenderPointer());
					at.setDeclaration(names.getEventSenderPointer());
				}
			}
		}
	}

	/**
	 * Recurses depth-first through generalizations, casting each base to IRPClass, so any reactive
	 * ancestor makes the result true. Example: a non-reactive C deriving from B whose isReactive
	 * is 1 returns true. For a classifier that is not a class, the presence of a statechart
	 * decides.
	 */
	private boolean isReactiveOrHasReactiveBase(IRPClassifier userClass) {
		List<IRPGeneralization> genList = userClass.getGeneralizations().toList();

		for (IRPGeneralization g : genList) {
			boolean isReactive = isReactiveOrHasReactiveBase((IRPClass) g.getBaseClass());
			if (isReactive) {
				return true;
			}
		}
		if (userClass instanceof IRPClass) {
			if (((IRPClass) userClass).getIsReactive() == 1) {
				return true;
			}
			return false;
		} else if (userClass.getStatechart() != null) {
			return true;
		}
		return false;

	}

	private void handleTriggeredOperation(IRPOperation op) {
		// nothing to do yet
	}

	/**
	 * The rewrites run in a fixed order: event ID checks, params casts, timeout calls, collapsing
	 * "res = eventNotConsumed; return res;", and then GEN cleanup.
	 */
	private void handleStatechartOp(IRPClassifier userClass, IRPOperation op, FrameworkNames names) {
		reporter.report("  Fix body of " + op.getName());
		String body = op.getBody();
		body = replaceTriggeredOperationIdChecks(body);
		body = replaceParams(userClass, body);
		body = replaceTimeoutCalls(userClass, body);

		// in case of rootState_process event we want to replace res value
		// with eventNotConsumed
		body = body.replaceAll(names.getReactiveName() + "::TakeEventStatus res = eventNotConsumed;\\s*return res;",
				"return eventNotConsumed;");

		// remove namespace prefixes from GEN calls and add missing parentheses
		if (EventHandler.receptionsAsOperations) {
			// Strips everything up to the last "::" inside GEN( when no parentheses come before
			// it, e.g. "GEN(P::Q::evGo)" becomes "GEN(evGo)".
			body = body.replaceAll("(GEN\\()([^\\(\\)]*::)", "$1");
			// Adds empty parentheses to bare event names, e.g. "GEN(evGo)" becomes "GEN(evGo())".
			// "GEN(evGo(1))" does not match, because a "(" follows the name, so it is left
			// unchanged.
			body = body.replaceAll("(GEN\\( *[^\\(\\) ]*)(\\ *\\))", "$1()$2");
		}

		op.setBody(body);

	}

	/**
	 * Example: "A_Event::A_Event_id" becomes "A_Event::ID". The matcher scans the original text
	 * while replace swaps every literal copy of each match in the working body.
	 */
	private String replaceTriggeredOperationIdChecks(String body) {
		reporter.report("   Fix Triggered Operatio ID checks");

		String regex = "(\\w*_Event)::\\w*_Event_id";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(body);

		while (matcher.find()) {
			reporter.report("    found match " + matcher.group(0));
			String replacement = matcher.group(1) + "::ID";
			body = body.replace(matcher.group(0), replacement);
		}
		return body;
	}

	/**
	 * Example: "tm_timeout = scheduleTimeout(500, state)" becomes "tm_timeout.start(500)". With
	 * TimeoutGuaranteeTime True and MS_PER_TICK 10 it becomes "tm_timeout.start(500+ 10 )". Both
	 * flags default to False when the property is absent.
	 */
	private String replaceTimeoutCalls(IRPClassifier userClass, String body) {
		reporter.report("   Replace scheduleTimeout calls ");

		boolean guaranteeTime = Helper.getPropertyValueIfExists(userClass, "RXF.Class.TimeoutGuaranteeTime", "False")
				.equalsIgnoreCase("True");
		boolean useTimerManager = Helper.getPropertyValueIfExists(userClass, "RXF.Class.UseTimerManager", "False")
				.equalsIgnoreCase("True");
		String msPerTick = userClass.getPropertyValue("RXF.Configuration.MS_PER_TICK");

		String guaranteeTimeArgument = guaranteeTime ? "+ " + msPerTick + " " : "";

		String startReplacement = "$1.start($2" + guaranteeTimeArgument + ")";
		String cancelReplacement = "$1.cancel(getCurrentEvent() == static_cast<RXF::Event*>(&$1) )";

		if (useTimerManager) {

			String timerManagerInstance = "RXF::TimerManager::getInstance()";
			// With the timer manager, the timeout is passed by address to the singleton, e.g.
			// "RXF::TimerManager::getInstance().start(&tm_timeout,500)".
			startReplacement = timerManagerInstance + ".start(&$1,$2" + guaranteeTimeArgument + ")";

			cancelReplacement = timerManagerInstance
					+ ".cancel(&$1,getCurrentEvent() == static_cast<RXF::Event*>(&$1) )";

		}

		// The greedy ".*" makes group 2 take everything up to the last ", ", so only the final
		// argument of scheduleTimeout is dropped.
		body = body.replaceAll("(\\w*_timeout) = scheduleTimeout\\((.*), .*\\)", startReplacement);

		body = body.replaceAll("cancel\\((.*_timeout)\\)", cancelReplacement);

		// Runs after the cancel rewrite; the "== static_cast" text that the cancel rewrite inserts
		// cannot match "== \w*_timeout", so comparisons are not wrapped twice.
		body = body.replaceAll("== (\\w*_timeout)", "== static_cast<RXF::Event*>(&$1) ");
		return body;
	}

	/**
	 * Add Receptions of a reactive class and all of its base reactives that are not
	 * implemented as operations.
	 * 
	 * @param userClass
	 * @param simplifiedClass
	 * @param initializer
	 * @param isAnimated
	 */
	private void addReceptionsAsOperations(IRPClassifier userClass, IRPClass simplifiedClass, StringBuilder initializer,
			boolean isAnimated) {
		// The class's own receptions are added without a forced override. Receptions of direct
		// bases are added with override set, and bases reached through a generalization
		// stereotyped "static" are skipped.
		List<IRPEventReception> receptions = userClass.getNestedElementsByMetaClass("Reception", 0).toList();

		addReceptionsAsOperations(simplifiedClass, receptions, initializer, isAnimated, false);
		reporter.report(" Add Receptions from unimplemented reactive interfaces");

		List<IRPGeneralization> generalizations = userClass.getGeneralizations().toList();
		for (IRPGeneralization gen : generalizations) {
			if (Helper.hasStereotype(gen, "static", reporter)) {
				continue;
			}
			receptions = gen.getBaseClass().getNestedElementsByMetaClass("Reception", 0).toList();
			if (!receptions.isEmpty()) {
				reporter.report("is not empty");
				addReceptionsAsOperations(simplifiedClass, receptions, initializer, isAnimated, true);
			}

		}

	}

	/**
	 * An operation whose name already exists anywhere in the simplified class is kept, and that
	 * reception is skipped. Example: a reception with arguments a and b, animated, in namespace N
	 * gives "send( new N::<event>(a,b) , source );".
	 */
	private void addReceptionsAsOperations(IRPClass simplifiedClass, List<IRPEventReception> receptions,
			StringBuilder initializer, boolean isAnimated, boolean override) {
		for (IRPEventReception rec : receptions) {
			// add corresponding operation for reception
			try {
				String newOpName = EventHandler.getReceptionName(rec.getName(), isAnimated);
				boolean operationFound = simplifiedClass.findNestedElementRecursive(newOpName, "Operation") != null;

				if (operationFound) {
					// skip reception for now if we already have an operation
					continue;
				}
				// add an operation to send event
				IRPOperation op = simplifiedClass.addOperation(newOpName);

				String argumentString = "";

				List<IRPArgument> arguments = rec.getArguments().toList();
				for (IRPArgument arg : arguments) {
					IRPArgument opArg = op.addArgument(arg.getName());
					String argType = resolveArgumentType(arg,
							"CPP_CG." + arg.getType().getMetaClass() + ".TriggerArgument", reporter, true);
					opArg.setDeclaration(argType);
					// Collects argument names as "a,b", which are passed to the event constructor
					// in the same order as the reception's arguments.
					argumentString = argumentString + (argumentString.isEmpty() ? "" : ",") + arg.getName();

				}
				if (isAnimated) {
					IRPArgument arg = op.addArgument("source");
					arg.setDeclaration("void*");
				}

				String additionalSourceArg = "";
				if (isAnimated) {
					additionalSourceArg = ", source";
				}
				op.setBody("send( new " + getNameSpacePrefix(rec.getEvent(), reporter)
						+ EventHandler.getEventName(rec.getName()) + "(" + argumentString + ") " + additionalSourceArg
						+ " );");

				op.setIsVirtual(1);

				// Override comes either from a stereotype on the reception or from the caller's
				// flag for base-class receptions.
				if (Helper.hasStereotype(rec, "override", reporter) || override) {
					SimplifierHelper.setOverrideKeyword(op);
				}

				// For local events, the body sends the address of a member event instead, and the
				// reception's arguments are not passed.
				if (EventHandler.useLocalEvent(rec.getEvent())) {
					String eventName = rec.getName();
					// Create local events
					String eventAttributeName = createLocalEventAttribute(simplifiedClass, initializer, eventName);
					op.setBody("send( &" + eventAttributeName + additionalSourceArg + " );");
				}

			} catch (Exception e) {
				// Any exception while building this operation is reported with the reception's
				// name, and processing continues with the next reception.
				reporter.report(" operation " + rec.getName() + " already exists");
			}
		}
	}

	/**
	 * Creates a private member named "local" plus the event name, typed by that event. It also
	 * appends "<member>(this)" to the shared initializer, so the constructor must pick up that
	 * builder afterwards.
	 */
	private String createLocalEventAttribute(IRPClass simplifiedClass, StringBuilder initializer, String eventName) {
		String localEventInstanceName = "local" + EventHandler.getEventName(eventName);
		initializer.append(
				(initializer.toString().isEmpty() ? "" : ", ") + localEventInstanceName + "(this)");

		IRPAttribute eventInstance = simplifiedClass.addAttribute(localEventInstanceName);
		eventInstance.setVisibility("private");
		eventInstance.setDeclaration(EventHandler.getEventName(eventName));
		eventInstance.setTypeDeclaration(EventHandler.getEventName(eventName));
		eventInstance.setDefaultValue(" ");

		return localEventInstanceName;
	}

	/**
	 * Each match covers one line, such as "evGo* params = static_cast<evGo*>(ev);". Every
	 * occurrence of group 1 in that line is swapped for EventHandler's event name, except for
	 * triggered operation events.
	 */
	private String replaceParams(IRPClassifier userClass, String body) {
		String regex = "(\\w*)\\*( const){0,1} params.*<(.*)\\*>.*";
		String replacement;

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(body);

		while (matcher.find()) {
			if (!isTriggeredOperation(userClass, matcher.group(1))) {
				replacement = matcher.group(0).replaceAll(matcher.group(1), EventHandler.getEventName(matcher.group(1)));
				body = body.replace(matcher.group(0), replacement);
			}
		}
		return body;
	}

	/**
	 * Example: for class Motor, "start_Motor_Event" counts as a triggered operation, while "evGo"
	 * does not.
	 */
	private boolean isTriggeredOperation(IRPClassifier userClass, String toClassName) {
		// any class that ends with _<UserClassName>_Event is considered to be a
		// triggered Operation
		reporter.report(toClassName + " .*_" + userClass.getName() + "_Event", true);
		return toClassName.matches(".*_" + userClass.getName() + "_Event");
	}

	/**
	 * handles the statechart related attributes of simplified base classes whose
	 * user base class has a statechart
	 * 
	 * @param userClass
	 * @param simplifiedClass
	 * @param names
	 * 
	 * @return true if some base class has a statechart
	 */
	private boolean handleStatechartInheritance(IRPClassifier userClass, IRPClass simplifiedClass,
			FrameworkNames names) {
		boolean makeStateAttributesProtected = false;

		reporter.report("Generalizations");
		List<IRPGeneralization> generalizations = userClass.getGeneralizations().toList();
		for (IRPGeneralization g : generalizations) {
			if (((IRPClass) g.getBaseClass()).getStatechart() != null) {
				reporter.reportElementWithMetaClass("   BaseHasStatechart: ", g.getBaseClass().getStatechart());
				IRPGeneralization sg = ((IRPGeneralization) simplifiedClass.findNestedElement(g.getName(), "Generalization"));
				IRPClass simplifiedBase = (IRPClass) sg.getBaseClass();
				reporter.report("    SimplifiedBaseFullPath: " + simplifiedBase.getFullPathName());

				// make state attributes of baseclass protected
				StringBuilder dummy = new StringBuilder("");
				handleStateAttributes(simplifiedBase, true, dummy, names);
				makeStateAttributesProtected = true;
			}
		}
		return makeStateAttributesProtected;
	}

	/**
	 * Only attributes with a CGTraceback dependency on a statechart are changed. Names ending in
	 * _active, _subState or _lastState default to OMNonState; names ending in _timeout get the
	 * timeout event type and are initialised with this. Each case adds a matching entry to the
	 * initializer builder.
	 */
	private void handleStateAttributes(IRPClass simplifiedClass, boolean makeStateAttributesProtected,
			StringBuilder initializerGeneratedAttributes, FrameworkNames names) {
		List<IRPAttribute> attributeList = simplifiedClass.getAttributes().toList();
		for (IRPAttribute at : attributeList) {
			reporter.report("  handle attribute " + at.getName());
			List<IRPDependency> depList = at.getDependencies().toList();

			for (IRPDependency dep : depList) {
				reporter.report("Check Dependency " + dep.getName() + " for attribue " + at.getName());
				if (Helper.hasStereotype(dep, "CGTraceback", reporter)) {
					if (dep.getDependsOn() instanceof IRPStatechart) {

						if (at.getName().endsWith("_active") || at.getName().endsWith("_subState")
								|| at.getName().endsWith("_lastState")) {
							at.setDefaultValue("OMNonState");
							initializerGeneratedAttributes.append(
									((initializerGeneratedAttributes.toString().isEmpty() ? "" : ", ") + at.getName()
											+ "(OMNonState)"));
							// In the protected case, state attributes also take their type from
							// the class's CG.Statechart.FlatStateType property.
							if (makeStateAttributesProtected) {
								at.setTypeDeclaration(
										simplifiedClass.getPropertyValue("CG.Statechart.FlatStateType"));

							}

						} else if (at.getName().endsWith("_timeout")) {
							at.setTypeDeclaration(names.getTimeoutEventName());
							at.setDefaultValue("this");
							initializerGeneratedAttributes.append(
									(initializerGeneratedAttributes.toString().isEmpty() ? "" : ", ") + at.getName()
											+ "(this)");

						}
						if (makeStateAttributesProtected) {
							at.setVisibility("protected");
						}

					}
				}
			}
		}
	}

	/**
	 * A non-empty declaration is returned unchanged. Otherwise the type name, with its namespace
	 * prefix when requested, replaces "$type" in the pattern property. The argument's own value is
	 * used when it is overridden locally, and the type's value is used otherwise. Example: pattern
	 * "const $type&" with type Point in namespace Geo gives "const Geo::Point&".
	 */
	public static String resolveArgumentType(IRPArgument arg, String codePatternProperty, Reporter reporter,
			boolean nameSpacePrefix) {
		// Retrieve all needed information from argument
		String argTypeDeclaration = arg.getDeclaration();
		IRPClassifier argType = arg.getType();
		reporter.report("     Argument Name: " + arg.getName() + "; Declaration: " + arg.getDeclaration() + "; Type: "
				+ argType.getName() + "; MetaClass: " + argType.getMetaClass());
		if (argTypeDeclaration.isEmpty()) {
			if (nameSpacePrefix) {
				argTypeDeclaration = getNameSpacePrefix(argType, reporter);
			}
			argTypeDeclaration = argTypeDeclaration + argType.getName();

			// Look for code pattern property of argument and its internal type
			boolean locallyOverridden = Helper.isPropertyLocallyOverridden(arg, codePatternProperty);
			// If code pattern is found replace $type keyword by type name declaration
			if (locallyOverridden) {
				argTypeDeclaration = arg.getPropertyValue(codePatternProperty).replace("$type", argTypeDeclaration);
				reporter.report("      resolved Type Declaration for Argument " + arg.getName() + ": "
						+ argTypeDeclaration);
			} else {
				argTypeDeclaration = argType.getPropertyValue(codePatternProperty).replace("$type", argTypeDeclaration);
				reporter.report("      resolved Type Declaration for Argument " + arg.getName() + ": "
						+ argTypeDeclaration);
			}
		}
		return argTypeDeclaration;
	}

	/**
	 * Builds the prefix from the innermost owner outward by prepending each name. Example: type T
	 * in class C in package P with DefineNameSpace True and an empty NameSpaceName gives "P::C::".
	 * A null type gives "".
	 */
	public static String getNameSpacePrefix(IRPModelElement type, Reporter reporter) {
		String namespaces = "";
		IRPModelElement parent;
		boolean isExternal;
		if (type != null) {
			isExternal = (type.getIsExternal() == 1);
			parent = type.getOwner();
			if ((type instanceof IRPType) && (parent instanceof IRPClass)) {
				namespaces = ((IRPClass) parent).getName() + "::" + namespaces;
				reporter.report("      look at " + parent.getMetaClass() + ": " + parent.getName()
						+ " actual Namespace: " + namespaces);
			}
			// The walk stops at the first owner whose external flag differs from the type's, so
			// prefixes do not cross between external and modelled elements.
			while ((parent != null) && ((parent.getIsExternal() == 1) == isExternal)) {
				if (parent instanceof IRPPackage) {
					IRPPackage pack = (IRPPackage) parent;
					if (pack.getPropertyValue("CPP_CG.Package.DefineNameSpace").equals("True")) {
						String namespacename = pack.getPropertyValue("CPP_CG.Package.NameSpaceName");
						if (!namespacename.equals("")) {
							namespaces = namespacename + "::" + namespaces;
						} else {
							namespaces = pack.getName() + "::" + namespaces;
						}
					}
					reporter.report("      look at package: " + pack.getName() + " actual Namespace: " + namespaces);
				}
				parent = parent.getOwner();
			}
		}
		return namespaces;
	}

	/**
	 * The operation is deleted when its argument count does not fit the mode: one argument when
	 * animated, or two when not animated. Otherwise the arguments become "event" and, if present,
	 * "source". isPort is not read.
	 */
	public static void simplifySendOperation(IRPOperation op, FrameworkNames names, boolean isAnimated, boolean isPort,
			Reporter reporter) {
		boolean shouldBeDeleted = (isAnimated && op.getArguments().getCount() == 1)
				|| (!isAnimated && op.getArguments().getCount() == 2);
		if (shouldBeDeleted) {
			reporter.report("  Delete unused send operation");
			op.deleteFromProject();

		} else {
			op.setIsVirtual(1); // send is virtual

			((IRPArgument) op.getArguments().getItem(1)).setDeclaration(names.getEventPointer() + " const");
			((IRPArgument) op.getArguments().getItem(1)).setName("event");
			if (op.getArguments().getCount() == 2) {
				((IRPArgument) op.getArguments().getItem(2)).setDeclaration("void *");
				((IRPArgument) op.getArguments().getItem(2)).setName("source");
			}

			op.setReturnTypeDeclaration("void"); // delete TakeEventStatus retrun declaration

			// remove return TakeEventStatus from send implementation
			String body = op.getBody();
			// Every "return " is removed, so "return OMReactive::send(ev, params);" becomes
			// "<ReactiveName>::send(event, source);" once the replacements below run.
			body = body.replace("return ", "");
			body = body.replace("OMReactive", names.getReactiveName());

			// rename parameters ev as event and params as source
			body = body.replace("(ev, params)", "(event, source)");

			// handle one argument only
			body = body.replace("(ev)", "(event)");
			op.setBody(body);
		}
	}


}
