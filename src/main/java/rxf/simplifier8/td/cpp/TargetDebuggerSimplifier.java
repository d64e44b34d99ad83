/*
 * Instruments generated RXF code for a target debugger during model simplification by rewriting
 * simplified classes, operations and code-generation templates. onBeginSimplification reads
 * stereotypes and tags on the active component and configuration to set the animation,
 * multi-target and RXFMonitorForTC flags, prepares header files in the code generation folder and
 * configures the shared XML generator. onPostSimplification reads those flags for each simplified
 * element and inserts monitor calls, filters and helper operations. onEndSimplification then
 * writes or deletes the type-size file and writes the XML file. The XML generator, also shared
 * with the statechart controller, hands out the class and operation IDs that end up in the
 * generated monitor calls, so the flags are only meaningful once onBeginSimplification has run.
 */
package rxf.simplifier8.td.cpp;

import com.telelogic.rhapsody.core.IRPActor;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPDependency;
import com.telelogic.rhapsody.core.IRPEvent;
import com.telelogic.rhapsody.core.IRPGeneralization;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPRelation;
import com.telelogic.rhapsody.core.IRPTag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedList;
import java.util.List;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.simplifier8.cpp.handlers.EventHandler;
import rxf.simplifier8.shared.AbstractSimplifier;
import rxf.simplifier8.shared.SimplifierHelper;
import rxf.simplifier8.td.cpp.monitorData.TypeData;

public class TargetDebuggerSimplifier extends AbstractSimplifier
{

	public static final String SVN_ID = "$Id: TargetDebuggerSimplifier.java 73558 2021-11-30 15:55:15Z devuser $";

	@Override
	protected boolean doesApplyFor(IRPModelElement userElement)
	{
		// instanceof is false for null, so this accepts every non-null element and rejects only
		// null.
		return (userElement instanceof IRPModelElement);
	}
	public static final String ADDITIONAL_EVENTRECEPTION_STRING_FOR_SOURCE = "_withSource";
	/**
	 * Set by the configure methods in onBeginSimplification and read by the later callbacks to
	 * decide whether any instrumentation happens.
	 */
	private boolean animated = false;
	/**
	 * Changed only when the AnimationType tag is present; with the tag missing it keeps its
	 * earlier value, which starts as false.
	 */
	private boolean traceMode = false;
	/**
	 * Changed only when the sendParameters tag is present; it selects the setSize text written
	 * into event constructors.
	 */
	private boolean eventWithArguments = false;

	/**
	 * Set by the configure methods and passed to the size-file generator; onBeginSimplification
	 * does not reset it.
	 */
	private boolean isMulti = false;
	private boolean isEvaluation = false;
	/**
	 * True only when the active configuration carries RXFMonitorForTC; in onPostSimplification
	 * this branch wins over animation.
	 */
	private boolean isRXFTestConductor = false;
	private WST_XMLGenerator myXMLGenerator;
	private String codeGenPath;
	/**
	 * Built in the constructor on the same generator instance as myXMLGenerator, so both see the
	 * same collected data.
	 */
	public AnimatedStatechartController myStateChartController;

	TargetDebuggerSimplifier(IRPApplication rpyApplication, Reporter reporter){
		super (rpyApplication, reporter);
		// The generator type follows the project language: exactly "C++" gives the C++ generator,
		// any other value the base generator.
		if(rpyApplication.activeProject().getLanguage().equals("C++"))
			myXMLGenerator = new CPP_XML_Generator(rpyApplication, reporter);
		else
			myXMLGenerator = new WST_XMLGenerator(rpyApplication, reporter);
		
		myStateChartController = new AnimatedStatechartController(rpyApplication, myXMLGenerator);
	}

	@Override
	protected void onAbortSimplification()	{}

