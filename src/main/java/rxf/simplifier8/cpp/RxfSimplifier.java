/*
 * Post-processes each element the code generator simplifies, handing C++ classes, events and
 * packages to a fixed set of per-concern handlers. The constructor builds every handler except the
 * event handler, which onBeginSimplification creates from configuration properties, so a run must
 * begin before any event is post-processed. onPostSimplification routes work by the requested
 * simplification kind. Once per run it also generates the main file, guarded by mainFileHandled,
 * which both begin and end reset. onSimplify only reports ports whose simplified owner is a
 * package.
 */
package rxf.simplifier8.cpp;

import com.telelogic.rhapsody.core.IRPActor;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPEvent;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.IRPPort;

import rxf.helper8.Reporter;
import rxf.simplifier8.cpp.handlers.ActiveHandler;
import rxf.simplifier8.cpp.handlers.ClassHandler;
import rxf.simplifier8.cpp.handlers.EventHandler;
import rxf.simplifier8.cpp.handlers.FlowPortHandler;
import rxf.simplifier8.cpp.handlers.MainFileHandler;
import rxf.simplifier8.cpp.handlers.PackageHandler;
import rxf.simplifier8.cpp.handlers.PortHandler;
import rxf.simplifier8.cpp.handlers.ReactiveBuilderHandler;
import rxf.simplifier8.cpp.handlers.ReactiveHandler;
import rxf.simplifier8.cpp.handlers.ReactiveInterfaceHandler;
import rxf.simplifier8.cpp.handlers.StaticInheritanceHandler;
import rxf.simplifier8.cpp.handlers.TestConductorHandler;
import rxf.simplifier8.shared.AbstractSimplifier;
import rxf.simplifier8.shared.SimplifierHelper;

public class RxfSimplifier extends AbstractSimplifier {
  public static final String SVN_ID = "$Id: RxfSimplifier.java 73558 2021-11-30 15:55:15Z devuser1 $";

  private StaticInheritanceHandler staticInheritanceHandler;

  private ReactiveHandler reactiveHandler;

  private ReactiveInterfaceHandler reactiveInterfaceHandler;

  private ReactiveBuilderHandler reactiveBuilderHandler;

  private PackageHandler packageHandler;

  private EventHandler eventHandler;

  private PortHandler portHandler;

  private ActiveHandler activeHandler;

  private MainFileHandler mainFileHandler;
  /**
   * Stays false until handleMainFile returns true. Every later post-simplification call retries
   * until then, including calls where no simplified model package can be resolved.
   */
  private boolean mainFileHandled = false;

  private TestConductorHandler testConductorHandler;

  private ClassHandler classHandler;

  private FlowPortHandler flowPortHandler;


  public RxfSimplifier(IRPApplication rpyApplication, Reporter reporter) {
    super(rpyApplication, reporter);
    this.staticInheritanceHandler = new StaticInheritanceHandler(reporter);
    this.reactiveHandler = new ReactiveHandler(reporter);
    this.reactiveInterfaceHandler = new ReactiveInterfaceHandler(reporter);
    this.reactiveBuilderHandler = new ReactiveBuilderHandler(reporter);
    this.packageHandler = new PackageHandler(reporter);
    this.portHandler = new PortHandler(reporter);
    this.activeHandler = new ActiveHandler(reporter);
    this.mainFileHandler = new MainFileHandler(reporter);
    this.testConductorHandler = new TestConductorHandler(reporter);

    this.classHandler = new ClassHandler(reporter);

    this.flowPortHandler = new FlowPortHandler(reporter);

  }

  @Override
  protected boolean doesApplyFor(IRPModelElement userElement) {
    // instanceof is false only for null here, so every non-null element is accepted and the
    // handlers below decide what applies.
    return (userElement instanceof IRPModelElement);
  }

  @Override
  protected void onBeginSimplification() {
    this.mainFileHandled = false;

    boolean receptionsAsOperations = true;
    String receptionPrefix = "evReception_";
    // If the first lookup throws, both defaults are kept. If only the second throws, the parsed
    // flag is kept with the default prefix. The flag is true only for the exact text True.
    try {
      receptionsAsOperations = this.activeConfiguration.getPropertyValue("RXF.Configuration.ReceptionsAsOperations")
          .equals("True");
      receptionPrefix = this.activeConfiguration.getPropertyValue("RXF.Configuration.ReceptionPrefix");
    } catch (Exception e) {
      // keep the defaults if the properties are not available
    }
    // eventHandler stays null until this runs. It is rebuilt at each begin so that it carries the
    // configuration values of the current run.
    this.eventHandler = new EventHandler(reporter, receptionsAsOperations, receptionPrefix);
  }

