/*
 * Command-line tool that sets one custom attribute on a public key reached through an NAE session.
 * Altmain takes six arguments (user, password, config file, key name, attribute name, attribute
 * value), checks the options, opens the log for appending, opens a session and writes the
 * attribute. Each outcome returns its own numeric code instead of throwing, and main turns that
 * code into the process exit status. Each Altmain call builds fresh options, writer and crypto
 * helper, storing the last two in static fields shared by all instances.
 */
import com.ingrian.security.nae.CustomAttributes;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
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
import java.util.Enumeration;
import java.util.Hashtable;

public class SetPublicKeyAttr {
	
	public static String wError=null;
	public KSOptions kOpts=null;
	public static KSWriters kWriter=null;
	public static KSCrypto kCrypt=null;
	public static String PK_JNI_version=null;

	public int Altmain(String[] args) throws Exception
	{
		//return codes
		int SetPublicKeyAttr=-1;
		int SetPublicKeyAttrInsert=1;
		int SetPublicKeyAttrModify=2;
		int SetPublicKeyAttrProtocol=3;
		int SetPublicKeyAttrExport=4;
		int SetPublicKeyAttrClientAliasPassword=5;
		int SetPublicKeyAttrType=7;
		int SetPublicKeyAttrHelp=8;
		int SetPublicKeyAttrVersion=9;
		int SetPublicKeyAttrConfig=10;
		int SetPublicKeyAttrKeysize=11;
		int SetPublicKeyAttrHsmKeywrap=12;
		int SetPublicKeyAttrFIPS=13;
		int SetPublicKeyAttrKeyPath=14;
		int SetPublicKeyAttrCCAProviderName=15;
		int SetPublicKeyAttrEncoding=16;
		
		//global variables
		wError=null;
		
		//set up key options
		kOpts=new KSOptions();
		kWriter=new KSWriters(kOpts, wError);
		kCrypt=new KSCrypto(kOpts, wError);
		PK_JNI_version=kOpts.getversion();
		
		// Fewer than six arguments prints usage and returns 8 before any file, property or
		// provider is touched; extra arguments are ignored.
		if (args.length<6) {
			kOpts.ShowHelpSetPublicKeyAttr();
			return SetPublicKeyAttrHelp;
		}
		
		//get IngrianNAE_Properties username password
		String wusername=args[0];
		String wpassword=args[1];
		String wconfigfile=args[2];
		String wkeyname=args[3];
		String wattr=args[4];
		String wattrval=args[5];

		//check version
		if (!kOpts.CheckVersion()) {
			// The version, config and encoding checks all return before the log file is opened, so
			// these failures write no log line.
			return SetPublicKeyAttrVersion;
		}

		//read config file
		if (kOpts.ReadConfig(wconfigfile)!=0) {
			return SetPublicKeyAttrConfig;
		}
		
		//show all settings
		kOpts.ShowAllSettings();
		
		//check encoding
		if (!kOpts.CheckEncoding()) {
			return SetPublicKeyAttrEncoding;
		}

		//date time
		Date wdatetime=new Date();

	    //create or append to the log file
	    FileOutputStream os=null;
	    BufferedWriter bw=null;
	    // The log is created if it does not exist and opened for appending in the configured
	    // output encoding; the single wdatetime taken above stamps every line written during this
	    // run.
	    File outputFile=new File(kOpts.getkslogfile());
	    if (!outputFile.exists()) {
	    	outputFile.createNewFile();
	    }
	    os=new FileOutputStream(outputFile.getPath(), true);
		bw=new BufferedWriter( new OutputStreamWriter(os, kOpts.getOutputEncoding()));


		//set NAE properties file
		if (kOpts.getkspropertiesfile()!=null) {
			// These properties are set before the provider is added and before any session is
			// created, so the NAE classes used below see the configured file and protocol.
			System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
		}
		
		//set protocol
		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

		//add ingrian provider to Security
		Security.addProvider(new IngrianProvider());

		//show all providers
		kCrypt.ShowProviders();
		
		//try and get keys and attributes
		NAESession sess=null;
		try {
			
			//variables
        	NAEKey key=null;
        	SessionLevelConfig cfg=null;
        	
			//get the NAE session
			if (kOpts.getksprotocol().equals("tcp")) {
				// Plain tcp needs only the properties file. Any other protocol authenticates with
				// a client certificate, so a missing alias or password is logged, the log is
				// closed and 5 is returned before any session exists.
				cfg=new SessionLevelConfig(kOpts.getkspropertiesfile());
			}
			else {
				if ((kOpts.getksclientkeyalias()==null) || (kOpts.getksclientkeypassword()==null) ){
					System.err.println("ERROR!!! Missing client key alias or password."+"\n");
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" ERROR!!! Missing client key alias or password."+"\n");
					bw.close();
					return SetPublicKeyAttrClientAliasPassword;
				}
				cfg=new SessionLevelConfig(kOpts.getkspropertiesfile(), new NAEClientCertificate(kOpts.getksclientkeyalias(), kOpts.getksclientkeypassword().toCharArray()));
			}
			sess=NAESession.getSession(wusername, wpassword.toCharArray(), cfg);
			
		    //get the public key
			key=NAEKey.getPublicKey(wkeyname, sess);
			
			//variables
			Boolean wattrfound=false;
			Boolean wattrtoval=false;
			CustomAttributes wattrs = null;

			//get the custom attributes
			wattrs=key.getCustomAttributes();
			// Scans every attribute: wattrfound records that the name exists, wattrtoval that it
			// already holds the requested value. When the key has no custom attributes, wattrs is
			// null and both flags stay false.
			if (wattrs!=null) {
				//get attributes from the names table
				Hashtable namestable=wattrs.getAttributes();
				Enumeration enumKey = namestable.keys();
				//loop through each name and value index pair
				while(enumKey.hasMoreElements()) {
					String key1 = (String)enumKey.nextElement();
					String val = (String)namestable.get(key1);
					if (key1.equals(wattr)) {
						wattrfound=true;
						if (val.equals(wattrval)) {
							wattrtoval=true;
						}
					}
				}
			}
			
			//check key for exportability before modifying the attribute
			if (key.isExportable()) {
				// Only exportable keys are changed. The result is 0 when the attribute was absent
				// (logged as inserting), 1 when it was present with another value, and 2 when it
				// already held this value (both logged as modifying); the later test overrides the
				// earlier one.
				int wattrret=0;
				CustomAttributes newAttrs = null;
				String[] wattrcheck=new String[1];
				wattrcheck[0]=wattr;
				newAttrs = new CustomAttributes(wattr, wattrval);
				key.modifyCustomAttributes(false, wattrcheck, newAttrs);
				if (wattrfound) {
					wattrret=SetPublicKeyAttrInsert;
				}
				if (wattrtoval) {
					wattrret=SetPublicKeyAttrModify;
				}
				if (wattrret==0) {
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" Inserting public key attribute "+wkeyname+" Attr:"+wattr+"\n");
				}
				else {
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" Modifying public key attribute "+wkeyname+" Attr:"+wattr+"\n");
				}
				// The entry is flushed at once, so it is already in the file if closing the
				// session throws.
				bw.flush();
				SetPublicKeyAttr=wattrret;
			}
			else {
				//display message
				SetPublicKeyAttr=SetPublicKeyAttrExport;
				// A non-exportable key is left unchanged, and the method returns 4.
				System.err.println("ERROR!!! non-exportable key data "+wkeyname+"\n");
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" ERROR!!! non-exportable key data "+wkeyname+"\n");
			}
			
			//close the NAE session
			sess.closeSession();
		}
		catch(Exception e) {
			// Failures from the session, key lookup or update land here: the error is logged with
			// the run's timestamp, the result becomes -1, an open session is closed, and the log is
			// still closed below.
			bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" ERROR!!!-"+e.toString()+"\n");
			SetPublicKeyAttr=-1;
			e.printStackTrace();
			if (sess!=null) sess.closeSession();
		}
		
		//clean up
		bw.close();
		
		return SetPublicKeyAttr;
	}	
	
	public static void main(String[] args) throws Exception {
		
		//return code
		int SetPublicKeyAttr=0;
		
		//run the alternative main
		SetPublicKeyAttr a = new SetPublicKeyAttr();
		SetPublicKeyAttr = a.Altmain(args);

		// The Altmain code becomes the exit status; on POSIX systems -1 is seen as 255.
		System.exit(SetPublicKeyAttr);
	} // end main

} // end class
