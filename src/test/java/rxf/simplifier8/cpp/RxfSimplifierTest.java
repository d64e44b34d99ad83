/*
 * Runs the C++ simplifier the way the host does: generate creates a SimplifiersConnector,
 * initializes it, lets ExampleModel.generate feed it element arrays such as { user element,
 * simplified element, step name }, cleans it up and returns the application's output. Each test
 * starts from a fresh ExampleModel in a temporary folder, adds user elements and simplified
 * counterparts traced back to them, runs a generation and asserts on the rewritten bodies,
 * initializers, names, templates and include dependencies. The lookup helpers find nested elements
 * by name and metaclass; file and includes read the simplified component's files, so includes are
 * checked in dependency order.
 */
package rxf.simplifier8.cpp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rxf.example.ExampleModel.attribute;
import static rxf.example.ExampleModel.operation;

import com.telelogic.rhapsody.core.IRPAnnotation;
import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPCollection;
import com.telelogic.rhapsody.core.IRPComment;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.IRPDependency;
import com.telelogic.rhapsody.core.IRPEvent;
import com.telelogic.rhapsody.core.IRPFile;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPPort;
import com.telelogic.rhapsody.core.IRPTag;
import com.telelogic.rhapsody.core.StubElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rxf.example.ExampleModel;
import rxf.simplifier8.cpp.handlers.EventHandler;

