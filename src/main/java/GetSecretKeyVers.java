/*
 * Exports a secret key's data through KSWriters.GetAllSecretKeyData, which gets the open session
 * as well as the key. Altmain takes exactly six positional arguments and ignores any extras. It
 * validates the version, configuration and encoding through KSOptions, opens an append-mode log,
 * sets the provider system properties and registers IngrianProvider. It then opens an NAESession
 * over TCP or with a client certificate. For an exportable key, it optionally exports a wrapping
 * key as hex. The formatted result goes to the output file or into inBuff_str and inBuff_len, and
 * one log line records the outcome.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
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

public class GetSecretKeyVers {
    /**
     * Static flag shared by every instance. main turns it on, and a non-null kswritetofile setting
     * replaces it with whether that value equals "on".
     */
    public static boolean WriteToFile = false; 
    public static String wError = null; 
	public KSOptions kOpts = null; 
 
    public static KSWriters kWriter = null; 
    public static KSCrypto kCrypt = null; 

    /**
     * Holds the formatted key text when file output is off. It is cleared before each export.
     */
    public String inBuff_str = null;
    public int inBuff_len = 0;

    public static String PK_JNI_version = null;

	public int Altmain(String[] args) throws Exception {
        // Status codes for the early exits. After the session opens, kw_return holds the writer's
        // result, 4, or -1.
        int kskwError = 0; //0, 0x00
		int kskwFailure = 1; //1, 0x01
		int kskwNotExportable = 4; //4, 0x04
		int kskwMissingClientCertAlias = 5; //5, 0x05
		int kskwVersion = 7; //7, 0x07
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
		int kw_return;

        // Fewer than six arguments shows this tool's help and returns 8. A seventh argument is
        // never read.
        if (args.length < 6) {
            this.kOpts.ShowHelpGetSecretKeyVers();
    		return kskwInsufficientArgs;
        }
       	_user = args[0];
       	_password = args[1];
    	_configFile = args[2];
    	_key = args[3];
    	_outFile = args[4];
    	_wrapKey = args[5];

		//Check version
	    if (!this.kOpts.CheckVersion()) { return kskwVersionFileMissingError;  }

		//Read GetSecretKeys config
	 	int grc;
		if ((grc = this.kOpts.ReadConfig(_configFile)) != 0x00) { return kskwConfigFileMissingError; }
        this.kOpts.ShowAllSettings();

        if (!this.kOpts.CheckEncoding()) {return kskwWrapAllVerWrapKeyError;}

		// Only the exact value "on" enables file output. A null setting keeps the current static
		// value.
		if (this.kOpts.getkswritetofile() != null) this.WriteToFile = this.kOpts.getkswritetofile().equals("on");

		Date timestamp = new Date();
		
		// The log is created if missing and then appended to, using the configured encoding that
		// CheckEncoding has already checked.
		if (!(new File(this.kOpts.getkslogfile())).exists()) (new File(this.kOpts.getkslogfile())).createNewFile();
		OutputStream os = new FileOutputStream((new File(this.kOpts.getkslogfile())).getPath(), true);
		Writer wr = new BufferedWriter(new OutputStreamWriter(os, this.kOpts.getOutputEncoding()));

 	    this.kCrypt.SwapProviders();
        // The properties file is set only when configured, because System.setProperty rejects null
        // values. The protocol value must be non-null.
        if (this.kOpts.getkspropertiesfile() != null) {
		  System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", this.kOpts.getkspropertiesfile());
 			} 

        System.setProperty("com.ingrian.security.nae.Protocol", this.kOpts.getksprotocol());

 	    Security.addProvider(new IngrianProvider());
 	    this.kCrypt.ShowProviders();

	   NAESession session = null;
	   try {
		  SessionLevelConfig slc = null;
		  // Only "tcp" skips the client certificate. Other protocols need both the alias and the
		  // password, or the run ends with code 5 after the log is closed.
		  if (this.kOpts.getksprotocol().equals("tcp")) slc = new SessionLevelConfig(this.kOpts.getkspropertiesfile());
          else {
			if (this.kOpts.getksclientkeyalias() == null || this.kOpts.getksclientkeypassword() == null) {
			   System.err.println("ERROR!!! Missing client key alias or password." + "\n");

			   wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime()))+ " ERROR!!! Missing client key alias or password." + "\n");

			   wr.close();
			   return kskwMissingClientCertAlias;
	 			} //end missing alias || password
		  slc = new SessionLevelConfig(this.kOpts.getkspropertiesfile(), new NAEClientCertificate(this.kOpts.getksclientkeyalias(), this.kOpts.getksclientkeypassword().toCharArray()));
 			} 

          session = NAESession.getSession(_user, _password.toCharArray(), slc);
			
			//Export Secret Key
    		StringBuffer sKID =  new StringBuffer(); 
			this.inBuff_str = null;
			this.inBuff_len = 0;

		    // The key name is used exactly as given, and any "#version" suffix in it is passed
		    // straight to the lookup.
		    NAEKey naekey = NAEKey.getSecretKey(_key, session);
  		    if (naekey.isExportable()) {
			   //encode secret key versioned or not
               //read HSM wrap key
			   if (!(_wrapKey.equals("null")) && !(this.kOpts.getksprovider().equals(this.kOpts.getibmProviderName())) && (this.kOpts.getkshsmkeywrap().equals("on"))) {
			       NAEKey wrappingKey = NAEKey.getSecretKey(_wrapKey, session);
                   if (wrappingKey.isExportable()) {
					   byte[] keyToWrap = null;
                       keyToWrap = wrappingKey.export();
                       if (keyToWrap != null) { pKeyHex = TTLVUtil.toHexString(keyToWrap); }
					   }
			           } //end read wrap key

		       // The third argument is 1 here. The session is also passed, and it is still open
		       // because it is closed only after logging.
		       kw_return = this.kWriter.GetAllSecretKeyData(naekey, sKID, 1, _wrapKey, pKeyHex, session);
	           if (kw_return == 0x00) { 
	 			// WriteData's result replaces kw_return, so a failed file write is logged as an
	 			// error.
	 			if (this.WriteToFile) { kw_return = this.kWriter.WriteData(sKID, _outFile); }
                else { 
                	this.inBuff_len = sKID.length();
             	    this.inBuff_str = sKID.toString();
             	    this.kCrypt.ShowBufferData(sKID); 
					} 
                 }    

             // The log wording depends only on whether the key is versioned. Success and failure
             // are told apart by kw_return.
             if (naekey.isVersioned()) {
                 if (kw_return == 0x00) 
			   wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " Extracting versioned secret key " + _key + "\n");
                 else 
                    wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!! writing key data-" + KSWriters.wError + "- " + _key + "\n");
              	} 
        	 else {
               if (kw_return == 0x00)
			    wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " Extracting non-versioned secret key " + _key + "\n");
               else
			    wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!! writing key data-" + KSWriters.wError + "- " + _key + "\n");
             	 }

		          } //end isExportable
			        else {
              		    wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!! error non-exportable key data " + _key + "\n");
                		System.err.println("ERROR!!! non-exportable key data " + _key + "\n");
                		kw_return = kskwNotExportable;
            	 		    }

        	  // Closed here on paths that complete the try block, else in the catch.
        	  if (session != null) { session.closeSession(); }
	      } //end session try
		    catch (Exception et) {
                wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!!-" + et.toString() + "\n");
                // Any exception in the session work ends the run with -1 after it is logged with
                // its text.
                kw_return = -1;
 				et.printStackTrace();
 				if (session != null) { session.closeSession(); }
	 				}

    // Closing flushes the buffered log writer.
    wr.close();
	return kw_return;
	}

    /**
     * Turns on file output before running Altmain, and passes its return code to System.exit.
     */
    public static void main(String[] args) throws Exception {
		int mainrc = 0;
		WriteToFile = true;
		mainrc = new GetSecretKeyVers().Altmain(args);
        System.exit(mainrc);
    }

}
