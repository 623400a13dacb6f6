/*
 * Exports every exportable asymmetric key that a KeySecure user owns, optionally filtered by one
 * attribute name and value, and counts why other keys were passed over. Altmain takes seven
 * arguments and checks version, config and encoding through KSOptions. It then opens an
 * append-mode log, registers the Ingrian provider and opens an NAESession. It lists the matching
 * key names and, when wrapping applies, exports a wrapping key as hex. For each name it fetches
 * the public key, the private key and, where allowed, the certificate, and hands them to
 * KSWriters. The counts of exported, skipped and symmetric keys decide the numeric return code,
 * and main exits with that code.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAECertificate;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEPrivateKey;
import com.ingrian.security.nae.NAEPublicKey;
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

/**
 * GetAsymKeyByAttr
 *
 * Usage:
 * GetAsymKeyByAttr = GetAsymKeyByAttr <username> <password>
 * <configFile>
 * <attributeName> <attributeValue>
 * <output_result_file> <wrap_key_name>
 *
 * Syntax =
 * Used to retrieve all asymmetric key type data from the KeySecure
 * belonging to the given user when the key has the given attribute and
 * attribute
 * value and write it to a file.
 *
 * Note: symmetric keys are skipped.
 *
 *
 * username Authentication name used for connecting to the KeySecure.
 *
 * password Password for specified authentication name.
 *
 * configFile Configuration file containing all
 * configurable options to be used with the script.
 *
 * attributeName Attribute has user's existing attribute information in the
 * KeySecure.
 *
 * attributeValue Attribute Value has valid attribute value corresponding
 * attribute name.
 *
 * If attributeName or attributeValue is passed as null this will
 * download all the keys available for given user.
 *
 * output_result_file Output location for the asym key data.
 *
 * wrap_key_name Name of the wrapping key used in the KeySecure, or null
 * for none.
 *
 *
 */
@SuppressWarnings("unused")
public class GetAsymKeyByAttr
{

 /**
  * Static, so every instance shares it. main sets it true, but Altmain overrides it whenever the
  * config has a write-to-file setting. It chooses between one output file per key and one shared
  * in-memory buffer.
  */
 public static boolean WriteToFile = false;
 /**
  * Passed to KSWriters and KSCrypto when they are built and quoted in per-key error log lines;
  * Altmain resets it to null at the start of each run.
  */
 public static String wError = null;
 /**
  * Replaced with a new instance on every Altmain call; every later step reads its settings through
  * it.
  */
 public  KSOptions kOpts = null;
 public static KSWriters kWriter = null;
 public static KSCrypto kCrypt = null;

 /**
  * Set only when WriteToFile is off. After each successful key these hold the whole accumulated
  * buffer text and its length, so callers of Altmain can read the exported data. They stay null
  * and 0 when nothing is exported.
  */
 public String inBuff_str = null;
 public int inBuff_len = 0;

 public static String PK_JNI_version = null;

 /**
  * Bounds passed to the attribute key-name search. Altmain restores 0 and 10000 if either differs,
  * so a reused instance always searches the same range.
  */
 private int minKey = 0;
 private int maxKey = 10000;

 /**
  *
  * @param key  Key to check
  *
  * @return true if the key data itself can be exported
  */
 public boolean CheckKeyType(NAESecretKey key) {
     // Returns false for an invalid or non-exportable key, and also when export throws or yields
     // null. Altmain relies on that last case, an exportable key whose secret-key export gives no
     // bytes, to pick out asymmetric keys.
     boolean exportable = false;
     byte[] exportKeyData = null;
     if (!key.isValid())
         return exportable;
     if (!key.isExportable())
         return exportable;
     try {
         exportKeyData = key.export();
         if (exportKeyData != null) {
             exportable = true;
         }
     } catch (Exception e) {
         // A failed export is not treated as an error here; it only means the raw data is
         // unavailable, so the method returns false.
         exportKeyData = null;
     }
     return exportable;
 }

