/*
 * Turns a configuration property, after macro expansion and whitespace cleanup, into a file in the
 * active configuration's directory. The file is rewritten only when the trimmed text differs from
 * what is already on disk. Subclasses supply the file name, the content property, the
 * license-error text and whether the file applies; this class reads, normalizes, compares, writes
 * and deletes. The active component and configuration are captured once in the constructor, and
 * failures are reported rather than thrown.
 */
package rxf.helper8.fileGenerator;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPComponent;
import com.telelogic.rhapsody.core.IRPConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import rxf.helper8.Helper;
import rxf.helper8.Reporter;
import rxf.helper8.fileGenerator.Deployer.MacroReplacement;

public abstract class AbstractFileGenerator {
	public final static String SVN_ID = "$Id: AbstractFileGenerator.java 73364 2021-11-19 11:45:46Z devuser $";
	protected Reporter reporter;
	protected IRPApplication rpyApplication;
	protected IRPComponent activeComponent;
	protected IRPConfiguration activeConfiguration;

	protected abstract String getFileName();

	protected abstract String getFileContentProperty();

	protected abstract String getErrorContent();

	public AbstractFileGenerator(IRPApplication rpyApplication, Reporter reporter) {
		this.reporter = reporter;
		this.rpyApplication = rpyApplication;
		this.activeComponent = rpyApplication.activeProject().getActiveComponent();
		this.activeConfiguration = rpyApplication.activeProject().getActiveConfiguration();
	}

	protected Path getPath() {
		return Paths.get(activeConfiguration.getPath(1) + "\\" + getFileName());
	}

	protected String getContent() {
		// The conditional lookup is trimmed, and again after the macros are expanded, so leading and
		// trailing blank lines, in the property or from a macro that expands to nothing, never reach
		// the file or the comparison with the old file.
		String content = activeConfiguration.getPropertyValueConditional(getFileContentProperty(), null, null).trim();
		content = MacroReplacement.replaceMacros(content, rpyApplication, reporter).trim();
		return content;
	}

	public void generateFile() {
		try {
			// After fetching, the first pattern drops leading spaces and shrinks each run of
			// spaces to one, removing trailing ones, so "  a   b  " becomes "a b". Running it
			// first turns space-only lines empty, so the second pattern can collapse each run of
			// empty lines to one: four line breaks between a and b become two. Tabs are untouched.
			String content = getContent();
			// remove unwanted whitespaces and empty lines
			content = content.replaceAll("(?m)(^ *| +(?= |$))", "")
					.replaceAll("(?m)^$([\r\n]+?)(^$[\r\n]+?^)+", "$1");
			Path path = getPath();
			boolean updateFile = true;
			if (Files.exists(path)) {
				// The old file is trimmed too, so the separator appended on the last write does
				// not count as a change; both sides use the platform default charset.
				String oldConfig = new String(Files.readAllBytes(path)).trim();
				if (oldConfig.equals(content)) {
					reporter.report("Nothing changed. Not updating " + getFileName(), true);
					updateFile = false;
				}
			}
			if (updateFile) {
				reporter.report("Config changed. Regenerating " + getFileName(), true);
				Files.deleteIfExists(path);
				content += System.lineSeparator();
				// The configuration directory is created first if it does not exist yet, otherwise
				// the write would fail.
				Files.createDirectories(path.getParent());
				Files.write(path, content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			}
		} catch (Exception e) {
			reporter.report("Exception while generating " + getFileName() + ":\n" + Helper.getExceptionTraceString(e),
					true);
		}
	}

	/**
	 * Writes the error text without checking shouldGenerateConfigFile or comparing with the disk,
	 * so an existing valid file is replaced.
	 */
	public void generateLicenseErrorFile() {
		try {
			reporter.report("No valid " + getFileName() + " created because of license problem.", true);
			Files.createDirectories(this.getPath().getParent());
			Files.write(this.getPath(), this.getErrorContent().getBytes(), StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
		} catch (Exception e) {
			reporter.report("Exception while generating " + getFileName() + " with simplifier:\n"
					+ Helper.getExceptionTraceString(e), true);
		}
	}

	public void deleteFile() {
		deleteFile("this component is no RXF Executable");
	}

	public void deleteFile(String reason) {
		try {
			boolean fileWasDeleted = Files.deleteIfExists(getPath());
			if (fileWasDeleted) {
				reporter.report(
						getFileName() + " for component "
								+ activeConfiguration.getProject().getActiveComponent().getName()
								+ " was deleted, because " + reason + ".",
						true);
			} else {
				reporter.report("No " + getFileName() + " generated for component "
						+ activeConfiguration.getProject().getActiveComponent().getName() + ".", true);
			}
		} catch (IOException e) {
			reporter.report(
					"Could not remove file " + getFileName() + ", which is not required for the active component.");
		}
	}

	public abstract boolean shouldGenerateConfigFile();
}
