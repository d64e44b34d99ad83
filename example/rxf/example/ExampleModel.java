// Example: the host's part, not the host. It builds, through the API stand-in in stubs/, a small
// user model and the simplified model that the tool would hand the simplifiers for it, and runs a
// code generation through the simplifiers connected to the registry. The tests reuse it.
package rxf.example;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPComponent;
import com.telelogic.rhapsody.core.IRPConfiguration;
import com.telelogic.rhapsody.core.IRPEvent;
import com.telelogic.rhapsody.core.IRPFile;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPProject;
import com.telelogic.rhapsody.core.IRPStereotype;
import com.telelogic.rhapsody.core.IRPTag;
import com.telelogic.rhapsody.core.RPCodeGenSimplifier;
import com.telelogic.rhapsody.core.StubApplication;
import com.telelogic.rhapsody.core.StubElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a small project and reproduces one code generation over it. The constructor creates a
 * user model and the simplified model that the simplifiers receive for it. It also records in
 * elements the triples that a generation hands out, in order: package, then event, then class.
 * generate() then replays those triples through the simplifiers in the registry. The public final
 * fields expose every built element, so callers can inspect what the simplifiers changed.
 */
public class ExampleModel {
	/** Property defaults, as the tool's property files give them; the project holds them. */
	private static final String[] DEFAULTS = {
		"RXF.Simplifier.DebugEnabled", "False",
		"RXF.Simplifier.GenerateOverrideKeyword", "True",
		"RXF.Configuration.ReceptionsAsOperations", "True",
		"RXF.Configuration.ReceptionPrefix", "",
		"RXF.Configuration.MS_PER_TICK", "10",
		"RXF.DeployerFolders.RTOS", "OORTX_Cortex",
		"RXF.DeployerFolders.Monitor", "Default",
		"RXF.Deployer.Enabled", "True",
		"RXF.Deployer.EnableDeploySingleLibrary", "False",
		"RXF.Deployer.DeployRXFAndConfig", "ExecutableOnly",
		"RXF.Deployer.IDEProject", "IDE\\App.uvprojx",
		"RXF.Deployer.UseTemplateProject", "False",
		"RXF.Deployer.OpenIDEProject", "True",
		"RXF.Deployer.TemplateProject", "",
		"RXF.Deployer.TemplateDestinationFolder", "",
		"RXF.Deployer.IDEWorkspace", "",
		"RXF.Deployer.DeployFileContent", "@echo off\n%JavaPath%\\java.exe -jar \"%RXFPath%\\Tools\\Deployer.jar\" \"%ComponentPath%\\deploy.options\"",
		"RXF.Deployer.DeployConfigFileContent", "RXF=%RXFSourcePath%\nRTOS=%RTOS%\nTarget=%Target%\nLibraries=%Libraries%\n"
				+ "IDEProject=%IDEProjectPath%\nOpenIDEProject=%OpenIDEProject%\nComponent=%ComponentName%\nProject=%ProjectPath%",
		"RXF.GeneratedFiles.StandardFilesRXF", "",
		"RXF.GeneratedFiles.StandardFiles", "Config",
		"RXF.GeneratedFiles.ConfigFileName", "RXF_Config.h",
		"RXF.GeneratedFiles.ConfigContent", "#define RXF_MS_PER_TICK 10\n%RXF_CI_BUILD_DEFINE%",
		"RXF.Class.ActiveInitializer", "RXF::Active(\"ActiveThreadName\", ActiveThreadPriority, ActiveStackSize, ActiveMessageQueueSize, getQueueMemory())",
		"CG.Class.Concurrency", "sequential",
		"CG.Class.ForceReactive", "False",
		"CG.Class.ActiveThreadName", "",
		"CG.Class.ActiveMessageQueueSize", "",
		"CG.Class.ActiveStackSize", "",
		"CG.Class.ActiveThreadPriority", "",
		"CG.Class.WSTSendInitToTargetDebugger", "True",
		"CG.Class.WSTSendEventToTargetDebugger", "True",
		"CG.Class.WSTSendDestroyToTargetDebugger", "True",
		"CG.Relation.WSTSendEventToTargetDebugger", "True",
		"CG.Event.DeleteAfterConsumption", "True",
		"CG.Event.BaseNumberOfInstances", "",
		"CG.Statechart.FlatStateType", "uint8_t",
		"CPP_CG.Class.BaseNumberOfInstances", "",
		"CPP_CG.Class.GenerateDestructor", "True",
		"CPP_CG.Package.DefineNameSpace", "False",
		"CPP_CG.Package.NameSpaceName", "",
		"CPP_CG.Framework.ActiveBase", "OMThread",
		"CPP_CG.Framework.ActiveThreadName", "RXF_Active",
		"CPP_CG.Framework.ActiveMessageQueueSize", "10",
		"CPP_CG.Framework.ActiveStackSize", "512",
		"CPP_CG.Framework.ActiveThreadPriority", "1",
		"CPP_CG.Framework.ReactiveEnableAccessEventData", "OMSETPARAMS_RXF($Event);",
		"CPP_CG.Port.HandleDisconnectedPort", "",
		"CPP_CG.Type.ReturnType", "$type",
		"CPP_CG.Type.DefaultValue", "",
		"CPP_CG.Type.In", "const $type",
		"CPP_CG.Type.TriggerArgument", "$type",
		"CPP_CG.Class.TriggerArgument", "const $type&",
		"CPP_CG.Requirement.DescriptionTemplate", "$Name: $Specification",
		"CPP_CG.WriterTemplates.ClassSpec", "class $name\n{\n$body\n};",
		"CPP_CG.WriterTemplates.ClassImp", "$body",
		"CPP_CG.WriterTemplates.OperationSpec", "[[$description]]\n[[$requirements]]\n$signature[[postdecl_kw]];",
		"CPP_CG.WriterTemplates.OperationImp", "$signature\n{\n[[$indentation$annotation_open]]\n$body\n[[$indentation$synthesized_suffix]]\n}",
		"CPP_CG.WriterTemplates.ConstructorSpec", "[[$description]]\n[[$requirements]]\n$signature;",
		"CPP_CG.WriterTemplates.ConstructorImp", "$signature : $initializer\n{\n$body\n[[$indentation$synthesized_suffix]]\n}",
		"CPP_CG.WriterTemplates.InDeclarationOperation", "[[$description]]\n[[$requirements]]\n$signature { $body }",
		"CPP_CG.WriterTemplates.InDeclarationConstructor", "[[$description]]\n[[$requirements]]\n$signature { $body }",
		"CPP_CG.WriterTemplates.GlobalOperationImp", "[[$description]]\n[[$requirements]]\n$signature\n{\n$body\n}",
		"CPP_CG.WriterTemplates.AttributeSpec", "[[$description]]\n$type $name;",
		"CPP_CG.WriterTemplates.AttributeImp", "$type $name;",
	};

