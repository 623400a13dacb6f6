/*
 * Checks whether a session with the key manager can be opened using the given user name, password
 * and options file, and appends the outcome to a log. Altmain checks the arguments and loads and
 * validates the options through KSOptions. It then opens the log in append mode, sets the
 * provider's system properties, registers the provider and builds a session configuration. That
 * configuration is plain for the "tcp" protocol and uses a client certificate otherwise. A session
 * is opened and closed at once, and Altmain returns 0 on success, -1 on any exception, or a
 * specific code for bad arguments, options or client settings.
 */
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAESession;
import com.ingrian.security.nae.SessionLevelConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.Security;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetKeySecureStatus {
	
    /**
     * Static flag that main sets to true; Altmain then replaces it with whether kswritetofile
     * equals "on", but only when that option is present.
     */
    public static boolean  WriteToFile = false;
    public static String wError = null;
	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto  kCrypt = null;
	
    public String  inBuff_str = null;
    public int inBuff_len = 0;	
    public static String PK_JNI_version = null;    

	
	/* -------------------------------------------------
	 * program init
	 * -------------------------------------------------
	 */
	
	public int Altmain(String[] args) throws Exception {
		
		// Exit codes; besides 0 and -1, this method returns only errorBadArgs,
		// errorProviderOptions, errorProviderParams, errorEncoding and errorClientParams.
		final int noErrors = 0;
		final int errorProvider = 1;
		final int errorProviderDebug = 2;
		final int errorProviderLogging = 3;
		final int errorNoKeys = 4;
		final int errorClientParams = 5;
		final int errorNoMatchingKeys = 7;
		final int errorBadArgs = 8;
		final int errorProviderOptions = 9;
		final int errorProviderParams = 10;
		final int errorNoKeysForUser = 11;
		final int errorNoKeysExported = 12;
		final int errorWrongType = 13;
		final int errorMixed = 14;
		final int errorSecretKeyParameter = 15;	
		final int errorEncoding = 16;		
		
		wError = null;
		
		// KSOptions is built first because both KSWriters and KSCrypto take it in their
		// constructors.
		kOpts = new KSOptions(); 
		kWriter = new KSWriters(kOpts,wError);
		kCrypt = new KSCrypto(kOpts, wError);	
		PK_JNI_version = kOpts.getversion();		

		//----------------------------------------------------
		// check for proper number of arguments
		//----------------------------------------------------
		
		if (args.length < 3)  {
			// Fewer than three arguments print help and return 8 before any options are read or
			// the log is opened.
			kOpts.ShowHelpGetKeySecureStatus();
			return errorBadArgs;
		}
		
		String  name = args[0];
		String  password = args[1];
		String  properties_file = args[2];
		
		//----------------------------------------------------
		// read the options file and setup parameter settings
		//----------------------------------------------------		

		if (kOpts.CheckVersion() == false) return errorProviderOptions;
		// Each of these checks returns its own code before the log file is opened, so such
		// failures leave no log entry.
		if ((kOpts.ReadConfig(properties_file)) != 0) return errorProviderParams;		
		kOpts.ShowAllSettings();		
		if (kOpts.CheckEncoding() == false) return errorEncoding; 			
									
		//----------------------------------------------------
		// check if we are writing to a file
		//----------------------------------------------------
		if (kOpts.getkswritetofile() != null) {
			// The comparison is case-sensitive, so "ON" or "On" turns file writing off.
			WriteToFile = kOpts.getkswritetofile().equals("on");
		}		
		int rc = 0;
		// Taken once, so every log line from this run carries the start time rather than the time
		// of its event.
		Date d1 = new Date();
		
		File logFile1 = new File(kOpts.getkslogfile());
		if (!logFile1.exists()) logFile1.createNewFile();
		// The append flag keeps earlier runs' entries and adds new lines at the end.
		FileOutputStream fos1 = new FileOutputStream(logFile1.getPath(), true);
		BufferedWriter out1 = new BufferedWriter(new OutputStreamWriter(fos1,kOpts.getOutputEncoding()));
	
		if (kOpts.getkspropertiesfile() != null)				
			System.setProperty ("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile()); 		
			System.setProperty ("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());
		
		// Security.addProvider appends at the lowest priority; if a provider with the same name is
		// already installed it returns -1 and leaves the list unchanged.
		Security.addProvider(new IngrianProvider());

	    //-----------------------------------------------------					
		// Check the connection to the key manager by opening
		// a session and log whether it succeeded
		//-----------------------------------------------------			
		try {		
			NAEClientCertificate kspassword = null; 	
			SessionLevelConfig sessConfig;
			// The match is case-sensitive; any protocol other than exactly "tcp" needs a client
			// key alias and password.
			if (kOpts.getksprotocol().equals("tcp")) {				
				 sessConfig = new SessionLevelConfig (kOpts.getkspropertiesfile());
			} else {
			
				// Without both values no session is attempted: the error is logged, the log is
				// closed and 5 is returned.
				if ((kOpts.getksclientkeyalias() == null) || (kOpts.getksclientkeypassword() == null)) {
					System.err.println("ERROR!!! Missing client key alias or password.\n");
					out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
					+ " ERROR!!! Missing client key alias or password.\n");
					out1.close();
					return errorClientParams;		
				}		
				sessConfig = new SessionLevelConfig(kOpts.getkspropertiesfile(), new NAEClientCertificate(kOpts.getksclientkeyalias(), kOpts.getksclientkeypassword().toCharArray()));	
			}
			
			// Bad credentials or an unreachable server surface as an exception, which the catch
			// below turns into -1.
			NAESession session = NAESession.getSession(name, password.toCharArray(), sessConfig);
			
			out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
					+ " INFO!!!-Connection status check passed.\n");
			// The session is only a probe, so it is closed straight after the success line is
			// written.
			session.closeSession();	
			rc = 0;
		} catch (Exception e) {
			out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
					+ " ERROR!!!-Connection status check failed: " + e.toString() + "\n");
			rc = -1;
			e.printStackTrace();
		} finally {
			// Closing flushes the log, also when writing the error line throws.
			out1.close();
		}
		return rc;
	}

	public static void main(String[] args) throws Exception {
		//----------------------------------
		// write to a file by default
		//----------------------------------
		WriteToFile = true;		
		// The JVM exit status is Altmain's code, so on POSIX shells a -1 is seen as 255.
		System.exit(new GetKeySecureStatus().Altmain(args));
	}	
}