	@Override
	protected void onBeginSimplification() 
	{
		// Clears the per-run flags so a configuration without animation stereotypes does not
		// inherit animation from a previous run; isMulti, traceMode and eventWithArguments are not
		// cleared here.
		animated = false;
		isEvaluation = false;
		isRXFTestConductor = false;
		
		try
		{
			// The first match wins: multi-target on the component, then on the configuration, then
			// single-target on the component, then on the configuration. If none matches, animated
			// stays false.
			if ( Helper.hasStereotype( activeComponent, "RXFAnimationMultiTarget", reporter ) )
				this.configureRXFAnimationMultiTarget ( activeComponent );
			else if ( Helper.hasStereotype( activeConfiguration, "RXFAnimationMultiTarget", reporter  ) )
				this.configureRXFAnimationMultiTarget ( activeConfiguration );
			else if ( Helper.hasStereotype( activeComponent, "RXFAnimation", reporter ) )
				this.configureRXFAnimation ( activeComponent );
			else if ( Helper.hasStereotype( activeConfiguration, "RXFAnimation", reporter ) )
				this.configureRXFAnimation ( activeConfiguration );
			
			// getPath(1) is taken as the code generation folder; the paths are joined with a
			// backslash, so they follow Windows separators.
			File TCCoveragecodeGenPath = new File(activeConfiguration.getPath(1)+"\\TCCoverage.h");
			File TCModCoveragecodeGenPath = new File(activeConfiguration.getPath(1)+"\\TC_ModCov.h");
			File TestConductorcodeGenPath = new File(activeConfiguration.getPath(1)+"\\TestConductor.h");
			
			try
			{
				if (Helper.hasStereotype( activeConfiguration, "RXFMonitorForTC", reporter ))
				{
					isRXFTestConductor = true;
					
					// The source headers are looked up in a TestConductor folder beside the OMROOT
					// directory from the tool's ini file.
					String workspaceRoot = rpyApplication.getIniFileParameterValue("General", "OMROOT");
					File TCCoverage = new File(workspaceRoot + "\\..\\TestConductor\\TCCoverage.h");
					File TC_ModCov = new File(workspaceRoot + "\\..\\TestConductor\\TC_ModCov.h");
					File TestConductorH = new File(workspaceRoot + "\\..\\TestConductor\\TestConductor.h");

					if (TCCoverage.exists())
					{
						if (TCCoveragecodeGenPath.exists())
						{
							// Any difference in modification time, newer or older, causes the
							// generated copy to be replaced.
							if( TCCoveragecodeGenPath.lastModified() != TCCoverage.lastModified())
							{
								// Files.copy without REPLACE_EXISTING throws if the target exists,
								// so the old file is deleted first.
								TCCoveragecodeGenPath.delete();
								Files.copy(TCCoverage.toPath(), TCCoveragecodeGenPath.toPath());
							}
						}
						else
						{
							Files.copy(TCCoverage.toPath(), TCCoveragecodeGenPath.toPath());
						}
					}

					if (TC_ModCov.exists())
					{
						if (TCModCoveragecodeGenPath.exists())
						{
							if( TCModCoveragecodeGenPath.lastModified() != TC_ModCov.lastModified())
							{
								TCModCoveragecodeGenPath.delete();
								Files.copy(TC_ModCov.toPath(), TCModCoveragecodeGenPath.toPath());
							}
						}
						else
						{
							Files.copy(TC_ModCov.toPath(), TCModCoveragecodeGenPath.toPath());
						}
					}

					if (TestConductorH.exists())
					{
						if (TestConductorcodeGenPath.exists())
						{
							if( TestConductorcodeGenPath.lastModified() != TestConductorH.lastModified())
							{
								TestConductorcodeGenPath.delete();
								Files.copy(TestConductorH.toPath(), TestConductorcodeGenPath.toPath());
							}
						}
						else
						{
							Files.copy(TestConductorH.toPath(), TestConductorcodeGenPath.toPath());
						}
					}
				}
				else
				{
					// Without RXFMonitorForTC the three headers are removed, so copies from an
					// earlier run do not stay in the generation folder; deleteIfExists raises no
					// error when a file is already absent.
					reporter.report("Delete File " +TCCoveragecodeGenPath.getAbsolutePath());
					Files.deleteIfExists(TCCoveragecodeGenPath.toPath());

					reporter.report("Delete File " +TestConductorcodeGenPath.getAbsolutePath());
					Files.deleteIfExists(TestConductorcodeGenPath.toPath());

					reporter.report("Delete File " +TCModCoveragecodeGenPath.getAbsolutePath());
					Files.deleteIfExists(TCModCoveragecodeGenPath.toPath());
				}

				
								// RXF_Task.h holds an empty RXF::Task class; it is written only
								// for OORTX builds, and for any other RTOS it is removed only when
								// it still holds exactly this text.
								Path path = Paths.get(activeConfiguration.getPath(1)+"\\RXF_Task.h");
								String content = "\r\n" + 
												"#ifndef RXF_Task_H\r\n" + 
												"#define RXF_Task_H\r\n" + 
												"namespace RXF\r\n" + 
												"{\r\n" + 
												"class Task\r\n" + 
												"{\r\n" + 
												"	\r\n" + 
												"};\r\n" + 
												"}\r\n" + 
												"#endif\r\n";

								if ( activeConfiguration.getPropertyValue("RXF.DeployerFolders.RTOS").contains("OORTX") )
								{
									boolean updateFile = true;
									if(Files.exists( path ) )
									{
										// Both sides are trimmed before comparing, so the line
										// separator added on write does not cause a rewrite on the
										// next run.
										String oldConfig = new String ( Files.readAllBytes(path) ).trim();
										if( oldConfig.equals( content.trim() ) )
											updateFile = false;
									}
									if (updateFile)
									{
										Files.deleteIfExists(path);
										content = content + System.lineSeparator();
										// createDirectories makes the generation folder if it is
										// not there yet and does nothing when it already is.
										Files.createDirectories( path.getParent() );
										Files.write(path, content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING );
									}
								}
								else
								{
									// A file whose content differs from the stub is left
									// untouched, so only this code's own stub is removed.
									if(Files.exists( path ) )
									{
										String oldConfig = new String ( Files.readAllBytes(path) ).trim();
										if( oldConfig.equals( content.trim() ) )
										{
											Files.deleteIfExists(path);
										}
									}
								}
			}
			catch (IOException e)
			{
				reporter.reportException(e);
			}
			
			// Both generator calls are skipped unless one of the animation stereotypes was found
			// above.
			if ( animated )
			{
				myXMLGenerator.checkLoadXMLFile();
				//Get previous parsed type infos on types
				myXMLGenerator.checkTypesAvailable();
			}
				
			// Stored for onEndSimplification, which writes or deletes the size file in this
			// folder.
			this.codeGenPath = activeConfiguration.getPath(1);
			reporter.report("Environment flags:\n" + "Is RXF: " + isRxfFramework + " / is animated: " + animated 
					+ " / is evaluation: " + isEvaluation + ".");
			reporter.report("Code generation path: " + codeGenPath + ".");
		}
		catch( Exception e )
		{
			// Any other failure is reported with its stack trace; flags already set before the
			// failure keep their values.
			reporter.report( "Could not perform simplification:\n" + Helper.getExceptionTraceString( e ), true );
		}
	}