	/**
	 * Created under <directory>/Demo and holding every DEFAULTS property, so property lookups on
	 * any element of the model find a value.
	 */
	public final IRPProject project;
	/**
	 * Wraps the project; its iniFile receives OMROOT and APPLICATION_ROOT, both under
	 * <directory>/Tool.
	 */
	public final StubApplication application;
	public final IRPPackage profile;
	/**
	 * Set on the project as the active component, together with configuration as the active
	 * configuration.
	 */
	public final IRPComponent component;
	public final IRPConfiguration configuration;
	/** The user model: package Demo with the reactive class Motor, its statechart and the event evStart. */
	public final IRPPackage userPackage;
	public final IRPClass motor;
	public final IRPEvent evStart;
	/** The simplified model, in CGSimplifiedModelPackage. */
	public final IRPPackage simplifiedPackage;
	/**
	 * Receives two files, a specification and an implementation, for each module() call.
	 */
	public final IRPComponent simplifiedComponent;
	/**
	 * Named MainApp without the _CGModule suffix, because module() keeps names starting with
	 * "Main".
	 */
	public final IRPClass mainClass;
	/**
	 * The class Demo_CGModule; it owns simplifiedEvStart, so generate() passes it as the owner for
	 * the event.
	 */
	public final IRPClass packageModule;
	/**
	 * Nested in Motor_CGModule, traced to motor and derived from a project-level RXF::Reactive
	 * class.
	 */
	public final IRPClass simplifiedMotor;
	public final IRPClass simplifiedEvStart;

