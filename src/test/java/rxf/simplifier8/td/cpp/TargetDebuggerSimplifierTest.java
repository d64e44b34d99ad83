/*
 * Each test calls activate for a fresh component and configuration, adds what it needs to the
 * shared model, runs one or more generations through run(), then inspects the simplified model,
 * files under the configuration path, the host output, or the XML file parsed anew by xmlAll. The
 * static model and the host output buffer are shared by all tests; activate clears the output, and
 * tests that add parts, attributes or modules delete them in finally blocks so later tests see the
 * model as before. B6 alone talks to the plug-in's listener over TCP and polls for its results,
 * because that listener works on its own thread.
 */
package rxf.simplifier8.td.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.IRPFile;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPStereotype;
import com.telelogic.rhapsody.core.IRPTag;
import com.telelogic.rhapsody.core.StubElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import rxf.example.ExampleModel;
import rxf.helper8.Reporter;

/**
 * The Target Debugger plug-in as the host joins it. Its listener binds port 27015 once per process
 * and never stops, so all tests share one model and one plug-in; each test makes its own component
 * active, which gives it its own configuration folder and XML file.
 */
public class TargetDebuggerSimplifierTest {
	/**
	 * The headers the TestConductor test writes into the source folder and then expects copied,
	 * kept or removed in the configuration folder.
	 */
	private static final String[] TC_HEADERS = { "TCCoverage.h", "TC_ModCov.h", "TestConductor.h" };

	/**
	 * Created once for the class; its root becomes the model folder, so every configuration path
	 * and written file lives under it and goes when the class ends.
	 */
	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();
	private static ExampleModel model;

	/**
	 * Runs once before any test; the plug-in instance is not kept, and later generations reach it
	 * through model.application.
	 */
	@BeforeClass
	public static void loadPlugin() {
		model = new ExampleModel(FOLDER.getRoot().getPath());
		new SimplifiersConnector().RhpPluginInit(model.application);
	}

	/** B1: «RXFAnimation» and its tags (trace mode, event arguments) set the animation up. */
	@Test
	public void b1BeginSetsUpAnimationFromStereotypeAndTags() throws Exception {
		IRPConfiguration configuration = activate("B1", "RXFAnimation");
		// activate already set AnimationType to Animation; switching it to Trace is what must make
		// traceMode true below.
		configuration.getTag("AnimationType").setValue("Trace");
		run(motor());
		// A null name makes xml return the first WSTMonitor element, the root.
		Element root = xml("WSTMonitor", null);
		assertEquals("single", root.getAttribute("target"));
		assertEquals("true", root.getAttribute("traceMode"));
		assertEquals("true", root.getAttribute("eventArguments"));
		assertEquals(0, xml("Class", "Motor").getElementsByTagName("Attribute").getLength());
	}