	private void configureRXFAnimation ( IRPModelElement configurationElement )
	{
		// The generator is switched to single-target before analyzeTags pushes the trace and
		// parameter flags into it.
		myXMLGenerator.setSingleTarget();
		animated = true;
		isMulti = false;
		analyzeTags(configurationElement);
	}

	/**
	 * Reads AnimationType and sendParameters from the given element and always hands the resulting
	 * flags to the generator, even when both tags are missing.
	 */
	private void analyzeTags(	IRPModelElement configurationElement )
	{
		IRPTag traceModeTag = configurationElement.getTag( "AnimationType" );
		if( traceModeTag != null )
		{
			reporter.report( "AnimationType: " + traceModeTag.getValue() );
			// Substring match ignoring case: "Trace" or "TRACE_ONLY" give trace mode, "Animation"
			// does not.
			if( traceModeTag.getValue().toLowerCase().contains( "trace" ) )
				traceMode = true;
			else
				traceMode = false;
		}
		else
			reporter.report( "Could not read RXFAnimationMultiTarget Tag AnimationType. "	+ "DefaultValue \"0\"", true );

			IRPTag eventArgumentTag = configurationElement.getTag( "sendParameters" );
			if( eventArgumentTag != null )
			{
				reporter.report( "sendParameters: " + eventArgumentTag.getValue() );
				// Exact match ignoring case: "TRUE" enables event arguments, while "yes" or "1"
				// disable them.
				if( eventArgumentTag.getValue().toLowerCase().equals( "true" ) )
					eventWithArguments = true;
				else
					eventWithArguments = false;
			}
			else
				reporter.report( "Could not read RXFAnimationMultiTarget Tag sendParameters. " + "DefaultValue \"0\"", true );
		this.myXMLGenerator.setVariables(this.traceMode, this.eventWithArguments);
	}

	/**
	 * Marks the run as animated and multi-target, then reads the target ID and name; analyzeTags
	 * runs before setMultiTarget, so the generator gets its flags before the target identity.
	 */
	private void configureRXFAnimationMultiTarget ( IRPModelElement configurationElement)
	{
		animated = true;
		isMulti = true;
		
		int targetID = 0;
		IRPTag targetIdTag = configurationElement.getTag( "UniqueTargetId" );
		if( targetIdTag != null )
		{
			reporter.report( "UniqueTargetId: " + targetIdTag.getValue() );
			
			try
			{
				// parseInt does not trim, so "12" gives 12 but "12 " or "" fall into the catch and
				// give 0.
				targetID = Integer.parseInt(targetIdTag.getValue());
			}
			catch (java.lang.NumberFormatException e)
			{
				targetID = 0;
				reporter.report("Tag UniqueTargetId must be an integer. " + "DefaultValue \"0\"", true);
			}
		}
		else
			reporter.report("Could not read RXFAnimationMultiTarget Tag UniqueTargetId. " + "DefaultValue \"0\"", true);

		// The name keeps "NoTargetName" when the tag is missing.
		String targetName = "NoTargetName";
		IRPTag targetNameTag = configurationElement.getTag( "TargetName" );
		if( targetNameTag != null )
		{
			reporter.report( "TargetName: " + targetNameTag.getValue() );
			targetName = targetNameTag.getValue();
		}
		else
			reporter.report( "Could not read RXFAnimationMultiTarget Tag TargetName. " + "DefaultValue \"0\"", true );
		
		analyzeTags(configurationElement);			
		myXMLGenerator.setMultiTarget(targetID, targetName);
	}

	@Override
	protected void onEndSimplification() 
	{
		// Created before the branches so that each branch uses one instance built from the
		// generator's type list and the current isEvaluation and isMulti flags.
		SendTypeSizeFileGenerator sendTypeSizeFileGenerator = createSendTypeSizeFileGenerator();

		// Only the build type "executable" gets a size file; a library build in an animated run
		// gets neither a new nor a deleted size file.
		boolean isExecutable = activeComponent.getBuildType().equals("executable");

		try
		{
			// Animated RXF runs check for a full regeneration, write the size file for executables
			// and then the XML file; RXF evaluation runs only write the size file; other RXF runs
			// delete it; non-RXF runs do nothing.
			if( animated && isRxfFramework )
			{	
				checkForFullRegenerate();
				if ( isExecutable )
				{
					sendTypeSizeFileGenerator.createSizeFile(codeGenPath);
				}
				myXMLGenerator.generateXMLFile();
			}
			else if( isRxfFramework && isEvaluation )
			{		
				if ( isExecutable )
				{
					sendTypeSizeFileGenerator.createSizeFile(codeGenPath);
				}
			}
			else if( isRxfFramework && !isEvaluation )
			{		
				sendTypeSizeFileGenerator.deleteSizeFile(codeGenPath);
			}
		}
		catch( Exception e )
		{
			reporter.report( "Could not perform simplification:\n" + Helper.getExceptionTraceString( e ), true );
		}

	}