	/** What one code generation hands each simplifier: user element, simplified element, kind. */
	public final List<Object[]> elements = new ArrayList<>();

	/**
	 * Order matters here: profile must exist before stereotype() runs, and CGTraceback must exist
	 * in simplifiedPackage before the first traceTo().
	 */
	public ExampleModel(String directory) {
		// Makes every derived path absolute; "target/example" becomes "<working
		// directory>/target/example", and the ini entries and the profile directory inherit this.
		directory = new File(directory).getAbsolutePath();
		String projectDirectory = new File(directory, "Demo").getPath();
		project = StubElement.newProject("Demo", projectDirectory);
		// DEFAULTS alternates name and value, so i steps by 2 and i + 1 is the value of name i.
		for (int i = 0; i < DEFAULTS.length; i += 2) {
			project.setPropertyValue(DEFAULTS[i], DEFAULTS[i + 1]);
		}
		application = new StubApplication(project);
		// For a directory D, OMROOT becomes D/Tool/Share and APPLICATION_ROOT becomes D/Tool.
		application.iniFile.put("General/OMROOT", directory + File.separator + "Tool" + File.separator + "Share");
		application.iniFile.put("General/APPLICATION_ROOT", directory + File.separator + "Tool");

		// Created first, because stereotype() below looks up and creates stereotypes inside this
		// profile.
		profile = (IRPPackage) project.addNewAggr("Profile", "RXF");
		((StubElement) profile).set("directory", new File(projectDirectory, "RXF/Profiles/RXF").getPath());
		component = (IRPComponent) project.addNewAggr("Component", "App");
		configuration = (IRPConfiguration) component.addNewAggr("Configuration", "Debug");
		((StubElement) project).set("activeComponent", component).set("activeConfiguration", configuration);
		// The first call creates the RXF stereotype in the profile; later calls with the same name
		// return that same element.
		configuration.addSpecificStereotype(stereotype("RXF"));
		IRPStereotype animation = stereotype("RXFAnimation");
		configuration.addSpecificStereotype(animation);
		// tag() finds or creates the tag on the RXFAnimation stereotype; the value itself is
		// stored on the configuration.
		configuration.setTagValue(tag(animation, "AnimationType"), "Animation");
		configuration.setTagValue(tag(animation, "sendParameters"), "true");
		// mkdirs also creates missing parents and returns false without failing when the directory
		// already exists.
		new File(configuration.getPath(1)).mkdirs();

		userPackage = project.addPackage("Demo");
		evStart = (IRPEvent) userPackage.addNewAggr("Event", "evStart");
		motor = (IRPClass) userPackage.addNewAggr("Class", "Motor");
		// Gives Motor a statechart named statechart_0 with a single state, Idle; the simplified
		// class later traces to this statechart.
		motor.addNewAggr("Statechart", "statechart_0").addNewAggr("State", "Idle");
		((StubElement) motor.addNewAggr("Reception", "evStart")).set("event", evStart);
		// The user attribute carries the plain type "int"; its simplified counterpart below uses
		// the "%s" declaration form.
		attribute(motor, "speed", "int");

		IRPPackage predefinedTypes = project.addPackage("PredefinedTypes");
		predefinedTypes.addNewAggr("Stereotype", "Usage");
		simplifiedPackage = project.addPackage("CGSimplifiedModelPackage");
		IRPStereotype traceback = (IRPStereotype) simplifiedPackage.addNewAggr("Stereotype", "CGTraceback");
		traceback.addNewAggr("Tag", "Role");
		simplifiedPackage.addNewAggr("Stereotype", "CGExternal");
		simplifiedPackage.addNewAggr("Stereotype", "CGPrologEpilog").addNewAggr("Tag", "GenType");
		// Named App like the user component; module() adds the module files to it.
		simplifiedComponent = (IRPComponent) simplifiedPackage.addNewAggr("Component", "App");

		// Yields the class MainApp plus two files named MainApp in simplifiedComponent.
		mainClass = module("MainApp");
		operation(mainClass, "RXF::MainTask::execute", "Demo_initRelations();\n"
				+ "    itsMotor.setShouldDelete(false);\n    itsMotor.startBehavior();\nRXF::MainTask::start();");

		// Yields the class Demo_CGModule plus two files named Demo.
		packageModule = module("Demo");
		operation(packageModule, "Demo_initRelations", "itsMotor.setShouldDelete(false);\nitsMotor.initStatechart();");
		// generate() passes simplify the owner of packageModule, which is simplifiedPackage, and
		// passes postSimplify packageModule itself.
		elements.add(new Object[] { userPackage, packageModule, "Package::Simplify" });

		// Nested in Demo_CGModule instead of a module of its own, so both the event and the
		// package share one module.
		simplifiedEvStart = (IRPClass) packageModule.addNewAggr("Class", "evStart");
		traceTo(simplifiedEvStart, evStart);
		operation(simplifiedEvStart, "evStart", "setId(evStart_Demo_id);");
		// The default "1" is read back as the event ID. WST_XMLGenerator.addEvent matches the name
		// evStart_id to "evStart" + "_id" and parses "1".
		attribute(simplifiedEvStart, "evStart_id", "static const RXF::Event::Id_t %s").setDefaultValue("1");
		elements.add(new Object[] { evStart, simplifiedEvStart, "Event::Simplify" });

		// module("Motor") creates Motor_CGModule, and the Motor class is created inside it.
		simplifiedMotor = (IRPClass) module("Motor").addNewAggr("Class", "Motor");
		traceTo(simplifiedMotor, motor);
		// RXF::Reactive is made at project level only to act as the generalization target.
		simplifiedMotor.addGeneralization((IRPClass) project.addNewAggr("Class", "RXF::Reactive"));
		// setInitializer on the returned operation supplies the constructor's base initializer.
		operation(simplifiedMotor, "Motor", "initStatechart();").setInitializer("RXF::Reactive()");
		operation(simplifiedMotor, "~Motor", "cancelTimeouts();");
		operation(simplifiedMotor, "initStatechart", "rootState_subState = OMNonState;");
		// The state-processing operation is traced to the user statechart instead of to Motor.
		traceTo(operation(simplifiedMotor, "rootState_processEvent", "RXF::Reactive::TakeEventStatus res = eventNotConsumed;\n"
				+ "if(IS_EVENT_TYPE_OF(evStart_Demo_id))\n{\n    rootState_timeout = scheduleTimeout(500, \"ROOT.Running\");\n"
				+ "    GEN(Demo::evStart );\n    res = eventConsumed;\n}\nelse if(getCurrentEvent() == rootState_timeout)\n{\n"
				+ "    cancel(rootState_timeout);\n}\nreturn res;"), motor.getStatechart());
		// Each pair is name and declaration; the third pair has no "%s", so the declaration is the
		// type alone.
		for (String[] state : new String[][] { { "rootState_subState", "uint8_t %s" }, { "rootState_active", "uint8_t %s" },
				{ "rootState_timeout", "IOxfTimeout*" } }) {
			traceTo(attribute(simplifiedMotor, state[0], state[1]), motor.getStatechart());
		}
		// Left untraced, unlike the state attributes; it mirrors the user attribute speed.
		attribute(simplifiedMotor, "speed", "int %s");
		// WST_XMLGenerator.addClass reads a type named <class name>_Enum; it strips "Motor_" from
		// Motor_Idle and records state Idle with value "0".
		IRPModelElement states = simplifiedMotor.addNewAggr("Type", "Motor_Enum");
		((StubElement) states.addNewAggr("EnumerationLiteral", "Motor_Idle")).set("value", "0");
		// Added last, so each simplifier sees the package, then the event, then this class.
		elements.add(new Object[] { motor, simplifiedMotor, "Class::Simplify" });
	}

