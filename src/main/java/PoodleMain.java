/*
 * Applies or reverts a legacy-protocol JVM flag on two server profiles and two proxy scripts found
 * relative to the working directory, or reports its current state. main parses the flags into
 * static booleans, init resolves the platform and records which target files exist, and then one
 * action runs. The enable action backs up each target as a ".preserved" copy, unpacks helper
 * scripts from a jar into a "scripts" folder, runs one of them through each profile's wsadmin, and
 * copies in replacement proxy scripts; if any step fails, it restores the backups. The disable
 * action copies the backups back, and the status action reads the flag from wsadmin output and
 * from the proxy script text. The actions depend on static flags that init sets, so init must run
 * before any of them.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * All state is in static fields, so the class is built for one run per process. main ends with
 * System.exit(0) on every outcome, so callers learn the result only from the printed text.
 */
public class PoodleMain
{
	// filenames
	private static final String wsAdminFile = "wsadmin";
	private static final String serverXmlFile = "server.xml";
	/**
	 * Suffix added to a target's full path to name its backup, so server.xml gets
	 * server.xml.preserved in the same folder. Enable creates a backup only when none exists, and
	 * disable copies it back.
	 */
	private static final String preservedExt = ".preserved";
	/**
	 * Base names of the two proxy scripts. fileExt is appended wherever they are used, so after
	 * getPlatformName on Windows they become ep_ds_napi.bat and ep_pm_napi.bat, and elsewhere .sh.
	 */
	private static final String epDsNapiFile = "ep_ds_napi";
	private static final String epPmNapiFile = "ep_pm_napi";
	/**
	 * Helper scripts unpacked by extractFilesFromJar. disableLegacy runs this one through wsadmin,
	 * and readJVMArgs runs readJVMArgsFile and scans its output for the flag.
	 */
	private static final String disableLegacyFile = "disableLegacy.py";
	private static final String readJVMArgsFile = "readJVMArgs.py";
	/**
	 * Opened as a path relative to the working directory rather than from the classpath, so the
	 * jar must sit in the folder the tool is started from.
	 */
	private static final String jarName = "legacy_protocol_511.jar";


	/**
	 * Working directory captured at class load. Every target path is built as curDir + "/../" + a
	 * relative folder, so the tool is expected to run from a folder one level below the product
	 * root.
	 */
	private static String curDir;
	/**
	 * Script extension, changed to ".bat" by getPlatformName only on Windows. It is also part of
	 * the wsadmin file name, so any path built before getPlatformName runs ends in ".sh".
	 */
	private static String fileExt = ".sh";

	static 
	{
	    curDir = System.getProperty("user.dir");
	}

	// other properties
	private static final String fs = File.separator;
	/**
	 * The folder createDestinationDirs makes; must match the folder prefix of the jar
	 * entries, because the extracted scripts are looked up here.
	 */
	private static final String scriptsJarPath = "scripts";

	// server paths
	private static final String devSvrBinDir = "ewas" + fs + "profiles" + fs + "DeviceServerProfile" + fs + "bin" + fs;
	/**
	 * Folder of the Device Server profile's server.xml. It is relative to curDir/.. like the other
	 * path constants, and it ends with a separator so a file name can be appended directly.
	 */
	private static final String devSvrDir = "ewas" + fs + "profiles" + fs + "DeviceServerProfile" + fs + "config" + fs + "cells" + fs + "DeviceServerCell" + fs + "nodes" + fs + "DeviceServerNode" + fs + "servers" + fs + "deviceServer" + fs;
	
	private static final String repSvrBinDir = "ewas" + fs + "profiles" + fs + "ReplicationServerProfile" + fs + "bin" + fs;
	private static final String repSvrDir = "ewas" + fs + "profiles" + fs + "ReplicationServerProfile" + fs + "config" + fs + "cells" + fs + "ReplicationServerCell" + fs + "nodes" + fs + "ReplicationServerNode" + fs + "servers" + fs + "replicationServer" + fs;
	
	/**
	 * Has no trailing separator, unlike the profile folders, so callers add fs and the platform
	 * folder name themselves.
	 */
	private static final String epFileDir = "device" + fs + "bin";

	/**
	 * Values returned by getOSType. UNKNOWN_OS also marks siOSType as not yet detected.
	 */
	public static final int WINDOWS = 0;
	public static final int AIX = 1;
	public static final int LINUX = 2;
	public static final int UNKNOWN_OS = 3;
	/**
	 * Cache for getOSType. It stays UNKNOWN_OS on an unrecognised system, so detection runs again
	 * on every call there.
	 */
	private static short siOSType = UNKNOWN_OS;

	/**
	 * Set by getPlatformName to the per-OS folder under device/bin. It stays null on unknown
	 * systems, and string concatenation then puts the text "null" into the proxy script paths.
	 */
	private static String platformDirName;

	/**
	 * Existence flags set by init. The two wsadmin flags gate the disable action in main, and the
	 * file flags decide which targets are backed up, restored or read.
	 */
	private static boolean devSvrWasAdminExists = false;
	private static boolean devSvrXmlFileExists = false;
	/**
	 * True when a .preserved backup exists or has just been made. Enable uses these flags to avoid
	 * making a second backup and to choose which files to roll back after a failure.
	 */
	private static boolean devSvrXmlPreserved = false;

	private static boolean repSvrWasAdminExists = false;
	private static boolean repSvrXmlFileExists = false;		
	private static boolean repSvrXmlPreserved = false;
	
	private static boolean epDsNapiFileExists = false;
	private static boolean epPmNapiFileExists = false;	
	private static boolean epDsNapiPreserved = false;
	private static boolean epPmNapiPreserved = false;	
	
	/**
	 * Set after the first successful unpacking, so that doReportStatus, which
	 * displayRestartMessage calls after enable, does not open the jar a second time.
	 */
	private static boolean jarFileExtracted = false;

