/*
 * Sends report messages to Rhapsody's code-generation output window through the simplifiers
 * registry taken once in the constructor, prefixing every line and advancing the progress bar per
 * message.
 */
package rxf.simplifier8.shared;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPCodeGenSimplifiersRegistry;

import rxf.helper8.Reporter;

public class SimplifierReporter extends Reporter
{
	public static final String SVN_ID = "$Id: SimplifierReporter.java 66767 2020-05-28 18:27:56Z devuser $";
	
	private IRPCodeGenSimplifiersRegistry simplifiersRegistry;
	
	public SimplifierReporter(IRPApplication rpyApp, String prefix)
	{
		super(rpyApp, prefix);
		simplifiersRegistry = rpyApplication.getCodeGenSimplifiersRegistry();
	}

	/**
	 * Writes only when alwaysReport or debug output is on. A non-empty message gets the prefix on
	 * each line and a trailing newline, e.g. prefix "> " and "a\nb" give "> a\n> b\n"; an empty
	 * one writes just a newline and does not advance the progress bar.
	 */
	@Override
	public void report(String message, boolean alwaysReport)
	{
		if(alwaysReport || debugEnabled)
		{
			if(!message.isEmpty())
			{
				simplifiersRegistry.writeCodeGenMessage(prefix + message.replace("\n", ("\n" + prefix)) + "\n");
				simplifiersRegistry.advanceCodeGenProgressBar();
			}
			else
			{
				simplifiersRegistry.writeCodeGenMessage("\n");
			}
		}
	}
}