	/** The stereotype of that name in the RXF profile, made when it is not there yet. */
	public IRPStereotype stereotype(String name) {
		// Looked up first, so repeated calls with one name never create a second stereotype.
		IRPModelElement stereotype = profile.findNestedElement(name, "Stereotype");
		return (IRPStereotype) (stereotype != null ? stereotype : profile.addNewAggr("Stereotype", name));
	}

	/**
	 * Same find-or-create pattern as stereotype(), applied to a given stereotype.
	 */
	private static IRPTag tag(IRPStereotype stereotype, String name) {
		IRPModelElement tag = stereotype.findNestedElement(name, "Tag");
		return (IRPTag) (tag != null ? tag : stereotype.addNewAggr("Tag", name));
	}

	/** A _CGModule class of the simplified model, with its specification and implementation file. */
	public IRPClass module(String name) {
		// Adds two files of the same name, one of each file type.
		for (String type : new String[] { "specification", "implementation" }) {
			simplifiedComponent.addFile(name).setFileType(type);
		}
		// For example, "Motor" gives Motor_CGModule, while "MainApp" stays MainApp.
		return (IRPClass) simplifiedPackage.addNewAggr("Class", name.startsWith("Main") ? name : name + "_CGModule");
	}

	/**
	 * Returns the new operation, so callers can chain setInitializer or traceTo on it.
	 */
	public static IRPOperation operation(IRPModelElement owner, String name, String body) {
		IRPOperation operation = (IRPOperation) owner.addNewAggr("Operation", name);
		operation.setBody(body);
		return operation;
	}