  @Override
  protected void onPostSimplification(IRPModelElement userElement, IRPModelElement simplifiedElement,
      String simplificationRequested) {

    // The package is resolved from whichever simplified element arrives first, so the main file is
    // usually produced during the first post-simplification of a run.
    if (!mainFileHandled) {
      IRPPackage simplifiedModelPackage = SimplifierHelper.resolveCGSimplifiedModelPackage(simplifiedElement);
      if (simplifiedModelPackage != null) {
        this.mainFileHandled = mainFileHandler.handleMainFile(simplifiedModelPackage, this.isAnimated,
            this.isTestConductor);
      }
    }

    // Events and triggered operations both use Event::Simplify. Any other element type under this
    // kind is skipped silently.
    if (simplificationRequested.equals("Event::Simplify")) {
      if (userElement instanceof IRPEvent && simplifiedElement instanceof IRPClass) {
        reporter.reportElementWithMetaClass("postSimplify Event: ", userElement);
        eventHandler.handleEvent((IRPEvent) userElement, (IRPClass) simplifiedElement, frameworkNames, isAnimated);
      } else if (userElement instanceof IRPOperation && simplifiedElement instanceof IRPClass) {
        reporter.reportElementWithMetaClass("postSimplify Triggered Operation: ", userElement);
        eventHandler.handleTriggeredOperation((IRPOperation) userElement, (IRPClass) simplifiedElement, frameworkNames);
      }
    } else if (simplificationRequested.equals("Class::Simplify")) {
      // Actors are treated like classes. Both are cast to IRPClassifier, which is the type the
      // handlers take.
      if ((userElement instanceof IRPClass || userElement instanceof IRPActor)
          && simplifiedElement instanceof IRPClass) {
        reporter.reportElementWithMetaClass("postSimplify Class: ", userElement);
        IRPClassifier userClass = (IRPClassifier) userElement;
        IRPClass simplifiedClass = (IRPClass) simplifiedElement;
        
        
        // Every handler checks its own conditions, so each one is called for every class. The
        // order fixes how edits to the same simplified class stack up.
        this.classHandler.handleClass(userClass, simplifiedClass);
        
        
        this.flowPortHandler.handleFlowPorts(userClass, simplifiedClass);

        this.staticInheritanceHandler.handleStaticInheritance(userClass, simplifiedClass);
        
        // A true result means the class was handled as a reactive interface. In that case the
        // plain reactive class and builder handling are both skipped.
        if (!this.reactiveInterfaceHandler.handleReactiveInterface(userClass, simplifiedClass,
            rpyApplication.activeProject(), frameworkNames, isAnimated)) {
          this.reactiveHandler.handleReactiveClass(userClass, simplifiedClass, frameworkNames, isAnimated);
          this.reactiveBuilderHandler.handleReactiveBuilder(userClass, simplifiedClass, frameworkNames);
        }

        this.activeHandler.handleActiveClass(userClass, simplifiedClass, rpyApplication.activeProject(),
            frameworkNames);
        
        this.portHandler.handlePortClass(userClass, simplifiedClass, isAnimated);

        // Test-context handling runs only when the inherited isTestConductor flag is set.
        if (this.isTestConductor) {
          this.testConductorHandler.handleTestContext(simplifiedClass, userClass);
        }

      } else {
        // An event reaching Class::Simplify is only reported, because its real work happens under
        // Event::Simplify.
        if (userElement instanceof IRPEvent) {
          reporter.report("nothing to do here, Events are processed in Event::Simplify");
        }
      }
    } else {
      // Any kind other than the two above is handled only for a package simplified into a class.
      // Everything else is reported as unsupported.
      if (userElement instanceof IRPPackage && simplifiedElement instanceof IRPClass) {
        reporter.reportElementWithMetaClass("postSimplify Package: ", userElement);
        packageHandler.handlePackage((IRPPackage) userElement, (IRPClass) simplifiedElement);
      } else {
        reporter.reportElementWithMetaClass("No Simplifier Implemented for: ", userElement);
      }
    }
    // Reached once per post-simplification call, whichever branch ran, so the progress bar
    // advances per element.
    this.rpyApplication.getCodeGenSimplifiersRegistry().advanceCodeGenProgressBar();
  }

  @Override
  protected void onSimplify(IRPModelElement userElement, IRPModelElement simplifiedElementOwner,
      String simplificationRequested) throws Exception {
    // No simplified element is created here. Port simplification is only logged.
    if (userElement instanceof IRPPort && simplifiedElementOwner instanceof IRPPackage) {
      reporter.reportElementWithMetaClass("simplify Port: ", userElement);
      reporter.reportElementWithMetaClass("simplified Element Owner: ", simplifiedElementOwner);
    }
  }


  @Override
  protected void onEndSimplification() {
    // Reset again at the end so that a run that never began cleanly cannot inherit a stale true
    // value.
    this.mainFileHandled = false;
  }


}
