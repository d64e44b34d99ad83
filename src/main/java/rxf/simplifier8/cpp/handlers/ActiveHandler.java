/*
 * Adapts the simplified class of an active user class to the RXF. Constructor initializers get the
 * RXF active initializer, with thread, queue, stack and priority placeholders filled in.
 * Destructors and execute are made virtual, execute is made to return void, and a queue memory
 * attribute with its accessor is added when an initializer calls getQueueMemory. Property values
 * come from CG.Class first and fall back to CPP_CG.Framework.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPAttribute;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPProject;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.shared.FrameworkNames;

public class ActiveHandler {
  public static final String SVN_ID = "$Id: ActiveHandler.java 73652 2021-12-07 13:09:00Z devuser1 $";


  private Reporter reporter;

  public ActiveHandler(Reporter reporter) {
    this.reporter = reporter;
  }

  public void handleActiveClass(IRPClassifier userClass, IRPClass simplifiedClass, IRPProject activeProject,
      FrameworkNames names) {
    // Only an exact value of active triggers any change. Classes with any other concurrency are
    // left untouched.
    if (userClass.getPropertyValue("CG.Class.Concurrency").equals("active")) {
      // Each matching constructor overwrites this flag, so the last constructor in the operations
      // list decides whether queue memory is added.
      boolean needsQueueMemory = false;
      reporter.report("Handle Active Class: " + userClass.getName());

      String activeBase = userClass.getPropertyValueConditional("CPP_CG.Framework.ActiveBase", null, null);
      String threadName = getActivePropertyValue(userClass, "ActiveThreadName");
      String queueSize = getActivePropertyValue(userClass, "ActiveMessageQueueSize");
      String stackSize = getActivePropertyValue(userClass, "ActiveStackSize");
      String priority = getActivePropertyValue(userClass, "ActiveThreadPriority");

      List<IRPOperation> operations = simplifiedClass.getOperations().toList();
      for (IRPOperation op : operations) {
        // Constructors are recognised by name, either the class name or the class name with the
        // suffix _C.
        if (op.getName().equals(userClass.getName()) || op.getName().equals(userClass.getName() + "_C")) {
          String initializer = op.getInitializer();
          reporter.report("   initializer before: " + initializer);
          // activeBase is used as a regex prefix. The pattern covers the name plus its argument
          // list up to the first closing parenthesis. For example, with activeBase Base and
          // initializer I, the text Base(a), x(0) becomes I, x(0).
          if (initializer.contains(activeBase)) {
            // replace the framework base class constructor call by the RXF active initializer
            initializer = initializer
                .replaceAll(activeBase + "\\([^\\)]*\\)",
                    userClass.getPropertyValueConditional("RXF.Class.ActiveInitializer", null, null));
          } else {
            String activeInitializerCall =
                userClass.getPropertyValueConditional("RXF.Class.ActiveInitializer", null, null);
            // A separating comma is added only when an initializer already exists. An empty one
            // gives I, while x(0) gives I, x(0).
            initializer = activeInitializerCall + (initializer.trim().isEmpty() ? "" : ", ") + initializer;
          }
          reporter.report("   initializer between: " + initializer);
          // Placeholders are filled in after the initializer is inserted, so placeholders inside
          // the RXF initializer property get replaced as well.
          initializer = replaceActiveProperties(initializer, threadName, queueSize, stackSize, priority);
          reporter.report("   initializer after: " + initializer);
          
          op.setInitializer(initializer.trim());

          // The check runs after substitution, so it also sees a getQueueMemory call that came
          // from the initializer property.
          needsQueueMemory = initializer.contains("getQueueMemory");
        }

        if (op.getName().equals("~" + userClass.getName()) || op.getName().equals("~" + userClass.getName() + "_C")) {
          op.setIsVirtual(1);
        }

        // Return statements are removed because the return type becomes void. The regex needs
        // whitespace and one token after return, so " return 0;" is dropped.
        if (op.getName().equals("execute")) {
          reporter.report(" Make execute RXF compatible");
          reporter.report("  set ReturnType to void");
          op.setReturnTypeDeclaration("void");
          op.setIsVirtual(1);
          String body = op.getBody();
          reporter.report("  remove return from body");
          reporter.report(body);
          body = body.replaceAll("\\s*return\\s+\\S*;", "");
          reporter.report(body);
          op.setBody(body);
        }
      }
      if (needsQueueMemory) {
        addGetQueueMemory(simplifiedClass, queueSize);
      }
    }
  }

  /**
   * Adds a private array attribute whose bound is the resolved queue size, plus a private accessor
   * that returns it.
   */
  private void addGetQueueMemory(IRPClass simplifiedClass, String queueSize) {
    IRPAttribute at = simplifiedClass.addAttribute("queueMemory");
    at.setDeclaration("RXF::Event* %s[" + queueSize + "]");
    at.setVisibility("private");
    reporter.report(" Create Attribute queueMemory with multiplicity " + queueSize, true);

    IRPOperation op = simplifiedClass.addOperation("getQueueMemory");
    op.setReturnTypeDeclaration("RXF::Event**");
    op.setBody("return queueMemory;");
    op.setVisibility("private");
  }

  /**
   * Uses literal, non-regex replacement of every occurrence. A placeholder name that is part of a
   * longer word is replaced too.
   */
  private static String replaceActiveProperties(String body, String threadName, String queueSize, String stackSize, String priority) {
    body = body.replace("ActiveThreadName", threadName);
    body = body.replace("ActiveMessageQueueSize", queueSize);
    body = body.replace("ActiveStackSize", stackSize);
    body = body.replace("ActiveThreadPriority", priority);
    return body;
  }

  /**
   * A value made only of whitespace counts as unset. For example, if CG.Class.ActiveStackSize is
   * two spaces, CPP_CG.Framework.ActiveStackSize is returned instead.
   */
  private static String getActivePropertyValue(IRPClassifier userClass, String propertyName) {
    String value = userClass.getPropertyValueConditional("CG.Class." + propertyName, null, null);
    if (value.trim().equals("")) {
      value = userClass.getPropertyValueConditional("CPP_CG.Framework." + propertyName, null, null);
    }
    return value;
  }

}