	/**
	 * Picks the C++ or C size-file writer from the active component's language, whereas the
	 * constructor picked the XML generator from the project's language.
	 */
	private SendTypeSizeFileGenerator createSendTypeSizeFileGenerator() 
	{
		List<TypeData> typeDataList = myXMLGenerator.getTypeDataList();
		SendTypeSizeFileGenerator result;
		if ( activeComponent.getLanguage().equals("C++"))
		{
			result = new SendTypeSizeFileGeneratorCPP(typeDataList, isEvaluation, isMulti, reporter);
		}
		else 
		{
			result = new SendTypeSizeFileGeneratorC(typeDataList, isEvaluation, isMulti, reporter);
		}
		return result;
	}

	/**
	 * Treats an empty simplified-model package, or one holding a CGExternal class whose name does
	 * not start with "WST_", as a sign of partial code generation and prints the regenerate banner
	 * once; failures are reported, not thrown.
	 */
	private void checkForFullRegenerate()
	{
		try
		{
			IRPPackage simplificationPkg = rpyApplication.activeProject().getCgSimplifiedModelPackage();
			@SuppressWarnings("unchecked")
			List<IRPClass> simplifiedModuleList = simplificationPkg.getClasses().toList();

			if (simplifiedModuleList.size() != 0)
			{
				for (IRPClass cgModule : simplifiedModuleList)
				{
					if ( Helper.hasStereotype(cgModule, "CGExternal", reporter) 
							&& !cgModule.getName().startsWith("WST_") )
					{
						reporter.report("The simplification package contains CGExternal module: " + cgModule.getFullPathName());
						reportRegenerateRequired();
						// Returning after the first hit keeps the banner from being printed once
						// per external module.
						return;
					}
				}
			}
			else
			{
				reporter.report("The simplification package contains no modules.");
				reportRegenerateRequired();
				return;
			}
		}
		catch( Exception e )
		{
			reporter.report( "Could not check is complete code regentation (required by the Target Debugger) is performed.\n"
					+ Helper.getExceptionTraceString( e ), true );
		}
	}
	
	private void reportRegenerateRequired()
	{
		reporter.report 				( "\n"
						+ "================================================================================\n"
						+ " ATTENTION: It seems Rhapsody only generated a subset of the files in scope.    \n"
						+ "            The Embedded UML Target Debugger requires a complete code           \n"
						+ "            regeneration in order to work correctly with unique class IDs.      \n"
						+ "            ==> Please regenerate code for the active configuration.            \n"
						+ "================================================================================\n", true );
	}