	/** B2: an animated class gets its monitor code and is registered in the XML file. */
	@Test
	public void b2AnimatedClassGetsMonitorCodeAndIsRegistered() throws Exception {
		activate("B2", "RXFAnimation");
		// A composition part itsHelper typed by Motor; with sending turned off on both the
		// relation and the class, initRelations must receive the filter line asserted below.
		IRPModelElement part = model.motor.addNewAggr("AssociationEnd", "itsHelper");
		((StubElement) part).set("relationType", "Composition").set("otherClass", model.motor);
		part.setPropertyValue("CG.Relation.WSTSendEventToTargetDebugger", "False");
		model.motor.setPropertyValue("CG.Class.WSTSendEventToTargetDebugger", "False");
		// An empty initRelations on the simplified class, for the simplifier to fill.
		IRPOperation initRelations = ExampleModel.operation(model.simplifiedMotor, "initRelations", "");
		try {
			run(model.elements.toArray(new Object[0][]));
		} finally {
			part.deleteFromProject();
			initRelations.deleteFromProject();
			model.motor.setPropertyValue("CG.Class.WSTSendEventToTargetDebugger", "True");
		}
		Element registered = xml("Class", "Motor");
		// The ID from the XML file must reappear in the constructor's sendInit call, which ties
		// the two outputs together.
		String id = registered.getAttribute("id");
		assertTrue(includes("Motor").contains("RXF_Monitor.h"));
		assertEquals("itsHelper.setObjectFilterd( true );\n", initRelations.getBody());
		assertTrue(operation(model.simplifiedMotor, "getActiveState").getBody()
				.contains("dataPtr[ nr ] = static_cast<RXF::Monitor::WSTMonitorStateType>(rootState_active);"));
		assertTrue(operation(model.simplifiedMotor, "Motor").getPropertyValue("CPP_CG.WriterTemplates.ConstructorImp")
				.contains("\nsetObjectFilterd( true );\nRXF::Monitor::getMonitor().sendInit( static_cast<RXF::Reactive*>(this), " + id
						+ ", reinterpret_cast<void*>( &this->rootState_subState ) );\n"));
		assertTrue(operation(model.simplifiedMotor, "~Motor").getPropertyValue("CPP_CG.WriterTemplates.OperationImp")
				.contains("RXF::Monitor::getMonitor().sendDestroy( reinterpret_cast<void*>(this) );"));
		assertEquals(1, ((StubElement) operation(model.simplifiedMotor, "~Motor")).get("isVirtual"));
		assertEquals("1", registered.getAttribute("parallelStates"));
		assertEquals("Idle", ((Element) registered.getElementsByTagName("State").item(0)).getAttribute("name"));
		// The getter's name carries the absolute hash of the type name; substring(5) drops the
		// five letters "Class", giving the name of the twin expected on the module that owns the
		// simplified class.
		String size = "ClassWSTMonitor_getTypeSize_" + Math.abs("int".hashCode());
		assertEquals("return sizeof( int );", operation(model.simplifiedMotor, size).getBody());
		assertNotNull(operation(model.simplifiedMotor.getOwner(), size.substring(5)));
	}

	/** B3: events, triggered operations, «AnimatedOp» operations and the package's filtered parts. */
	@Test
	public void b3EventsOperationsAndPackageFilters() throws Exception {
		activate("B3", "RXFAnimation");
		// A triggered operation go with an event class whose static ID defaults to 7; traceTo
		// links them, and the XML file must use that 7 instead of a number of its own.
		IRPModelElement go = model.motor.addNewAggr("TriggeredOperation", "go");
		IRPClass goEvent = (IRPClass) model.packageModule.addNewAggr("Class", "go_Motor_Event");
		ExampleModel.attribute(goEvent, "ID", "static const RXF::Event::Id_t %s").setDefaultValue("7");
		model.traceTo(goEvent, go);
		// Only the «AnimatedOp» stereotype makes spin animated; its empty simplified twin receives
		// the monitor call.
		IRPModelElement spin = model.motor.addNewAggr("Operation", "spin");
		spin.addSpecificStereotype(model.stereotype("AnimatedOp"));
		IRPOperation simplifiedSpin = ExampleModel.operation(model.simplifiedMotor, "spin", "");
		// A package-level part, so the package's Demo_initRelations must start with its filter
		// line.
		IRPModelElement part = model.userPackage.addNewAggr("Object", "itsMotor");
		((StubElement) part).set("relationType", "Composition").set("otherClass", model.motor);
		part.setPropertyValue("CG.Relation.WSTSendEventToTargetDebugger", "False");
		// A copy, so the extra tuples do not change the shared model.elements; each tuple holds a
		// user element, its simplified element and the kind.
		List<Object[]> elements = new ArrayList<>(model.elements);
		elements.add(new Object[] { go, goEvent, "Operation::Simplify" });
		elements.add(new Object[] { spin, simplifiedSpin, "Operation::Simplify" });
		try {
			run(elements.toArray(new Object[0][]));
		} finally {
			part.deleteFromProject();
		}
		assertTrue(operation(model.simplifiedEvStart, "evStart").getBody()
				.endsWith("\nthis->setSize( sizeof( evStart ) - sizeof( RXF::Event ) );"));
		// evStart and spin both get ID 1, so the asserts expect events and operations to be
		// numbered apart.
		assertEquals("1", xml("Event", "evStart").getAttribute("id"));
		assertEquals("7", xml("Event", "go_Motor_Event").getAttribute("id"));
		assertEquals("1", xml("Operation", "Motor::spin").getAttribute("id"));
		// The 1 in sendOpCall is spin's ID from the XML file.
		assertTrue(simplifiedSpin.getPropertyValue("CPP_CG.WriterTemplates.OperationImp")
				.contains("RXF::Monitor::getMonitor().sendOpCall( this, this, 1, NULL, NULL);\n[[$indentation$annotation_open"));
		assertTrue(operation(model.packageModule, "Demo_initRelations").getBody().startsWith("itsMotor.setObjectFilterd( true );\n"));
	}

