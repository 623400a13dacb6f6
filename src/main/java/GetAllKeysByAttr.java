/*
 * Exports key material from a key server session in one command-line run, picking the keys by an
 * attribute name and value or, when either is the literal "null", every key the session lists.
 * Altmain does all the work: it checks the arguments, version, config and encoding, opens an
 * appending log, and opens a session with the given user and password. It then optionally exports
 * a wrapping key and hands each exportable key to KSWriters, either as one file per key or into a
 * single shared buffer. Each key is counted as exported, not exportable or wrong type, and those
 * totals choose the integer result that main uses as the exit status.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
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
 * Shares its options, writers and crypto helpers through fields that each Altmain call replaces,
 * so the static ones are shared by every instance.
 */
public class GetAllKeysByAttr {
	/**
	 * Chooses between one output file per key and one in-memory buffer for all keys; main sets it
	 * to true, and a config write-to-file value then forces it to true only when it is "on".
	 */
	public static boolean WriteToFile = false;
	public static String wError = null;

	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;

	/**
	 * In buffer mode these hold a copy of all output gathered so far, refreshed after each key
	 * that succeeds; each run clears them once the session is open.
	 */
	public String inBuff_str = null;
	public int inBuff_len = 0;

	public static String PK_JNI_version = null;

	/**
	 * maxKey is the upper bound passed to the attribute search, so at most the range 0 to 10000 is
	 * asked for.
	 */
	private int minKey = 0;
	private int maxKey = 10000;

	/**
	 * Returns how many key entries one key stands for in the totals: 1, or, when includeVersions
	 * is 1 and the key is versioned, its active plus restricted versions, so 2 active and 1
	 * restricted give 3.
	 */
	public int getKeyCount(int includeVersions, NAESecretKey skey) {
		int retVal = 1;

		if ((includeVersions == 1) && (skey.isVersioned() == true)) {
			retVal = skey.getActiveKeyVersions()
					+ skey.getRestrictedKeyVersions();
		}

		return (retVal);
	}

	/**
	 * Treats a key as the right type only if it is valid, exportable and export() returns non-null
	 * bytes; any exception from export() is swallowed and gives false.
	 */
	public boolean CheckKeyType(NAESecretKey skey) {
		boolean retVal = false;
		byte[] iBuff = null;

		if (skey.isValid() && skey.isExportable()) {
			try {
				iBuff = skey.export();

				if (iBuff != null) {
					retVal = true;
				}
			} catch (Exception e) {
			}
		}

		return (retVal);
	}

