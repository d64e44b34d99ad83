/*
 * Adapts a simplified class to the RXF framework by rewriting operation bodies, signatures and
 * arguments. GEN calls are rewritten only for classes stereotyped TestContext, while processEvent
 * is adjusted in every class passed in.
 */
package rxf.simplifier8.cpp.handlers;

import com.telelogic.rhapsody.core.IRPArgument;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPOperation;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;

public class TestConductorHandler {

	public static final String SVN_ID = "$Id: TestConductorHandler.java 71667 2021-07-28 16:14:54Z devuser $";

	private Reporter reporter;

	public TestConductorHandler(Reporter reporter) {
		this.reporter = reporter;
	}

	public void handleTestContext(IRPClass simpleClass,IRPClassifier userClass) {
		if(Helper.hasStereotype(userClass, "TestContext",reporter)) {

			reporter.report("Handle TestContext: "+userClass.getName());
			//change *.GEN( eventXY ); -> *.GEN( eventXY() );
			List<IRPOperation> opList = simpleClass.getOperations().toList();
			for (IRPOperation op : opList) {
				reporter.report("change *.GEN( eventXY ); to *.GEN( eventXY() ); for TestCase: "+op.getName());
				String body=op.getBody();
				// Only GEN calls without parentheses inside are matched, e.g. "p->GEN(evGo);"
				// becomes "p->GEN(evGo() );". GEN(evGo()) is not matched, so converted calls are
				// not changed again.
				body= body.replaceAll("(GEN\\()([^\\(\\)]*)(\\))", "$1$2()$3 ");
				op.setBody(body);
			}
		}
		//Handle processEvent
		List<IRPOperation> opList = simpleClass.getOperations().toList();
		for (IRPOperation op : opList) {
			if(op.getName().equals("processEvent")) {
				reporter.report("Remove return type from processEvent()");
				op.setReturnTypeDeclaration("void");

				reporter.report("Remove return statement");
				String body = op.getBody();
				body = body.replaceAll("return OMReactive::", "RXF::Reactive::");

				reporter.report("Use const argumet");
				IRPArgument arg = (IRPArgument) op.getArguments().getItem(1);
				arg.setDeclaration("const RXF::Event *const");

				reporter.report("Replace OMSETPARAMS");
				String newCastParamValue = op.getPropertyValue("CPP_CG.Framework.ReactiveEnableAccessEventData");
				// (.*) is greedy within a line, so it reaches the last ");" on it. The matcher
				// scans the body as read before the loop. Each match is replaced everywhere its
				// exact text occurs, using the property template with $Event set from
				// EventHandler.
				Pattern setParamsPattern = Pattern.compile("(OMSETPARAMS\\()(.*)(\\);)");
				Matcher m = setParamsPattern.matcher(body);
				while(m.find()) { 
					String castParam = newCastParamValue.replace("$Event", EventHandler.getEventName(m.group(2)));
					body = body.replace(m.group(0), castParam);
				}

				op.setBody(body);
			}
		}

		
	}


}
