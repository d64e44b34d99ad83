package rxf.helper8;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateManager {

	/**
	 * Holds a version parsed from text such as "V6.030_OfficialRelease". The default values of -1
	 * mark it invalid.
	 */
	private static class Version implements Comparable<Version> {
		public int major = -1;
		public int minor = -1;
		public boolean isOfficial = true;

		public Date date = null;

		public Version() {
		}
		
		/**
		 * parse the version numbers from a line like:
		 *    V6.030_OfficialRelease
		 * or:
		 *    V6.33
		 * @param currentVersion
		 */
		public Version(String currentVersion) {
			// Leading zeros of the minor part are dropped, so "V6.030" reads as minor 30, the same
			// as "V6.30". Any "_suffix" marks the version as non-official.
			Pattern pattern = Pattern.compile("V(\\d+)\\.0*(\\d+)(_\\w+)?", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(currentVersion);
			if (matcher.find()) {
				if (matcher.groupCount() >= 2) {
					major = Integer.parseInt(matcher.group(1));
					minor = Integer.parseInt(matcher.group(2));
					isOfficial = (matcher.group(3) == null);
				}
			}
		}

		@Override
		public int compareTo(Version o) {
			// Within one major version, a non-official build counts as one minor lower. For
			// example, V6.31_RC compares as 30, ties with V6.30, and is not newer.
			if (major == o.major) { // give official versions (without suffix) preference over "non-official" release candidates or dev versions... 
									// but ONLY in the same major version - a RC of the next major version is more important of course
				return Integer.compare(minor - (isOfficial ? 0:1),o.minor - (o.isOfficial ? 0:1)); 
			}
			else {
				return Integer.compare(major, o.major);
			}
		}

		public boolean valid() {
			// Only major versions of 6 and above count as valid. This rejects the default -1
			// values and any text that did not parse.
			if (major >= 6 && minor >= 0) {
				return true;
			}
			return false;
		}

		public boolean isNewerThan(Version o) {
			if (this.compareTo(o) > 0) {
				return true;
			}
			return false;
		}
	};

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public static void check() throws Exception {
		final int MONTHS_OUTDATED = 6; // the number of months after which a warning is printed to check for updated version

		Properties properties = new Properties();
		// The file is read from the process working directory, so check() fails if
		// version.properties is not found there.
		BufferedInputStream stream = new BufferedInputStream(new FileInputStream("version.properties"));
		properties.load(stream);
		stream.close();	

		boolean enableCheck = Boolean.parseBoolean(properties.getProperty("enable.check"));
		String url = properties.getProperty("url");
		String product = properties.getProperty("product");
		Version currentVersion = new Version(properties.getProperty("version"));
		try {
			currentVersion.date = dateFormat.parse(properties.getProperty("date")); 
		} catch (Exception e) {
			// Suppress errors when build date not set
		}


		// If the online check fails, it is treated as disabled, so the age warning below still
		// applies.
		if (enableCheck) {
			try {
				Version latestVersion = findLatestDownload(url, product);
				if (latestVersion.valid() && latestVersion.isNewerThan(currentVersion)) {
					System.out.println("Newer version available via website:\n" + url);
				}
			} catch (Exception e) {
				System.out.println("Cannot automatically check webpage for updates.");
				enableCheck = false;
			}
		}
		// The age warning runs only when no online check was done and a build date was parsed.
		if (!enableCheck && currentVersion.date != null) {							
			ZonedDateTime now = ZonedDateTime.now();
			ZonedDateTime outdatedSince = now.plusMonths(-MONTHS_OUTDATED);

			if (currentVersion.date.toInstant().isBefore(outdatedSince.toInstant())){
				System.out.println("The current release is older than "+MONTHS_OUTDATED+" months, it is recommeded to check our website for an updated version:\n" + url);
			}
		}
	}


	/**
	 * Retrieves the latest version of the product and its publishing date from the given webpage
	 * @param url  the webpage to check
	 * @param product  the product name to look for
	 * @return the found version, or an invalid version if the product cannot be found on the page
	 * @throws Exception
	 */
	private static Version findLatestDownload(String url, String product) throws Exception
	{
		// The product name goes into the regex unescaped. The dot in the version part matches any
		// character.
		final String REGEX  = "<a href=\"(.*?)\" rel=\"bookmark\">"+product+"_(V\\d+.\\d+)<\\/a>";  // first group is the link, the second group is the version
		final String DATE_REGEX = "posted on.*?datetime=\"(\\d{4}-\\d{2}-\\d{2})";


		InputStream in = new URL(url).openStream();
		Version latestVersion = new Version();								
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		try {
			boolean productEntryFound = false;
			String line = br.readLine();
			while (line != null){			
				Pattern pattern = Pattern.compile(REGEX, Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(line);
				// Only the first matching entry on the page is used, and the page is assumed to list
				// the latest one first. The lines after it are then scanned for its posting date.
				if (!productEntryFound && matcher.find()) {					
					latestVersion = new Version(matcher.group(2));		
					System.out.println("Found " + matcher.group(2) + " on DLP: " + matcher.group(1));
					productEntryFound = true;
				}
				else if (productEntryFound) {
					Pattern datePattern = Pattern.compile(DATE_REGEX, Pattern.MULTILINE);
					Matcher dateMatcher = datePattern.matcher(line);
					if (dateMatcher.find()){
						try {
							latestVersion.date = dateFormat.parse(dateMatcher.group(1));
							System.out.println("It was published on " + dateMatcher.group(1)+".");
							// Stops reading at the first date match, even when the date cannot be
							// parsed.
							break;
						} catch (Exception e) {
							// suppress string format errors
							break;
						}
					}
				}
				line = br.readLine();
			}
		} finally {
			br.close();
		}
		return latestVersion;
	}
}