	/** B4: an executable gets the size file and the XML file, a library the XML file only; without animation the size file goes. */
	@Test
	public void b4EndWritesSizeAndXmlFilesAndRemovesTheSizeFileWithoutAnimation() throws Exception {
		IRPConfiguration configuration = activate("B4", "RXFAnimation");
		// Named .cpp here, while the C test below reads a .c file.
		File sizeFile = new File(configuration.getPath(1) + "/RXF_Monitor_sendTypes.cpp");
		run(motor());
		assertTrue(read(sizeFile.getPath()).contains("= WSTMonitor_getTypeSize_" + Math.abs("int".hashCode()) + "();"));
		assertNotNull(xml("Class", "Motor"));

		// Both files are deleted so the library run shows which of them it writes again.
		sizeFile.delete();
		File xmlFile = new File(xmlPath());
		xmlFile.delete();
		((StubElement) model.project.getActiveComponent()).set("buildType", "library");
		run(motor());
		assertTrue(xmlFile.exists());
		assertFalse(sizeFile.exists());

		((StubElement) model.project.getActiveComponent()).set("buildType", "executable");
		Files.write(sizeFile.toPath(), "stale".getBytes());
		activate("B4");
		run(motor());
		assertFalse(sizeFile.exists());
	}

	/** B5: with «RXFMonitorForTC», test-package classes include RXF_Monitor and a test context gets its scheduler types. */
	@Test
	public void b5TestConductorArtefacts() throws Exception {
		activate("B5", "RXFAnimation", "RXFMonitorForTC");
		// The package and class are not deleted afterwards; the context's name TCon gives the
		// scheduler type TCon_Scheduler asserted below.
		IRPPackage tests = model.project.addPackage("Tests");
		tests.addSpecificStereotype(model.stereotype("TestPackage"));
		IRPModelElement context = tests.addNewAggr("Class", "TCon");
		context.addSpecificStereotype(model.stereotype("TestContext"));
		IRPClass simplified = (IRPClass) model.module("TCon").addNewAggr("Class", "TCon");
		// Attribute, getter return and setter argument all start out differently typed and must
		// each end as TCon_Scheduler*.
		IRPAttribute scheduler = ExampleModel.attribute(simplified, "current_scheduler", "OMReactive*");
		IRPOperation getter = ExampleModel.operation(simplified, "getCurrent_scheduler", "");
		IRPArgument argument = ExampleModel.operation(simplified, "setCurrent_scheduler", "").addArgument("p_current_scheduler");
		run(new Object[] { context, simplified, "Class::Simplify" });
		assertEquals("TCon_Scheduler*", scheduler.getDeclaration());
		assertEquals("TCon_Scheduler*", getter.getReturnTypeDeclaration());
		assertEquals("TCon_Scheduler*", argument.getDeclaration());
		// An exact list: RXF_Monitor.h must come before TCon_Scheduler.h and nothing else may be
		// included.
		assertEquals(Arrays.asList("RXF_Monitor.h", "TCon_Scheduler.h"), includes("TCon"));
	}

