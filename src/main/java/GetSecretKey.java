/*
 * Exports one secret key, optionally at a given version, as a command-line tool that returns a
 * status code. Altmain validates six or seven arguments and loads and checks the configuration
 * with KSOptions. It opens an append-mode log, sets provider system properties, registers
 * IngrianProvider and opens an NAESession over TCP or with a client certificate. A version
 * argument from 0 to 0xfa0 is appended to the key name as "#n". For an exportable key, it
 * optionally hex-encodes a wrapping key and chooses between two KSWriters formatters by comparing
 * the fetched key's version with the base key's version. The output then goes to a file or into
 * inBuff_str and inBuff_len.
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

public class GetSecretKey {
    /**
     * Static and shared by every instance. main sets it to true, and a non-null kswritetofile
     * setting replaces it with whether that setting equals "on".
     */
    public static boolean WriteToFile = false; 
    public static String wError = null; 
	public KSOptions kOpts = null; 
 
    public static KSWriters kWriter = null; 
    public static KSCrypto kCrypt = null; 

    /**
     * Receives the formatted key text when file output is off. It is reset before each export.
     */
    public String inBuff_str = null;
    public int inBuff_len = 0;

    public static String PK_JNI_version = null;

	/**
	 * Strips any "#version" suffix and returns the version reported by the base key. For example,
	 * "k1#2" becomes "k1", and the result is k1's getKeyVersion(). The name is split at every '#',
	 * and the first piece is trimmed.
	 */
	private int getDefaultVersion(String keyName, NAESession session) throws Exception {
	    int defaultVersion = -1;
	    int currentVersion = -1;
	    String koldKeyName = keyName;
        if (keyName.indexOf('#') != -1) {
            String[] result = keyName.split("#"); 
            koldKeyName = result[0].trim();
        }

   	    try {
    	   NAEKey secretKey = NAEKey.getSecretKey(koldKeyName, session);
           currentVersion = secretKey.getKeyVersion();
        } 
    	catch (Exception e) {
	       e.printStackTrace();
	    }

		return currentVersion;
	}

	public int Altmain(String[] args) throws Exception {
        // Status codes for the early exits. Later, kw_return holds the writer's result, 4 for a
        // non-exportable key, or -1 after an exception.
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
	    this.kCrypt = new KSCrypto(this.kOpts, wError); 
	    this.PK_JNI_version = this.kOpts.getversion();

		String _user;
		String _password;
		String _configFile;
		String _key;
		String _outFile;
		String _wrapKey;
		String _vers;
		int kw_return;

        // Fewer than six arguments prints this tool's help text and returns 8 before any file is
        // opened.
        if (args.length < 6) {
            this.kOpts.ShowHelpGetSecretKey();
    		return kskwInsufficientArgs;
        }
	   
       	_user = args[0];
       	_password = args[1];
    	_configFile = args[2];
    	_key = args[3];
    	_outFile = args[4];
    	_wrapKey = args[5];
	    // A version is taken only when there are exactly seven arguments. Any other count leaves
	    // _vers null.
	    if ((args.length) == 7) _vers = args[6];
	    else _vers = null;

		//Check version
	    if (!this.kOpts.CheckVersion()) { return kskwVersionFileMissingError;  }

		//Read GetSecretKey config
	 	int grc;
		if ((grc = this.kOpts.ReadConfig(_configFile)) != 0x00) { return kskwConfigFileMissingError; }
        this.kOpts.ShowAllSettings();

        if (!this.kOpts.CheckEncoding()) {return kskwWrapAllVerWrapKeyError;}
        
		if (this.kOpts.getkswritetofile() != null) this.WriteToFile = this.kOpts.getkswritetofile().equals("on");

		Date timestamp = new Date();

		// Creates the log file if needed, then opens it in append mode with the configured output
		// encoding.
		if (!(new File(this.kOpts.getkslogfile())).exists()) (new File(this.kOpts.getkslogfile())).createNewFile();
		OutputStream os = new FileOutputStream((new File(this.kOpts.getkslogfile())).getPath(), true);
		Writer wr = new BufferedWriter(new OutputStreamWriter(os, this.kOpts.getOutputEncoding()));

 	    this.kCrypt.SwapProviders();

        // Set only when configured, because System.setProperty rejects a null value with
        // NullPointerException.
        if (this.kOpts.getkspropertiesfile() != null) {
		    System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", this.kOpts.getkspropertiesfile());
 			} 

        System.setProperty("com.ingrian.security.nae.Protocol", this.kOpts.getksprotocol());

 	    Security.addProvider(new IngrianProvider());
 	    this.kCrypt.ShowProviders();

	   NAESession session = null;
	   try {
		  SessionLevelConfig slc = null;
		  // The exact value "tcp" uses the properties file alone. Other protocols also need a
		  // client certificate alias and password, and the run ends with code 5 if either is
		  // missing.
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

		   // Appends the version only when the key name has no '#' and a version was given. A
		   // non-numeric version makes parseInt throw NumberFormatException, which the catch below
		   // turns into -1.
		   if ((_key.indexOf('#') == -1) && (_vers != null)) {
			  int _vers_num = Integer.parseInt(_vers);
	    	  // The range 0 to 0xfa0 (4000) is inclusive. For example, "k1" with version "7"
	    	  // becomes "k1#7". For "5000", only an error is logged, and the base key "k1" is
	    	  // exported instead.
	    	  if (_vers_num >= 0x00 && _vers_num <= 0xfa0) { _key = _key + "#" + _vers; }
			  else { 
                wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + 
				" ERROR!!! " + _key + " verion parameter is out of range-" + _vers_num + "\n");
 			     		} //end range check
        		} //end version check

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

			if (naekey.isVersioned()) {  
				// When the fetched key's version equals the version reported by the base key,
				// GetSecretKeyDataO is used, the same formatter used for unversioned keys. For
				// example, if "k1#2" is fetched and k1 reports 3, GetSecretKeyData is used
				// instead.
				if (this.getDefaultVersion(_key, session) == naekey.getKeyVersion()) kw_return = this.kWriter.GetSecretKeyDataO(naekey, sKID, 0, _wrapKey, pKeyHex);
			   	else  kw_return = this.kWriter.GetSecretKeyData(naekey, sKID, 0, _wrapKey, pKeyHex);
            }  //end versioned key
        	else kw_return = this.kWriter.GetSecretKeyDataO(naekey, sKID, 0, _wrapKey, pKeyHex);

              if (kw_return == 0x00) { 
	 			// A successful write replaces kw_return with WriteData's result, so the log
	 			// reflects both formatting and file writing.
	 			if (this.WriteToFile) { kw_return = this.kWriter.WriteData(sKID, _outFile); }
                else { 
                	// When not writing to a file, the text is kept in the instance fields and
                	// shown through KSCrypto.
                	this.inBuff_len = sKID.length();
                    this.inBuff_str = sKID.toString();
                    this.kCrypt.ShowBufferData(sKID); 
					}   
                 }     

		    // The versioned message is chosen only when the key is versioned and a version
		    // argument was given. Otherwise the non-versioned wording is used.
		    // _key already carries an appended version.
		    if (naekey.isVersioned() && _vers != null) {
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
               wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!! non-exportable key data " + _key + "\n");
               System.err.println("ERROR!!! non-exportable key data " + _key + "\n");
               kw_return = kskwNotExportable;
               } 

          // Closed here on paths that finish the try block normally, else in the catch.
          if (session != null) { session.closeSession(); }
	      } //end session try
		    catch (Exception et) {
                wr.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(timestamp.getTime())) + " ERROR!!!-" + et.toString() + "\n");
                // Any exception from the session, the key lookups, parsing or the writers ends the
                // run with -1.
                kw_return = -1;
 				et.printStackTrace();
 				if (session != null) { session.closeSession(); }
	 				}

	// Closing flushes the buffered log lines.
	wr.close();
	return kw_return;  
    }

    /**
     * Enables file output before delegating and exits with Altmain's status code.
     */
    public static void main(String[] args) throws Exception {
		int mainrc = 0;
		WriteToFile = true;
		mainrc = new GetSecretKey().Altmain(args);
        System.exit(mainrc);
    }

}
