/*
 * Exports one asymmetric key pair, named on the command line, from a key server session, using the
 * same checks, log, config and session setup as the other export tools. If the name does not pass
 * isvkeyName, it is first used to build a certificate object that is passed on; the public and
 * private keys are then fetched under that same name. When the public key is exportable, an
 * optional wrapping key is exported as hex, and KSWriters formats the pair into a buffer. The
 * buffer is then written to the output path or kept in memory, and an integer result is returned
 * for use as the exit status.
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

public class GetAsymKey {
	/**
	 * main sets it to true; a config write-to-file value then keeps it true only when it is "on".
	 */
	public static boolean WriteToFile = false;
	public static String wError = null;

	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;

	public String inBuff_str = null;
	public int inBuff_len = 0;

	public static String PK_JNI_version = null;

	public int Altmain(String[] args) throws Exception {
		int retVal = 0;

		// Same sequential result codes as the other export tools, fixed by declaration order.
		final int noError = retVal++; // 0
		final int pass = retVal++; // 1
		final int exportedVersion = retVal++; // 2
		final int nokey = retVal++; // 3
		final int nonexportable = retVal++; // 4
		final int clientKey = retVal++; // 5
		final int exportDir = retVal++; // 6
		final int noKeyMatch = retVal++; // 7
		final int usage = retVal++; // 8
		final int version = retVal++; // 9
		final int configFile = retVal++; // 10
		final int noKeysFound = retVal++; // 11
		final int noKeysExported = retVal++; // 12
		final int wrongKeyTypes = retVal++; // 13
		final int nonexportAndWrongTypes = retVal++; // 14 (mixed)

		final int jceSupport = retVal++; // 15
		final int encodingSupport = retVal++; // 16

		int retCode = noError;

		wError = null;

		String inBuff_wrapkeyName = null;

		StringBuffer outBuff = new StringBuffer();

		kOpts = new KSOptions();
		kWriter = new KSWriters(kOpts, wError);
		kCrypt = new KSCrypto(kOpts, wError);

		PK_JNI_version = kOpts.getversion();

		// Six arguments are required: user, password, config file, key name, output path and wrap
		// key name.
		if (args.length < 6) {
			kOpts.ShowHelpGetAsymKey();
			return (usage);
		}

		String kUser = args[0];
		String kPassword = args[1];
		String kConfig = args[2];
		String kKeyName = args[3];
		String kOutputPath = args[4];
		String kwrapKeyName = args[5];

		// check version
		if (kOpts.CheckVersion() == false) {
			return (version);
		}

		// read config options
		if ((retCode = kOpts.ReadConfig(kConfig)) != noError) {
			return (configFile);
		}
		kOpts.ShowAllSettings();

		// check encoding support
		if (kOpts.CheckEncoding() == false) {
			return (encodingSupport);
		}

		if (kOpts.getkswritetofile() != null) { // from config
			WriteToFile = (kOpts.getkswritetofile().equals("on") ? true : false);
		}

		// create log file
		Date d1 = new Date();
		// The log is appended to, and its timestamp is the single start time d1.
		File logfile = new File(kOpts.getkslogfile());
		if (!logfile.exists()) {
			logfile.createNewFile();
		}
		FileOutputStream fo1 = new FileOutputStream(logfile.getPath(), true);
		BufferedWriter out1 = new BufferedWriter(new OutputStreamWriter(fo1,
				kOpts.getOutputEncoding()));

		kCrypt.SwapProviders();

		if (kOpts.getkspropertiesfile() != null) {
			System.setProperty(
					"com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename",
					kOpts.getkspropertiesfile());
		}
		System.setProperty("com.ingrian.security.nae.Protocol",
				kOpts.getksprotocol());

		// Create a new instance of the Ingrian provider and add it.
		Security.addProvider(new IngrianProvider());

		// show providers
		kCrypt.ShowProviders();

		NAESession session = null;
		try {

			SessionLevelConfig config;
			// Protocols other than "tcp" require a client certificate alias and password, else the
			// run returns clientKey (5).
			if (kOpts.getksprotocol().equals("tcp"))
				config = new SessionLevelConfig(kOpts.getkspropertiesfile());
			else {
				// check if alias name or password are null
				if ((kOpts.getksclientkeyalias() == null)
						|| (kOpts.getksclientkeypassword() == null)) {
					System.err
							.println("ERROR!!! Missing client key alias or password."
									+ "\n");
					out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
							.format(new java.sql.Timestamp(d1.getTime()))
							+ " ERROR!!! Missing client key alias or password."
							+ "\n");
					out1.close();

					return (clientKey);
				}
				config = new SessionLevelConfig(
						kOpts.getkspropertiesfile(),
						new NAEClientCertificate(kOpts.getksclientkeyalias(),
								kOpts.getksclientkeypassword().toCharArray()));
			}
			session = NAESession.getSession(kUser, kPassword.toCharArray(),
					config);

			inBuff_str = null;
			inBuff_len = 0;

			NAECertificate peerCert = null;

			// A name that fails to build a certificate only logs an INFO line; peerCert then stays
			// null and the export goes on.
			if (kOpts.isvkeyName(kKeyName) == false) {
				try {
					peerCert = new NAECertificate(kKeyName, session);
				} catch (IllegalArgumentException e) {
					System.err.println("INFO!!! invalid key name format or "
							+ kKeyName);
					out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
							.format(new java.sql.Timestamp(d1.getTime()))
							+ " INFO!!! invalid key name format for "
							+ kKeyName + "\n");
				}
			}

			// Both halves are fetched under the same name, and only the public key's exportable
			// flag decides whether export is tried.
			NAEPublicKey skey2 = NAEKey.getPublicKey(kKeyName,
					session);
			NAEPrivateKey pvt = NAEKey.getPrivateKey(kKeyName,
					session);

			if (skey2.isExportable()) {
				// Here no try block surrounds the wrap key lookup, so its failure reaches the
				// outer catch and the run returns -1.
				if ((!kwrapKeyName.equals("null"))
						&& (!kOpts.getksprovider().equals(
								kOpts.getibmProviderName()))
						&& (kOpts.getkshsmkeywrap().equals("on"))) {
					NAEKey skey1 = NAEKey.getSecretKey(kwrapKeyName,
							session);

					if (skey1.isExportable() == true) {
						byte[] kData1 = null;

						kData1 = skey1.export();

						if (kData1 != null) {
							inBuff_wrapkeyName = TTLVUtil
									.toHexString(kData1);
						}
					}
				}

				// The public key is passed twice; a nonzero result skips the write and is logged
				// as a write error.
				retCode = kWriter.GetAsymKeyData(skey2, outBuff,
						kwrapKeyName, skey2, pvt, peerCert,
						inBuff_wrapkeyName);
				if (retCode == 0) {
					// File mode writes the whole buffer to the single output path; buffer mode
					// keeps a copy in the fields and shows it.
					if (WriteToFile) {
						retCode = kWriter.WriteData(outBuff,
								kOutputPath);
					} else {
						inBuff_len = outBuff.length();
						inBuff_str = outBuff.toString();
						kCrypt.ShowBufferData(outBuff);
					}
				}
				if (retCode == 0) {
					out1.write(new SimpleDateFormat(
							"yyyy.MM.dd.HH.mm.ss")
							.format(new java.sql.Timestamp(d1
									.getTime()))
							+ " Extracting key pair " + kKeyName + "\n");
				} else {
					out1.write(new SimpleDateFormat(
							"yyyy.MM.dd.HH.mm.ss")
							.format(new java.sql.Timestamp(d1
									.getTime()))
							+ " ERROR!!! writing key data-"
							+ KSWriters.wError
							+ "- " + kKeyName + "\n");
				}
			} else {
				// A non-exportable public key ends with nonexportable (4), and nothing is written.
				System.err.println("ERROR!!! non-exportable key data "
						+ kKeyName + "\n");
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new java.sql.Timestamp(d1.getTime()))
						+ " ERROR!!! non-exportable key data " + kKeyName
						+ "\n");
				retCode = nonexportable;
			}
			session.closeSession();
		} catch (Exception e) {
			// Any exception, including a failed key lookup or unexpected key type, is logged, closes
			// an open session and gives -1.
			out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
					.format(new java.sql.Timestamp(d1.getTime()))
					+ " ERROR!!!-" + e.toString() + "\n");
			retCode = -1;
			e.printStackTrace();
			if (session != null)
				session.closeSession();
		}
		out1.close();
		return (retCode);
	}

	/**
	 * Runs from the command line in file mode and exits with the result of Altmain.
	 */
	public static void main(String args[]) throws Exception {
		int retCode = 0;
		WriteToFile = true;

		GetAsymKey kt = new GetAsymKey();
		retCode = kt.Altmain(args);
		System.exit(retCode);
	}
}
