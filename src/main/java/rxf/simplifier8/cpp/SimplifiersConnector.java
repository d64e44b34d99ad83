/*
 * Creates the RXF C++ simplifier and registers it with the inherited simplifiers registry, then
 * detaches it on disconnect. connect must run first, because rxfSimplifier is null until then. It
 * also reports a list of revision texts for the simplifier, the connector and the handlers.
 */
package rxf.simplifier8.cpp;

import java.util.ArrayList;

import rxf.helper8.Helper;
import rxf.simplifier8.cpp.handlers.ActiveHandler;
import rxf.simplifier8.cpp.handlers.ClassHandler;
import rxf.simplifier8.shared.AbstractSimplifiersConnector;

public class SimplifiersConnector extends AbstractSimplifiersConnector {
  public static final String SVN_ID = "$Id: SimplifiersConnector.java 73351 2021-11-18 18:47:57Z devuser1 $";

  private RxfSimplifier rxfSimplifier;

  public SimplifiersConnector() {
    super();
  }

  @Override
  public void connect() {
    // rpyApplication, reporter and simplifiersRegistry are inherited and must already be set when
    // connect is called.
    this.rxfSimplifier = new RxfSimplifier(rpyApplication, reporter);
    this.rxfSimplifier.connect(this.simplifiersRegistry);
  }

  @Override
  public void disconnect() {
    this.rxfSimplifier.disconnect();
  }

  @Override
  public ArrayList<String> getSvnRevisionList() {
    // The list holds thirteen entries in a fixed order: simplifier, connector, then handlers. Each
    // is turned into display text by Helper.svnRevisionText.
    ArrayList<String> revList = new ArrayList<String>();
    revList.add(Helper.svnRevisionText(RxfSimplifier.SVN_ID));
    revList.add(Helper.svnRevisionText(SimplifiersConnector.SVN_ID));
    revList.add(Helper.svnRevisionText(ActiveHandler.SVN_ID));
    // These handler entries are literal keyword strings, so they do not follow any constant
    // declared in those classes.
    revList.add(Helper.svnRevisionText("$Id: StaticInheritanceHandler.java 73351 2021-11-18 18:47:57Z devuser1 $"));
    revList.add(Helper.svnRevisionText("$Id: EventHandler.java 71928 2021-08-19 09:34:12Z devuser1 $"));
    revList.add(Helper.svnRevisionText("$Id: MainFileHandler.java 73558 2021-11-30 15:55:15Z devuser1 $"));
    revList.add(Helper.svnRevisionText("$Id: PackageHandler.java 69363 2021-02-04 10:43:57Z devuser2 $"));
    revList.add(Helper.svnRevisionText("$Id: PortHandler.java 72349 2021-09-20 11:52:12Z devuser1 $"));
    revList.add(Helper.svnRevisionText("$Id: ReactiveBuilderHandler.java 72349 2021-09-20 11:52:12Z devuser1 $"));
    revList.add(Helper.svnRevisionText("$Id: ReactiveHandler.java 73649 2021-12-07 11:14:00Z devuser1 $"));
    revList.add(Helper.svnRevisionText("$Id: ReactiveInterfaceHandler.java 71951 2021-08-19 21:18:04Z devuser1 $"));
    revList.add(Helper.svnRevisionText("$Id: TestConductorHandler.java 71667 2021-07-28 16:14:54Z devuser1 $"));
    revList.add(Helper.svnRevisionText(ClassHandler.SVN_ID));
    return revList;
  }
  
  @Override
  protected String getReporterPrefix() {
	  // Returned to the base connector as the label that prefixes report output.
	  return "RXF Simplifier: ";
  }
}
