/*
 * Exports one named asymmetric key pair for a KeySecure user: its public key, its private key and,
 * where found, its certificate. Altmain takes six arguments, checks version, config and encoding,
 * and opens an append-mode log. It then registers the Ingrian provider and opens a session the
 * same way the attribute-driven export does. Exportability is judged from the public key, and when
 * wrapping applies the wrapping key is exported as hex first. KSWriters formats the data into one
 * buffer, which goes either to a single output file or to memory and kCrypt.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAECertificate;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEPrivateKey;
import com.ingrian.security.nae.NAEPublicKey;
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

/**
 * GetKeyPair
 * 
 * Usage:
 * GetKeyPair = GetKeyPair <username> <password>
 * <configFile> <key_name>
 * <output_result_file> <wrap_key_name>
 * 
 * 
 * Syntax =
 * Used to retrieve the public key, private key and certificate of an
 * asymmetric key pair belonging to a given user.
 * 
 * 
 * username Authentication name used for connecting to the KeySecure.
 * password Password for specified authentication name.
 * configFile Configuration file containing all 
 *            non-security configurable options.
 * keyname  Name of the key pair.
 * output_result_file Name of output file for asym key data.
 * wrap_key_name Name of the wrapping key used within the KeySecure, 
 *		  or null for none.
 * 
 */

@SuppressWarnings("unused")
public class GetKeyPair
{

 /**
  * Static and shared. main sets it true, and a write-to-file setting in the config overrides it on
  * each run.
  */
 public static boolean WriteToFile = false;
 public static String wError = null;
 public  KSOptions kOpts = null;
 public static KSWriters kWriter = null;  
 public static KSCrypto kCrypt = null;  

 /**
  * Filled only when WriteToFile is off and formatting succeeded; they hold the formatted key pair
  * text and its length for in-process callers.
  */
 public String inBuff_str = null;
 public int inBuff_len = 0;

 public static String PK_JNI_version = null;