	/**
	 * Set by readInput. More than one may be true, but main acts only on the first of enable,
	 * disable and status, in that order.
	 */
	private static boolean enableSSL = false;
	private static boolean disableSSL  = false;
	private static boolean reportStatus  = false;
	private static boolean dumpJar = false;
	/**
	 * doReportStatus also sets this to true for its detailed rerun, and it then stays true for the
	 * rest of the process.
	 */
	private static boolean verbose = false;

	/**
	 * JVM system property looked for in the proxy scripts and in the readJVMArgs output. A value
	 * of true counts as status 1 (disabled) and false as status 0 (enabled).
	 */
	private static final String poodleFlag = "-Dcom.ibm.jsse2.disableSSLv3";
	
	/**
	 * Runs at most one action. -dumpjar is considered only when none of the other three actions is
	 * set, and init is skipped whenever -dumpjar is present because listing a jar needs no target
	 * paths.
	 */
	public static void main(String[] args)
	{
		// api arguments: -enable, -disable, -status, -verbose, -dumpjar [optional=filename]

		// read user input
		readInput(args);

		// initialize system
		if (!dumpJar)
			init();
		
		// take action based on user input

		// enabling SSL
		if (enableSSL)
		{
			doEnableSSL();
		}

		// disabling SSLv3
		else if (disableSSL)
		{
			// Both wsadmin scripts must exist before anything is restored; if either is missing,
			// no file is touched.
			if (devSvrWasAdminExists && repSvrWasAdminExists)
			{
				doDisableSSL();
			}
			else
			{
				if (verbose)
					System.out.println("\nUnable to disable legacy protocol.");
			}
		}

		// reporting SSLv3 status
		else if (reportStatus)
		{
			// Passing false lets doReportStatus run itself once more in verbose mode when the
			// targets disagree.
			doReportStatus(false);
		}
		
		else if ((dumpJar) && (args.length >= 2))
		{
			// The jar path must be args[1], as in "-dumpjar tool.jar". A path placed anywhere else
			// is ignored, and a path that does not exist is skipped without any message.
			if (fileExists(args[1]))
					dumpJarFileContents(args[1]);
		}

		// The exit status is 0 here as well as on every error path.
		System.exit(0);		
	}

