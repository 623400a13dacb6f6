/*
 * Exports symmetric keys from the key manager and writes each one to its own file or collects them
 * in a buffer. The keys are either all keys visible to the user or only those that match an
 * attribute name and value, and each can be wrapped with a key-encryption key. Altmain reads seven
 * arguments, loads the options, opens an append-mode log, rearranges and registers providers and
 * opens a session. It lists key names through UserKeysDetail and, when wrapping applies, exports
 * the wrapping key as hex. It then passes each key through CheckKeyType and KSWriters, counting
 * outcomes from which it picks the return code. The static WriteToFile chooses file or buffer
 * output, and inBuff_str and inBuff_len hold the buffered text.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;
import com.ingrian.security.nae.SessionLevelConfig;
import com.ingrian.security.nae.UserKeysDetail;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.Security;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetKeysByAttr {

    public static boolean  WriteToFile = false;
    public static String wError = null;
	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto  kCrypt = null;
	
    public String  inBuff_str = null;
    public int inBuff_len = 0;	
    public static String PK_JNI_version = null;
	/**
	 * Key range bounds; maxKey is passed as the limit to the attribute search, and both are forced
	 * back to 0 and 10000 at the start of each listing.
	 */
	private int minKey = 0;
	private int maxKey = 10000;	
	
	/* -------------------------------------------------
	 * Check Secret Key - checks if the secret key is 
	 * exportable and valid
	 * -------------------------------------------------
	 */
	
	public boolean CheckKeyType(NAESecretKey naeKey) {
				
		// Yields true only when the key is valid, exportable and export returns non-null bytes; an
		// export exception is caught and also yields false.
		boolean rc = false;
		byte[] keyBytes = null;
		
		if (naeKey.isValid() && naeKey.isExportable()) {
			try {
				// The bytes are only a probe that the material can be retrieved; they are not
				// returned.
				keyBytes = naeKey.export();
				if (keyBytes != null) rc = true;	
			} catch (Exception e) {
				rc = false;	
			}
		}									
		return rc;
	}		
	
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

		if (args.length < 7)  {
			// Fewer than seven arguments print help and return 8 before any options are read.
			kOpts.ShowHelpGetKeysByAttr();
			return errorBadArgs;
		}

	
		String  name = args[0];
		String  password = args[1];
		String  properties_file = args[2];
		// The literal "null" in either the attribute name or value, in any case, disables the
		// attribute filter.
		String  exportKey_attrName = args[3];
		String  exportKey_attrValue = args[4];
		String  outFile = args[5];
		// Names the wrapping key; the literal "null" (case-sensitive here) disables wrapping.
		String  keyEncrKey = args[6];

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
			// Case-sensitive: only "on" enables per-key file output; any other value sends data to
			// the in-memory buffer.
			WriteToFile = kOpts.getkswritetofile().equals("on");
		}									
	
		//----------------------------------------------------
		// open the log file
		//----------------------------------------------------
		
		int rc = 0;
		// Captured once, so every log line carries the run's start time.
		Date d1 = new Date();
		
		File logFile1 = new File(kOpts.getkslogfile());
		if (!logFile1.exists()) logFile1.createNewFile();
		// The append flag preserves earlier runs' log lines.
		FileOutputStream fos1 = new FileOutputStream(logFile1.getPath(), true);
		BufferedWriter out1 = new BufferedWriter(new OutputStreamWriter(fos1,kOpts.getOutputEncoding()));

		//----------------------------------------------------
		// swap providers before registering the Ingrian
		// provider
		//----------------------------------------------------		
		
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
			NAESecretKey key = null; 
			SessionLevelConfig sessConfig;
			// Any protocol other than exactly "tcp" requires a client certificate alias and
			// password, or 5 is returned without a session.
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
			// Bad credentials or connection problems throw here and end the run with -1 through
			// the outer catch.
			session = NAESession.getSession(name, password.toCharArray(), sessConfig);
			
			//----------------------------------------------------
			// get the secret data
			//----------------------------------------------------
			
			java.lang.StringBuffer  secretData = new java.lang.StringBuffer();
			// Cleared so a reused instance never reports a previous run's buffer.
			inBuff_str = null;
			inBuff_len = 0;
			
			UserKeysDetail ukd = null;
			
			boolean hasAttr = false;
			// Filtering applies only when neither value is "null"; for example name "Owner" with
			// value "NULL" gives hasAttr false, and every key of the user is listed.
			if ((! exportKey_attrName.toLowerCase().equals("null")) && (! exportKey_attrValue.toLowerCase().equals("null"))) hasAttr = true;
			
			// Restores the 0..10000 range, logging the reset, if either bound differs from those
			// values.
			if ((maxKey != 10000) || (minKey != 0)) {
				minKey = 0;
				maxKey = 10000;
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
				+ " INFO: Resetting key range values!\n");				
			}
			
			// using getKeyNames with an attribute to get an array of keys that meet the criteria			
			if (hasAttr == true) ukd = NAEKey.getKeyNames(exportKey_attrName, exportKey_attrValue, null, 	0, maxKey, session);		
			else ukd = NAEKey.getKeyNames(session);
			
			// This count drives the loop below, which indexes the name list by position up to it.
			int exportKey_nbrOfKeysReturned = ukd.getKeyCount();
			
			// The wrapping key is fetched only when keys were found, a name other than "null" was
			// given, the provider differs from the one named by getibmProviderName and
			// kshsmkeywrap is "on".
			if ((exportKey_nbrOfKeysReturned > 0) && (! keyEncrKey.equals("null")) && ((! kOpts.getksprovider().equals(kOpts.getibmProviderName())) && (kOpts.getkshsmkeywrap().equals("on")))) {
				try {
					NAEKey kek_key = NAEKey.getSecretKey (keyEncrKey, session);
					if (kek_key.isExportable() == true) {
						byte[]  kek_Data = kek_key.export();						
						// Stays null if the wrapping key is not exportable or export returns null,
						// and null is what the writer then receives.
						if (kek_Data != null) wrapKeyData = TTLVUtil.toHexString(kek_Data);
					}
				} catch (Exception e) {
					// A failure fetching or exporting the wrapping key aborts the whole run with
					// -1 after closing the session and the log.
					out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " ERROR!!!-" + e.toString() + "\n");
					rc = -1;
					e.printStackTrace();	
					session.closeSession();	
					out1.close();
					return rc;	
				}
			}
			
			int exportedKeyCount = 0;	
		    int nonExportableKeyCount = 0;
			int matchedKeyCount = 0;
			int nonSymmetricKeyCount = 0;
			NAESecretKey k5 = null; 
			
			List<String> keys = new ArrayList<String>(); 
			
			List<String> keyNameList = ukd.getKeyNames();			
			// Set to the total returned, so the summary shows the same number for Total and
			// Matched Keys.
			matchedKeyCount = exportKey_nbrOfKeysReturned;		
			int rc2 = 0;
			
			for (int i = 0; i < exportKey_nbrOfKeysReturned; i++) {
				// An exception fetching any one key ends the loop, and the outer catch makes the
				// run return -1.
				k5 = NAEKey.getSecretKey(keyNameList.get(i), session);
				rc2=0;
				// Three outcomes: CheckKeyType passes and the key is exported; the key is not
				// exportable and is skipped; or it is exportable but failed CheckKeyType (invalid,
				// or export failed) and is counted as wrong type.
				if (CheckKeyType(k5) && k5.isExportable()) {	
					if (WriteToFile) {
						// In file mode each key gets a fresh buffer and its own output written by
						// WriteDataPath from the key name and outFile.
						secretData = new java.lang.StringBuffer();
						rc2 = kWriter.GetSecretKeyDataO(k5, secretData, 0, keyEncrKey, wrapKeyData);	
						if(rc2 == 0) rc2 = kWriter.WriteDataPath(secretData, k5.getName(), outFile);							
					} else { 						
						// In buffer mode the same secretData is passed for every key, so the
						// buffer is shared across the loop.
						rc2 = kWriter.GetSecretKeyDataO(k5, secretData, 0, keyEncrKey, wrapKeyData);					
					}
					
					if (rc2 == 0) {						
						exportedKeyCount = exportedKeyCount + 1;
						out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
										+ " Extracting secret key by attribute " + k5.getName() + "\n");
						if (! WriteToFile) {
							// Updated after each successful key, so after the loop these fields
							// reflect the buffer as it stood after the last exported key.
							inBuff_len = secretData.length();
							inBuff_str = secretData.toString();
						}						
					} else {
						out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
								+ " ERROR!!! writing key data-" + KSWriters.wError + "- " + k5.getName() + "\n");								
						// A writer failure is counted as non-exportable, and the log line includes
						// wError.
						nonExportableKeyCount = nonExportableKeyCount + 1;
					}
				} else if (! k5.isExportable()) {
					nonExportableKeyCount = nonExportableKeyCount + 1;
					out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " INFO!!! skipping non-exportable key data " + k5.getName() + "\n");								
				} else {
					nonSymmetricKeyCount = nonSymmetricKeyCount + 1;	
					out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " INFO!!! skipping non-symmetric key " + k5.getName() + "\n");															
				}
			}

			// set the return code from the key counts
			if ((hasAttr == false) && (exportKey_nbrOfKeysReturned <= 0)) {
				// Return code order: no keys without a filter gives 11, no keys with a filter
				// gives 7, and none exported gives 12. Otherwise 0 is kept unless keys were
				// skipped.
				rc = errorNoKeysForUser;
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
								+ " ERROR!!! extracting keys - no keys found for user\n");									
				System.err.println("ERROR!!! extracting keys - no keys found for user\n");	
			} else if ((hasAttr == true) && (exportKey_nbrOfKeysReturned <= 0)) {
				rc = errorNoMatchingKeys;
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " ERROR!!! extracting keys - no matching keys found for attribute\n");								
				System.err.println("ERROR!!! extracting keys - no matching keys found for attribute\n");	
			} else if (exportedKeyCount <= 0) {
				rc = errorNoKeysExported;
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " ERROR!!! extracting keys - no keys exported\n");									
				System.err.println("ERROR!!! extracting keys - no keys exported\n");	
			} else {
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(d1.getTime()))
							+ " INFO!!! Keys: Total=" + exportKey_nbrOfKeysReturned + " Matched Keys=" + matchedKeyCount + " Exported=" + exportedKeyCount
							+ " Not Exportable=" + nonExportableKeyCount + " Wrong Type= " + nonSymmetricKeyCount + "\n");
				System.err.println("INFO!!! Keys: Total=" + exportKey_nbrOfKeysReturned + " Matched Keys=" + matchedKeyCount + " Exported=" + exportedKeyCount
				                              + " Not Exportable=" + nonExportableKeyCount + " Wrong Type= " + nonSymmetricKeyCount + "\n");												
				// Skips override success. For example, 5 keys with 3 exported, 2 not exportable
				// and 0 wrong type return 4; only wrong-type skips return 13; both kinds return
				// 14.
				if ((nonExportableKeyCount > 0) && (nonSymmetricKeyCount == 0)) rc = errorNoKeys;
				else if ((nonExportableKeyCount <= 0) && (nonSymmetricKeyCount > 0)) rc = errorWrongType;
				else if ((nonExportableKeyCount > 0) && (nonSymmetricKeyCount > 0)) rc = errorMixed;
				// The buffer is shown once, after all keys, and only when at least one key was
				// exported.
				if (! WriteToFile)  kCrypt.ShowBufferData(secretData);				
			}
			
			// Closed here on the normal path and by the catch otherwise; every path through the
			// catch still closes the log below.
			session.closeSession();			
		} catch (Exception e) {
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
		System.exit(new GetKeysByAttr().Altmain(args));		
	}
}