	/**
	 * B6: the debugger's messages on 127.0.0.1:27015 become a collaboration and a sequence diagram;
	 * an event before the collaboration is reported.
	 */
	@Test
	public void b6LiveAnimationBuildsTheSequenceDiagram() throws Exception {
		// Sent before any collaboration exists, which the listener must report as a failure
		// instead of stopping.
		try (Socket socket = connect()) {
			socket.getOutputStream().write(messages(2, "itsMotor", "itsMotor", "evStart", "ROOT|Idle"));
		}
		// Up to 50 tries 100 ms apart, because the listener handles the bytes on its own thread.
		for (int i = 0; !output().contains("Live animation failed: java.lang.NullPointerException") && i < 50; i++) {
			Thread.sleep(100);
		}
		assertTrue(output().contains("Live animation failed: java.lang.NullPointerException"));
		// Adds a triggered operation step; the later messages name it as step_Motor_Event and
		// Motor_step, and both must show up as Message step.
		model.motor.addNewAggr("TriggeredOperation", "step");
		byte[] messages = messages(4, 2, "itsMotor", "itsMotor", "evStart", "ROOT|Idle", 2, "itsMotor", "itsMotor", "step_Motor_Event",
				"ROOT|Running", 2, "itsMotor", "itsMotor", "TimeOutEvent", "ROOT|Idle", 3, "itsMotor", "itsMotor", "Motor_step", 5);
		try (Socket socket = connect()) {
			socket.getOutputStream().write(messages);
		}
		// Polls like the wait above; the ConcurrentModificationException comes from walking the
		// model while the listener thread is still changing it.
		IRPModelElement collaboration = null;
		for (int i = 0; collaboration == null && i < 50; i++) {
			Thread.sleep(100);
			try {
				IRPModelElement animation = model.project.findNestedElement("WST_LiveAnimation", "Package");
				collaboration = animation == null ? null : animation.findNestedElementRecursive("Collaboration", "Collaboration");
			} catch (ConcurrentModificationException e) {
				// the listener is still adding; look again
			}
		}
		assertNotNull(collaboration);
		assertTrue(collaboration.getOwner().getName().startsWith("TD_Import_"));
		assertEquals("true", collaboration.getOwner().getOwner().getPropertyValue("CG.Package.UseAsExternal"));
		// Meta class and name of each nested element in order: "ROOT|Idle" must arrive as
		// ROOT_Idle, TimeOutEvent as Timeout tm, and ROOT_Idle appears twice.
		List<String> contents = new ArrayList<>();
		for (Object element : collaboration.getNestedElements().toList()) {
			contents.add(((IRPModelElement) element).getMetaClass() + " " + ((IRPModelElement) element).getName());
		}
		assertEquals(Arrays.asList("ClassifierRole itsMotor", "Message evStart", "ConditionMark ROOT_Idle", "Message step",
				"ConditionMark ROOT_Running", "Timeout tm", "ConditionMark ROOT_Idle", "Message step"), contents);
	}

	/** A class keeps the ID of the previous XML file, even when not generated again; new classes follow the highest. */
	@Test
	public void classIdsKeptThroughTheXmlFileAndNewOnesNumberedAfterTheHighest() throws Exception {
		activate("Ids", "RXFAnimation");
		// First run numbers Motor 1 and Pump 2; the second run generates only Fan and Pump, Motor
		// keeps 1 from the XML file, and Fan gets 3, one past the highest.
		Object[] pump = newClass("Pump");
		run(motor(), pump);
		run(newClass("Fan"), pump);
		assertEquals("1", xml("Class", "Motor").getAttribute("id"));
		assertEquals("2", xml("Class", "Pump").getAttribute("id"));
		assertEquals("3", xml("Class", "Fan").getAttribute("id"));
	}