 /**
  * Main for GetKeyPair, usable from within other programs, etc.
  * 
  * @param argv  Command line arguments
  * 
  * @exception Exception

  *@return Return code (0 =success, non-zero = failure)
  */
 public int Altmain(String argv[]) throws Exception {


     // Return codes: 0 success, 8 too few arguments, 9 version, 10 config, 16 encoding, 5 missing
     // client certificate settings, 4 non-exportable key, -1 any exception; otherwise the
     // KSWriters result.
     int rc = 0;     
     int iRet = 0;


     wError = null;   
     String sHex = null;

     kOpts = new KSOptions();
     kWriter = new KSWriters (kOpts, wError);  
     kCrypt = new KSCrypto ( kOpts, wError);
     PK_JNI_version = kOpts.getversion();


     // Six arguments in this order: user, password, config file, key name, output file and
     // wrapping key name.
     if (argv.length < 6) {
         kOpts.ShowHelpGetKeyPair();
         return 8;
     }

     String uName = argv[0];
     String uPass = argv[1];
     String ConfigFile = argv[2];
     String kName = argv[3];
     String outLocation = argv[4];
     String wKey = argv[5];

     if (kOpts.CheckVersion() != true) {
         return 9;
     }    

     // The config result is kept only to test for non-zero; every failure becomes 10.
     if ((iRet = kOpts.ReadConfig(ConfigFile)) != 0) {
         return 10;
     }

     kOpts.ShowAllSettings();

     if (kOpts.CheckEncoding() != true) {
         return 16;
     }    

     if (kOpts.getkswritetofile() != null) {
         WriteToFile = kOpts.getkswritetofile().equals("on") ? true : false;
     }

     java.util.Date logDate = new java.util.Date();


     File logFile =  new File (kOpts.getkslogfile());
     if (!logFile.exists()){
     	logFile.createNewFile();
     }
     FileOutputStream fout = new FileOutputStream (logFile.getPath(), true);
     BufferedWriter logWrite = new BufferedWriter ( new OutputStreamWriter(fout, kOpts.getOutputEncoding()));


     kCrypt.SwapProviders();
     if (kOpts.getkspropertiesfile() != null) {
    	 System.setProperty ("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
     }
     System.setProperty ("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

     Security.addProvider(new IngrianProvider());
     kCrypt.ShowProviders();

     NAESession sess = null;
     try{

         SessionLevelConfig  cfg = null;

         if (kOpts.getksprotocol().equals("tcp")) {
             cfg = new SessionLevelConfig (kOpts.getkspropertiesfile());
         }
         else {
             if (kOpts.getksclientkeyalias() == null || kOpts.getksclientkeypassword() == null) {
                 System.err.println( "ERROR!!! Missing client key alias or password.\n");
                 logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                         + " ERROR!!! Missing client key alias or password.\n");
                 logWrite.close();
                 return 5;
             }
             cfg = new SessionLevelConfig (kOpts.getkspropertiesfile(), new NAEClientCertificate( kOpts.getksclientkeyalias(), kOpts.getksclientkeypassword().toCharArray()));
         }
         sess = NAESession.getSession(uName, uPass.toCharArray(), cfg);

         StringBuffer sBuf = new StringBuffer();
         inBuff_str = null;
         inBuff_len = 0;

         NAECertificate kCert = null;
         // A certificate is tried only when kOpts.isvkeyName returns false for the name. An
         // IllegalArgumentException is logged, and the export continues with kCert null.
         if (kOpts.isvkeyName(kName) == false) {
             try {
                 kCert = new NAECertificate( kName, sess );
             } catch (IllegalArgumentException ex) {
                 System.err.println("INFO!!! invalid key name format for " + kName );
                 logWrite.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                         + " INFO!!! invalid key name format for " + kName + "\n");
             } 
         }

         // Both halves are fetched by the same name before any check; if either lookup throws, the
         // catch below sets -1.
         NAEPublicKey pubKey = NAEKey.getPublicKey(kName, sess);
         
         NAEPrivateKey privKey = NAEKey.getPrivateKey(kName, sess);

         // Only the public key's exportable flag decides whether anything is written; a
         // non-exportable pair logs an error and returns 4.
         if (pubKey.isExportable() == true) {
             // export the wrapping key as hex when HSM key wrap is on
             if (!wKey.equals("null") && !kOpts.getksprovider().equals(kOpts.getibmProviderName())
                     && kOpts.getkshsmkeywrap().equals("on")) {
                 // Here an exception while exporting the wrapping key is not caught locally; it
                 // ends the run through the outer catch with -1.
                 NAEKey  k = null;
                 k = NAEKey.getSecretKey(wKey, sess);
                 if (k.isExportable()) {
                     byte [] kData = k.export();
                     if (kData != null) {                            
                         sHex = TTLVUtil.toHexString (kData);
                     }                           
                 } 
             }

             // The public key is passed both as the key being described and as the public half;
             // sHex is null unless the wrapping key was exported.
             rc = kWriter.GetAsymKeyData(pubKey, sBuf, wKey, pubKey, privKey, kCert, sHex);
             if (rc == 0)
             {
                 // File mode writes the whole buffer to the single output path. Otherwise the text
                 // is kept in the inBuff fields and handed to kCrypt.ShowBufferData.
                 if (WriteToFile) {
                     rc =  kWriter.WriteData(sBuf, outLocation);
                 }
                 else  {
                     inBuff_len = sBuf.length();
                     inBuff_str = sBuf.toString();                             
                     kCrypt.ShowBufferData (sBuf);
                 }
             }

             // rc is the formatting result, or the file write result when formatting succeeded.
             if (rc == 0) {           
                 logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                                 + " Extracting key pair " + kName + "\n");
             }
             else {
                 logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                         + " ERROR!!! writing key data-" + KSWriters.wError + "- " + kName + "\n"); 
             }
         }
         else {
             System.err.println( "ERROR!!! non-exportable key data " + kName + "\n");
             logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                     + " ERROR!!! non-exportable key data " + kName + "\n");
             rc = 4;
         }



         // Skipped when an exception is thrown; the catch then closes the session. The log is still
         // closed after the catch, so its buffered lines are flushed.
         sess.closeSession();

     }
     catch (Exception ex) {

         logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                 + " ERROR!!!-" + ex.toString() + "\n");
         rc = -1;
         ex.printStackTrace();
         if (sess != null) sess.closeSession();
     }

     logWrite.close();
     return rc;

 }

 
 /**
  * Main executable method for GetKeyPair, can be deployed for command
  * line scripting or Java execution.
  * 
  * @param argv  Command line arguments
  * 
  * @exception Exception
  */
 public static void main(String argv[]) throws Exception {
     int iRet = 0;

     // Command-line runs default to file output; the exit status is Altmain's return code.
     WriteToFile = true;
     iRet = new GetKeyPair().Altmain(argv);
     System.exit(iRet);

 }
 

}