 /**
  * Main for GetAsymKeyByAttr, usable from within other programs, etc.
  *
  * @param argv  Command line arguments
  *
  * @exception Exception
  *
  *@return Return code (0 =success, non-zero = failure)
  */
 public int Altmain(String argv[]) throws Exception {


     // Return codes: 0 success, 8 too few arguments, 9 version check, 10 config read, 16 encoding,
     // 5 missing client certificate settings, -1 any exception, 11 or 7 no keys found, 12 none
     // exported, and 4, 13 or 14 for partial exports.
     int rc = 0;

     wError = null;
     // Hex form of the exported wrapping key. It stays null unless HSM key wrap applies, and it is
     // passed to KSWriters for every key.
     String sHex = null;


     // The helpers are built before the argument check so the usage text can be shown; both are
     // given this same KSOptions instance.
     kOpts = new KSOptions();
     kWriter = new KSWriters (kOpts, wError);
     kCrypt = new KSCrypto ( kOpts, wError);
     PK_JNI_version = kOpts.getversion();

     // Seven arguments are required in this order: user, password, config file, attribute name,
     // attribute value, output location and wrapping key name. With fewer, the usage is shown and
     // 8 is returned before any config is read.
     if (argv.length < 7) {

         kOpts.ShowHelpGetAsymKeyByAttr();
         return 8;
     }

     String uName = argv[0];
     String uPass = argv[1];
     String ConfigFile = argv[2];

     String keyAttName = argv[3];
     String keyAttValue = argv[4];
     String outLocation = argv[5];
     String wKey = argv[6];


     // Each check stops the run with its own code, in this order: version 9, config 10, encoding
     // 16. All settings are printed between the config and encoding checks.
     if (kOpts.CheckVersion() != true) {
         return 9;
     }

     if ((rc = kOpts.ReadConfig(ConfigFile)) != 0) {
         return 10;
     }

     kOpts.ShowAllSettings();

     if (kOpts.CheckEncoding() != true) {
         return 16;
     }

     if (kOpts.getkswritetofile() != null) {
         // Only an exact lowercase "on" enables per-key files; any other value turns them off. A
         // missing setting leaves the current static value untouched.
         WriteToFile = kOpts.getkswritetofile().equals("on") ? true : false;
     }

     // Taken once, so every log line from this run carries the same start timestamp.
     java.util.Date logDate = new java.util.Date();

     // The log is created if missing and opened for appending in the configured output encoding.
     // It must be closed on every exit path below so the buffered lines are flushed.
     File logFile =  new File (kOpts.getkslogfile());
     if (!logFile.exists()){
     	logFile.createNewFile();
     }
     FileOutputStream fout = new FileOutputStream (logFile.getPath(), true);
     BufferedWriter logWrite = new BufferedWriter ( new OutputStreamWriter(fout, kOpts.getOutputEncoding()));

     // The provider swap and both system properties are applied before the Ingrian provider is
     // registered and before any session is opened.
     kCrypt.SwapProviders();
     if (kOpts.getkspropertiesfile() != null) {
    	 System.setProperty ("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
     }
     System.setProperty ("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

     Security.addProvider(new IngrianProvider());
     kCrypt.ShowProviders();

     NAESession sess = null;
     try {

         SessionLevelConfig  cfg = null;

         // Plain tcp uses only the properties file. Any other protocol needs a client certificate
         // alias and password; if either is missing, the error is logged, the log is closed and 5
         // is returned.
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

         // Filtering applies only when both attribute arguments differ from "null" in any letter
         // case; otherwise all of the user's key names are listed. For example, name "Owner" with
         // value "NULL" lists all keys.
         int searchByAttribute = 0;
         if(!keyAttName.toLowerCase().equals("null") && !keyAttValue.toLowerCase().equals("null"))
         {
             searchByAttribute=1;
         }

         // reset min and max key values
         if (maxKey != 10000 || minKey != 0) {
            minKey = 0;
            maxKey = 10000;

            logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                             + " INFO: Resetting key range values!\n");
         }

         UserKeysDetail  uDetail = null;
         List<String>  uKeyNames = null;
         if (searchByAttribute == 1) {
             // The attribute search passes 0 and maxKey as range bounds; the unfiltered call takes
             // only the session.
             uDetail =  NAEKey.getKeyNames(keyAttName, keyAttValue, null, 0, maxKey, sess);
         }
         else {
             uDetail =  NAEKey.getKeyNames(sess);
         }
         // export the wrapping key as hex when HSM key wrap is on
         if (uDetail.getKeyCount() > 0 && !wKey.equals("null") && !kOpts.getksprovider().equals(kOpts.getibmProviderName())
                 && kOpts.getkshsmkeywrap().equals("on")) {
             // All four conditions must hold: keys were found, the wrapping key name is not
             // exactly "null", the provider differs from the IBM provider name, and HSM key wrap
             // is "on". A failure here closes the session and log and returns -1 before any key is
             // processed.
             try {
                 NAESecretKey k = null;
                 k = NAEKey.getSecretKey(wKey, sess);
                 if (k.isExportable()) {
                     byte[] kData = k.export();
                     if (kData != null) {
                         sHex = TTLVUtil.toHexString (kData);
                     }
                 }
             } catch (Exception ex) {
                 logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                         + " ERROR!!!-" + ex.toString() + "\n");
                 rc = -1;
                 ex.printStackTrace();
                 sess.closeSession();
                 logWrite.close();
                 return rc;
             }
         }

         // Skipped covers non-exportable keys, certificate name failures and write errors;
         // WrongType counts symmetric keys.
         int Exported = 0;
         int Skipped = 0;
         int WrongType = 0;
         int totalKeys = 0;
         List<NAESecretKey> unusedKeys = new ArrayList<NAESecretKey>();
         uKeyNames = uDetail.getKeyNames();
         totalKeys = uDetail.getKeyCount();

         for (int i=0;  i< uDetail.getKeyCount(); i++){
             // rc is reset for each key so one failure does not carry into the next; the final
             // code is decided from the counters after the loop.
             rc = 0;

             NAESecretKey kVal = NAEKey.getSecretKey( uKeyNames.get(i), sess);

             boolean  canExport = CheckKeyType (kVal);
             // An exportable key whose raw secret-key export fails is treated as asymmetric, and
             // its public and private halves are fetched under the same name.
             if ((kVal.isExportable() == true) && (canExport == false)) {

                 NAEPublicKey pubKey = NAEKey.getPublicKey(uKeyNames.get(i), sess);
                 NAEPrivateKey privKey = NAEKey.getPrivateKey(uKeyNames.get(i), sess);
                 NAECertificate cert1 = null;
                 // A certificate is looked up only when kOpts.isvkeyName returns false for the
                 // name; otherwise cert1 is passed as null. An IllegalArgumentException skips this
                 // key entirely and counts it as Skipped.
                 if (kOpts.isvkeyName(kVal.getName()) == false) {
                     try {
                         cert1 = new NAECertificate( uKeyNames.get(i), sess );
                     } catch (IllegalArgumentException ex) {
                         Skipped += 1;
                         System.err.println("INFO!!! skipping invalid key name format for " + kVal.getName());
                         logWrite.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                                 + " INFO!!! skipping invalid key name format for " + kVal.getName() + "\n");
                         continue;
                     }
                 }

                 // In file mode each key gets a fresh buffer, written under its own name in
                 // outLocation. Otherwise every key is appended to the shared sBuf, which is
                 // handed to kCrypt.ShowBufferData once after the loop.
                 if (WriteToFile == true) {
                     StringBuffer aBuf = new StringBuffer();
                     rc = kWriter.GetAsymKeyData(kVal, aBuf, wKey, pubKey, privKey, cert1, sHex);
                     if (rc == 0) {
                         rc =  kWriter.WriteDataPath(aBuf, kVal.getName(), outLocation);
                     }
                 }
                 else {
                     rc = kWriter.GetAsymKeyData(kVal, sBuf, wKey, pubKey, privKey, cert1, sHex);
                 }
                 if (rc == 0) {
                     Exported += 1;
                     logWrite.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                                     + " Extracting Pub/Pvt key by attribute " + kVal.getName() + "\n");
                     if (WriteToFile == false) {
                         // Refreshed after each success, so the fields always reflect everything
                         // appended so far.
                         inBuff_len = sBuf.length();
                         inBuff_str = sBuf.toString();
                     }
                 }
                 else {
                     logWrite.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                                    + " ERROR!!! writing key data-" + KSWriters.wError + "- " + kVal.getName() + "\n");
                     Skipped += 1;
                 }
             }
             else {
                 // Keys that fail the asymmetric test are split: symmetric ones count as WrongType
                 // and all others as Skipped.
                 if (kVal.isSymmetric()) {
                     WrongType +=1;
                     logWrite.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                                     + " INFO!!! skipping symmetric key " + kVal.getName() + "\n");
                 }
                 else {
                     Skipped +=1;
                     logWrite.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                                     + " INFO!!! skipping non-exportable key data " + kVal.getName() + "\n");
                 }
             }
         }

         // The order of outcomes matters. An empty list gives 11 (all keys) or 7 (attribute
         // search); after that, zero exports gives 12, and only then are the partial-export codes
         // considered.
         if (searchByAttribute == 0 && totalKeys <= 0) {
             rc = 11;
             logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                    + " ERROR!!! extracting keys - no keys found for user\n");
             System.err.println("ERROR!!! extracting keys - no keys found for user\n");

         }
         else if (searchByAttribute == 1 && totalKeys <= 0) {
             rc = 7;
             logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                    + " ERROR!!! extracting keys - no matching keys found for attribute\n");
             System.err.println("ERROR!!! extracting keys - no matching keys found for attribute\n");
         }
         else if (Exported <= 0) {
                 rc =12;
                 logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                                + " ERROR!!! extracting keys - no keys exported\n");
                 System.err.println("ERROR!!! extracting keys - no keys exported\n");
         }
         else {
             logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                              + " INFO!!! Keys: Total=" + totalKeys + " Matched Keys=" + totalKeys + " Exported=" + Exported  + " Not Exportable=" + Skipped + " Wrong Type= " + WrongType + "\n");
             System.err.println( "INFO!!! Keys: Total=" + totalKeys + " Matched Keys=" + totalKeys+ " Exported=" + Exported  + " Not Exportable=" + Skipped + " Wrong Type= " + WrongType + "\n");
             // Example: 5 keys with 3 exported and 2 symmetric give Skipped 0 and WrongType 2, so
             // rc is 13. With nothing skipped or wrong, rc keeps the 0 from the last exported key.
             if (Skipped > 0 && WrongType == 0)
                 rc = 4;
             else if (Skipped <=0 && WrongType > 0)
                 rc = 13;
             else if (Skipped > 0 && WrongType > 0)
                 rc = 14;
             if (WriteToFile == false) {
                 // Buffered output is shown only on this success path with at least one export.
                 kCrypt.ShowBufferData(sBuf);
             }
         }


         // Reached only when no exception occurs; otherwise the catch below logs the error, prints
         // the stack trace, closes the session and sets -1.
         sess.closeSession();

     }
     catch (Exception ex) {

         logWrite.write(  new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(logDate.getTime()))
                + " ERROR!!!-" + ex.toString() + "\n");

         rc = -1;
         ex.printStackTrace();
         if (sess != null) sess.closeSession();
     }

     // Closing flushes every buffered log line written during the run.
     logWrite.close();
     return rc;

 }


 /**
  * Main executable method for GetAsymKeyByAttr, can be deployed for command
  * line scripting or Java execution.
  *
  * @param argv  Command line arguments
  *
  * @exception Exception
  */
 public static void main(String argv[]) throws Exception {
     int iRet = 0;

     // Set before Altmain so command-line runs write files unless the config says otherwise; the
     // process exit status is Altmain's return code.
     WriteToFile = true;
     iRet = new GetAsymKeyByAttr().Altmain(argv);
     System.exit(iRet);

 }


}
