/*
 * Exports one public key from a key-manager session as a command-line tool that returns a status
 * code. Altmain reads six or seven arguments and checks the version, configuration and encoding
 * through KSOptions. It then opens an append-mode log, sets the system properties the provider
 * reads, registers IngrianProvider and opens an NAESession over plain TCP or with a client
 * certificate. If the key is exportable, KSWriters formats it, optionally with a hex-encoded
 * wrapping key. The result goes either to the output file or into inBuff_str and inBuff_len. The
 * WriteToFile, kWriter and kCrypt fields are static and shared by every instance.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEPublicKey;
import com.ingrian.security.nae.NAESession;
import com.ingrian.security.nae.SessionLevelConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.Security;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetPublicKey {
    /**
     * Chooses between writing the key data to _outFile and keeping it in inBuff_str. main sets it
     * to true, and a non-null kswritetofile setting overrides it.
     */
    public static boolean WriteToFile = false; 
    /**
     * Passed to the KSWriters and KSCrypto constructors and appended to the error lines in the
     * log.
     */
    public static String wError = null; 
	public KSOptions kOpts = null; 
 
    public static KSWriters kWriter = null; 
    public static KSCrypto kCrypt = null; 

    /**
     * Holds the formatted key text when WriteToFile is false, for callers that run Altmain
     * directly instead of main. Altmain resets it to null before each export.
     */
    public String inBuff_str = null;
    public int inBuff_len = 0;

    /**
     * Copied from KSOptions.getversion() at the start of each Altmain call.
     */
    public static String PK_JNI_version = null;

	public int Altmain(String[] args) throws Exception {
        // Status codes for the early exits. On later paths kw_return carries the writer's result,
        // kskwNotExportable, or -1 after an exception.
        int kskwError = 0; //0, 0x00
		int kskwFailure = 1; //1, 0x01
		int kskwNotExportable = 4; //4, 0x04
		int kskwMissingClientCertAlias = 5; //5, 0x05
		int kskwInsufficientArgs = 8; //8 0x08
		int kskwVersionFileMissingError = 9; //9 0x09 
		int kskwConfigFileMissingError = 10; //10 0x0a
		int kskwMissingKeystoreFilenameOption = 15; //15 0x0f
		int kskwWrapAllVerWrapKeyError = 16; //16 0x10

		String pKeyHex = null;

	    this.wError = null;
		this.kOpts = new KSOptions();
	    this.kWriter = new KSWriters(this.kOpts, this.wError);
	    this.kCrypt = new KSCrypto(this.kOpts, this.wError);
	    this.PK_JNI_version = this.kOpts.getversion();

        String _user;
        String _password;
		String _configFile;
		String _key;
		String _outFile;
		String _wrapKey;
		String _vers;
		int kw_return;

        // Fewer than six arguments prints the help text and returns 8. No log is open yet, so
        // nothing needs closing.
        if (args.length < 6) {
            this.kOpts.ShowHelpGetPublicKey();
    		return kskwInsufficientArgs;
        }
       	_user = args[0];
       	_password = args[1];
    	_configFile = args[2];
    	_key = args[3];
    	_outFile = args[4];
    	_wrapKey = args[5];
	    // The version is read only when there are exactly seven arguments. With eight or more,
	    // _vers stays null and the unversioned path is taken.
	    if ((args.length) == 7) _vers = args[6];
	    else _vers = null;

		//Check version
	    if (!this.kOpts.CheckVersion()) { return kskwVersionFileMissingError; }
    
		//Read GetPublicKey config
	 	int grc;
		if ((grc = this.kOpts.ReadConfig(_configFile)) != 0x00) { return kskwConfigFileMissingError; }
        this.kOpts.ShowAllSettings();

        // Checks the encoding before getOutputEncoding() is used as the log writer's charset
        // below.
        if (!this.kOpts.CheckEncoding()) {return kskwWrapAllVerWrapKeyError;}

		// Only the exact value "on" enables file output. Any other non-null value disables it, and
		// null leaves the static value as it was.
		if (this.kOpts.getkswritetofile() != null) this.WriteToFile = this.kOpts.getkswritetofile().equals("on");

		// Captured once, so every log line written in this run carries the same timestamp.
		Date timestamp = new Date();
		
		if (!(new File(this.kOpts.getkslogfile())).exists()) (new File(this.kOpts.getkslogfile())).createNewFile();
		// The second argument true opens the log in append mode, so earlier runs' lines are kept.
		OutputStream os = new FileOutputStream((new File(this.kOpts.getkslogfile())).getPath(), true);
		Writer wr = new BufferedWriter(new OutputStreamWriter(os, this.kOpts.getOutputEncoding()));

 	  // Runs before IngrianProvider is registered below.
 	  this.kCrypt.SwapProviders();

      // System.setProperty throws NullPointerException on a null value, so the properties file is
      // set only when it is configured. The protocol on the next line must always be non-null.
      if (this.kOpts.getkspropertiesfile() != null) {
		  System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", this.kOpts.getkspropertiesfile());
 	      }

       System.setProperty("com.ingrian.security.nae.Protocol", this.kOpts.getksprotocol());

 	   Security.addProvider(new IngrianProvider());
 	   this.kCrypt.ShowProviders();

	   NAESession session = null;
	   try {
		  SessionLevelConfig slc = null;
		  // Only the exact, case-sensitive "tcp" skips the client certificate. Every other
		  // protocol value needs both the alias and the password.
		  if (this.kOpts.getksprotocol().equals("tcp")) slc = new SessionLevelConfig(this.kOpts.getkspropertiesfile());
          else {
			if (this.kOpts.getksclientkeyalias() == null || this.kOpts.getksclientkeypassword() == null) {
			   System.err.println("ERROR!!! Missing client key alias or password." + "\n");

			   wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime()))+ " ERROR!!! Missing client key alias or password." + "\n");

			   // The log writer is closed before this early return because the final close below
			   // is never reached on this path.
			   wr.close();
			   return kskwMissingClientCertAlias;
	 			} //end missing alias || password
		  slc = new SessionLevelConfig(this.kOpts.getkspropertiesfile(), new NAEClientCertificate(this.kOpts.getksclientkeyalias(), this.kOpts.getksclientkeypassword().toCharArray()));
 			} 

          session = NAESession.getSession(_user, _password.toCharArray(), slc);

		//Export Public Key
		StringBuffer pKID =  new StringBuffer(); 
		this.inBuff_str = null;
		this.inBuff_len = 0;

		    // If the lookup throws, or later calls fail, control jumps to the catch block, which
		    // logs the error and returns -1.
		    NAEKey naekey = NAEKey.getPublicKey(_key, session);
 			
			if (naekey.isExportable()) {
			   //encode public key versioned or not
               //read HSM wrap key
			   if (!(_wrapKey.equals("null")) && !(this.kOpts.getksprovider().equals(this.kOpts.getibmProviderName())) && (this.kOpts.getkshsmkeywrap().equals("on"))) {
		       	   NAEKey wrappingKey = NAEKey.getSecretKey(_wrapKey, session);
                   // A non-exportable wrapping key leaves pKeyHex null without any error, and the
                   // export continues.
                   if (wrappingKey.isExportable()) {
					   byte[] keyToWrap = null;
                       keyToWrap = wrappingKey.export();
                       if (keyToWrap != null) { pKeyHex = TTLVUtil.toHexString(keyToWrap); }
					   }
			         } //end read wrap key

		       // The versioned lookup uses "name#version". For example, key "k1" with version "3"
		       // fetches "k1#3". Unversioned keys, or runs without a version argument, export the
		       // key fetched above.
		       if (naekey.isVersioned() && _vers != null) {
         	      NAEPublicKey asKey = NAEKey.getPublicKey(_key + "#" + _vers, session);

				    kw_return = this.kWriter.GetPublicKeyData(asKey, pKID, _wrapKey, pKeyHex); 
                	if (kw_return == 0x00) {
						// WriteData's result replaces kw_return, so a failed file write is logged
						// as an error even after formatting succeeded.
						if (this.WriteToFile) { kw_return = this.kWriter.WriteData(pKID, _outFile); }
                		else {
                		 	this.inBuff_len = pKID.length();
                		    this.inBuff_str = pKID.toString();
                    		this.kCrypt.ShowBufferData(pKID);
               		}
	    	     }
            	     if (kw_return == 0x00)  
				wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " Extracting versioned public key " + _key + "#" + _vers + "\n");
                     else 
				wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!! writing key data-" + KSWriters.wError + "- " + _key + "#" + _vers + "\n");

             	  	        }  //end export versioned key
		       else { //start export key data
 				    	kw_return = this.kWriter.GetPublicKeyData(naekey, pKID, _wrapKey, pKeyHex );
                    	if (kw_return == 0x00) {
						   if (this.WriteToFile) { kw_return = this.kWriter.WriteData(pKID, _outFile); }
					    	else {
                		 		this.inBuff_len = pKID.length(); 
                		    	this.inBuff_str = pKID.toString();
                    			this.kCrypt.ShowBufferData(pKID);
               		                                       }
            	       	}
          	     if (kw_return == 0x00)
			wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " Extracting public key " + _key + "\n");
                 else
			wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!! writing key data-" + KSWriters.wError + "- " + _key + "\n");

						} //end export key data
			              } //end isExportable
			            else {
              		    wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!! non-exportable key data " + _key + "\n");

                		System.err.println("ERROR!!! non-exportable key data " + _key + "\n");
                		kw_return = kskwNotExportable;
            	 	             } //end not exportable

        	  // Closed here on paths that reach the end of the try block, else in the catch.
        	  if (session != null) { session.closeSession(); }
	       } //end session try
		    catch (Exception et) {
                wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!!-" + et.toString() + "\n");

                // Every exception inside the try, including failed session creation or key lookup,
                // becomes return code -1.
                kw_return = -1;
 				et.printStackTrace();
 				if (session != null) { session.closeSession(); }
	 				}

    // Closing flushes the buffered log lines to disk.
    wr.close();
	return kw_return;
	}

    /**
     * Sets WriteToFile before Altmain, so file output is the default when run from the command
     * line. The configuration can still turn it off. Altmain's return value becomes the process
     * exit status.
     */
    public static void main(String[] args) throws Exception {
		int mainrc = 0;
		WriteToFile = true;
		mainrc = new GetPublicKey().Altmain(args);
        System.exit(mainrc);
    }

}
