/*
 * Adds memory-pool support to a simplified class when the given base-number-of-instances property
 * is not empty. It adds include dependencies on the error handler and the memory pool, then adapts
 * the first memory pool declaration comment to carry the element's own name. The static method
 * takes the property name as a parameter and has a separate branch for events.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPComment;
import com.telelogic.rhapsody.core.IRPEvent;
import com.telelogic.rhapsody.core.IRPModelElement;

import java.util.List;

import rxf.helper8.Reporter;
import rxf.simplifier8.shared.SimplifierHelper;

public class ClassHandler {
  public static final String SVN_ID = "$Id: ClassHandler.java 73150 2021-11-11 10:17:21Z devuser1 $";
  private Reporter reporter;

  public ClassHandler(Reporter reporter) {
    this.reporter = reporter;
  }

  public void handleClass(IRPClassifier userElement, IRPClass simplifiedClass) {
    handleBaseNumberOfInstances(userElement, simplifiedClass, "CPP_CG.Class.BaseNumberOfInstances", reporter);
  }

  public static void handleBaseNumberOfInstances(IRPModelElement userElement, IRPClass simplifiedClass, String baseNumberOfInstancesProperty, Reporter reporter) {
    // An empty property value means no pool is wanted, and the class is left unchanged.
    if (!userElement.getPropertyValue(baseNumberOfInstancesProperty).equals("")) {

      reporter.report("Handle Basenumber of Instances for " + userElement.getName());
      IRPModelElement owner = userElement;
      // For an event, the dependencies are added from the event's owner rather than from the event
      // itself.
      if (userElement instanceof IRPEvent) {
        owner = userElement.getOwner();
      }
      SimplifierHelper.addIncludeDependency(owner, simplifiedClass, "RXF_ErrorHandler", "Implementation", reporter);
      SimplifierHelper.addIncludeDependency(owner, simplifiedClass, "RXF_MemoryPool", "Implementation", reporter);


      @SuppressWarnings("unchecked")
      List<IRPComment> comments = simplifiedClass.getNestedElementsByMetaClass("Comment", 0).toList();


      // only the first memory pool declaration comment is adapted
      for (IRPComment comment : comments) {
        if (comment.getName().startsWith("static RXF::MemoryPool")) {
          String spec = comment.getSpecification();
          // The user element name replaces the placeholder, so for element Foo the comment text
          // memoryPool_classInstances becomes memoryPool_Foo.
          spec = spec.replaceAll("memoryPool_classInstances", "memoryPool_" + userElement.getName());

          if (userElement instanceof IRPEvent) {
            // This runs after the rename, so for event evX the new memoryPool_evX is rewritten as
            // well, along with every other match of evX in the text. The name is used as a regex.
            spec = spec.replaceAll(userElement.getName(), EventHandler.getEventName(userElement.getName()));
          }
          comment.setSpecification(spec);

          break;
        }
      }
    }
  }
}
