package rxf.simplifier8.td.cpp;

import java.util.ArrayList;

import rxf.helper8.Helper;
import rxf.simplifier8.shared.AbstractSimplifiersConnector;

/**
 * Connects the WST RXF Target Debugger simplifier to the GUI
 * and to Rhapsody.
 */
public class SimplifiersConnector extends AbstractSimplifiersConnector {

    /**
     * Revision identifier text for this file; the same text also appears in getSvnRevisionList.
     */
    public static final String SVN_ID = "$Id: SimplifiersConnector.java 66767 2020-05-28 18:27:56Z devuser1 $";
    
    private TargetDebuggerSimplifier classSimplifier;
    
    /**
     * Connects the simplifier to RSP.
     */
    @Override
    public void connect() {

        // The simplifier is created here, so disconnect must not run before connect or
        // classSimplifier is still null.
        classSimplifier = new TargetDebuggerSimplifier(rpyApplication, reporter);
                classSimplifier.connect(simplifiersRegistry);
        
    }

    /**
     * Disconnects the simplifier from RSP.
     */
    @Override
    public void disconnect() {
        
        classSimplifier.disconnect();
        
    }
    
    /**
     * Returns a textual prefix for the Simplifier Reporter GUI.
     * 
     * @return String prefix.
     */
    @Override
    protected String getReporterPrefix() {
        return "WST Simplifier TD: ";
    }
    
    /**
     * Get a String list with all SVN revisions of the used classes.
     * @return A String list with all SVN revisions.
     */
    @Override
    public ArrayList<String> getSvnRevisionList() {
        // Entries are fixed text and may repeat; the SendTypeSizeFileGenerator entry appears twice
        // and the C++ generator has none.
        ArrayList<String> revList = new ArrayList<>();
        revList.add(Helper.svnRevisionText("$Id: AnimatedStatechartController.java 66666 2020-05-26 11:28:21Z devuser2 $"));
        revList.add(Helper.svnRevisionText("$Id: CPP_XML_Generator.java 70714 2021-04-30 12:45:18Z devuser2 $"));
        revList.add(Helper.svnRevisionText("$Id: SendTypeSizeFileGenerator.java 66767 2020-05-28 18:27:56Z devuser1 $"));
        revList.add(Helper.svnRevisionText("$Id: SendTypeSizeFileGeneratorC.java 66767 2020-05-28 18:27:56Z devuser1 $"));
        revList.add(Helper.svnRevisionText("$Id: SendTypeSizeFileGenerator.java 66767 2020-05-28 18:27:56Z devuser1 $"));
        revList.add(Helper.svnRevisionText("$Id: SimplifiersConnector.java 66767 2020-05-28 18:27:56Z devuser1 $"));
        revList.add(Helper.svnRevisionText("$Id: TargetDebuggerSimplifier.java 73558 2021-11-30 15:55:15Z devuser1 $"));
        revList.add(Helper.svnRevisionText("$Id: WST_XMLGenerator.java 70722 2021-05-03 10:55:51Z devuser2 $"));
        
        return revList;
    }
}