	public int Altmain(String[] args) throws Exception {
		int retVal = 0;

		// Result codes come from post-incrementing retVal, so each value is fixed by its position;
		// inserting a line here shifts every later code and so the exit statuses callers see.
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

		// Seven arguments are required: user, password, config file, attribute name, attribute
		// value, output path and wrap key name.
		if (args.length < 7) {
			kOpts.ShowHelpGetAllKeysByAttr();
			return (usage);
		}

		String kUser = args[0];
		String kPassword = args[1];
		String kConfig = args[2];
		String kAttrName = args[3];
		String kAttrValue = args[4];
		String kOutputPath = args[5];
		String kwrapKeyName = args[6];
		int kExportOpt = 0;

		// optional export option
		if (args.length == 8) {
			kExportOpt = Integer.parseInt(args[7]);
		}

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
		File logfile = new File(kOpts.getkslogfile());
		if (!logfile.exists()) {
			logfile.createNewFile();
		}
		// Opens the log in append mode, so runs add to one growing file.
		FileOutputStream fo1 = new FileOutputStream(logfile.getPath(), true);
		BufferedWriter out1 = new BufferedWriter(new OutputStreamWriter(fo1,
				kOpts.getOutputEncoding()));

		kCrypt.SwapProviders();

		// The properties file and protocol are placed in system properties before the session
		// config is built.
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
			SessionLevelConfig config = null;
			// With "tcp" only the properties file is needed; any other protocol also needs a
			// client certificate alias and password, and without either the run logs an error and
			// returns clientKey (5).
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

			int matchType = 0;

			inBuff_str = null;
			inBuff_len = 0;

			// "null" in either argument, in any letter case, means list all keys of the session;
			// otherwise matchType 1 selects the attribute search.
			if (kAttrName.toLowerCase().equals("null")
					|| (kAttrValue.toLowerCase().equals("null"))) {
			} else {
				matchType = 1;
			}

			// Restores the default range 0 to 10000 and logs it whenever either bound differs, so
			// a reused instance searches the same range.
			if ((maxKey != 10000) || (minKey != 0)) {
				minKey = 0;
				maxKey = 10000;
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new java.sql.Timestamp(d1.getTime()))
						+ " INFO: Resetting key range values!" + "\n");
			}

			UserKeysDetail uKeysDetail = null;

			if (matchType == 1) {
				uKeysDetail = NAEKey
						.getKeyNames(kAttrName, kAttrValue, null, 0, maxKey,
								session);
			} else {
				uKeysDetail = NAEKey.getKeyNames(session);
			}

			// A wrapping key is looked up only when keys were found, a wrap name other than "null"
			// is given, the provider is not the one named by getibmProviderName and HSM key wrap
			// is "on"; its exported bytes become a hex string for the writer.
			if ((uKeysDetail.getKeyCount() > 0)
					&& (!kwrapKeyName.equals("null"))
					&& (!kOpts.getksprovider().equals(
							kOpts.getibmProviderName()))
					&& (kOpts.getkshsmkeywrap().equals("on"))) {
				try {
					NAEKey skey1 = NAEKey.getSecretKey(kwrapKeyName, session);

					if (skey1.isExportable() == true) {
						byte[] kData1 = null;

						kData1 = skey1.export();

						if (kData1 != null) {
							inBuff_wrapkeyName = TTLVUtil
									.toHexString(kData1);
						}
					}
				} catch (Exception e) {
					// A failed wrap key lookup or export ends the run with -1 after closing both
					// the session and the log.
					out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
							.format(new java.sql.Timestamp(d1.getTime()))
							+ " ERROR!!!-" + e.toString() + "\n");
					retCode = -1;
					e.printStackTrace();
					session.closeSession();

					out1.close();
					return (retCode);
				}
			}

			int totalKeys = 0;
			int totalkeyExported = 0;
			int totalkeyNotExportable = 0;
			int totalkeyWrongTypes = 0;

			List<NAESecretKey> skeyList1 = new ArrayList<NAESecretKey>();

			// The count is kept so the checks after the loop can tell an empty listing from a
			// listing whose keys all failed.
			List klist = uKeysDetail.getKeyNames();
			int kcount = uKeysDetail.getKeyCount();
			// Each key goes to one bucket: written, write failure, not exportable, or wrong type
			// when exportable but CheckKeyType is false.
			for (int i = 0; i < uKeysDetail.getKeyCount(); i++) {
				NAESecretKey skey = NAEKey.getSecretKey(
						(String) klist.get(i), session);
				// Cleared for each key so a failure on an earlier key does not affect the checks
				// for this one.
				retCode = 0;
				// check for the key type
				if (CheckKeyType(skey) && skey.isExportable()) {
					// if output is file
					if (WriteToFile) {
						// In file mode each key gets a fresh buffer, written under its own name
						// into the output path.
						StringBuffer sb = new StringBuffer();
						retCode = kWriter.GetAllSecretKeyData(skey, sb,
								kExportOpt, kwrapKeyName,
								inBuff_wrapkeyName, session);

						// write to file
						if (retCode == 0) {
							retCode = kWriter.WriteDataPath(sb,
									skey.getName(), kOutputPath);
						}
					}
					// if output is buff
					else {
						// In buffer mode all keys append to the same outBuff.
						retCode = kWriter.GetAllSecretKeyData(skey,
								outBuff, kExportOpt, kwrapKeyName,
								inBuff_wrapkeyName, session);
					}

					if (retCode == 0) {
						// Both totals count versions when the export option is 1.
						totalkeyExported += getKeyCount(kExportOpt, skey);
						totalKeys += getKeyCount(kExportOpt, skey);

						out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
								.format(new java.sql.Timestamp(d1.getTime()))
								+ " Extracting secret key by attribute "
								+ skey.getName() + "\n");

						if (!WriteToFile) {
							inBuff_len = outBuff.length();
							inBuff_str = outBuff.toString();
						}
					} else {
						out1.write(new SimpleDateFormat(
								"yyyy.MM.dd.HH.mm.ss")
								.format(new java.sql.Timestamp(d1
										.getTime()))
								+ " ERROR!!! writing key data-"
								+ KSWriters.wError
								+ "- " + skey.getName() + "\n");

						// A key that could not be written is counted as not exportable.
						totalkeyNotExportable += getKeyCount(kExportOpt,
								skey);
						totalKeys += getKeyCount(kExportOpt, skey);
					}
				} else {
					if (!skey.isExportable()) {
						totalkeyNotExportable += getKeyCount(
								kExportOpt, skey);
						totalKeys += getKeyCount(kExportOpt, skey);
						out1.write(new SimpleDateFormat(
								"yyyy.MM.dd.HH.mm.ss")
								.format(new java.sql.Timestamp(d1
										.getTime()))
								+ " INFO!!! skipping non-exportable key data "
								+ skey.getName() + "\n");
					} else {
						totalkeyWrongTypes += getKeyCount(kExportOpt,
								skey);
						totalKeys += getKeyCount(kExportOpt, skey);
						out1.write(new SimpleDateFormat(
								"yyyy.MM.dd.HH.mm.ss")
								.format(new java.sql.Timestamp(d1
										.getTime()))
								+ " INFO!!! skipping non-symmetric key "
								+ skey.getName() + "\n");
					}
				}
			}

			// no match keys
			if ((matchType == 0) && (kcount <= 0)) {
				// With no keys listed the result is 11 for a full listing and 7 for an attribute
				// search; with keys but none exported it is 12.
				retCode = noKeysFound;
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new java.sql.Timestamp(d1.getTime()))
						+ " ERROR!!! extracting keys - no keys found for user"
						+ "\n");
				System.err
						.println("ERROR!!! extracting keys - no keys found for user"
								+ "\n");
			} else if ((matchType == 1) && (kcount <= 0)) {
				retCode = noKeyMatch;
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new java.sql.Timestamp(d1.getTime()))
						+ " ERROR!!! extracting keys - no matching keys found for attribute"
						+ "\n");
				System.err
						.println("ERROR!!! extracting keys - no matching keys found for attribute"
								+ "\n");
			} else if (totalkeyExported <= 0) {
				retCode = noKeysExported;
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new java.sql.Timestamp(d1.getTime()))
						+ " ERROR!!! extracting keys - no keys exported"
						+ "\n");
				System.err
						.println("ERROR!!! extracting keys - no keys exported"
								+ "\n");
			} else // at least one key was exported ok
			{
				// Matched Keys prints the same value as Total.
				out1.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new java.sql.Timestamp(d1.getTime()))
						+ " INFO!!! Keys: Total="
						+ totalKeys
						+ " Matched Keys="
						+ totalKeys
						+ " Exported="
						+ totalkeyExported
						+ " Not Exportable="
						+ totalkeyNotExportable
						+ " Wrong Type= "
						+ totalkeyWrongTypes + "\n");
				System.err.println("INFO!!! Keys: Total=" + totalKeys
						+ " Matched Keys=" + totalKeys + " Exported="
						+ totalkeyExported + " Not Exportable="
						+ totalkeyNotExportable + " Wrong Type= "
						+ totalkeyWrongTypes + "\n");
				// set retcode
				if ((totalkeyNotExportable > 0)
						&& (totalkeyWrongTypes == 0)) {
					// Even after some exports succeed, skipped keys change the result: for example
					// 3 exported and 2 not exportable with no wrong types gives nonexportable (4),
					// and both kinds present give 14.
					retCode = nonexportable;
				} else if ((totalkeyNotExportable <= 0)
						&& (totalkeyWrongTypes > 0)) {
					retCode = wrongKeyTypes;
				} else if ((totalkeyNotExportable > 0)
						&& (totalkeyWrongTypes > 0)) {
					retCode = nonexportAndWrongTypes;
				}

				if (!WriteToFile) {
					// Buffered output is shown only when at least one key was exported.
					kCrypt.ShowBufferData(outBuff);
				}
			}
			session.closeSession();
		} catch (Exception e) {
			// Any other exception is logged, its stack trace printed, an open session closed and the
			// run returns -1.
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

		GetAllKeysByAttr kt = new GetAllKeysByAttr();
		retCode = kt.Altmain(args);
		System.exit(retCode);
	}
}