	@Override
	protected void onPostSimplification(IRPModelElement userElement, IRPModelElement mainSimplifiedElement,	String simplificationRequested)
	{

		try
		{
			// Nothing is done outside the RXF framework or when simplification produced no
			// element.
			if ( !(isRxfFramework && mainSimplifiedElement != null) )
			{
				return;
			}
			else if (isRXFTestConductor)
			{
				if ( (userElement instanceof IRPClass 
									|| userElement instanceof IRPActor )
						&& mainSimplifiedElement instanceof IRPClass )
				{
					addWSTMonitorIncludeForTestArtefacts(mainSimplifiedElement, userElement);
					
					if ( Helper.hasStereotype(userElement, "TestContext", reporter) )
					{
						handleTestContext( (IRPClass) mainSimplifiedElement );
						// The include names the user element plus "_Scheduler", matching the
						// scheduler type that handleTestContext writes into the test context.
						SimplifierHelper.addIncludeDependency((IRPClassifier) userElement, (IRPClass) mainSimplifiedElement, userElement.getName() + "_Scheduler", "implementation", reporter);
					}
				}
			}
			else if ( animated )
			{
				boolean isPort = false;
		
				reporter.report(	"\nOnPostSimplification in ClassSimplifier (TD) for UserElement: "
									+ userElement.getName()
									+ " -> Type:"
									+ userElement.getMetaClass() + "\n"
									+ "UserElement Owner: "
									+ userElement.getOwner().getName()
									+ " -> Type: "
									+ userElement.getOwner().getMetaClass() + "\n"
									+ "Simplified: "
									+ mainSimplifiedElement.getName()
									+ " -> Type: "
									+ mainSimplifiedElement.getMetaClass()
									+ "\n" + "Simplified Owner: "
									+ mainSimplifiedElement.getOwner().getName()
									+ " -> Type: "
									+ mainSimplifiedElement.getOwner().getMetaClass() );

				// A class counts as a port when its simplified name is InBound_C or OutBound_C,
				// its first nested class has one of those names, or it generalizes
				// OMDefaultMulticastReactivePort; ports get none of the instrumentation below.
				if( userElement instanceof IRPClass && 
					mainSimplifiedElement instanceof IRPClass )
				{
					IRPClass simpleClass = (IRPClass) mainSimplifiedElement;

					if( mainSimplifiedElement.getName().equals( "InBound_C" )
							|| mainSimplifiedElement.getName().equals( "OutBound_C" ) )
					{
						isPort = true;
					}

					@SuppressWarnings("unchecked")
					List<IRPClass> nestedClassList = mainSimplifiedElement.getNestedElementsByMetaClass("Class", 0).toList();
					if( nestedClassList.size() > 0 )
					{
						reporter.report(	"\nNestedClass: "
											+ nestedClassList.get( 0 ).getName() + "\n" );

						// Only the first nested class is checked; later nested classes never mark
						// the class as a port.
						if( nestedClassList.get( 0 ).getName()
								.equals( "InBound_C" )
								|| nestedClassList.get( 0 ).getName()
								.equals( "OutBound_C" ) )
						{
							isPort = true;
						}
					}

					if( simpleClass.getGeneralizations().getCount() > 0 )
					{
						if ( simpleClass.findGeneralization("OMDefaultMulticastReactivePort") != null ) 
						{
							isPort = true;
						}
					}
				}

				if( animated && !isPort )
				{
					// For a package, global composition objects are collected and marked as
					// filtered inside the package's initRelations operation.
					if( userElement instanceof IRPPackage )
					{
						IRPPackage myPackage = (IRPPackage) userElement;
						@SuppressWarnings("unchecked")
						List<IRPRelation> myRelations = myPackage.getGlobalObjects().toList();
						LinkedList<String> compositionList = new LinkedList<String>();
						for( IRPRelation myRelation : myRelations )
						{
							// The relation is filtered only when its type starts with "Comp", the
							// part's class has at least one behavioral diagram, and the property
							// is exactly "False" (case-sensitive).
							if( myRelation.getRelationType().startsWith( "Comp" )
								&& myRelation.getOtherClass().getBehavioralDiagrams().getCount() > 0
								&& myRelation.getPropertyValue( "CG.Relation.WSTSendEventToTargetDebugger" ).equals("False") )
							{
								reporter.report( "Filtered Object: " + myRelation.getName() );
								compositionList.add( myRelation.getName() );
							}
						}

						// find InitRelation
						IRPClass simplifiedPackage = (IRPClass) mainSimplifiedElement;
						@SuppressWarnings("unchecked")
						List<IRPOperation> operations = simplifiedPackage.getOperations().toList();
						for( IRPOperation op : operations )
						{
							reporter.report( "opName: " + op.getName() );
							if( op.getName().endsWith( "_initRelations" ) )
							{
								// add to function like for:
								// Inport1C.setObjectFilterd( true );
								String additionalFilterText = "";
								for( String objectName : compositionList )
								{
									// For objects "a" and "b" the prefix becomes
									// "a.setObjectFilterd( true );\nb.setObjectFilterd( true
									// );\n", placed before the existing body.
									additionalFilterText += objectName + ".setObjectFilterd( true );\n";
								}

								String body = op.getBody();
								body = additionalFilterText + body;

								op.setBody( body );
								// Only the first operation ending in "_initRelations" receives the
								// prefix.
								break;
							}
						}
					}

					if( userElement instanceof IRPClass && 
						mainSimplifiedElement instanceof IRPClass )
					{
						
						// add to initRelation
						IRPClass simpleClass = (IRPClass) mainSimplifiedElement;
						LinkedList<String> compositionList = new LinkedList<String>();
						@SuppressWarnings("unchecked")
						List<IRPRelation> relations = ((IRPClass) userElement).getRelations().toList();
						for( IRPRelation myRelation : relations )
						{
							if( myRelation.getRelationType().startsWith( "Comp" )
								&& myRelation.getOtherClass().getBehavioralDiagrams().getCount() > 0
								&& myRelation.getPropertyValue( "CG.Relation.WSTSendEventToTargetDebugger" ).equals("False") )
							{
								compositionList.add( myRelation.getName() );
							}
						}
						
						// The implementation file of the simplified class includes RXF_Monitor,
						// which the inserted monitor calls need.
						SimplifierHelper.addIncludeDependency((IRPClass) userElement, simpleClass, "RXF_Monitor", "implementation", reporter);
						@SuppressWarnings("unchecked")
						List<IRPOperation> operations = simpleClass.getOperations().toList();
						
						
						// Stays 0 for classes without a statechart, so no getActiveState operation
						// is added to them.
						int parallelStateCount = 0;
						if(((IRPClass) userElement).getStatechart() != null)
						{
							parallelStateCount = setActiveStateCountandAddgetActiveStateOperation((IRPClass) mainSimplifiedElement, (IRPClass) userElement);
						}
						// The class must be registered before the loop, since the returned classId
						// is written into the constructor's sendInit call.
						int classId = myXMLGenerator.addClass(simpleClass, ((IRPClass) userElement),parallelStateCount);
						
						for( IRPOperation op : operations )
						{
							// For a user class "Motor" the constructor is matched as "Motor" or
							// "Motor_C", and the destructor as "~Motor" or "~Motor_C".
							if(op.getName().equals(userElement.getName())
								|| op.getName().equals(userElement.getName() + "_C"))
							{

								simplifyConstructor(	classId,
													userElement,
													mainSimplifiedElement,
													op );

							}
							else if(op.getName().equals( "~"+userElement.getName() )
										|| op.getName().equals( "~"+userElement.getName()+"_C" ))
							{

								simplifyDestructor( userElement, op, simpleClass );

							}
							else if( op.getName().equals( "initRelations" ) )
							{
								// add to function like for:
								// Inport1C.setObjectFilterd( true );
								String additionalFilterText = "";
								for( String objectName : compositionList )
								{
									reporter.report( "Filtered Object: " + objectName );
									additionalFilterText += objectName + ".setObjectFilterd( true );\n";
								}

								String body = op.getBody();
								body = additionalFilterText + body;

								op.setBody( body );
							}
							
						}
					}
					else if( userElement instanceof IRPOperation && 
							 mainSimplifiedElement instanceof IRPOperation )
					{
						IRPOperation simpleOperation = (IRPOperation) mainSimplifiedElement;
						// Only operations with the AnimatedOp stereotype get an operation-call
						// report.
						if (Helper.hasStereotype(userElement, "AnimatedOp", reporter))
						{
							simplifyAnimatedOperation(simpleOperation);
						}

					}
					else if( userElement instanceof IRPOperation && 
							 mainSimplifiedElement instanceof IRPClass )
					{
						// An operation that was simplified into a class is taken as a triggered
						// operation and registered as an event.
						simplifyTriggeredOperation( (IRPClass) mainSimplifiedElement );
					}
					else if( userElement instanceof IRPEvent )
					{
						simplifyEvent( userElement, mainSimplifiedElement );

					}
				}
			}
		}
		catch( Exception e )
		{
			reporter.report( "Could not perform simplification:\n" + Helper.getExceptionTraceString( e ), true );
		}

		
		reporter.report("End of onPostSimplification call in ClassSimplifier.");
	}