/** The C++ simplifier as the host joins it: loaded, connected, then run over example models. */
public class RxfSimplifierTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Rebuilt before each test, so changes made by one test never reach another.
	 */
	private ExampleModel model;

	/** The port of portClass(). */
	private IRPPort port;

	@Before
	public void buildModel() {
		model = new ExampleModel(folder.getRoot().getPath());
	}

	/** A2: begin reads the component's stereotypes, the reception settings and the debug setting. */
	@Test
	public void beginReadsComponentStereotypesAndSettings() {
		// The new Release configuration is made active; the reception setting is set on it, while
		// the stereotypes go on the component.
		IRPConfiguration release = (IRPConfiguration) model.component.addNewAggr("Configuration", "Release");
		((StubElement) model.project).set("activeConfiguration", release);
		model.component.addSpecificStereotype(model.stereotype("RXF"));
		model.component.addSpecificStereotype(model.stereotype("RXFMonitorForTC"));
		release.setPropertyValue("RXF.Configuration.ReceptionsAsOperations", "true");
		// A send operation with an argument ev, whose body is rewritten below to the framework's
		// send of event.
		IRPOperation send = operation(model.simplifiedMotor, "send", "return OMReactive::send(ev);");
		send.addArgument("ev");

		String output = generate(model.elements);
		// The output reports ReceptionsAsOperations as false although the property says true.
		assertTrue(output.contains("ReceptionsAsOperations = false"));
		assertFalse(output.contains("Finished postSimplify"));
		// RXFMonitorForTC on the component puts Monitor::init() first in the main task.
		assertTrue(body(model.mainClass, "RXF::MainTask::execute").startsWith("Monitor::init();\n"));
		assertEquals(asList("RXF_MainTask.h", "RXF_Monitor.h"), includes("MainApp", "implementation"));
		// No reception macro in the event's template and no evStart operation left on the motor.
		assertFalse(model.simplifiedEvStart.getPropertyValue("CPP_CG.WriterTemplates.ClassSpec").contains("#define"));
		assertNull(op(model.simplifiedMotor, "evStart"));
		assertEquals("RXF::Reactive::send(event);", send.getBody());
	}

	/** A3: the main file loses setShouldDelete calls, is wrapped in the monitor and includes the framework. */
	@Test
	public void mainFileIsCleanedMonitoredAndIncludesTheFramework() {
		// Over all example elements: setShouldDelete calls leave the main body, which ends up
		// between Monitor::init() and Monitor::cleanup().
		generate(model.elements);
		assertEquals("Monitor::init();\nDemo_initRelations();\n    itsMotor.startBehavior();\nRXF::MainTask::start();\n"
				+ "Monitor::cleanup();", body(model.mainClass, "RXF::MainTask::execute"));
		assertEquals(asList("RXF_MainTask.h", "RXF_Monitor.h"), includes("MainApp", "implementation"));
	}

	/** A4: event classes are renamed and animated; local events get a destination, others a memory pool. */
	@Test
	public void eventsAreRenamedAnimatedAndLocalOrPooled() {
		// Three instances make the event pooled; the pool comment's specification is renamed from
		// memoryPool_classInstances to memoryPool_EvStart, and its class argument from evStart to
		// EvStart.
		model.evStart.setPropertyValue("CG.Event.BaseNumberOfInstances", "3");
		IRPComment pool = (IRPComment) model.simplifiedEvStart.addNewAggr("Comment", "static RXF::MemoryPool<evStart, 3> pool");
		pool.setSpecification("static RXF::MemoryPool<evStart, 3> memoryPool_classInstances;");
		IRPEvent evStop = (IRPEvent) model.userPackage.addNewAggr("Event", "evStop");
		// Not deleted after consumption, evStop is a local event: its constructor gains a
		// destination argument and the class a private operator new.
		evStop.setPropertyValue("CG.Event.DeleteAfterConsumption", "False");
		IRPClass stop = (IRPClass) model.packageModule.addNewAggr("Class", "evStop");
		IRPOperation constructor = operation(stop, "evStop", "setId(evStop_Demo_id);");

		// The example's evStart entry plus an explicit array for evStop.
		generate(model.elements.get(1), new Object[] { evStop, stop, "Event::Simplify" });
		assertEquals("EvStart", model.simplifiedEvStart.getName());
		// The class is renamed with a capital first letter, evStart to EvStart, while the macro
		// keeps the lower-case reception name and passes this as the source.
		assertEquals("class $name\n{\n#define evStart() evStart_withSource((RXF::Reactive*)this)\n$body\n};",
				model.simplifiedEvStart.getPropertyValue("CPP_CG.WriterTemplates.ClassSpec"));
		assertEquals("static RXF::MemoryPool<EvStart, 3> memoryPool_EvStart;", pool.getSpecification());
		assertEquals(asList("RXF_ErrorHandler.h", "RXF_MemoryPool.h"), includes("Demo", "implementation"));
		assertEquals("EvStop", stop.getName());
		assertEquals("EvStop", constructor.getName());
		assertEquals("RXF::Reactive*", arg(constructor, "destination").getDeclaration());
		// setDestination is appended after the existing body.
		assertEquals("setId(evStop_Demo_id);\nsetDestination(destination);", constructor.getBody());
		IRPOperation operatorNew = op(stop, "operator new");
		assertEquals("private", operatorNew.getVisibility());
		assertEquals("void *", operatorNew.getReturnTypeDeclaration());
		assertEquals("const std::size_t", arg(operatorNew, "objectSize").getDeclaration());
	}

	/** A5: a triggered operation's event gets a static const ID, set in its constructor. */
	@Test
	public void triggeredOperationEventGetsStaticIdAndEventBase() {
		IRPOperation go = (IRPOperation) model.motor.addNewAggr("TriggeredOperation", "go");
		IRPClass event = (IRPClass) model.packageModule.addNewAggr("Class", "go_Motor_Event");
		// The attribute named after the class plus _id is renamed ID and initialized in the
		// specification by assignment; the empty AttributeImp keeps it out of the implementation.
		IRPAttribute id = attribute(event, "go_Motor_Event_id", "static const RXF::Event::Id_t %s");
		IRPOperation constructor = operation(event, "go_Motor_Event", "setId(go_Motor_Event_Demo_id);");
		// The OMEvent() base initializer is expected to become RXF::Event().
		constructor.setInitializer("OMEvent()");

		generate(new Object[] { go, event, "Event::Simplify" });
		assertEquals("ID", id.getName());
		assertEquals("Specification", id.getPropertyValue("CPP_CG.Attribute.AttributeInitializationFile"));
		assertEquals("ByAssignment", id.getPropertyValue("CPP_CG.Attribute.InitializationStyle"));
		assertEquals("", id.getPropertyValue("CPP_CG.WriterTemplates.AttributeImp"));
		assertEquals("setId(ID);", constructor.getBody());
		assertEquals("RXF::Event()", constructor.getInitializer());
	}

	/** A6: the reactive class gets state initializers, timeout events, fixed statechart bodies and receptions. */
	@Test
	public void reactiveClassIsAdaptedToTheFramework() {
		IRPClass motor = model.simplifiedMotor;
		// A send and a Motor_C taking an activeContext, both removed by the simplifier.
		operation(motor, "send", "");
		IRPOperation unneeded = operation(motor, "Motor_C", "");
		unneeded.addArgument("activeContext").setDeclaration("RXF::Active*");
		unneeded.addArgument("unused").setDeclaration("const");

		generate(model.elements);
		IRPOperation constructor = op(motor, "Motor");
		// Expected: RXF::Reactive() first, the state attributes set to OMNonState and the timeout
		// built with this.
		assertEquals("RXF::Reactive(), rootState_subState(OMNonState), rootState_active(OMNonState), rootState_timeout(this)",
				constructor.getInitializer());
		assertEquals("", constructor.getBody());
		assertEquals("OMNonState", attr(motor, "rootState_subState").getDefaultValue());
		assertEquals("RXF::TimeoutEvent", attr(motor, "rootState_timeout").getDeclaration());
		assertEquals("", body(motor, "~Motor"));
		assertEquals(1, ((StubElement) op(motor, "~Motor")).get("isVirtual"));
		// An empty OperationImp template keeps initStatechart out of the implementation.
		assertEquals("", op(motor, "initStatechart").getPropertyValue("CPP_CG.WriterTemplates.OperationImp"));
		IRPOperation process = op(motor, "rootState_processEvent");
		// Expected: the timeout is started with 500, the event is raised as GEN(evStart() ), and
		// the timeout event itself cancels the timeout.
		assertEquals("RXF::Reactive::TakeEventStatus res = eventNotConsumed;\nif(IS_EVENT_TYPE_OF(evStart_Demo_id))\n{\n"
				+ "    rootState_timeout.start(500);\n    GEN(evStart() );\n    res = eventConsumed;\n}\n"
				+ "else if(getCurrentEvent() == static_cast<RXF::Event*>(&rootState_timeout) )\n{\n"
				+ "    rootState_timeout.cancel(getCurrentEvent() == static_cast<RXF::Event*>(&rootState_timeout) );\n}\n"
				+ "return res;", process.getBody());
		// The processEvent declaration is marked override.
		assertTrue(process.getPropertyValue("CPP_CG.WriterTemplates.OperationSpec").endsWith("[[postdecl_kw]] override;"));
		IRPOperation reception = op(motor, "evStart_withSource");
		// The reception sends a new EvStart with the source, a void* argument.
		assertEquals("send( new EvStart() , source );", reception.getBody());
		assertEquals("void*", arg(reception, "source").getDeclaration());
		assertNull(op(motor, "send"));
		assertNull(op(motor, "Motor_C"));
	}

	/** A7: a reactive interface loses its reactive bases and turns each reception into an abstract operation. */
	@Test
	public void reactiveInterfaceBecomesAbstractOperations() {
		// An interface with one reception; its simplified class starts with the framework's
		// reactive base and IOxfEventSender as bases.
		IRPClass user = userClass("ISensor");
		user.addSpecificStereotype(model.stereotype("Interface"));
		((StubElement) user.addNewAggr("Reception", "evStart")).set("event", model.evStart);
		IRPClass simplified = simplified(user);
		simplified.addGeneralization(reactiveBase());
		simplified.addGeneralization(userClass("IOxfEventSender"));
		IRPOperation constructor = operation(simplified, "ISensor", "");
		// The entries for the removed bases go, while IBase() and itsX(1) stay in their order.
		constructor.setInitializer("IBase(), RXF::Reactive(), itsX(1), IOxfEventSender()");
		IRPFile spec = file("ISensor", "specification");
		// The specification depends on RXF_Event and RXF_Reactive; afterwards RXF_Event is gone
		// and RXF_Macros.h follows RXF_Reactive.
		spec.addDependencyTo(model.simplifiedComponent.addFile("RXF_Event"));
		spec.addDependencyTo(model.simplifiedComponent.addFile("RXF_Reactive"));

		generate(classElement(user, simplified));
		assertEquals(0, simplified.getGeneralizations().getCount());
		assertEquals("IBase(), itsX(1)", constructor.getInitializer());
		assertEquals(asList("RXF_Reactive", "RXF_Macros.h"), includes("ISensor", "specification"));
		IRPOperation reception = op(simplified, "evStart_withSource");
		// The reception turns abstract and keeps the void* source argument.
		assertEquals(1, ((StubElement) reception).get("isAbstract"));
		assertEquals("void*", arg(reception, "source").getDeclaration());
	}

	/** A8: a reactive builder loses its reactive base and gets a static no-op setActiveContext. */
	@Test
	public void reactiveBuilderLosesReactiveBaseAndGetsStaticSetActiveContext() {
		// An active Motor makes itsMotor an active part of the builder.
		model.motor.setPropertyValue("CG.Class.Concurrency", "active");
		IRPClass user = userClass("Builder");
		part(user, "itsMotor", model.motor);
		IRPClass simplified = simplified(user);
		simplified.addGeneralization(reactiveBase());
		// Both calls in this body are removed, leaving it empty.
		IRPOperation constructor = operation(simplified, "Builder",
				"itsMotor.setShouldDelete(false);\nsetActiveContext(activeContext, false);");
		constructor.setInitializer("RXF::Reactive(), itsMotor()");
		IRPArgument activeContext = constructor.addArgument("activeContext");
		// The call to RXF::Reactive::startBehavior goes with its if-block, and the &= becomes done
		// = done && itsMotor.startBehavior().
		IRPOperation startBehavior = operation(simplified, "startBehavior", "bool done = true;\n"
				+ "done &= itsMotor.startBehavior();\nif(done == true)\n{\n    done = RXF::Reactive::startBehavior();\n}\nreturn done;");

		generate(classElement(user, simplified));
		assertEquals(0, simplified.getGeneralizations().getCount());
		assertEquals("itsMotor()", constructor.getInitializer().trim());
		assertEquals("", constructor.getBody().trim());
		// The activeContext argument's PrintName is set to "false".
		assertEquals("false", activeContext.getPropertyValue("CPP_CG.Argument.PrintName"));
		assertEquals("bool done = true;\ndone = done && itsMotor.startBehavior();\nreturn done;", startBehavior.getBody());
		IRPOperation setActiveContext = op(simplified, "setActiveContext");
		// The added setActiveContext is static, inline in the declaration, takes RXF::Active*
		// const aActiveContext and carries a specification prolog comment.
		assertEquals(1, ((StubElement) setActiveContext).get("isStatic"));
		assertEquals("in_declaration", setActiveContext.getPropertyValue("CPP_CG.Operation.Inline"));
		assertEquals("RXF::Active* const", arg(setActiveContext, "aActiveContext").getDeclaration());
		assertEquals("False", arg(setActiveContext, "active").getPropertyValue("CPP_CG.Argument.PrintName"));
		assertNotNull(setActiveContext.findNestedElement("CGSpecificationProlog", "Comment"));
	}

	/** A9: an active class gets the active initializer, a virtual destructor, void execute and queue memory. */
	@Test
	public void activeClassGetsActiveInitializerAndQueueMemory() {
		IRPClass user = userClass("Worker");
		user.setPropertyValue("CG.Class.Concurrency", "active");
		// The thread name becomes the first argument of RXF::Active.
		user.setPropertyValue("CG.Class.ActiveThreadName", "WorkerThread");
		IRPClass simplified = simplified(user);
		IRPOperation constructor = operation(simplified, "Worker", "");
		// OMThread() is replaced by the RXF::Active initializer; the queue memory array below has
		// 10 entries, the same number as that initializer's fourth argument.
		constructor.setInitializer("OMThread(), speed(0)");
		// An int execute ending in OMThread::execute() becomes void with only the work() call
		// left.
		IRPOperation execute = operation(simplified, "execute", "work();\nreturn OMThread::execute();");
		execute.setReturnTypeDeclaration("int");
		operation(simplified, "~Worker", "");

		generate(classElement(user, simplified));
		assertEquals("RXF::Active(\"WorkerThread\", 1, 512, 10, getQueueMemory()), speed(0)", constructor.getInitializer());
		assertEquals(1, ((StubElement) op(simplified, "~Worker")).get("isVirtual"));
		assertEquals("void", execute.getReturnTypeDeclaration());
		assertEquals("work();", execute.getBody());
		assertEquals("RXF::Event* %s[10]", attr(simplified, "queueMemory").getDeclaration());
		assertEquals("return queueMemory;", body(simplified, "getQueueMemory"));
	}

	/** A10: the port class forwards its interfaces; InBound is not generated, flow interfaces get nullptr. */
	@Test
	public void portClassForwardsItsInterfaces() {
		// portClass() sets up Controller's port p and its port class p_C.
		IRPClass portClass = portClass();
		IRPClass inBound = userClass("InBound");
		IRPClass simplifiedInBound = simplified(inBound);
		operation(simplifiedInBound, "send", "");
		IRPClass flow = userClass("SpeedFlowInterface");
		IRPClass simplifiedFlow = simplified(flow);
		IRPArgument value = operation(simplifiedFlow, "SetValue", "").addArgument("value");
		value.setDefaultValue("NULL");

		// The port owner with p_C, plus InBound and a flow interface with their simplified
		// classes.
		generate(classElement(port.getOwner(), portClass), classElement(inBound, simplifiedInBound),
				classElement(flow, simplifiedFlow));
		// The old operation made by the tool is removed.
		assertNull(op(portClass, "old"));
		// Both interfaces of the port become base classes of p_C.
		assertEquals(asList("IListener", "IService"), names(portClass.getGeneralizations()));
		// Base initializers first, then each interface pointer set to nullptr.
		assertEquals("IListener(), IService(), itsIListener(nullptr), itsIService(nullptr)", op(portClass, "p_C").getInitializer());
		assertEquals("IService*", attr(portClass, "itsIService").getDeclaration());
		// p_C provides IService itself, so the getter returns this.
		assertEquals("return this;", body(portClass, "getItsIService"));
		assertEquals("itsIService = aItsIService;", body(portClass, "setItsIService"));
		// A reception of the required interface is forwarded only when its pointer is set.
		assertEquals("if( nullptr != itsIListener )\n{\n\titsIListener->evDone_withSource( source );\n}\n",
				body(portClass, "evDone_withSource"));
		IRPClass owner = (IRPClass) portClass.getOwner();
		// The NULL check around the connect call in initRelations is removed.
		assertEquals("get_p()->connectController(this);", body(owner, "initRelations"));
		// p_C gains connectController, which stores the part as its IService.
		assertEquals("setItsIService(part);", body(owner.findNestedElement("p_C", "Class"), "connectController"));
		// An empty ClassSpec keeps InBound out of the generated code, and its send goes.
		assertEquals("", simplifiedInBound.getPropertyValue("CPP_CG.WriterTemplates.ClassSpec"));
		assertNull(op(simplifiedInBound, "send"));
		// NULL default values become nullptr.
		assertEquals("nullptr", value.getDefaultValue());
	}

	/** A11: a flow port class includes the macros, its SetValue is fixed, the owner's set operations GEN(ev()). */
	@Test
	public void flowPortClassGetsMacrosAndFixedBodies() {
		IRPClass user = userClass("Sensor");
		// The flow port on the user class; speed_SP_C is traced to it below and so handled as its
		// flow port class.
		IRPModelElement flowPort = user.addNewAggr("Port", "speed");
		IRPClass owner = simplified(user);
		IRPOperation setSpeed = operation(owner, "setSpeed", "speed = p_speed;\nGEN(chSpeed);");
		IRPClass flow = (IRPClass) owner.addNewAggr("Class", "speed_SP_C");
		model.traceTo(flow, flowPort);
		// Expected: int i = 0 becomes uint32_t i = 0U, getCount() becomes size(), and the if-break
		// block goes.
		IRPOperation setValue = operation(flow, "SetValue", "int i = 0 ;\nfor (; i < itsList.getCount(); i++) {\n"
				+ "    if(i < max) {\n        break;\n    }\n    itsList[i]->SetValue(value);\n}\n");

		generate(classElement(user, flow));
		assertEquals(asList("RXF_FlowPortMacros.h"), includes("Sensor", "specification"));
		assertEquals("uint32_t i = 0U;\nfor (; i < itsList.size(); i++) {\n    itsList[i]->SetValue(value);\n}\n",
				setValue.getBody());
		// GEN(chSpeed) gets call parentheses.
		assertEquals("speed = p_speed;\nGEN(chSpeed());", setSpeed.getBody());
	}

	/** A12: static inheritance replaces in bodies and writes the base's descriptions and requirements. */
	@Test
	public void staticInheritanceReplacesInBodiesAndWritesDescriptions() {
		IRPClass base = userClass("Base");
		// A requirement with a specification, satisfied by Base's run; its text reaches the
		// declaration comment of the simplified run.
		IRPModelElement requirement = model.userPackage.addNewAggr("Requirement", "REQ1");
		((StubElement) requirement).set("specification", "Shall run.");
		operation(base, "run", "").addDependencyTo(requirement).addSpecificStereotype(model.stereotype("satisfy"));
		IRPClass derived = userClass("Derived");
		derived.addGeneralization(base);
		// The Static stereotype on the generalization and ReplaceInBody on the class turn on
		// static inheritance and replacement in bodies.
		derived.findGeneralization("Base").addSpecificStereotype(model.stereotype("Static"));
		derived.addSpecificStereotype(model.stereotype("ReplaceInBody"));
		((IRPTag) derived.addNewAggr("Tag", "Replacements")).setValue("\"Base::\" \"Derived::\"\n\"TODO;\"");
		IRPOperation run = operation(derived, "run", "");
		// Descriptions of the user class's members become // lines in the simplified members'
		// templates.
		run.setDescription("\\brief Runs it.");
		attribute(derived, "level", "int").setDescription("The level.");
		derived.addNewAggr("AssociationEnd", "itsMotor").setDescription("Its motor.");
		derived.addNewAggr("Type", "Mode").setDescription("The modes.");
		IRPClass simplified = simplified(derived);
		// The Replacements tag holds quoted strings per line: a pair replaces the first with the
		// second, a single one is removed, so "Base::run();\nTODO;" becomes "Derived::run();\n".
		IRPOperation simplifiedRun = operation(simplified, "run", "Base::run();\nTODO;");
		model.traceTo(simplifiedRun, run);
		IRPAttribute level = attribute(simplified, "level", "int %s");
		IRPAttribute itsMotor = attribute(simplified, "itsMotor", "Motor* %s");
		// The type is found under its prefixed name, Derived_Mode; its description gets a leading
		// newline and //.
		IRPModelElement mode = simplified.addNewAggr("Type", "Derived_Mode");

		generate(classElement(derived, simplified));
		assertEquals("Derived::run();\n", simplifiedRun.getBody());
		assertEquals("// \\brief Runs it.\n// REQ1: Shall run.\n$signature[[postdecl_kw]];",
				simplifiedRun.getPropertyValue("CPP_CG.WriterTemplates.OperationSpec"));
		assertEquals("// The level.\n$type $name;", level.getPropertyValue("CPP_CG.WriterTemplates.AttributeSpec"));
		assertEquals("// Its motor.\n$type $name;", itsMotor.getPropertyValue("CPP_CG.WriterTemplates.AttributeSpec"));
		assertEquals("\n// The modes.", mode.getDescription());
	}

	/** A13: a class with a memory pool includes the error handler and the pool, named after the class. */
	@Test
	public void memoryPoolClassGetsIncludesAndNamedPool() {
		// Two instances make Motor pooled; the pool is renamed memoryPool_Motor and the
		// implementation includes the error handler and pool headers.
		model.motor.setPropertyValue("CPP_CG.Class.BaseNumberOfInstances", "2");
		IRPComment pool = (IRPComment) model.simplifiedMotor.addNewAggr("Comment", "static RXF::MemoryPool<Motor, 2> pool");
		pool.setSpecification("static RXF::MemoryPool<Motor, 2> memoryPool_classInstances;");

		generate(model.elements.get(2));
		assertEquals("static RXF::MemoryPool<Motor, 2> memoryPool_Motor;", pool.getSpecification());
		assertEquals(asList("RXF_ErrorHandler.h", "RXF_MemoryPool.h"), includes("Motor", "implementation"));
	}

	/** A14: with monitoring for tests, a test context GENs event objects and processEvent returns void. */
	@Test
	public void testContextGetsGenCallsAndVoidProcessEvent() {
		// The RXFMonitorForTC stereotype on the configuration, together with TestContext on the
		// class, selects this rewrite.
		model.configuration.addSpecificStereotype(model.stereotype("RXFMonitorForTC"));
		IRPClass user = userClass("Context");
		user.addSpecificStereotype(model.stereotype("TestContext"));
		IRPClass simplified = simplified(user);
		// Expected: GEN(evStart) becomes GEN(evStart()), and a space follows each rewritten GEN
		// call.
		IRPOperation run = operation(simplified, "run", "itsMotor->GEN(evStart);\nCHECK(itsMotor->GEN(evStart));");
		// Expected: a void return, a const RXF::Event *const argument, OMSETPARAMS_RXF with the
		// renamed event and no return statement.
		IRPOperation process = operation(simplified, "processEvent", "OMSETPARAMS(evStart);\nreturn OMReactive::processEvent(ev);");
		process.setReturnTypeDeclaration("OMReactive::TakeEventStatus");
		process.addArgument("ev").setDeclaration("IOxfEvent*");

		generate(classElement(user, simplified));
		assertEquals("itsMotor->GEN(evStart()) ;\nCHECK(itsMotor->GEN(evStart()) );", run.getBody());
		assertEquals("void", process.getReturnTypeDeclaration());
		assertEquals("const RXF::Event *const", arg(process, "ev").getDeclaration());
		assertEquals("OMSETPARAMS_RXF(EvStart);\nRXF::Reactive::processEvent(ev);", process.getBody());
	}

	/** A15: package initialization operations lose deprecated calls, other operations keep them. */
	@Test
	public void packageInitOperationsLoseDeprecatedCalls() {
		// Only package initialization operations are cleaned: setEventGuard leaves
		// Demo_OMCreateInstances and initStatechart leaves initRelations, while Demo_other keeps
		// its setShouldDelete.
		IRPOperation create = operation(model.packageModule, "Demo_OMCreateInstances", "itsMotor.setEventGuard(&guard);\nstart();");
		IRPOperation init = operation(model.packageModule, "initRelations", "itsMotor.initStatechart();");
		IRPOperation other = operation(model.packageModule, "Demo_other", "itsMotor.setShouldDelete(false);");

		generate(model.elements.get(0));
		assertEquals("\n", body(model.packageModule, "Demo_initRelations"));
		// The removed line leaves its newline behind.
		assertEquals("\nstart();", create.getBody());
		assertEquals("", init.getBody());
		assertEquals("itsMotor.setShouldDelete(false);", other.getBody());
	}

	/** A non-empty reception prefix names receptions and animation macros, and keeps event class names. */
	@Test
	public void receptionPrefixNamesReceptionsAndKeepsEventNames() {
		// With the prefix rx_, receptions and macros are named rx_evStart while the event class
		// keeps the name evStart.
		model.configuration.setPropertyValue("RXF.Configuration.ReceptionPrefix", "rx_");

		generate(model.elements);
		assertEquals("evStart", model.simplifiedEvStart.getName());
		assertTrue(model.simplifiedEvStart.getPropertyValue("CPP_CG.WriterTemplates.ClassSpec")
				.contains("\n#define rx_evStart() rx_evStart_withSource((RXF::Reactive*)this)\n"));
		assertEquals("send( new evStart() , source );", body(model.simplifiedMotor, "rx_evStart_withSource"));
		// The static getReceptionName gives the prefixed name after this generation.
		assertEquals("rx_evStart", EventHandler.getReceptionName("evStart", false));
	}

	/** Local events are members built in the initializer and sent by address. */
	@Test
	public void localEventsAreMembersSentByAddress() {
		// A local evStart becomes a member localEvStart, built with this at the end of the
		// constructor initializer and sent by address.
		model.evStart.setPropertyValue("CG.Event.DeleteAfterConsumption", "False");

		generate(model.elements.get(2));
		assertTrue(op(model.simplifiedMotor, "Motor").getInitializer().endsWith("rootState_timeout(this), localEvStart(this)"));
		assertEquals("EvStart", attr(model.simplifiedMotor, "localEvStart").getDeclaration());
		assertEquals("send( &localEvStart, source );", body(model.simplifiedMotor, "evStart_withSource"));
	}

	/** Timers through the timer manager with the guaranteed time; triggered-operation IDs; event casts. */
	@Test
	public void statechartBodiesUseTimerManagerIdsAndEventCasts() {
		// The timer manager starts and cancels timeouts, and the guarantee adds "+ 10" to the 500
		// timeout.
		model.motor.setPropertyValue("RXF.Class.UseTimerManager", "True");
		model.motor.setPropertyValue("RXF.Class.TimeoutGuaranteeTime", "True");
		// A state handler traced to the statechart: the triggered-operation event ID becomes ID,
		// the evGo cast becomes EvGo, and the res variable collapses into return eventNotConsumed.
		IRPOperation handler = operation(model.simplifiedMotor, "Idle_handleEvent",
				"if(IS_EVENT_TYPE_OF(go_Motor_Event::go_Motor_Event_id))\n{\n"
				+ "    go_Motor_Event* params = static_cast<go_Motor_Event*>(getCurrentEvent());\n}\n"
				+ "evGo* params = static_cast<evGo*>(getCurrentEvent());\n"
				+ "RXF::Reactive::TakeEventStatus res = eventNotConsumed;\nreturn res;");
		model.traceTo(handler, model.motor.getStatechart());

		generate(model.elements.get(2));
		String process = body(model.simplifiedMotor, "rootState_processEvent");
		assertTrue(process.contains("\n    RXF::TimerManager::getInstance().start(&rootState_timeout,500+ 10 );\n"));
		assertTrue(process.contains("\n    RXF::TimerManager::getInstance().cancel(&rootState_timeout,"
				+ "getCurrentEvent() == static_cast<RXF::Event*>(&rootState_timeout) );\n"));
		assertEquals("if(IS_EVENT_TYPE_OF(go_Motor_Event::ID))\n{\n"
				+ "    go_Motor_Event* params = static_cast<go_Motor_Event*>(getCurrentEvent());\n}\n"
				+ "EvGo* params = static_cast<EvGo*>(getCurrentEvent());\nreturn eventNotConsumed;", handler.getBody());
	}

	/** setShouldDelete calls go with their loops and emptied blocks, in bodies and synthesized code, but empty while bodies stay. */
	@Test
	public void setShouldDeleteRemovalKeepsEmptyWhileBodies() {
		// A for loop holding only a setShouldDelete call, an empty while, nested blocks holding
		// only such a call, then a start call.
		String code = "for (int i = 0; i < 2; i++)\n{\n    itsMotor[i].setShouldDelete(false);\n}\nwhile(isRunning())\n{\n}\n"
				+ "{\n    {\n        itsMotor.setShouldDelete(false);\n    }\n}\nitsMotor.start();";
		IRPOperation init = operation(model.packageModule, "Demo_initRelations", code);
		IRPAnnotation synthesized = (IRPAnnotation) init.addNewAggr("Comment", "synthesizedCode");
		// The synthesized code annotation carries the same text and must come out the same.
		synthesized.setBody(code);

		generate(model.elements.get(0));
		// The loop and the emptied blocks go while the empty while stays; a blank line remains
		// where the blocks were.
		assertEquals("while(isRunning())\n{\n}\n\nitsMotor.start();", init.getBody());
		assertEquals(init.getBody(), synthesized.getBody());
	}

	/** An include is added once, named with ".h"; only an unknown header gets a CGExternal file. */
	@Test
	public void includeIsAddedOnceAndExternalFileMadeOnlyForUnknownHeaders() {
		// A specification file named RXF_MainTask.h already exists and is expected to be reused
		// rather than created again.
		IRPFile mainTask = model.simplifiedComponent.addFile("RXF_MainTask.h");
		mainTask.setFileType("specification");

		generate(model.elements.get(0));
		// A second run must not add the includes again.
		generate(model.elements.get(0));
		assertEquals(asList("RXF_MainTask.h", "RXF_Monitor.h"), includes("MainApp", "implementation"));
		// getItem(1) is the first dependency, the same one includes lists first.
		IRPDependency include = (IRPDependency) file("MainApp", "implementation").getDependencies().getItem(1);
		assertEquals(mainTask, include.getDependsOn());
		assertEquals(asList("Usage"), names(include.getStereotypes()));
		assertEquals("Implementation", include.getPropertyValue("CG.Dependency.UsageType"));
		assertEquals("Quotes", include.getPropertyValue("CG.Dependency.IncludeStyle"));
		assertEquals(asList(), names(mainTask.getStereotypes()));
		// Only the header not yet in the component, RXF_Monitor.h, is created, with CGExternal,
		// and just once.
		assertEquals(asList("CGExternal"), names(file("RXF_Monitor.h", "specification").getStereotypes()));
		assertEquals(1, names(model.simplifiedComponent.getNestedElementsByMetaClass("File", 0)).stream()
				.filter("RXF_Monitor.h"::equals).count());
	}

	/** The active initializer goes in front of other initializers; without getQueueMemory no queue memory. */
	@Test
	public void activeInitializerGoesInFrontWithoutQueueMemoryUnlessAsked() {
		IRPClass user = userClass("Worker");
		user.setPropertyValue("CG.Class.Concurrency", "active");
		// ActiveInitializer replaces the default initializer; ActiveStackSize becomes 512 and the
		// result goes in front of speed(0).
		user.setPropertyValue("RXF.Class.ActiveInitializer", "RXF::Active(ActiveStackSize)");
		IRPClass simplified = simplified(user);
		IRPOperation constructor = operation(simplified, "Worker", "");
		constructor.setInitializer("speed(0)");
		// The copy constructor, with no initializer, gets just the active initializer.
		IRPOperation copy = operation(simplified, "Worker_C", "");

		generate(classElement(user, simplified));
		assertEquals("RXF::Active(512), speed(0)", constructor.getInitializer());
		assertEquals("RXF::Active(512)", copy.getInitializer());
		// The template has no getQueueMemory, so neither the queue memory attribute nor its getter
		// is added.
		assertNull(attr(simplified, "queueMemory"));
		assertNull(op(simplified, "getQueueMemory"));
	}

	/** A disconnected port is handled as the property says, with its include; non-void calls return the result. */
	@Test
	public void forwardingHandlesDisconnectedPortAndReturnsResults() {
		IRPClass portClass = portClass();
		// This property text is placed in the else branch taken for a disconnected port.
		port.setPropertyValue("CPP_CG.Port.HandleDisconnectedPort", "RXF::ErrorHandler::error(1);");

		generate(classElement(port.getOwner(), portClass));
		// Expected: res starts at 0 from the int type's DefaultValue set in portClass(), holds the
		// forwarded call's result and is returned.
		assertEquals("int res = 0;\nif( nullptr != itsIService )\n{\n\t res = itsIService->getLevel(  );\n}\n"
				+ "else\n{\n\tRXF::ErrorHandler::error(1);\n}\nreturn res;", body(portClass, "getLevel"));
		assertEquals("int", op(portClass, "getLevel").getReturnTypeDeclaration());
		// The error handler header is included in Controller's specification.
		assertEquals(asList("RXF_ErrorHandler.h"), includes("Controller", "specification"));
	}

	/** Namespaces come from nested packages and owning classes, and stop at external elements. */
	@Test
	public void namespacePrefixesFollowNestedPackagesAndStopAtExternals() {
		IRPPackage outer = (IRPPackage) model.userPackage.addNewAggr("Package", "Outer");
		// Outer defines the namespace out; Inner has an empty namespace name and comes out as
		// Inner, its package name.
		outer.setPropertyValue("CPP_CG.Package.DefineNameSpace", "True");
		outer.setPropertyValue("CPP_CG.Package.NameSpaceName", "out");
		IRPPackage inner = (IRPPackage) outer.addNewAggr("Package", "Inner");
		inner.setPropertyValue("CPP_CG.Package.NameSpaceName", "");
		// Level is nested in class Sensor, so its prefix includes Sensor.
		IRPModelElement level = inner.addNewAggr("Class", "Sensor").addNewAggr("Type", "Level");
		// Raw is external, so it gets no namespace.
		IRPModelElement raw = ((StubElement) inner.addNewAggr("Type", "Raw")).set("isExternal", 1);
		IRPEvent evGo = (IRPEvent) inner.addNewAggr("Event", "evGo");
		((StubElement) evGo.addNewAggr("Argument", "level")).set("type", level);
		((StubElement) evGo.addNewAggr("Argument", "raw")).set("type", raw);
		((StubElement) model.motor.addNewAggr("Reception", "evGo")).set("event", evGo);

		generate(model.elements.get(2));
		IRPOperation reception = op(model.simplifiedMotor, "evGo_withSource");
		assertEquals("send( new out::Inner::EvGo(level,raw) , source );", reception.getBody());
		assertEquals("out::Inner::Sensor::Level", arg(reception, "level").getDeclaration());
		assertEquals("Raw", arg(reception, "raw").getDeclaration());
	}

	/** A builder's own setActiveContext drops the calls of parts whose reactive parts are all active. */
	@Test
	public void builderSetActiveContextKeepsCallsOfPartsWithoutActiveReactiveParts() {
		// Drive holds the active Motor, so its setActiveContext call goes; Panel has no parts and
		// its call stays.
		model.motor.setPropertyValue("CG.Class.Concurrency", "active");
		IRPClass drive = userClass("Drive");
		part(drive, "itsMotor", model.motor);
		IRPClass user = userClass("Builder");
		part(user, "itsDrive", drive);
		part(user, "itsPanel", userClass("Panel"));
		IRPClass simplified = simplified(user);
		simplified.addGeneralization(reactiveBase());
		// The reactive base call is removed as well.
		IRPOperation setActiveContext = operation(simplified, "setActiveContext", "RXF::Reactive::setActiveContext(context, active);\n"
				+ "itsDrive.setActiveContext(context, false);\nitsPanel.setActiveContext(context, false);");
		IRPOperation constructor = operation(simplified, "Builder", "setActiveContext(context, false);");

		generate(classElement(user, simplified));
		assertEquals("itsPanel.setActiveContext(context, false);", setActiveContext.getBody());
		assertEquals("setActiveContext(context, false);", constructor.getBody());
		// No second setActiveContext is added next to the builder's own.
		assertEquals(1, names(simplified.getOperations()).stream().filter("setActiveContext"::equals).count());
	}

	/** A model whose component and configuration lack the RXF stereotypes is left as it is. */
	@Test
	public void modelWithoutRxfStereotypesIsLeftAsItIs() {
		// The new Plain configuration has no RXF stereotypes and is made active; the component has
		// none either.
		IRPConfiguration plain = (IRPConfiguration) model.component.addNewAggr("Configuration", "Plain");
		((StubElement) model.project).set("activeConfiguration", plain);
		// The main body before generation, compared afterwards.
		String main = body(model.mainClass, "RXF::MainTask::execute");

		String output = generate(model.elements);
		assertEquals(main, body(model.mainClass, "RXF::MainTask::execute"));
		assertEquals("evStart", model.simplifiedEvStart.getName());
		assertEquals("RXF::Reactive()", op(model.simplifiedMotor, "Motor").getInitializer());
		// The destructor keeps cancelTimeouts() and the constructor keeps only RXF::Reactive().
		assertEquals("cancelTimeouts();", body(model.simplifiedMotor, "~Motor"));
		assertEquals(asList(), includes("MainApp", "implementation"));
		assertFalse(output.contains("ReceptionsAsOperations"));
		// The registry is still told of each step, 8 for this run.
		assertEquals(8, model.application.registry.done);
	}

	/** A failing handler or begin is reported, and the registry is still told each step is done. */
	@Test
	public void failuresAreReportedAndTheRegistryStillNotified() {
		IRPOperation go = (IRPOperation) model.motor.addNewAggr("TriggeredOperation", "go");
		// A bare event class; handling it throws a NullPointerException, reported with the
		// element's metaclass and name.
		IRPClass event = (IRPClass) model.packageModule.addNewAggr("Class", "go_Motor_Event");

		String output = generate(new Object[] { go, event, "Event::Simplify" });
		assertTrue(output.contains("class java.lang.NullPointerException on '"));
		assertTrue(output.contains(" for TriggeredOperation 'go' :"));
		// Steps are counted as done despite the failure.
		assertEquals(4, model.application.registry.done);

		((StubElement) model.project).set("activeConfiguration", null);
		// With no active configuration, begin fails and reports it, and the empty run still
		// notifies the registry.
		output = generate();
		assertTrue(output.contains("Could not perform simplification:\nRXF Simplifier: java.lang.NullPointerException"));
		assertEquals(6, model.application.registry.done);
	}

	/** One code generation with the plug-in loaded and unloaded as the host does it; the output so far. */
	private String generate(List<Object[]> elements) {
		// A new connector each time, initialized before and cleaned up after the generation.
		SimplifiersConnector plugin = new SimplifiersConnector();
		plugin.RhpPluginInit(model.application);
		ExampleModel.generate(model.application, elements);
		plugin.RhpPluginCleanup();
		return model.application.output.toString();
	}

	private String generate(Object[]... elements) {
		// The arrays are wrapped in a list in the order given.
		return generate(asList(elements));
	}

	private static Object[] classElement(IRPModelElement user, IRPModelElement simplified) {
		// "Class::Simplify" is the step name for classes; the event tests pass "Event::Simplify"
		// instead.
		return new Object[] { user, simplified, "Class::Simplify" };
	}

	private IRPClass userClass(String name) {
		return (IRPClass) model.userPackage.addNewAggr("Class", name);
	}

	/** The simplified class of a user class, in its own module, traced back to it. */
	private IRPClass simplified(IRPClass user) {
		// The simplified class lives in a module named after the user class and is traced back to
		// it with traceTo.
		IRPClass simplified = (IRPClass) model.module(user.getName()).addNewAggr("Class", user.getName());
		model.traceTo(simplified, user);
		return simplified;
	}

	private IRPClass reactiveBase() {
		// The framework's reactive base class, found by its qualified name.
		return (IRPClass) model.project.findNestedElement("RXF::Reactive", "Class");
	}

	/**
	 * A part is an Object whose otherClass is its type.
	 */
	private static void part(IRPClass owner, String name, IRPClass type) {
		((StubElement) owner.addNewAggr("Object", name)).set("otherClass", type);
	}

	/**
	 * Controller's behavioral port p requires IListener (reception evDone) and provides IService
	 * (int getLevel()); its simplified port class p_C, with an operation and attribute the tool made.
	 */
	private IRPClass portClass() {
		IRPClass controller = userClass("Controller");
		IRPClass service = userClass("IService");
		// Its DefaultValue 0 gives the res = 0 in forwarded non-void calls.
		IRPModelElement intType = model.project.findNestedElement("PredefinedTypes", "Package").addNewAggr("Type", "int");
		intType.setPropertyValue("CPP_CG.Type.DefaultValue", "0");
		((StubElement) operation(service, "getLevel", "")).set("returns", intType);
		IRPClass listener = userClass("IListener");
		IRPModelElement evDone = model.userPackage.addNewAggr("Event", "evDone");
		((StubElement) listener.addNewAggr("Reception", "evDone")).set("event", evDone);
		// A behavioral port providing IService and requiring IListener.
		port = (IRPPort) ((StubElement) controller.addNewAggr("Port", "p")).set("provided", asList(service))
				.set("required", asList(listener)).set("behavioral", 1);
		IRPClass owner = simplified(controller);
		// The NULL guard is there for the simplifier to remove.
		operation(owner, "initRelations", "if (get_p() != NULL) {\n    get_p()->connectController(this);\n}");
		IRPClass portClass = (IRPClass) owner.addNewAggr("Class", "p_C");
		model.traceTo(portClass, port);
		// An operation and attribute named old, as the tool makes them; the tests expect the
		// operation removed.
		operation(portClass, "old", "");
		attribute(portClass, "old", "int %s");
		return portClass;
	}

	private static IRPOperation op(IRPModelElement owner, String name) {
		// Null when missing; the tests assert that for removed operations.
		return (IRPOperation) owner.findNestedElement(name, "Operation");
	}

	private static String body(IRPModelElement owner, String operation) {
		return op(owner, operation).getBody();
	}

	private static IRPAttribute attr(IRPModelElement owner, String name) {
		return (IRPAttribute) owner.findNestedElement(name, "Attribute");
	}

	private static IRPArgument arg(IRPOperation operation, String name) {
		return (IRPArgument) operation.findNestedElement(name, "Argument");
	}

	private static List<String> names(IRPCollection elements) {
		List<String> names = new ArrayList<>();
		for (Object element : elements.toList()) {
			names.add(((IRPModelElement) element).getName());
		}
		return names;
	}

	/** The simplified component's file of that name and type. */
	private IRPFile file(String name, String type) {
		// Matched on name and file type, so one name can be looked up separately as specification
		// or implementation.
		for (Object file : model.simplifiedComponent.getNestedElementsByMetaClass("File", 0).toList()) {
			if (((IRPFile) file).getName().equals(name) && ((IRPFile) file).getFileType().equals(type)) {
				return (IRPFile) file;
			}
		}
		// Null when absent; includes then fails with a NullPointerException.
		return null;
	}

	private List<String> includes(String file, String type) {
		// Names of the file's dependencies in collection order.
		return names(file(file, type).getDependencies());
	}
}
