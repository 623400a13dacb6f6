import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs each tool through Altmain on a copy of the sample key store in a temporary folder.
class ToolsTest {

	@TempDir
	Path dir;
	String conf;
	String out;

	@BeforeEach
	void setUp() throws Exception {
		Files.copy(Path.of("stubs/keystore.properties"), dir.resolve("keystore.properties"));
		Files.writeString(dir.resolve("nae.properties"), "Local_Key_Store=keystore.properties\n");
		conf = config("on");
		Files.createDirectory(dir.resolve("out"));
		out = dir.resolve("out").toString();
	}

	String config(String writeToFile) throws Exception {
		Path c = dir.resolve("ks-" + writeToFile + ".conf");
		Files.writeString(c, Files.readString(Path.of("stubs/ks.conf"))
				.replace("stubs/IngrianNAE.properties", dir.resolve("nae.properties").toString().replace('\\', '/'))
				.replace("kslogfile=ks.log", "kslogfile=" + dir.resolve("ks.log").toString().replace('\\', '/'))
				.replace("kswritetofile=on", "kswritetofile=" + writeToFile)
				.replace("ksshowdata=off", "ksshowdata=on"));
		return c.toString();
	}

	String[] args(String... a) {
		String[] all = new String[a.length + 3];
		all[0] = "ksadmin";
		all[1] = "ks-sample-pw";
		all[2] = conf;
		System.arraycopy(a, 0, all, 3, a.length);
		return all;
	}

	String read(String name) throws Exception {
		return Files.readString(Path.of(out, name));
	}

	String store(String key, String field) throws Exception {
		for (String line : Files.readAllLines(dir.resolve("keystore.properties"))) {
			if (line.startsWith("key." + key + "." + field + "=")) return line.substring(line.indexOf('=') + 1);
		}
		return null;
	}

	@Test
	void getHelp() throws Exception {
		assertEquals(0, new GetHelp().Altmain(new String[0]));
		assertEquals(0, new GetHelp().Altmain(new String[] {"GetSecretKey"}));
		assertEquals(8, new GetHelp().Altmain(new String[] {"getsecretkey"}));
	}

	@Test
	void keySecureStatus() throws Exception {
		assertEquals(0, new GetKeySecureStatus().Altmain(args()));
		String[] wrong = args();
		wrong[1] = "wrong";
		assertEquals(-1, new GetKeySecureStatus().Altmain(wrong));
		String log = Files.readString(dir.resolve("ks.log"));
		assertTrue(log.contains("check passed") && log.contains("check failed"));
	}

	@Test
	void secretKeyCurrentAndNamedVersion() throws Exception {
		assertEquals(0, new GetSecretKey().Altmain(args("aes_key2", out + "/cur.json", "null")));
		assertTrue(read("cur.json").contains("\"name\":\"aes_key2\",\"algorithm\":\"AES\",\"version\":2"));
		assertTrue(read("cur.json").contains("\"key\":\"" + store("aes_key2", "version.2") + "\""));
		assertEquals(0, new GetSecretKey().Altmain(args("aes_key2", out + "/v1.json", "null", "1")));
		assertTrue(read("v1.json").contains("\"name\":\"aes_key2#1\"") && read("v1.json").contains(store("aes_key2", "version.1")));
		assertTrue(Files.readString(dir.resolve("ks.log")).contains("Extracting versioned secret key aes_key2#1\n"));
		assertEquals(-1, new GetSecretKey().Altmain(args("aes_key2", out + "/v9.json", "null", "9")));
	}