	/**
	 * Walks up the owners to the nearest package and, when that package has the TestPackage
	 * stereotype, adds an RXF_Monitor include to the simplified class.
	 */
	private void addWSTMonitorIncludeForTestArtefacts(IRPModelElement mainSimplifiedElement, IRPModelElement userElement) {
		{
			IRPModelElement owner = userElement.getOwner();
			
			while (!(owner instanceof IRPPackage)) 
			{
				owner = owner.getOwner();
			}

			if (Helper.hasStereotype(owner, "TestPackage", reporter)) 
			{
				SimplifierHelper.addIncludeDependency((IRPClassifier) userElement, (IRPClass) mainSimplifiedElement, "RXF_Monitor", "implementation", "Quotes", "1", reporter);
			}
		}
	}
	

	/**
	 * Puts a sendOpCall at the start of the operation body by editing the OperationImp template;
	 * with opID 3 the text is "RXF::Monitor::getMonitor().sendOpCall( this, this, 3, NULL,
	 * NULL);\n".
	 */
	private void simplifyAnimatedOperation(IRPOperation simpleOperation) 
	{
		//keeps track of number of Operations and provides access to richt ID
		int opID = myXMLGenerator.addOperation( simpleOperation );
	
		String monitorOpCall = "RXF::Monitor::getMonitor().sendOpCall( this, this, " + opID + ", NULL, NULL);\n";
		String operationImp = simpleOperation.getPropertyValue( "CPP_CG.WriterTemplates.OperationImp" );
		// String.replace swaps every occurrence of the marker, and leaves the template unchanged
		// when the marker is absent; the template is written back in either case.
		operationImp = operationImp.replace( "[[$indentation$annotation_open", monitorOpCall + "[[$indentation$annotation_open");
		simpleOperation.setPropertyValue( "CPP_CG.WriterTemplates.OperationImp", operationImp );
	}

	/**
	 * Finds the CGTraceback dependency of the simplified class that points to an operation marked
	 * as trigger, and registers only the first such operation as an event.
	 */
	private void simplifyTriggeredOperation(IRPClass mainSimplifiedElement ) 
	{
		@SuppressWarnings("unchecked")
		List<IRPDependency> dList = mainSimplifiedElement.getDependencies().toList();
		for( IRPDependency dp : dList )
		{
			if( Helper.hasStereotype( dp, "CGTraceback", reporter ) )
			{
				if( dp.getDependsOn() instanceof IRPOperation )
				{
					IRPOperation triggeredOp = (IRPOperation) dp.getDependsOn();
					if( triggeredOp.getIsTrigger() == 1 )
					{
						myXMLGenerator.addEvent( mainSimplifiedElement, triggeredOp );
						break;
					}
				}
			}
		}

	}

