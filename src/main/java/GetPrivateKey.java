/*
 * Exports one private key, or one version of it, from the key manager, optionally wrapped with a
 * key-encryption key, to a file or to an in-memory buffer, and logs the result. Altmain reads six
 * or seven arguments and loads the options. It opens an append-mode log, rearranges and registers
 * providers and opens a session. It then checks that the key is exportable, resolves the wrapping
 * key to hex when wrapping applies, and has KSWriters format the key before WriteData writes it
 * out. The return code is 0, the writer's code, 4 for a non-exportable key, -1 on any exception,
 * or an argument or options error.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEPrivateKey;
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

public class GetPrivateKey {

	public static boolean  WriteToFile = false;
    public static String wError = null;
	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto  kCrypt = null;
	
    public String  inBuff_str = null;
    public int inBuff_len = 0;	 
    public static String PK_JNI_version = null;    


	/* -------------------------------------------------
	 * Main
	 * -------------------------------------------------
	 */
	
	public int Altmain(String[] args) throws Exception {
		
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
		String wrapKeyData = null;
		
		kOpts = new KSOptions(); 
		kWriter = new KSWriters(kOpts,wError);
		kCrypt = new KSCrypto(kOpts, wError);	
		PK_JNI_version = kOpts.getversion();				

		//----------------------------------------------------
		// check for proper number of arguments
		//----------------------------------------------------

		if (args.length < 6) {
			// Fewer than six arguments print help and return 8 before any options are read.
			kOpts.ShowHelpGetPrivateKey();
			return errorBadArgs;
		}
		
		String  name = args[0];
		String  password = args[1];
		String  properties_file = args[2];
		String  exportKey_Name = args[3];
		String  outFile = args[4];	
		String  keyEncrKey = args[5];
		String  KeyVersion = null;
		
		// A version is taken only with exactly seven arguments; with eight or more the extra
		// values, including the seventh, are ignored.
		if (args.length == 7) KeyVersion = args[6];
		
		//----------------------------------------------------
		// read the options file and setup parameter settings
		//----------------------------------------------------
		
		if (kOpts.CheckVersion() == false) return errorProviderOptions;
		// These checks return before the log is opened, so their failures are not logged.
		if ((kOpts.ReadConfig(properties_file)) != 0) return errorProviderParams;
		kOpts.ShowAllSettings();				
		if (kOpts.CheckEncoding() == false) return errorEncoding; 			
		
		//----------------------------------------------------
		// check if we are writing to a file
		//----------------------------------------------------		

		if (kOpts.getkswritetofile() != null) {
			// Case-sensitive: only "on" writes to outFile; anything else keeps the result in
			// inBuff_str and shows it.
			WriteToFile = kOpts.getkswritetofile().equals("on");
		}		
								
		//----------------------------------------------------
		// open the log file
		//----------------------------------------------------

		int rc = 0;
		// Captured once, so all log lines carry the run's start time.
		Date d1 = new Date();
		
		File logFile1 = new File(kOpts.getkslogfile());
		if (!logFile1.exists()) logFile1.createNewFile();
		// The append flag keeps earlier runs' log lines.
		FileOutputStream fos1 = new FileOutputStream(logFile1.getPath(), true);
		BufferedWriter out1 = new BufferedWriter(new OutputStreamWriter(fos1,kOpts.getOutputEncoding()));
	
		kCrypt.SwapProviders();
			
		if (kOpts.getkspropertiesfile() != null)				
			System.setProperty ("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile()); 
			System.setProperty ("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());
		
		// addProvider appends at the lowest priority, behind the order SwapProviders left in
		// place.
		Security.addProvider(new IngrianProvider());
	
		kCrypt.ShowProviders();
		
		//----------------------------------------------------
		// create an NAE session
		//----------------------------------------------------
		
		NAESession session = null;
		try {
			NAEClientCertificate kspassword = null;
			SessionLevelConfig sessConfig;
			// Any protocol other than exactly "tcp" requires a client key alias and password, or 5
			// is returned without a session.
			if (kOpts.getksprotocol().equals("tcp")) {				
				 sessConfig = new SessionLevelConfig (kOpts.getkspropertiesfile());
			} else {
				if ((kOpts.getksclientkeyalias() == null) || (kOpts.getksclientkeypassword() == null)) {
					System.err.println("ERROR!!! Missing client key alias or password.\n");
					out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
					+ " ERROR!!! Missing client key alias or password.\n");
					out1.close();
					return errorClientParams;		
				}		
				sessConfig = new SessionLevelConfig(kOpts.getkspropertiesfile(), new NAEClientCertificate(kOpts.getksclientkeyalias(), kOpts.getksclientkeypassword().toCharArray()));			
			}			
			session = NAESession.getSession(name, password.toCharArray(), sessConfig);									 			 

			//----------------------------------------------------
			// get the secret data
			//----------------------------------------------------

			java.lang.StringBuffer  secretData = new java.lang.StringBuffer();
			
			// Cleared so a reused instance never reports a previous run's key data.
			inBuff_str = null;
			inBuff_len = 0;	
			
			// Fetched by its plain name even when a version is requested; this handle decides
			// exportability and whether the key is versioned.
			NAEKey key1 = NAEKey.getPrivateKey(exportKey_Name, session);			
			
			if (key1.isExportable()) {		
				// The wrapping key is used only when its name is not "null", the provider differs
				// from the one named by getibmProviderName and kshsmkeywrap is "on"; any exception
				// here goes to the outer catch and returns -1.
				if ((! keyEncrKey.equals("null")) && (! kOpts.getksprovider().equals(kOpts.getibmProviderName())) && (kOpts.getkshsmkeywrap().equals("on"))) {
					NAEKey kek_key = NAEKey.getSecretKey (keyEncrKey, session);
					if (kek_key.isExportable() == true) {	
						byte[]  kek_Data = kek_key.export();							
						// Left null when the wrapping key is not exportable or export returns
						// null.
						if (kek_Data != null) wrapKeyData = TTLVUtil.toHexString(kek_Data);
					}
				}		
				
				// A version is honoured only for a versioned key; for an unversioned key the given
				// version is ignored and the plain key is exported.
				if ((key1.isVersioned()) && (KeyVersion != null)) {
					// The version is appended after a hash sign, so key "rsa1" with version "3" is
					// requested as "rsa1#3".
					NAEPrivateKey key2 = NAEKey.getPrivateKey (exportKey_Name + "#" + KeyVersion, session);	  
					// WriteData runs only if formatting returned 0, and its own code then decides
					// which log line is written.
					rc = kWriter.GetPrivateKeyData(key2, secretData, keyEncrKey, wrapKeyData);	
					if (rc == 0) {
						if (WriteToFile) rc = kWriter.WriteData(secretData, outFile);
						else {		
							inBuff_len = secretData.length();
							inBuff_str = secretData.toString();	
							kCrypt.ShowBufferData (secretData);
						}						
					}

					if (rc == 0) {
						out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " Extracting versioned PKCS#1 private key " + exportKey_Name + "#" + KeyVersion + "\n");								
					} else {
						// Logs wError along with the versioned name when formatting or writing
						// failed.
						out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
								+ " ERROR!!! writing key data-" + KSWriters.wError + "- " + exportKey_Name + "#" + KeyVersion + "\n");
					}					
				} else {
					// Same sequence as the versioned branch, applied to the key fetched by its
					// plain name.
					rc = kWriter.GetPrivateKeyData(key1, secretData, keyEncrKey, wrapKeyData);		
					if (rc == 0) {						
						if (WriteToFile) rc = kWriter.WriteData(secretData, outFile);
						else {
							inBuff_len = secretData.length();
							inBuff_str = secretData.toString();
							kCrypt.ShowBufferData (secretData);
						}
					}
					
					if (rc == 0) {
						out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " Extracting PKCS#1 private key " + exportKey_Name + "\n");
					} else {
						out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " ERROR!!! writing key data-" + KSWriters.wError + "- " + exportKey_Name + "\n");
					}					
				}
			} else {
				// A non-exportable key is reported to stderr and the log, nothing is written, and
				// 4 is returned.
				System.err.println("ERROR!!! non-exportable key data " + exportKey_Name + "\n");
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
					+ " ERROR!!! non-exportable key data " + exportKey_Name + "\n");											
				rc = errorNoKeys;
			}		
	
			// Reached on every non-exception path, including the non-exportable case.
			session.closeSession();
		
		} catch (Exception e) {
			// Any exception from the session, key lookups or writers is logged with its text, closes
			// an open session and turns the result into -1.
			out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
					+ " ERROR!!!-" + e.toString() + "\n");
			rc = -1;
			e.printStackTrace();
			if (session != null) session.closeSession();
		}				
		
		out1.close();
		return rc;
	}

	public static void main(String[] args) throws Exception {
		//----------------------------------
		// write to a file by default
		//----------------------------------
			WriteToFile = true;		
			// The exit status is Altmain's code, so a -1 appears as 255 on POSIX shells.
			System.exit(new GetPrivateKey().Altmain(args));
	}
}