	@Test
	void wrappedKeyDecryptsWithTheWrapKey() throws Exception {
		assertEquals(0, new GetSecretKey().Altmain(args("aes_key2", out + "/w.json", "aes_key1")));
		String json = read("w.json");
		assertTrue(!json.contains(store("aes_key2", "version.2")));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(store("aes_key1", "version.0")), "AES"), new IvParameterSpec(hex(field(json, "iv"))));
		assertEquals(store("aes_key2", "version.2"), com.ingrian.internal.ttlv.TTLVUtil.toHexString(c.doFinal(hex(field(json, "data")))));
	}

	static String field(String json, String name) {
		int p = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
		return json.substring(p, json.indexOf('"', p));
	}

	static byte[] hex(String s) {
		return new KSCrypto().hexStringToByteArray(s);
	}

	@Test
	void nonExportableAndUsageAndConfigCodes() throws Exception {
		assertEquals(4, new GetSecretKey().Altmain(args("aes_locked", out + "/l.json", "null")));
		assertEquals(8, new GetSecretKey().Altmain(args("aes_key1")));
		String[] noConf = args("aes_key1", out + "/x.json", "null");
		noConf[2] = dir.resolve("missing.conf").toString();
		assertEquals(10, new GetSecretKey().Altmain(noConf));
		Files.writeString(dir.resolve("part.conf"), "ksprotocol=tcp\n");
		noConf[2] = dir.resolve("part.conf").toString();
		assertEquals(10, new GetPublicKey().Altmain(noConf));
	}

	@Test
	void secretKeyVersions() throws Exception {
		assertEquals(0, new GetSecretKeyVers().Altmain(args("aes_key2", out + "/all.json", "null")));
		List<String> lines = Files.readAllLines(Path.of(out, "all.json"));
		assertEquals(3, lines.size());
		for (int v = 0; v < 3; v++) assertTrue(lines.get(v).contains(store("aes_key2", "version." + v)));
		assertEquals(1, new GetSecretKeyVers().Altmain(args("aes_key2", out + "/missing/all.json", "null")));
		assertTrue(Files.readString(dir.resolve("ks.log")).contains("writing key data-java.io.FileNotFoundException"));
	}

	@Test
	void publicAndPrivateKeys() throws Exception {
		assertEquals(0, new GetPublicKey().Altmain(args("rsa_key1", out + "/pub.json", "null", "0")));
		assertTrue(read("pub.json").contains("\"publickey\":\"" + store("rsa_key1", "version.0.public") + "\""));
		assertEquals(0, new GetPrivateKey().Altmain(args("rsa_key1", out + "/priv.json", "null")));
		assertTrue(read("priv.json").contains("\"privatekey\":\"" + store("rsa_key1", "version.1.private") + "\""));
		assertEquals(-1, new GetPublicKey().Altmain(args("aes_key1", out + "/no.json", "null")));
	}

	@Test
	void keyPairsWithCertificate() throws Exception {
		assertEquals(0, new GetAsymKey().Altmain(args("rsa_key1", out + "/a.json", "null")));
		assertTrue(read("a.json").contains("\"certificate\":\"" + store("rsa_key1", "certificate") + "\""));
		assertEquals(0, new GetKeyPair().Altmain(args("rsa_key2", out + "/p.json", "null")));
		assertTrue(read("p.json").contains(store("rsa_key2", "version.0.private")) && !read("p.json").contains("certificate"));
	}

	@Test
	void keysByAttribute() throws Exception {
		assertEquals(0, new GetKeysByAttr().Altmain(args("Owner", "finance", out, "null")));
		assertEquals(2, new File(out).list().length);
		assertTrue(read("aes_key1.json").contains(store("aes_key1", "version.0")));
		assertEquals(7, new GetKeysByAttr().Altmain(args("Owner", "nobody", out, "null")));
		assertEquals(12, new GetKeysByAttr().Altmain(args("Owner", "finance", out + "/missing", "null")));
		assertEquals(14, new GetKeysByAttr().Altmain(args("null", "null", out, "null")));
		assertTrue(Files.readString(dir.resolve("ks.log")).contains("Total=5 Matched Keys=5 Exported=2 Not Exportable=1 Wrong Type= 2"));
	}

	@Test
	void allKeysByAttributeCountsVersions() throws Exception {
		assertEquals(0, new GetAllKeysByAttr().Altmain(args("Owner", "finance", out, "null", "1")));
		assertEquals(3, Files.readAllLines(Path.of(out, "aes_key2.json")).size());
		assertTrue(Files.readString(dir.resolve("ks.log")).contains("Total=4 Matched Keys=4 Exported=4"));
	}

	@Test
	void asymKeysByAttribute() throws Exception {
		assertEquals(0, new GetAsymKeyByAttr().Altmain(args("Dept", "web", out, "null")));
		assertTrue(read("rsa_key1.json").contains(store("rsa_key1", "certificate")));
		assertEquals(12, new GetAsymKeyByAttr().Altmain(args("Owner", "finance", out, "null")));
	}

	@Test
	void setAttributesInsertThenModify() throws Exception {
		assertEquals(0, new SetSecretKeyAttr().Altmain(args("aes_key1", "Region", "emea")));
		assertEquals(1, new SetSecretKeyAttr().Altmain(args("aes_key1", "Region", "apac")));
		assertEquals(2, new SetSecretKeyAttr().Altmain(args("aes_key1", "Region", "apac")));
		assertEquals(0, new GetKeysByAttr().Altmain(args("Region", "apac", out, "null")));
		assertEquals(0, new SetPublicKeyAttr().Altmain(args("rsa_key2", "Dept", "web")));
		assertEquals("web", store("rsa_key2", "attr.Dept"));
		assertEquals(4, new SetSecretKeyAttr().Altmain(args("aes_locked", "Region", "emea")));
	}

	@Test
	void bufferModePrintsTheJson() throws Exception {
		conf = config("off");
		java.io.PrintStream old = System.out;
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(buf, true));
		GetSecretKey tool = new GetSecretKey();
		try {
			assertEquals(0, tool.Altmain(args("aes_key1", out + "/none.json", "null")));
		} finally {
			System.setOut(old);
		}
		assertEquals(tool.inBuff_str, buf.toString());
		assertTrue(buf.toString().contains(store("aes_key1", "version.0")));
		assertTrue(!new File(out, "none.json").exists());
	}
}