	/**
	 * Builds the sendInit call (and the optional filter and send-int lines) and splices it into
	 * the ConstructorImp template before the synthesized-suffix marker.
	 */
	private void simplifyConstructor(int classId, IRPModelElement userElement, IRPModelElement mainSimplifiedElement, IRPOperation op ) 
	{
		reporter.report( "Simplifying Constructor " + op.getName() + "." );

		// "NULL" is kept for template classes and when no attribute qualifies.
		String firstElement = "NULL";
		boolean isPort = false;
		IRPClass userClass = (IRPClass)userElement;

		// add to constructor:
		@SuppressWarnings("unchecked")
		List<IRPAttribute> attributes = ((IRPClass) mainSimplifiedElement).getAttributes().toList();
		
		// Template classes skip the attribute search, so their sendInit always passes NULL as the
		// first element.
		if(userClass.isATemplate() == 0)
		{
			for( IRPAttribute at : attributes )
			{
				// Takes the first attribute that is non-static or whose declaration text contains
				// "static "; const attributes get a const_cast around the address so the pointer
				// type is still void*.
				if (at.getIsStatic() == 0 || at.getDeclaration().contains ("static "))
				{
					if (!(at.getDeclaration().contains ("const ") || at.getIsConstant() == 1))
					{
						firstElement = "reinterpret_cast<void*>( &this->"+ at.getName() + " )";
						break;
					}
					else
					{
						firstElement = "const_cast<void*>( reinterpret_cast<const void*>( &this->" + at.getName()+ " ) )";
						break;
					}
				}		
			}
		}

		// Any attribute named InBound marks the class as a port, which selects the non-reactive
		// sendInit form below.
		for( IRPAttribute at : attributes )
		{
			if( at.getName().equals( "InBound" ) )
			{
				isPort = true;
				break;
			}
		}

		String WSTMonitor_addToSendIntListText = "";
		if ( Helper.hasStereotype(userElement, "SendIntValues", reporter))
			WSTMonitor_addToSendIntListText = "\nWST_MON_REGISTER_SEND_INT_OBJECT();\n";

		String WSTMonitor_sendInitText = "";
		
		// Reactive objects pass this as RXF::Reactive*; with classId 5 and a non-const attribute
		// "speed" the text is "RXF::Monitor::getMonitor().sendInit(
		// static_cast<RXF::Reactive*>(this), 5, reinterpret_cast<void*>( &this->speed ) );".
		if( !isPort && ( (IRPClass) userElement ).getStatechart() != null )
		{
			
			if (userElement.getPropertyValue( "CG.Class.WSTSendInitToTargetDebugger" ).equals("True"))
			{
				WSTMonitor_sendInitText = "\nRXF::Monitor::getMonitor().sendInit( static_cast<RXF::Reactive*>(this), " + classId
						+ ", " + firstElement + " );\n";
			}
			
			if (userElement.getPropertyValue( "CG.Class.WSTSendEventToTargetDebugger" ).equals("False"))
			{
				// The filter call is placed before any sendInit; if sendInit is off, the filter
				// line is the only text added.
				WSTMonitor_sendInitText = "\nsetObjectFilterd( true );" + WSTMonitor_sendInitText;
			}
		}
		else
		{
			if (userElement.getPropertyValue( "CG.Class.WSTSendInitToTargetDebugger" ).equals("True"))
			{
				WSTMonitor_sendInitText = "\nRXF::Monitor::getMonitor().sendInit( reinterpret_cast<void*>(this), " + classId
						+ ", reinterpret_cast<void*>(" + firstElement + ") );\n";				
			}
		}

		String constructorImp = op.getPropertyValue( "CPP_CG.WriterTemplates.ConstructorImp" );
		// The order is sendInit text, send-int registration, then the marker itself, so the marker
		// stays for later template expansion.
		constructorImp = constructorImp.replace( "[[$indentation$synthesized_suffix",
				WSTMonitor_sendInitText +
				WSTMonitor_addToSendIntListText +
				"\n[[$indentation$synthesized_suffix" );
		op.setPropertyValue( "CPP_CG.WriterTemplates.ConstructorImp", constructorImp );

	}

	/**
	 * Makes the destructor virtual for classes with a statechart or whose simplified class
	 * generalizes "Reactive", then optionally inserts sendDestroy into its OperationImp template.
	 */
	private void simplifyDestructor(IRPModelElement userElement, IRPOperation op, IRPClass simpleClass ) 
	{
		reporter.report( "Simplifying Destuctor " + op.getName() + "." );
		
		if( ( (IRPClass) userElement ).getStatechart() == null )
		{
			@SuppressWarnings("unchecked")
			List<IRPGeneralization> baseClasses = simpleClass.getGeneralizations().toList();
			for( IRPGeneralization bc : baseClasses )
			{
				if( bc.getName().equals( "Reactive" ) )
				{
					op.setIsVirtual( 1 );
					break;
				}
			}
		}
		else
		{
			op.setIsVirtual( 1 );
		}

		if (userElement.getPropertyValue( "CG.Class.WSTSendDestroyToTargetDebugger" ).equals("True"))
		{
			
		
			String WSTMonitor_sendDestroyText = "\nRXF::Monitor::getMonitor().sendDestroy( reinterpret_cast<void*>(this) );\n";

			// Destructors are edited through the OperationImp template, whereas constructors use
			// ConstructorImp.
			String destructorImp = op.getPropertyValue( "CPP_CG.WriterTemplates.OperationImp" );
			destructorImp = destructorImp.replace( "[[$indentation$synthesized_suffix",
					WSTMonitor_sendDestroyText +
					"\n[[$indentation$synthesized_suffix" );
			op.setPropertyValue( "CPP_CG.WriterTemplates.OperationImp", destructorImp );
		}
	}

	

