/*
 * Shared options of the key tools. ReadConfig loads a tool's config file, a properties file of
 * "name=value" lines, and the get methods hand its settings to the tools, KSCrypto and KSWriters:
 *   kspropertiesfile     NAE properties file of the key manager client (optional)
 *   ksprotocol           "tcp", or another protocol that needs the client key alias and password
 *   ksclientkeyalias     client certificate alias (optional)
 *   ksclientkeypassword  client certificate password (optional)
 *   ksprovider           JCE provider for wrapping, e.g. SunJCE, or IBMJCECCA for key labels
 *   kshsmkeywrap         "on": the wrap key is read from the key manager, "off": it is derived
 *                        from the wrap key argument as a password
 *   kskeytype            key type of the wrap key, e.g. AES
 *   ksciphersetting      wrap cipher, e.g. AES/CBC/PKCS5Padding
 *   ksshowdata           "on" shows key and buffer data on the console
 *   ksshowmessages       "on" shows settings and providers (optional)
 *   kswritetofile        "on" writes to files, "off" to the console buffer (optional)
 *   kslogfile            log file that each run appends to
 *   ksoutputencoding     encoding of the log and output files, e.g. UTF-8
 * It also checks the Java runtime and the encoding, tells key version names apart and prints
 * each tool's usage.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;
import javax.crypto.Cipher;

public class KSOptions {

	//settings read by ReadConfig
	private Properties settings=new Properties();

	//settings every tool needs
	private static final String[] required={"ksprotocol", "ksprovider", "kshsmkeywrap", "kskeytype", "ksciphersetting", "ksshowdata", "kslogfile", "ksoutputencoding"};

	//default constructor
	public KSOptions() {}

	//version of the suite
	public String getversion() {
		return "1.0.0";
	}

	//check that the Java runtime has the AES cipher the tools use
	public boolean CheckVersion() {
		try {
			Cipher.getInstance("AES/CBC/PKCS5Padding");
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	//read the config file: 0, 1 when it can't be read, 2 when a needed setting is missing
	public int ReadConfig(String configfile) {
		Properties p=new Properties();
		try (InputStream in=new FileInputStream(configfile)) {
			p.load(in);
		}
		catch(Exception e) {
			System.err.println("ERROR!!! reading config file "+configfile+"-"+e.toString());
			return 1;
		}
		for (String name : p.stringPropertyNames()) {
			p.setProperty(name, p.getProperty(name).trim());
		}
		for (String name : required) {
			if (p.getProperty(name, "").isEmpty()) {
				System.err.println("ERROR!!! missing setting "+name+" in config file "+configfile);
				return 2;
			}
		}
		settings=p;
		return 0;
	}

	//a setting, or null when it is absent or empty
	private String getSetting(String name) {
		String value=settings.getProperty(name);
		return (value==null || value.isEmpty()) ? null : value;
	}

	public String getkspropertiesfile() { return getSetting("kspropertiesfile"); }
	public String getksprotocol() { return getSetting("ksprotocol"); }
	public String getksclientkeyalias() { return getSetting("ksclientkeyalias"); }
	public String getksclientkeypassword() { return getSetting("ksclientkeypassword"); }
	public String getksprovider() { return getSetting("ksprovider"); }
	public String getibmProviderName() { return "IBMJCECCA"; }
	public String getkshsmkeywrap() { return getSetting("kshsmkeywrap"); }
	public String getkskeytype() { return getSetting("kskeytype"); }
	public String getksciphersetting() { return getSetting("ksciphersetting"); }
	public String getksshowdata() { return getSetting("ksshowdata"); }
	public String getksshowmessages() { return getSetting("ksshowmessages"); }
	public String getkswritetofile() { return getSetting("kswritetofile"); }
	public String getkslogfile() { return getSetting("kslogfile"); }
	public String getOutputEncoding() { return getSetting("ksoutputencoding"); }

	//show the settings read when ksshowmessages is on; the password is not shown
	public void ShowAllSettings() {
		if ((getksshowmessages()!=null) && (getksshowmessages().toLowerCase().equals("on"))) {
			for (String name : new java.util.TreeSet<String>(settings.stringPropertyNames())) {
				String value=name.equals("ksclientkeypassword") ? "********" : settings.getProperty(name);
				System.err.println("INFO!!! "+name+"="+value);
			}
		}
	}

	//check that the output encoding is supported
	public boolean CheckEncoding() {
		try {
			return Charset.isSupported(getOutputEncoding());
		}
		catch(Exception e) {
			return false;
		}
	}

	//true for a key version name such as "key1#2"
	public boolean isvkeyName(String keyname) {
		int p=keyname.lastIndexOf('#');
		return (p>0) && keyname.substring(p+1).matches("[0-9]+");
	}

	//print a tool's usage in the manner of GetHelp
	private void ShowUsage(String tool, String args, String[] lines) {
		System.err.println("Usage: java "+tool+" "+args+" (Rev. "+getversion()+")");
		for (String line : lines) {
			System.err.println("            "+line);
		}
	}

	//common argument descriptions
	private static final String LOGIN="user password config = key manager user, password and config file";
	private static final String WRAP="wrapkey            = wrap key name, or null to write key bytes in hex";
	private static final String BYATTR="attrname attrvalue = custom attribute to match, null for all keys";

	public void ShowHelpGetSecretKey() {
		ShowUsage("GetSecretKey", "<user> <password> <config> <keyname> <outfile> <wrapkey|null> [version]", new String[] {
			"Export a versioned/non-versioned secret key", LOGIN, "keyname outfile     = key to export and output file", WRAP, "version            = optional key version (0-4000)"});
	}

	public void ShowHelpGetSecretKeyVers() {
		ShowUsage("GetSecretKeyVers", "<user> <password> <config> <keyname> <outfile> <wrapkey|null>", new String[] {
			"Export all versions of a secret key", LOGIN, "keyname outfile     = key to export and output file", WRAP});
	}

	public void ShowHelpGetPublicKey() {
		ShowUsage("GetPublicKey", "<user> <password> <config> <keyname> <outfile> <wrapkey|null> [version]", new String[] {
			"Export a public key (no certificate)", LOGIN, "keyname outfile     = key to export and output file", WRAP, "version            = optional key version"});
	}

	public void ShowHelpGetPrivateKey() {
		ShowUsage("GetPrivateKey", "<user> <password> <config> <keyname> <outfile> <wrapkey|null> [version]", new String[] {
			"Export a private key (no certificate)", LOGIN, "keyname outfile     = key to export and output file", WRAP, "version            = optional key version"});
	}

	public void ShowHelpGetAsymKey() {
		ShowUsage("GetAsymKey", "<user> <password> <config> <keyname> <outfile> <wrapkey|null>", new String[] {
			"Export a key pair with its certificate", LOGIN, "keyname outfile     = key pair (or keyname#version) and output file", WRAP});
	}

	public void ShowHelpGetKeyPair() {
		ShowUsage("GetKeyPair", "<user> <password> <config> <keyname> <outfile> <wrapkey|null>", new String[] {
			"Export a key pair with its certificate", LOGIN, "keyname outfile     = key pair (or keyname#version) and output file", WRAP});
	}

	public void ShowHelpGetKeysByAttr() {
		ShowUsage("GetKeysByAttr", "<user> <password> <config> <attrname|null> <attrvalue|null> <outdir> <wrapkey|null>", new String[] {
			"Export secret keys by attribute, one file per key", LOGIN, BYATTR, "outdir             = output directory", WRAP});
	}

	public void ShowHelpGetAllKeysByAttr() {
		ShowUsage("GetAllKeysByAttr", "<user> <password> <config> <attrname|null> <attrvalue|null> <outdir> <wrapkey|null> [0|1]", new String[] {
			"Export all secret keys by attribute, one file per key", LOGIN, BYATTR, "outdir             = output directory", WRAP, "0|1                = optional, 1 exports every version"});
	}

	public void ShowHelpGetAsymKeyByAttr() {
		ShowUsage("GetAsymKeyByAttr", "<user> <password> <config> <attrname|null> <attrvalue|null> <outdir> <wrapkey|null>", new String[] {
			"Export asymmetric keys with certificates by attribute (non-versioned)", LOGIN, BYATTR, "outdir             = output directory", WRAP});
	}

	public void ShowHelpSetSecretKeyAttr() {
		ShowUsage("SetSecretKeyAttr", "<user> <password> <config> <keyname> <attrname> <attrvalue>", new String[] {
			"Set a secret key's custom attribute", LOGIN, "keyname            = key to change", "attrname attrvalue = attribute to insert or modify"});
	}

	public void ShowHelpSetPublicKeyAttr() {
		ShowUsage("SetPublicKeyAttr", "<user> <password> <config> <keyname> <attrname> <attrvalue>", new String[] {
			"Set a public/private/certificate custom attribute", LOGIN, "keyname            = key to change", "attrname attrvalue = attribute to insert or modify"});
	}

	public void ShowHelpGetKeySecureStatus() {
		ShowUsage("GetKeySecureStatus", "<user> <password> <config>", new String[] {
			"Test key manager connection parameters and status", LOGIN});
	}
}