	/**
	 * Sets the action flags from arguments that begin with '-', matched without regard to case, so
	 * -Enable and -ENABLE are the same. Arguments without a dash, such as the -dumpjar file name,
	 * are skipped.
	 */
	public static void readInput(String[] args)
	{
		try {
			if (args.length >= 1)
			{
				// loop through and find out what to do
				for (int i=0; i < args.length; i++)
				{
					// An empty argument makes charAt throw, and the catch below turns that into a
					// stack trace and an exit.
					if (args[i].charAt(0) == '-')
					{
						if (args[i].substring(1).compareToIgnoreCase("enable") == 0)
							enableSSL = true;
						else if (args[i].substring(1).compareToIgnoreCase("disable") == 0)
							disableSSL = true;
						else if (args[i].substring(1).compareToIgnoreCase("status") == 0)
							reportStatus = true;
						else if (args[i].substring(1).compareToIgnoreCase("verbose") == 0)
							verbose = true;
						else if (args[i].substring(1).compareToIgnoreCase("dumpjar") == 0)
							dumpJar = true;
						else
						{
							// invalid input given
							if (verbose) System.out.println("\nInvalid argument: " + args[i]);
							// Exits before the remaining arguments are read. The message prints
							// only if -verbose came earlier on the line, because verbose is set
							// while the arguments are scanned.
							System.exit(0);
						}
					}
				}
			}
			else
			{
				if (verbose) System.out.println("Nothing to do.");
				System.exit(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any parsing error exits with status 0 after printing the trace.
			System.exit(0);
		}
	}
	
	/**
	 * Resolves the platform, then checks six target paths under curDir/.. and records which of
	 * them exist. A missing file only produces a warning; later steps skip it through the flags
	 * set here.
	 */
	public static void init()
	{
		// initialize system
		int i=0;
			
			// nothing to verify unless -enable, -disable or -status was supplied
			if ((enableSSL == false) && (disableSSL == false) && (reportStatus == false))
				return;

			// determine platform directory and script extension
			getPlatformName();
			
			// verify local files
			if (verbose)
				System.out.println("\nVerifying files ...\n");

			// wsadmin (Device Server)
			String devSvrWsAdminPath = curDir + fs + ".." + fs + devSvrBinDir + wsAdminFile + fileExt;
			// The wsadmin name takes fileExt. For example, with curDir /opt/p/tool on Linux, the
			// path checked is /opt/p/tool/../ewas/profiles/DeviceServerProfile/bin/wsadmin.sh.
			if (fileExists(devSvrWsAdminPath) == true)
				devSvrWasAdminExists = true;
			else
				if (verbose)
					System.out.println("\nWARNING: Unable to find file: " + devSvrWsAdminPath);

			// server.xml (Device Server)
			String devSvrXmlPath = curDir + fs + ".." + fs + devSvrDir + serverXmlFile;
			if (fileExists(devSvrXmlPath) == true)
				devSvrXmlFileExists = true;
			else
				if (verbose)
					System.out.println("\nWARNING: Unable to find file: " + devSvrXmlPath);

			// wsadmin (Replication Server)
			String repSvrWsAdminPath = curDir + fs + ".." + fs + repSvrBinDir + wsAdminFile + fileExt;
			if (fileExists(repSvrWsAdminPath) == true)
				repSvrWasAdminExists = true;
			else
				if (verbose)
					System.out.println("\nWARNING: Unable to find file: " + repSvrWsAdminPath);

			// server.xml (Replication Server)
			String repSvrXmlPath = curDir + fs + ".." + fs + repSvrDir + serverXmlFile;
			if (fileExists(repSvrXmlPath) == true)
				repSvrXmlFileExists = true;
			else
				if (verbose)
					System.out.println("\nWARNING: Unable to find file: " + repSvrXmlPath);

			// ep_ds_napi
			String epDsNapiPath = curDir + fs + ".." + fs + epFileDir + fs + platformDirName + fs + epDsNapiFile + fileExt;
			// platformDirName picks the per-OS folder; on AIX, for example, the path ends in
			// device/bin/aix/ep_ds_napi.sh.
			if (fileExists(epDsNapiPath) == true)
				epDsNapiFileExists = true;
			else
				if (verbose)
					System.out.println("\nWARNING: Unable to find file: " + epDsNapiPath);

			// ep_pm_napi
			String epPmNapiPath = curDir + fs + ".." + fs + epFileDir + fs + platformDirName + fs + epPmNapiFile + fileExt;
			if (fileExists(epPmNapiPath) == true)
				epPmNapiFileExists = true;
			else
				if (verbose)
					System.out.println("\nWARNING: Unable to find file: " + epPmNapiPath);
	}

	/**
	 * Must run before any proxy-script or wsadmin path is built, because it sets both
	 * platformDirName and fileExt.
	 */
	public static void getPlatformName()
	{
		// unknown systems leave the platform directory unset
		if (getOSType() == LINUX)
			platformDirName = "linux";		
		else if (getOSType() == AIX)
			platformDirName = "aix";
		else if (getOSType() == WINDOWS)
		{
			platformDirName = "w32-ix86";
			fileExt = ".bat";
		}
	}

	/**
	 * Returns the current os.
	 * 
	 * @return int The constant value for the operating system.
	 */
	public static int getOSType() 
	{
		// Once a supported OS has been found, the cached value is returned without reading os.name
		// again.
		if (siOSType != UNKNOWN_OS)
		{
			return siOSType;
		}

		// os name
		String sOSName = System.getProperty("os.name", " ");

		// check for Linux
		if (sOSName.equalsIgnoreCase("linux")) 
		{
			// Only an os.name equal to "Linux", ignoring case, matches here.
			siOSType = LINUX;
		}

		// Windows check
		else if (sOSName.length() >= 3)
			if (sOSName.substring(0, 3).equalsIgnoreCase("Win")) 
				siOSType = WINDOWS;

		// AIX check
		else if (sOSName.equalsIgnoreCase("AIX"))
			siOSType = AIX;

		// The AIX test sits in the else branch of the Win test, so it is reached only for names of
		// three or more characters that do not start with "Win"; "AIX" qualifies. Any other name,
		// including the " " default used when os.name is unset, leaves UNKNOWN_OS.
		return siOSType;
	}

	/**
	 * Returns true only for an existing path that is not a directory, so a directory with the
	 * target's name counts as absent.
	 */
	public static boolean fileExists(String filename)
	{
		boolean fileVerified = false;

		try {
			File file = new File(filename);
	
			if (file.exists() && (!file.isDirectory()))
				fileVerified = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return fileVerified;
	}

	/**
	 * Creates or overwrites destPath with the bytes of srcPath using channel transfer. It returns
	 * false if any step throws, for example when the source is missing, and it closes the streams
	 * in finally either way.
	 */
	public static boolean copyFile(String srcPath, String destPath)
	{
		boolean copySuccess = false;
		
		FileInputStream fin = null;
		FileOutputStream fout = null;
		FileChannel source = null;
		FileChannel dest = null;
		long bytesWritten = 0;

		try {
			File srcFile = new File(srcPath);
			File destFile = new File(destPath);

			fin = new FileInputStream(srcFile);
			fout = new FileOutputStream(destFile);

			source = fin.getChannel();
			dest = fout.getChannel();
			
			// copy!
			while(bytesWritten < source.size())
				bytesWritten += source.transferTo(0, source.size(), dest);
			if (verbose)
				System.out.println("Bytes copied: " + bytesWritten);
			// Reached only when opening both files and transferring the bytes raised no exception.
			copySuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		finally
		{
			// Errors while closing are swallowed, so they never change the returned result.
			try {
				if (source != null)
					source.close();
				if (dest != null)
					dest.close();

				if (fin != null)
					fin.close();
				if (fout != null)
					fout.close();
			}
			catch (Exception e)
			{}
		}
		
		return copySuccess;
	}

	/**
	 * Restores a target from its .preserved copy only when the target exists now (per init) and
	 * has a backup. Copying leaves the backups in place, so disable can be run again.
	 */
	public static void doDisableSSL()
	{
		// disabling SSL - copy backup files to their respective places
		int i=0;
			
		// full paths to FILES
		String devSvrXmlPath = curDir + fs + ".." + fs + devSvrDir + serverXmlFile;
		String repSvrXmlPath = curDir + fs + ".." + fs + repSvrDir + serverXmlFile;
		String epDsNapiPath = curDir + fs + ".." + fs + epFileDir + fs + platformDirName + fs + epDsNapiFile + fileExt;
		String epPmNapiPath = curDir + fs + ".." + fs + epFileDir + fs + platformDirName + fs + epPmNapiFile + fileExt;
		
		// check if backup files exist
		if (verbose)
			System.out.println("\nChecking for backups ...\n");

		// Backup presence is checked again here, on disk, rather than taken from earlier flags.
		String backupPath = devSvrXmlPath + preservedExt;
		if (fileExists(backupPath) == true)
			devSvrXmlPreserved = true;
		else
			if (verbose)
				System.out.println("\nWARNING: Unable to find file: " + backupPath);  	
		
		backupPath = repSvrXmlPath + preservedExt;
		if (fileExists(backupPath) == true)
			repSvrXmlPreserved = true;
		else
			if (verbose)
				System.out.println("\nWARNING: Unable to find file: " + backupPath);
		
		backupPath = epDsNapiPath + preservedExt;
		if (fileExists(backupPath) == true)
			epDsNapiPreserved = true;
		else
			if (verbose)
				System.out.println("\nWARNING: Unable to find file: " + backupPath);
		
		backupPath = epPmNapiPath + preservedExt;
		if (fileExists(backupPath) == true)
			epPmNapiPreserved = true;
		else
			if (verbose)
				System.out.println("\nWARNING: Unable to find file: " + backupPath);	
		
		
		// check if any preserved files exist to restore
		if ((!devSvrXmlPreserved) && (!repSvrXmlPreserved) && (!epDsNapiPreserved) && (!epPmNapiPreserved))
		{
			if (verbose)
				System.out.println("\nNo backup files to restore.");
			// With nothing to restore, it returns early and no restart message is shown.
			return;
		}

		// restore files if verified to be existant
		// Device Server Admin Agent configuration (server.xml)
		if (devSvrXmlFileExists && devSvrXmlPreserved)
		{  	
			if (verbose)
				System.out.println("\nRestoring file: " + devSvrXmlPath);
			// A failed copy sets i, which suppresses the restart message but does not stop the
			// restores that follow.
			if (!copyFile(devSvrXmlPath + preservedExt, devSvrXmlPath))
				i = 1;
		}
	
		// Replication Server Admin Agent configuration (server.xml)
		if (repSvrXmlFileExists && repSvrXmlPreserved)
		{  	
			if (verbose)
				System.out.println("\nRestoring file: " + repSvrXmlPath);
			if (!copyFile(repSvrXmlPath + preservedExt, repSvrXmlPath))
				i = 1;
		}

		// Enterprise Proxy Device Server Config (ep_ds_napi)
		if (epDsNapiFileExists && epDsNapiPreserved)
		{  	
			if (verbose)
				System.out.println("\nRestoring file: " + epDsNapiPath);
			if (!copyFile(epDsNapiPath + preservedExt, epDsNapiPath))
				i = 1;
		}
	
		// Enterprise Proxy Config (ep_pm_napi)
		if (epPmNapiFileExists && epPmNapiPreserved)
		{  	
			if (verbose)
				System.out.println("\nRestoring file: " + epPmNapiPath);
			if (!copyFile(epPmNapiPath + preservedExt, epPmNapiPath))
				i = 1;
		}

		// files restored
		if (i == 0)
			displayRestartMessage();
	}

	/**
	 * Backs up the targets, unpacks the helper scripts, runs the JVM-argument script for each
	 * profile, and overwrites both proxy scripts with copies from the jar. If any step fails, it
	 * copies every preserved file back. An existing backup is never overwritten, so a second run
	 * keeps the backup from the first.
	 */
	public static void doEnableSSL()
	{
		boolean scriptsReady = false;
		int i=0;
		
		// full paths to FILES
		String devSvrXmlPath = curDir + fs + ".." + fs + devSvrDir + serverXmlFile;
		String repSvrXmlPath = curDir + fs + ".." + fs + repSvrDir + serverXmlFile;
		String epDsNapiPath = curDir + fs + ".." + fs + epFileDir + fs + platformDirName + fs + epDsNapiFile + fileExt;
		String epPmNapiPath = curDir + fs + ".." + fs + epFileDir + fs + platformDirName + fs + epPmNapiFile + fileExt;
		
		// record if I have backups or have to make them
		if (verbose)
			System.out.println("\nChecking for backups ...\n");

		// A backup left from an earlier run is treated as the original and reused instead of being
		// replaced.
		String backupPath = devSvrXmlPath + preservedExt;
		if (fileExists(backupPath) == true) {
			if (verbose)
				System.out.println("\nBackup exists for: " + backupPath);
			devSvrXmlPreserved = true;
		}
		
		backupPath = repSvrXmlPath + preservedExt;
		if (fileExists(backupPath) == true){
			if (verbose)
				System.out.println("\nBackup exists for: " + backupPath);
			repSvrXmlPreserved = true;
		}
		
		backupPath = epDsNapiPath + preservedExt;
		if (fileExists(backupPath) == true){
			if (verbose)
				System.out.println("\nBackup exists for: " + backupPath);
			epDsNapiPreserved = true;
		}
		
		backupPath = epPmNapiPath + preservedExt;
		if (fileExists(backupPath) == true){
			if (verbose)
				System.out.println("\nBackup exists for: " + backupPath);
			epPmNapiPreserved = true;
		}

		// create backups for all files that are existant
		// Device Server Admin Agent configuration (server.xml)
		if (devSvrXmlFileExists && (!devSvrXmlPreserved))
		{  	
			if (verbose)
  				System.out.println("\nCreating backup file: " + devSvrXmlPath + preservedExt);
			// The preserved flag is set only when the copy succeeds, so a target whose backup
			// failed is left out of any later rollback.
			if (copyFile(devSvrXmlPath, devSvrXmlPath + preservedExt)) {
  				devSvrXmlPreserved = true;
			}
		}
	
		// Replication Server Admin Agent configuration (server.xml)
		if (repSvrXmlFileExists && (!repSvrXmlPreserved))
		{  	
			if (verbose)
  				System.out.println("\nCreating backup file: " + repSvrXmlPath + preservedExt);
			if (copyFile(repSvrXmlPath, repSvrXmlPath + preservedExt)) {
  				repSvrXmlPreserved = true;
			}
		}

		// Enterprise Proxy Device Server Config (ep_ds_napi)
		if (epDsNapiFileExists && (!epDsNapiPreserved))
		{  	
			if (verbose)
  				System.out.println("\nCreating backup file: " + epDsNapiPath + preservedExt);
			if (copyFile(epDsNapiPath, epDsNapiPath + preservedExt)) {
  				epDsNapiPreserved = true;
			}
		}
	
		// Enterprise Proxy Config (ep_pm_napi)
		if (epPmNapiFileExists && (!epPmNapiPreserved))
		{  	
			if (verbose)
  				System.out.println("\nCreating backup file: " + epPmNapiPath + preservedExt);
			if (copyFile(epPmNapiPath, epPmNapiPath + preservedExt)) {
  				epPmNapiPreserved = true;
			}
		}

		// create directories if they don't exist
		if (!jarFileExtracted) {
  			// scriptsReady becomes true only if the folder was created and the jar unpacked. If
  			// either step fails, no target is changed, but any backups made above stay on disk.
  			scriptsReady = createDestinationDirs();
  			
  			if (scriptsReady) {
				// unpack scripts from the jar into the scripts directory
				scriptsReady = extractFilesFromJar(jarName);
	
	  			if (scriptsReady)
	  				jarFileExtracted = true;
  				else
  					if (verbose)
						System.out.println("\nERROR: Unable to extract files from jar.");
  			}
  			else
  				if (verbose)
					System.out.println("\nERROR: Unable to create output directories.");
  		}
	  	
		// update files
		if (scriptsReady) {
			if (verbose)
				System.out.println("\nUpdating files ...");
	
			// disable SSL in Device Server Admin Agent configuration (server.xml)
			// check if configuration file already contains disable flag
			if (fileExists(curDir + fs + scriptsJarPath + fs + disableLegacyFile)) {
	  			// readJVMArgs returns 0 when the wsadmin output shows the flag as false. Any other
	  			// result, 1 or -1, runs disableLegacy, and a non-zero wsadmin exit code from it
	  			// counts as a failure.
	  			if (readJVMArgs(devSvrBinDir, false) != 0) {
	  			    if (verbose)
	  	  				System.out.println("\nUpdating file: " + devSvrXmlPath);
	  				if (disableLegacy(devSvrBinDir) != 0) {
	  					// Printed whether or not -verbose is set, unlike most messages here.
	  					System.out.println("\nERROR: Could not update file: " + devSvrXmlPath);
	  					i = 1;
	  				}
	  			}
			} 
			else {
				if (verbose)
					System.out.println("\nERROR: Could not update file: " + devSvrXmlPath);
				i = 1;
			}
	
			// disable SSL in Replication Server Admin Agent configuration (server.xml)
			// check if configuration file already contains disable flag
			if (fileExists(curDir + fs + scriptsJarPath + fs + disableLegacyFile)) {
	  			if (readJVMArgs(repSvrBinDir, false) != 0) {
	  			    if (verbose)
	  	  				System.out.println("\nUpdating file: " + repSvrXmlPath);
	  				if (disableLegacy(repSvrBinDir) != 0) {
	  					System.out.println("\nERROR: Could not update file: " + repSvrXmlPath);
	  					i = 1;
	  				}
	  			}
			}
			else {
				if (verbose)
					System.out.println("\nERROR: Could not update file: " + repSvrXmlPath);
				i = 1;
			}
			
	
			// update Enterprise Proxy Device Server Config (ep_ds_napi)
			String srcPath = curDir + fs + scriptsJarPath + fs + epDsNapiFile + fileExt;
			if (fileExists(srcPath)) {
	  		   if (verbose)
				  System.out.println("\nUpdating file: " + epDsNapiPath);
	  		   if (!copyFile(srcPath, epDsNapiPath))
	  			   i = 1;
	  		}
  			else {
				if (verbose)
					System.out.println("\nERROR: Could not update file: " + epDsNapiPath);
				i = 1;	  				
			}
	
			// update Enterprise Proxy Config (ep_pm_napi)
			srcPath = curDir + fs + scriptsJarPath + fs + epPmNapiFile + fileExt;
			if (fileExists(srcPath)) {
	  		   if (verbose)
				System.out.println("\nUpdating file: " + epPmNapiPath);
	  		   if (!copyFile(srcPath, epPmNapiPath))
	  			   i = 1;
	  		}
			else {
				if (verbose)
					System.out.println("\nERROR: Could not update file: " + epPmNapiPath);
				i = 1;
			}
	
	  		// check if something failed, restore backups if it did
			if (i != 0) {
		  		if (verbose)
					System.out.println("\n ERROR: Update failed.");
	
		  		// restore files
		  		if (devSvrXmlPreserved) {
		  			if (verbose)
		  				System.out.println("\nRestoring file: " + devSvrXmlPath);
		  			copyFile(devSvrXmlPath + preservedExt, devSvrXmlPath); 	
	  			}
		  		if (repSvrXmlPreserved) {
		  			if (verbose)
		  				System.out.println("\nRestoring file: " + repSvrXmlPath);
		  			copyFile(repSvrXmlPath + preservedExt, repSvrXmlPath);
	  			}
		  		if (epDsNapiPreserved) {
		  			if (verbose)
		  				System.out.println("\nRestoring file: " + epDsNapiPath);
		  			copyFile(epDsNapiPath + preservedExt, epDsNapiPath);
	  			}
		  		if (epPmNapiPreserved) {
		  			if (verbose)
		  				System.out.println("\nRestoring file: " + epPmNapiPath);
		  			copyFile(epPmNapiPath + preservedExt, epPmNapiPath);
	  			}
	  		}
	  	}
	  	
	  	// Without the scripts nothing was changed, but the run is still marked as failed so the
	  	// restart message is not shown.
	  	if (!scriptsReady) {
  			if (verbose)
				System.out.println("\nERROR: Update failed.");
	  		i = 1;
	  	}

		// prompt user to restart servers if no errors occurred
		if (i == 0)
			displayRestartMessage();
			
	}
	
	/**
	 * Prints the current status before the box. After enable, that status check reuses the scripts
	 * already extracted, because jarFileExtracted is set by then.
	 */
	public static void displayRestartMessage()
	{
		doReportStatus(false);
		System.out.println("\n+----------------------------------------------------+");
		System.out.println("| Please restart the Device and Replication Servers. |");
		System.out.println("+----------------------------------------------------+");
	}
	
	/**
	 * Reads the flag from each existing target: the two profiles through readJVMArgs, and the
	 * proxy scripts through parseFile. It prints "enabled" or "disabled" only when all four agree.
	 * A missing target keeps status 0, and a mixed or unknown result triggers one verbose rerun
	 * that prints the per-file detail.
	 */
	public static void doReportStatus(boolean configBadFlags)
	{
		int i=0;
		boolean scriptsReady = false;

		// full paths to FILES
		String devSvrXmlPath = curDir + fs + ".." + fs + devSvrDir + serverXmlFile;
		String repSvrXmlPath = curDir + fs + ".." + fs + repSvrDir + serverXmlFile;
		String epDsNapiPath = curDir + fs + ".." + fs + epFileDir + fs + platformDirName + fs + epDsNapiFile + fileExt;
		String epPmNapiPath = curDir + fs + ".." + fs + epFileDir + fs + platformDirName + fs + epPmNapiFile + fileExt;

		boolean isDisabled = false;
		boolean isEnabled = false;

		// status per file; mixed results rerun the report once in verbose mode
		int devSvrSSLv3Status = 0;
		int repSvrSSLv3Status = 0;
		int epDsNapiSSLv3Status = 0;
		int epPmNapiSSLv3Status = 0;
		
		/*
		 * RETURN VALS:
		 * 	-1 == unknown
		 * 	0 == enabled
		 * 	1 == disabled
		 */

		// create directories if they don't exist
		if (!jarFileExtracted) {
  			scriptsReady = createDestinationDirs();
  			
  			if (scriptsReady) {
				// unpack scripts from the jar into the scripts directory
				scriptsReady = extractFilesFromJar(jarName);
	
	  			if (scriptsReady)
	  				jarFileExtracted = true;
  				else
  					if (verbose)
						System.out.println("\nERROR: Unable to extract files from jar.");
  			}
  			else
  				if (verbose)
					System.out.println("\nERROR: Unable to create output directories.");
  		}
		else
			scriptsReady = true;

		// Without the helper scripts the report is skipped entirely and prints nothing.
		if (!scriptsReady)
			return;

		// Device Server
		if (devSvrXmlFileExists) {
			if (verbose)
				System.out.println("\nReading status from: " + devSvrXmlPath);
			devSvrSSLv3Status = readJVMArgs(devSvrBinDir, true);
		}
		else
			if (verbose)
				System.out.println("\nWARNING: Unable to read status from file: " + devSvrXmlPath);
		
		// Replication Server
		if (repSvrXmlFileExists) {
			if (verbose)
				System.out.println("\nReading status from: " + repSvrXmlPath);
			repSvrSSLv3Status = readJVMArgs(repSvrBinDir, true);
		}
		else
			if (verbose)
				System.out.println("\nWARNING: Unable to read status from file: " + repSvrXmlPath);
		
		// Enterprise Proxy
		if (epDsNapiFileExists) {
			if (verbose)
				System.out.println("\nReading status from: " + epDsNapiPath);
			epDsNapiSSLv3Status = parseFile(epDsNapiPath);
		}
		else
			if (verbose)
				System.out.println("\nWARNING: Unable to read status from file: " + epDsNapiPath);
		
		if (epPmNapiFileExists) {
			if (verbose)
				System.out.println("\nReading status from: " + epPmNapiPath);
			epPmNapiSSLv3Status = parseFile(epPmNapiPath);
		}
		else
			if (verbose)
				System.out.println("\nWARNING: Unable to read status from file: " + epPmNapiPath);
		
		// compare status values
		if ((devSvrSSLv3Status == 1) && (repSvrSSLv3Status == 1) && (epDsNapiSSLv3Status == 1) && (epPmNapiSSLv3Status == 1))
			isDisabled = true;
		// A -1 from any source leaves both flags false, so it is handled as a mixed result.
		if ((devSvrSSLv3Status == 0) && (repSvrSSLv3Status == 0) && (epDsNapiSSLv3Status == 0) && (epPmNapiSSLv3Status == 0))
			isEnabled = true;

		// print result to user and return
		if ((isDisabled == false) && (isEnabled == false)) {
			// The rerun happens only when this pass ran quietly and is not itself the rerun, and
			// it runs the wsadmin scripts a second time. If -verbose was already set, the per-file
			// lines were printed during this pass, and a mixed result ends with no summary line.
			if (!verbose && !configBadFlags) {
				verbose = true;
				doReportStatus(true);
			}
		}
		else {
			// print enabled status
			System.out.println("\n Legacy protocol " + (isDisabled==true ? "disabled." : "enabled."));
		}
	}
	
	// returns 0 if enabled, 1 if disabled, -1 if the file could not be read
	public static int parseFile(String filePath)
	{
		// need to find the occurance of '-Dcom.ibm.jsse2.disableSSLv3'
		File sourceFile = null;
		// Scans each line for the flag and looks for "true" or "false" in a window from the flag's
		// start to six characters past its name. For example, in
		// "-Dcom.ibm.jsse2.disableSSLv3=true" the text "=true" falls inside the window. A file
		// that never names the flag is reported as 1.
		BufferedReader DataIn = null;
		String line = "";
		int index = -1;
		int returnVal = -1;
		boolean defaultReturn = true;
		
		try {
			sourceFile = new File(filePath);
			
			// read source file
			DataIn = new BufferedReader(new FileReader(sourceFile));
			while ((line = DataIn.readLine()) != null)
			{
				index = line.indexOf(poodleFlag);
				
				// found it! -> try to find the enable/disable within 6 chars
				if (index != -1)
				{
					// Math.min keeps the window inside the line when the flag appears near the end
					// of it.
					String poodleLine = line.substring(index, Math.min(line.length(), index + poodleFlag.length() + 6));
					
					if (poodleLine.indexOf("true") != -1)
					{
						// value found, the last occurrence wins
						if (verbose)
							System.out.println("\n Legacy protocol disabled.");
						defaultReturn = false;
						returnVal = 1;
					}
					else if (poodleLine.indexOf("false") != -1)
					{
						// value found, the last occurrence wins
						if (verbose)
							System.out.println("\n Legacy protocol enabled.");
						defaultReturn = false;
						returnVal = 0;
					}
					else
					{
						if (verbose)
							System.out.println("\n Unknown status.");
					}
				}
			}
			
			// write value to user if cannot be found within file
			if (defaultReturn) {
				if (verbose)
					System.out.println("\n Legacy protocol disabled.");
				// Absence of the flag is read as disabled, unlike readJVMArgs, which also requires
				// a zero exit code before returning 1.
				returnVal = 1;
			}
		}
		catch (Exception IO_Error)
		{
			// When the file can't be opened or read, returnVal keeps its value of -1.
			IO_Error.printStackTrace();
		}

		finally
		{
			try {
				if (DataIn != null)
					DataIn.close();
			}
			catch (Exception e)
			{}
		}
		
		return returnVal;
	}
	
	/**
	 * Lists the entry names of the given jar, but only under -verbose; without it, the method
	 * opens and walks the jar and prints nothing.
	 */
	public static void dumpJarFileContents(String filePath)
	{
		JarFile inJar = null;
		
		try {
			inJar = new JarFile(filePath, true);
			
			if (verbose)
				System.out.println("\nDumping contents of " + filePath + "\n");
						
			// get the entries file
			Enumeration entries = inJar.entries();
			// Requires a manifest. Without one, getManifest returns null, this call throws, and
			// the listing ends after the stack trace.
			inJar.getManifest().getEntries();
			
			while (entries.hasMoreElements())
			{
				JarEntry entry = (JarEntry) entries.nextElement();
				String filename = entry.getName();
				
				if (verbose)
					System.out.println("filename: " + filename);
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		finally
		{
			try {
				// inJar is null if opening failed, and the exception that causes here is
				// swallowed.
				inJar.close();
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * Creates the scripts output directory.
	 */
	public static boolean createDestinationDirs()
	{
		boolean dirCreated = false;
		File tmpDir = null;

		// create dir
		try {
  			// Built from the working directory, not the jar's location, which matches where
  			// readJVMArgs and the update steps look for the scripts.
  			tmpDir = new File(curDir + fs + scriptsJarPath);
  			if (!(tmpDir.exists() && tmpDir.isDirectory()))
  				tmpDir.mkdirs();
  			// Files marked with deleteOnExit are deleted in reverse order of registration, so the
  			// files extracted later are removed before this folder, which can only be deleted once
  			// it is empty.
  			tmpDir.deleteOnExit();
  			// Set even when mkdirs returns false; only an exception makes this method report
  			// failure.
  			dirCreated = true;
  		}
  		catch (Exception e)
  		{
  			e.printStackTrace();
  		}
  		
		return dirCreated;
	}
	
	/**
	 * Writes each selected entry to curDir plus the entry name, so entries must carry the
	 * "scripts/" prefix to land where the callers look. Entries are chosen by substring match on
	 * platform-specific names, so on Windows only the .bat proxy scripts and the two .py files are
	 * taken.
	 */
	public static boolean extractFilesFromJar(String jarName)
	{
		JarFile inJar = null;
		boolean filesExtracted = false;
		File outputFile = null;
		ReadableByteChannel input = null;
		FileChannel output = null;

		try {
			if (verbose)
				System.out.println("\nExtracting files ...\n");

			// get jar and read it
			inJar = new JarFile(jarName, true);
			
			// get the entries file
			Enumeration entries = inJar.entries();
			// Like dumpJarFileContents, this requires the jar to have a manifest, or the call
			// throws and nothing is extracted.
			inJar.getManifest().getEntries();
			
			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry)entries.nextElement();
				String filename = entry.getName();
	
				// Manifest and signature entries are never extracted.
				if (filename.startsWith("META-INF"))
					continue;
	
				if ((filename.indexOf(epDsNapiFile + fileExt) != -1) ||
					(filename.indexOf(epPmNapiFile + fileExt) != -1) ||
					(filename.indexOf(disableLegacyFile) != -1) ||
					(filename.indexOf(readJVMArgsFile ) != -1)) 
				{
					if (verbose)
						System.out.println("Extracting file: " + filename);
					
					InputStream in = inJar.getInputStream(entry);
					
					// create output file
					outputFile = new File(curDir + fs + filename); 	
					// Extracted files are temporary and are removed when the JVM exits.
					outputFile.deleteOnExit();
					
					// read the data from the input stream and write it to a file
					input = Channels.newChannel(in);
					
					FileOutputStream fo = new FileOutputStream(outputFile);
					output = fo.getChannel();
					
					// transferFrom writes at most entry.getSize() bytes, starting at offset 0 of
					// the new file.
					output.transferFrom(input, 0, entry.getSize());
					
					// clean-up
					input.close();
					output.close();
				}
			}
			
			// no problems recorded
			filesExtracted = true;
		}
		catch (Exception e)
		{
			// Any error, including a missing jar, leaves filesExtracted false, and files already
			// written stay on disk until exit.
			e.printStackTrace();
		}
		
		finally
		{
			// clean-up
			try {
				if (input != null)
					input.close();
			}
			catch (IOException e)
			{}
			
			try {
				if (output != null)
					output.close();
			}
			catch (IOException e)
			{}

			try {
				// The channels opened last are closed above; channels from earlier entries were
				// already closed inside the loop.
				inJar.close();
			}
			catch (Exception e)
			{}
		}
		
		return filesExtracted;
	}
	
	/**
	 * Runs the profile's wsadmin without a server connection (-conntype NONE) on the read script,
	 * and scans its standard output the same way parseFile scans a file. It returns 1 for true and
	 * 0 for false. If the flag never appears, it returns 1 only when wsadmin exits with 0, and -1
	 * when a script is missing or the process fails.
	 */
	public static int readJVMArgs(String dir, boolean printToUser)
	{
		String wsAdminPath = curDir + fs + ".." + fs + dir + wsAdminFile + fileExt;
		String readArgsPath = curDir + fs + scriptsJarPath + fs + readJVMArgsFile;
		Process proc = null;
		int returnVal = -1;
		boolean defaultReturn = true;
		String[] cmd = null;
	
		if((!fileExists(wsAdminPath)) || (!fileExists(readArgsPath)))
  		{
			if (verbose)
				System.out.println("\nUnable to read JVM args from file.");
  			return -1;
  		}
		
		// construct command line
		if (siOSType == WINDOWS)
		{
			// Turns any forward slashes into backslashes for cmd.exe. With the Windows separator,
			// the parts built from fs are already backslashes.
			String winWsAdminPath = wsAdminPath.replace("/", "\\");
			
			cmd = new String[9];
			cmd[0] = "cmd.exe";
			cmd[1] = "/c";
			// The extra leading quote here and the extra trailing quote on cmd[8] form one outer
			// pair around the whole command line. cmd /c strips that pair, so the inner quotes
			// keep paths with spaces intact.
			cmd[2] = "\"\"" + winWsAdminPath + "\"";
			cmd[3] = "-conntype";
			cmd[4] = "NONE";
			cmd[5] = "-lang";
			cmd[6] = "jython";
			cmd[7] = "-f";
			cmd[8] = "\"" + readArgsPath + "\"" + "\"";
		}
		else
		{
			cmd = new String[8];
			// Running wsadmin through /bin/sh means the script does not need execute permission.
			cmd[0] = "/bin/sh";
			cmd[1] = wsAdminPath;
			cmd[2] = "-conntype";
			cmd[3] = "NONE";
			cmd[4] = "-lang";
			cmd[5] = "jython";
			cmd[6] = "-f";
			cmd[7] = readArgsPath;
		}
		// run wsadmin with the script
		try {
  			// wsadmin's error text is discarded, so it cannot fill a pipe that nobody reads
  			proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
  			
  			// read return value and store it in status for user
  			String line = "";
  			int index = -1;
  			// Standard output is read to the end before waitFor, so the child cannot stall on a
  			// full pipe.
  			BufferedReader DataIn = new BufferedReader(new InputStreamReader(proc.getInputStream()));
  			while ((line = DataIn.readLine()) != null)
  			{
  				index = line.indexOf(poodleFlag);
  				
  				// found it! -> try to find the enable/disable within 6 chars
  				if (index != -1)
  				{
	  				String poodleLine = line.substring(index, Math.min(line.length(), index + poodleFlag.length() + 6));
	  				
	  				if (poodleLine.indexOf("true") != -1)
	  				{
	  					// value found, the last occurrence wins
	  					if (verbose && printToUser)
	  						System.out.println("\n Legacy protocol disabled.");
	  					defaultReturn = false;
	  					returnVal = 1;
	  				}
	  				else if (poodleLine.indexOf("false") != -1)
	  				{
	  					// value found, the last occurrence wins
	  					if (verbose && printToUser)
	  						System.out.println("\n Legacy protocol enabled.");
	  					defaultReturn = false;
	  					returnVal = 0;
	  				}
	  				else	
	  				{
  						if (verbose && printToUser)
  							System.out.println("\n Unknown status.");
	  				}
  				}
  			}
  			DataIn.close();
  			// the exit code is taken once the output is read; a failed run that names no value stays -1
  			int exitVal = proc.waitFor();
  			// write value for default
  			if (defaultReturn && exitVal == 0) {
  				if (verbose && printToUser)
  					System.out.println("\n Legacy protocol disabled.");
  				returnVal = 1;
  			}
  		}
  		catch (Exception e)
  		{
  			e.printStackTrace();
  		}
		
		return returnVal;		
	}

	/**
	 * Runs the disable script through the same wsadmin command form as readJVMArgs and returns
	 * wsadmin's exit code, which doEnableSSL treats as success only when it is 0.
	 */
	public static int disableLegacy(String dir)
	{
		String wsAdminPath = curDir + fs + ".." + fs + dir + wsAdminFile + fileExt;
		String disableScriptPath = curDir + fs + scriptsJarPath + fs + disableLegacyFile;
		Process proc = null;
		int returnVal = -1;
		String[] cmd = null;

		if((!fileExists(wsAdminPath)) || (!fileExists(disableScriptPath)))
  		{
			if (verbose)
				System.out.println("\nUnable to disable the legacy protocol.");
  			return -1;
  		}
		
		// construct command line
		if(siOSType == WINDOWS)
		{
			String winWsAdminPath = wsAdminPath.replace("/", "\\");
			
			cmd = new String[9];
			// Uses the same outer-quote pairing for cmd /c as in readJVMArgs.
			cmd[0] = "cmd.exe";
			cmd[1] = "/c";
			cmd[2] = "\"\"" + winWsAdminPath + "\"";
			cmd[3] = "-conntype";
			cmd[4] = "NONE";
			cmd[5] = "-lang";
			cmd[6] = "jython";
			cmd[7] = "-f";
			cmd[8] = "\"" + disableScriptPath + "\"" + "\"";
		}
		else
		{
			cmd = new String[8];
			cmd[0] = "/bin/sh";
			cmd[1] = wsAdminPath;
			cmd[2] = "-conntype";
			cmd[3] = "NONE";
			cmd[4] = "-lang";
			cmd[5] = "jython";
			cmd[6] = "-f";
			cmd[7] = disableScriptPath;
		}

		// run wsadmin with the script
		try {
  			// Standard error is discarded, so only standard output needs draining before waitFor.
  			proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
  			
   			// drain the output
  			String line = "";
  			BufferedReader DataIn = new BufferedReader(new InputStreamReader(proc.getInputStream()));
  			while ((line = DataIn.readLine()) != null)
  			{  				
  			}
  			DataIn.close();
  			// The return value is the wsadmin exit code, taken once the output is drained; -1 is kept
  			// if a script is missing or the process could not be started.
  			returnVal = proc.waitFor();
  		}
  		catch (Exception e)
  		{
  			e.printStackTrace();
  		}
		
		return returnVal;
	}
}