	/** A type is registered once, its size getter made by the first class only; one that its class no longer declares is reported unknown (C size file: N types in slots 1..N); an array attribute is name[8] of its element type. */
	@Test
	public void typesRegisteredOnceAndAnUndeclaredOneReportedUnknown() throws Exception {
		// DebugEnabled and language C make the size file a .c file.
		IRPConfiguration configuration = activate("CApp", "RXFAnimation");
		configuration.setPropertyValue("RXF.Simplifier.DebugEnabled", "True");
		((StubElement) model.project.getActiveComponent()).set("language", "C");
		String sizeFile = configuration.getPath(1) + "/RXF_Monitor_sendTypes.c";
		// long is declared only by this attribute, which is deleted after the first run, so the
		// second run must find long unknown.
		IRPAttribute extra = ExampleModel.attribute(model.simplifiedMotor, "extra", "long %s");
		Object[] valve = newClass("Valve");
		ExampleModel.attribute((IRPModelElement) valve[1], "flow", "int %s");
		ExampleModel.attribute((IRPModelElement) valve[1], "buffer", "uint8_t %s[8]");
		try {
			run(motor(), valve);
		} finally {
			extra.deleteFromProject();
		}
		String sizes = read(sizeFile);
		assertEquals(1, xmlAll("Type").stream().filter(t -> t.getAttribute("name").equals("int")).count());
		// indexOf equals lastIndexOf only when the assignment appears once at most: int, declared
		// by both Motor and Valve, is listed once.
		assertEquals(sizes.indexOf("= WSTMonitor_getTypeSize_int();"), sizes.lastIndexOf("= WSTMonitor_getTypeSize_int();"));
		assertEquals(0, ((IRPModelElement) valve[1]).getNestedElementsByMetaClass("Operation", 0).getCount());
		assertTrue(sizes.contains("extern void WST_MIO_send( uint8_t *dataStr, uint8_t length );"));
		// Four types in slots 1 to 4 need an array of 5, and long takes the last slot, 4.
		assertTrue(sizes.contains("uint16_t types[ 5 ];"));
		assertTrue(sizes.contains("types[ 4 ] = WSTMonitor_getTypeSize_long();"));
		assertTrue(sizes.contains("command[ 0 ] = 10;"));

		// Motor alone, now without extra: long stays in the list but its slot becomes 0U, next to
		// the warning.
		run(motor());
		assertTrue(output().contains("Warning: the type \"long\" is unknow"));
		assertTrue(read(sizeFile).contains("types[ 4 ] = 0U;"));

		// The plug-in of a project in C registers its classes with WST_XMLGenerator: arrays split alike.
		Reporter reporter = new Reporter(model.application, "C");
		WST_XMLGenerator generator = new WST_XMLGenerator(model.application, reporter);
		// checkLoadXMLFile comes before addClass, and generateXMLFile writes the result to the
		// same file that xml reads.
		generator.checkLoadXMLFile();
		generator.addClass((IRPClass) valve[1], (IRPClass) valve[0], 0);
		generator.generateXMLFile();
		// The attribute declared as uint8_t %s[8] is registered as buffer[8] with element type
		// uint8_t, and that element type gets its own size getter.
		assertEquals("uint8_t", xml("Attribute", "buffer[8]").getAttribute("type"));
		assertTrue(new SendTypeSizeFileGeneratorC(generator.getTypeDataList(), reporter).getSizeFileDefaultContent()
				.contains("= WSTMonitor_getTypeSize_uint8_t();"));
	}

	/** «RXFAnimationMultiTarget» on the component: the size file sends the target id; a non-numeric id is reported and taken as 0; a single-target generation after it has no target. */
	@Test
	public void multiTargetSendsTheTargetIdAndANonNumericIdIsTakenAs0() throws Exception {
		// No stereotypes on the configuration; «RXFAnimationMultiTarget» and the tags on the
		// component carry the settings.
		IRPConfiguration configuration = activate("Multi");
		IRPModelElement component = model.project.getActiveComponent();
		component.addSpecificStereotype(model.stereotype("RXFAnimationMultiTarget"));
		tags(component, "AnimationType", "Animation", "sendParameters", "true", "UniqueTargetId", "5", "TargetName", "Board");
		run(motor());
		String sizes = read(configuration.getPath(1) + "/RXF_Monitor_sendTypes.cpp");
		assertTrue(sizes.contains("uint16_t types[ 3 ];"));
		// The target ID is written into byte 2 of the types array, which is one slot larger than
		// in the single-target files.
		assertTrue(sizes.contains("((uint8_t*)types)[ 2 ] = MONITOR_TARGET_ID;"));
		assertTrue(sizes.contains("itsMonitorIO.addCommand( 6U,"));
		Element root = xml("WSTMonitor", null);
		assertEquals("multi", root.getAttribute("target"));
		assertEquals("5", root.getAttribute("targetId"));
		assertEquals("Board", root.getAttribute("targetName"));

		// A non-numeric ID must be reported and written as 0 instead of stopping the generation.
		component.getTag("UniqueTargetId").setValue("five");
		run(motor());
		assertTrue(output().contains("Tag UniqueTargetId must be an integer."));
		assertEquals("0", xml("WSTMonitor", null).getAttribute("targetId"));

		component.getTag("UniqueTargetId").setValue("12");
		run(motor());
		// A new component Single with plain «RXFAnimation»: target, ID and name from the
		// multi-target component must not carry over.
		activate("Single", "RXFAnimation");
		run(motor());
		root = xml("WSTMonitor", null);
		assertEquals("single", root.getAttribute("target"));
		assertEquals("0", root.getAttribute("targetId"));
		assertEquals("", root.getAttribute("targetName"));
	}