	/**
	 * The declaration is stored verbatim, so either a "%s" template or a bare type may be passed.
	 */
	public static IRPAttribute attribute(IRPModelElement owner, String name, String declaration) {
		IRPAttribute attribute = (IRPAttribute) owner.addNewAggr("Attribute", name);
		attribute.setDeclaration(declaration);
		return attribute;
	}

	/** The CGTraceback dependency with which the tool ties a simplified element to its source. */
	public void traceTo(IRPModelElement simplified, IRPModelElement user) {
		// The stereotype is found by name at every call and depends on the CGTraceback that the
		// constructor created in simplifiedPackage.
		simplified.addDependencyTo(user).addSpecificStereotype(
				(IRPStereotype) simplifiedPackage.findNestedElement("CGTraceback", "Stereotype"));
	}

	/** One code generation through every simplifier connected to the application's registry. */
	public static void generate(IRPApplication application, List<Object[]> elements) {
		// Works only with a StubApplication. Copying the registry list means the loops iterate
		// over the simplifiers present at this moment.
		List<RPCodeGenSimplifier> simplifiers = new ArrayList<>(((StubApplication) application).registry.simplifiers);
		// Every simplifier begins before any element is handled, and every simplifier ends only
		// after all elements are done.
		simplifiers.forEach(RPCodeGenSimplifier::beginSimplification);
		for (Object[] e : elements) {
			IRPModelElement user = (IRPModelElement) e[0];
			IRPModelElement simplified = (IRPModelElement) e[1];
			// For each element, every simplifier runs simplify and then postSimplify before the
			// next simplifier starts. For Motor, simplify receives Motor_CGModule and postSimplify
			// receives the Motor class.
			for (RPCodeGenSimplifier simplifier : simplifiers) {
				simplifier.simplify(user, simplified.getOwner(), (String) e[2]);
				simplifier.postSimplify(user, simplified, (String) e[2]);
			}
		}
		simplifiers.forEach(RPCodeGenSimplifier::endSimplification);
	}

	/**
	 * Replays this model's own elements through its own application.
	 */
	public void generate() {
		generate(application, elements);
	}
}
