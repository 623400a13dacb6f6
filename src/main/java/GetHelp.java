/**
 * GetHelp
 * 
 * Usage:
 * GetHelp = GetHelp <command>
 * 
 * Syntax =
 * Provides Help with usage for other commands.
 * 
 *
 * command Name of command to get usage help. Valid commands are:
 * GetAllKeysByAttr
 * GetAsymKey
 * GetAsymKeyByAttr
 * GetKeySecureStatus
 * GetKeyPair
 * GetKeysByAttr
 * GetPrivateKey
 * GetPublicKey
 * GetSecretKey
 * GetSecretKeyVers
 * SetPublicKeyAttr
 * SetSecretKeyAttr
 * 
 */
@SuppressWarnings("unused")
public class GetHelp {


 /**
  * Passed to KSWriters when it is built; Altmain first resets it to null.
  */
 public static String wError = null;
 public  KSOptions kOpts = null;
 public static KSWriters kWriter = null;  
  

 /**
  * Static copy of the version string, refreshed on every Altmain call before the version check.
  */
 public static String PK_JNI_version = null;  


 /**
  * Main for GetHelp, usable from within other programs, etc.
  * 
  * @param argv  Command line arguments
  * 
  * @exception Exception

  *@return Return code (0 =success, non-zero = failure)
  */
 public int Altmain(String argv[]) throws Exception {


     // 0 for the command list or a recognised command, 8 for any other input, 9 if the version
     // check fails.
     int rc = 0;

     wError = null;

     // Only the options and writers are built. No config file is read, so help works without any
     // connection setup.
     kOpts = new KSOptions();

     kWriter = new KSWriters (kOpts, wError);

     // set PK version string
     String PK_version = kOpts.getversion();
     PK_JNI_version  = kOpts.getversion();

     // The version check runs before argument handling, so a failed check returns 9 even when no
     // command is given.
     if (kOpts.CheckVersion() != true) {
         return 9;
     }

     // With no arguments, the full command list is printed to standard error and the call still
     // returns 0.
     if (argv.length < 1) {
         System.err.println( "Usage: java GetHelp <command> (Rev. " + PK_version + ")");
         System.err.println( "            SetPublicKeyAttr   =Set Public/Private/Cert attribute");
         System.err.println( "            SetSecretKeyAttr   =Set Secret key attribute");
         System.err.println( "            GetAsymKey         =Export certificate and private key");
         System.err.println( "            GetKeyPair         =Export certificate and private key");
         System.err.println( "            GetPrivateKey      =Export private key (no certificate)");
         System.err.println( "            GetPublicKey       =Export public key (no certificate)");
         System.err.println( "            GetSecretKey       =Export versioned/non-versioned Secret key");
         System.err.println( "            GetSecretKeyVers   =Export all versions of a Secret key");
         System.err.println( "            GetKeysByAttr      =Export keys by attribute");
         System.err.println( "            GetAllKeysByAttr   =Export all keys by attribute");
         System.err.println( "            GetAsymKeyByAttr   =Export asymmetric keys by attribute (non-versioned)");
         System.err.println( "            GetKeySecureStatus =Test KeySecure connection parameters and status");
         return 0;
     }

     // This placeholder matches no command, so two or more arguments fall through to the invalid
     // branch. For example, "GetHelp GetKeyPair x" prints "Invalid command wrong" and returns 8.
     String kCmd = "wrong";

     if (argv.length == 1) {
         kCmd = argv[0];
     }

     // Names are compared case-sensitively, so "getkeypair" is rejected with 8.
     if (kCmd.equals("SetPublicKeyAttr")) {
         kOpts.ShowHelpSetPublicKeyAttr();
     }
     else if (kCmd.equals("SetSecretKeyAttr")) {
         kOpts.ShowHelpSetSecretKeyAttr();
     }
     else if (kCmd.equals("GetAsymKey")) {
         kOpts.ShowHelpGetAsymKey();
     }
     else if (kCmd.equals("GetKeyPair")) {
         kOpts.ShowHelpGetKeyPair();
     }
     else if (kCmd.equals("GetPrivateKey")) {
         kOpts.ShowHelpGetPrivateKey();
     }
     else if (kCmd.equals("GetPublicKey")) {
         kOpts.ShowHelpGetPublicKey();
     }
     else if (kCmd.equals("GetSecretKey")) {
         kOpts.ShowHelpGetSecretKey();
     }
     else if (kCmd.equals("GetSecretKeyVers")) {
         kOpts.ShowHelpGetSecretKeyVers();
     }
     else if (kCmd.equals("GetKeysByAttr")) {
         kOpts.ShowHelpGetKeysByAttr();
     }
     else if (kCmd.equals("GetAllKeysByAttr")) {
         kOpts.ShowHelpGetAllKeysByAttr();
     }
     else if (kCmd.equals("GetAsymKeyByAttr")) {
         kOpts.ShowHelpGetAsymKeyByAttr();
     }
     else if (kCmd.equals("GetKeySecureStatus")) {
         kOpts.ShowHelpGetKeySecureStatus();
     }
     else {
         System.err.println("PKAGENT: GetHelp - Invalid command " + kCmd);
         rc = 8 ;
     }

     return rc;

 }

 /**
  * Main executable method for GetHelp, can be deployed for command
  * line scripting or Java execution.
  * 
  * @param argv  Command line arguments
  * 
  * @exception Exception
  */
 public static void main(String argv[]) throws Exception {
     int iRet = 0;

     // The process exit status is Altmain's return code.
     iRet = new GetHelp().Altmain(argv);
     System.exit(iRet);

 }


}