	/** A CGExternal module means only part of the model was generated, unless it is one of the WST_ modules. */
	@Test
	public void partialGenerationWarned() throws Exception {
		activate("Part", "RXFAnimation");
		IRPClass module = model.module("Lib");
		// The CGExternal stereotype is taken from the simplified package; run() with no elements
		// is enough to produce the warning.
		module.addSpecificStereotype((IRPStereotype) model.simplifiedPackage.findNestedElement("CGExternal", "Stereotype"));
		try {
			run();
			assertTrue(output().contains("ATTENTION: It seems Rhapsody only generated a subset of the files in scope."));
			// The WST_ prefix exempts the module; clearing the output keeps the first run's
			// warning from counting.
			module.setName("WST_Lib_CGModule");
			model.application.output.setLength(0);
			run();
			assertFalse(output().contains("ATTENTION"));
		} finally {
			module.deleteFromProject();
		}
	}

	/** RXF_Task.h is written for OORTX; elsewhere it is removed only while it holds the generated text. */
	@Test
	public void rxfTaskHeaderWrittenForOortxAndRemovedOnlyWhileUnchanged() throws Exception {
		IRPConfiguration configuration = activate("Task", "RXFAnimation");
		// Joined with a backslash, as xmlPath does, so the path matches the one the test expects
		// the generation to write.
		String header = configuration.getPath(1) + "\\RXF_Task.h";
		run();
		// The generated header uses CRLF line ends.
		assertTrue(read(header).contains("namespace RXF\r\n{\r\nclass Task\r\n"));
		configuration.setPropertyValue("RXF.DeployerFolders.RTOS", "FreeRTOS");
		run();
		assertFalse(new File(header).exists());
		// Text that differs from the generated header must survive a run that would otherwise
		// remove the file.
		Files.write(Paths.get(header), "// mine".getBytes());
		run();
		assertEquals("// mine", read(header));
	}

	/** With «RXFMonitorForTC» the TestConductor headers are copied when missing or of another date; without it they go. */
	@Test
	public void testConductorHeadersCopiedWhenDatesDifferAndRemovedWithoutStereotype() throws Exception {
		IRPConfiguration configuration = activate("TC", "RXFAnimation", "RXFMonitorForTC");
		String source = model.application.getIniFileParameterValue("General", "OMROOT") + "\\..\\TestConductor\\";
		String target = configuration.getPath(1) + "\\";
		new File(source).getParentFile().mkdirs();
		for (String header : TC_HEADERS) {
			// Each source header holds its own name as text, so reading a target file shows
			// whether it was copied.
			write(source + header, header, 1000000000000L);
		}
		// An older date is replaced, but a file with the same date and other content is kept:
		// copying goes by date, not by content.
		write(target + "TC_ModCov.h", "older", 900000000000L);
		write(target + "TestConductor.h", "same date", 1000000000000L);
		run();
		assertEquals("TCCoverage.h", read(target + "TCCoverage.h"));
		assertEquals("TC_ModCov.h", read(target + "TC_ModCov.h"));
		assertEquals("same date", read(target + "TestConductor.h"));

		// Same component, new configuration without «RXFMonitorForTC», so every header must go.
		activate("TC", "RXFAnimation");
		run();
		for (String header : TC_HEADERS) {
			assertFalse(header, new File(target + header).exists());
		}
	}