	/**
	 * Registers the event with the generator and appends a setSize call to the end of the body of
	 * the first operation named like the simplified event class.
	 */
	private void simplifyEvent(IRPModelElement userElement, IRPModelElement mainSimplifiedElement) 
	{
		IRPClass mySimpleClass = (IRPClass) mainSimplifiedElement;
		myXMLGenerator.addEvent( mySimpleClass, userElement );

		// add the setSize line to the constructor:
		@SuppressWarnings("unchecked")
		List<IRPOperation> operations = mySimpleClass.getOperations().toList();
		reporter.report( "Simplifying Event " + userElement.getName() + " (OperationCount: " + operations.size() + ")." );
		for( IRPOperation operation : operations )
		{
			if( operation.getName().equals( mySimpleClass.getName() ) )
			{
				// add to constructor:
				String opBody = operation.getBody();
				String additionalSetSizeLine;
				if (eventWithArguments)
				{
					// The size is the event's sizeof minus sizeof(RXF::Event), so only the bytes
					// beyond the base event are counted.
					additionalSetSizeLine = "\nthis->setSize( sizeof( " + EventHandler.getEventName( userElement.getName() ) + " ) - sizeof( RXF::Event ) );";
				}
				else
				{
					additionalSetSizeLine = "\nthis->setSize( 0U );";
				}
				operation.setBody( opBody + additionalSetSizeLine );
				break;
			}
		}

	}

	/**
	 * Adds a public virtual getActiveState(dataPtr, nr) to the simplified class and returns how
	 * many of this class's own attributes end in "_active".
	 */
	private int setActiveStateCountandAddgetActiveStateOperation(IRPClass simpleClass, IRPClass userClass
			) throws Exception 
	{
			@SuppressWarnings("unchecked")
			List<IRPAttribute> attributes = simpleClass.getAttributes().toList();
			String activeStates = "";

			IRPOperation myNewOp = simpleClass.addOperation("getActiveState");
			myNewOp.setVisibility("public");
			myNewOp.setIsVirtual(1);

			IRPArgument newOpArg = myNewOp.addArgument("dataPtr");
			newOpArg.setDeclaration("RXF::Monitor::WSTMonitorStateType*");
			newOpArg = myNewOp.addArgument("nr");
			newOpArg.setDeclaration("uint8_t");
			
			int nr = 0;
			
			for( IRPAttribute at : attributes )
			{
				
				// With attributes "root_active" and "sub_active" the body gets two
				// store-and-increment lines and the method returns 2.
				if( at.getName().endsWith( "_active" ) )
				{
					activeStates += "dataPtr[ nr ] = static_cast<RXF::Monitor::WSTMonitorStateType>("+at.getName() +");\nnr++;\n";
					nr++;
				}
				
			}
			
			// let base classes with a statechart report their active states too
			String reactiveBaseClasses = "";
			@SuppressWarnings("unchecked")
			List<IRPGeneralization> generalizations = userClass.getGeneralizations().toList();
			for( IRPGeneralization g : generalizations )
			{
				// Base classes are taken from the user class, and only those with a statechart get
				// a call; their states are not included in the returned count.
				if(g.getBaseClass().getStatechart() != null)
				{
					reactiveBaseClasses += "\n"+g.getBaseClass().getName() + "::getActiveState(dataPtr, nr);";
				}
			}
			myNewOp.setBody(activeStates+reactiveBaseClasses);
			
		// This Java counter is separate from the generated C++ parameter of the same name and
		// equals the number of "_active" attributes found above.
		return nr;
	}
	
	/**
	 * Retypes the test context's scheduler attribute, getter return type and setter argument to
	 * the context's own scheduler type; for a context "MyTC" each becomes "MyTC_Scheduler*".
	 */
	private void handleTestContext(IRPClass simpleTestContext) {
		
		@SuppressWarnings("unchecked")
		List<IRPAttribute> attributes = simpleTestContext.getAttributes().toList();
		
		for (IRPAttribute at : attributes) {
			if (at.getName().equals("current_scheduler")) {
				reporter.report("replace OMReactive with RXF::Reactive in Attribute TestContext::current_sheduler");
				at.setDeclaration(simpleTestContext.getName() + "_Scheduler*");
			}
		}
		
		@SuppressWarnings("unchecked")
		List<IRPOperation> operations = simpleTestContext.getOperations().toList();
		
		for (IRPOperation op : operations) {
			if (op.getName().equals("getCurrent_scheduler")) {
				reporter.report("replace return type OMReactive with RXF::Reactive in Operation TestContext::getCurrent_sheduler");
				op.setReturnTypeDeclaration(simpleTestContext.getName() + "_Scheduler*");
			}

			if (op.getName().equals("setCurrent_scheduler")) {
				@SuppressWarnings("unchecked")
				List<IRPArgument> arguments = op.getArguments().toList();

				for (IRPArgument arg : arguments) {
					if (arg.getName().equals("p_current_scheduler")) {
						reporter.report("replace type OMReactive with RXF::Reactive in Operation TestContext::setCurrent_sheduler");
						arg.setDeclaration(simpleTestContext.getName() + "_Scheduler*");
						// Only the first argument named p_current_scheduler is retyped.
						break;
					}
				}
			}
		}
	}

}
