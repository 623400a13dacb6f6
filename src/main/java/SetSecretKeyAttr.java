/*
 * Command-line tool that sets one custom attribute on a secret key reached through an NAE session.
 * Altmain takes six arguments (user, password, config file, key name, attribute name, attribute
 * value), validates the options, opens the log for appending, connects, and writes the attribute.
 * Each outcome returns its own numeric code rather than throwing, and main hands that code to
 * System.exit. Every Altmain call rebuilds the options, writer and crypto helper, placing the last
 * two in static fields shared across instances.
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

public class SetSecretKeyAttr {
	
	public static String wError=null;
	public KSOptions kOpts=null;
	public static KSWriters kWriter=null;
	public static KSCrypto kCrypt=null;
	public static String PK_JNI_version=null;

	public int Altmain(String[] args) throws Exception
	{
		//return codes
		int SetSecretKeyAttr=-1;
		int SetSecretKeyAttrInsert=1;
		int SetSecretKeyAttrModify=2;
		int SetSecretKeyAttrProtocol=3;
		int SetSecretKeyAttrExport=4;
		int SetSecretKeyAttrClientAliasPassword=5;
		int SetSecretKeyAttrType=7;
		int SetSecretKeyAttrHelp=8;
		int SetSecretKeyAttrVersion=9;
		int SetSecretKeyAttrConfig=10;
		int SetSecretKeyAttrKeysize=11;
		int SetSecretKeyAttrHsmKeywrap=12;
		int SetSecretKeyAttrFIPS=13;
		int SetSecretKeyAttrKeyPath=14;
		int SetSecretKeyAttrCCAProviderName=15;
		int SetSecretKeyAttrEncoding=16;
		
		//global variables
		wError=null;
		
		//set up key options
		kOpts=new KSOptions();
		kWriter=new KSWriters(kOpts, wError);
		kCrypt=new KSCrypto(kOpts, wError);
		PK_JNI_version=kOpts.getversion();
		
		// Fewer than six arguments shows usage and returns 8 before any file, property or provider
		// is touched; arguments beyond the sixth are ignored.
		if (args.length<6) {
			kOpts.ShowHelpSetSecretKeyAttr();
			return SetSecretKeyAttrHelp;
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
			// The version, config and encoding checks each return before the log is opened, so
			// these failures leave no log entry.
			return SetSecretKeyAttrVersion;
		}

		//read config file
		if (kOpts.ReadConfig(wconfigfile)!=0) {
			return SetSecretKeyAttrConfig;
		}
		
		//show all settings
		kOpts.ShowAllSettings();
		
		//check encoding
		if (!kOpts.CheckEncoding()) {
			return SetSecretKeyAttrEncoding;
		}

		//date time
		Date wdatetime=new Date();

	    //create or append to the log file
	    FileOutputStream os=null;
	    BufferedWriter bw=null;
	    // The log file is created when absent and appended to in the configured output encoding;
	    // every line of this run carries the one wdatetime taken above.
	    File outputFile=new File(kOpts.getkslogfile());
	    if (!outputFile.exists()) {
	    	outputFile.createNewFile();
	    }
	    os=new FileOutputStream(outputFile.getPath(), true);
		bw=new BufferedWriter( new OutputStreamWriter(os, kOpts.getOutputEncoding()));


		//set NAE properties file
		if (kOpts.getkspropertiesfile()!=null) {
			// These properties are set before the provider is registered and before any session is
			// created, so the NAE classes below see the configured file and protocol.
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
				// tcp uses only the properties file. Any other protocol needs a client
				// certificate, so a missing alias or password is logged, the log is closed and 5
				// is returned with no session opened.
				cfg=new SessionLevelConfig(kOpts.getkspropertiesfile());
			}
			else {
				if ((kOpts.getksclientkeyalias()==null) || (kOpts.getksclientkeypassword()==null) ){
					System.err.println("ERROR!!! Missing client key alias or password."+"\n");
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" ERROR!!! Missing client key alias or password."+"\n");
					bw.close();
					return SetSecretKeyAttrClientAliasPassword;
				}
				cfg=new SessionLevelConfig(kOpts.getkspropertiesfile(), new NAEClientCertificate(kOpts.getksclientkeyalias(), kOpts.getksclientkeypassword().toCharArray()));
			}
			sess=NAESession.getSession(wusername, wpassword.toCharArray(), cfg);
			
		    //get the secret key
			key=NAEKey.getSecretKey(wkeyname, sess);
			
			//variables
			Boolean wattrfound=false;
			Boolean wattrtoval=false;
			CustomAttributes wattrs = null;

			//get the custom attributes
			wattrs=key.getCustomAttributes();
			// Checks every attribute: wattrfound notes that the name is present, wattrtoval that
			// its value already equals wattrval. A key without custom attributes gives null here,
			// leaving both false.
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
				// Only exportable keys are updated. The code is 0 for an absent attribute (logged
				// as inserting), 1 for one present with a different value, and 2 for one already
				// equal (both logged as modifying); the second test takes precedence.
				int wattrret=0;
				CustomAttributes newAttrs = null;
				String[] wattrcheck=new String[1];
				wattrcheck[0]=wattr;
				newAttrs = new CustomAttributes(wattr, wattrval);
				key.modifyCustomAttributes(false, wattrcheck, newAttrs);
				if (wattrfound) {
					wattrret=SetSecretKeyAttrInsert;
				}
				if (wattrtoval) {
					wattrret=SetSecretKeyAttrModify;
				}
				if (wattrret==0) {
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" Inserting secret key attribute "+wkeyname+" Attr:"+wattr+"\n");
				}
				else {
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" Modifying secret key attribute "+wkeyname+" Attr:"+wattr+"\n");
				}
				// The entry is flushed immediately, so it is on disk even if closeSession throws.
				bw.flush();
				SetSecretKeyAttr=wattrret;
			}
			else {
				//display message
				SetSecretKeyAttr=SetSecretKeyAttrExport;
				// A non-exportable key is not modified, and the method returns 4.
				System.err.println("ERROR!!! non-exportable key data "+wkeyname+"\n");
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" ERROR!!! non-exportable key data "+wkeyname+"\n");
			}
			
			//close the NAE session
			sess.closeSession();
		}
		catch(Exception e) {
			// Failures from connecting, fetching the key or updating the attribute end here: the
			// error is logged with the run's timestamp, the code becomes -1, an open session is
			// closed, and the log is still closed afterwards.
			bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(wdatetime.getTime()))+" ERROR!!!-"+e.toString()+"\n");
			SetSecretKeyAttr=-1;
			e.printStackTrace();
			if (sess!=null) sess.closeSession();
		}
		
		//clean up
		bw.close();
		
		return SetSecretKeyAttr;
	}	
	
	public static void main(String[] args) throws Exception {
		
		//return code
		int SetSecretKeyAttr=0;
		
		//run the alternative main
		SetSecretKeyAttr a = new SetSecretKeyAttr();
		SetSecretKeyAttr = a.Altmain(args);

		// The code from Altmain becomes the exit status; on POSIX systems -1 is reported as 255.
		System.exit(SetSecretKeyAttr);
	} // end main

} // end class