	/** Makes component <name> active with a new configuration Debug: «RXF», the given stereotypes and the animation tags. */
	private static IRPConfiguration activate(String name, String... stereotypes) {
		// Finding the component by name lets a test activate it again, as B4 and the TestConductor
		// test do.
		IRPModelElement component = model.project.findNestedElement(name, "Component");
		if (component == null) {
			component = model.project.addNewAggr("Component", name);
		}
		// Always named Debug, which xmlPath relies on for the _Debug.xml suffix.
		IRPConfiguration configuration = (IRPConfiguration) component.addNewAggr("Configuration", "Debug");
		configuration.addSpecificStereotype(model.stereotype("RXF"));
		for (String stereotype : stereotypes) {
			configuration.addSpecificStereotype(model.stereotype(stereotype));
		}
		tags(configuration, "AnimationType", "Animation", "sendParameters", "true");
		((StubElement) model.project).set("activeComponent", component).set("activeConfiguration", configuration);
		// The folder must exist before a generation or a test writes files into it.
		new File(configuration.getPath(1)).mkdirs();
		// Cleared so each test sees only its own messages.
		model.application.output.setLength(0);
		return configuration;
	}

	private static void tags(IRPModelElement element, String... namesAndValues) {
		// Arguments come as name, value pairs; an odd count fails with
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			((IRPTag) element.addNewAggr("Tag", namesAndValues[i])).setValue(namesAndValues[i + 1]);
		}
	}

	/** One code generation of the given {user, simplified, kind} elements. */
	private static void run(Object[]... elements) {
		ExampleModel.generate(model.application, Arrays.asList(elements));
	}

	private static Object[] motor() {
		// The tests take the third tuple of model.elements as Motor's.
		return model.elements.get(2);
	}

	private static Object[] newClass(String name) {
		IRPModelElement user = model.userPackage.addNewAggr("Class", name);
		// The simplified class goes into a module of the same name, as the kind Class::Simplify
		// tuple the generation expects.
		return new Object[] { user, model.module(name).addNewAggr("Class", name), "Class::Simplify" };
	}

	private static IRPOperation operation(IRPModelElement owner, String name) {
		return (IRPOperation) owner.findNestedElement(name, "Operation");
	}

	/** The names of the includes of a module's implementation file. */
	private static List<String> includes(String module) {
		List<String> names = new ArrayList<>();
		for (Object file : model.simplifiedComponent.getNestedElementsByMetaClass("File", 0).toList()) {
			// Only the implementation file of that name counts; dependency names keep the order
			// the host returns.
			if (((IRPFile) file).getName().equals(module) && ((IRPFile) file).getFileType().equals("implementation")) {
				for (Object dependency : ((IRPFile) file).getDependencies().toList()) {
					names.add(((IRPModelElement) dependency).getName());
				}
			}
		}
		return names;
	}

	private static String output() {
		return model.application.output.toString();
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	private static void write(String path, String text, long lastModified) throws IOException {
		Files.write(Paths.get(path), text.getBytes());
		// Set after writing, since writing gives the file the current time.
		new File(path).setLastModified(lastModified);
	}

	/** The XML file for the debugger of the active component, as the simplifier names it. */
	private static String xmlPath() {
		// Built from the active component's name, so after each activate it points at that
		// component's own file.
		return model.project.getCurrentDirectory() + "\\" + model.project.getActiveComponent().getName() + "_Debug.xml";
	}

	private static List<Element> xmlAll(String tag) throws Exception {
		// Parsed anew on each call so it reflects the latest generation; a missing file makes the
		// parse throw.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath())).getElementsByTagName(tag);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	/** The first element of that tag in the XML file, with that name unless null. */
	private static Element xml(String tag, String name) throws Exception {
		for (Element element : xmlAll(tag)) {
			// With no match the method returns null.
			if (name == null || name.equals(element.getAttribute("name"))) {
				return element;
			}
		}
		return null;
	}

	/** The debugger's messages: a command byte, then strings ending in NUL. */
	private static byte[] messages(Object... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof Integer) {
				// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each Integer is
				// one byte.
				bytes.write((Integer) part);
			} else {
				bytes.write(((String) part).getBytes("US-ASCII"));
				bytes.write(0);
			}
		}
		return bytes.toByteArray();
	}

	private static Socket connect() throws Exception {
		// Up to 31 tries 100 ms apart while the listener may not be bound yet; the last failure is
		// rethrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", 27015);
			} catch (IOException e) {
				if (i == 30) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
