/*
 * Builds AES keys, random IVs and AES ciphers for the key tools, and prints key and round-trip
 * data when the show-data option is on. A key comes from one of three sources: a key label read
 * through the IBM hardware provider, a password-based derivation, or a hex-encoded wrapped key.
 * Every method reads its settings from the static kOpts, so the two-argument constructor must run
 * before any other call. Cipher failures are stored in wError and returned as null rather than
 * thrown. The provider methods list the installed security providers or reorder two of them.
 */
import com.ibm.crypto.hdwrCCA.provider.IBMJCECCA;
import com.ibm.crypto.hdwrCCA.provider.KeyLabelKeySpec;
import com.ingrian.internal.ttlv.TTLVUtil;

import java.io.BufferedWriter;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KSCrypto {

	/**
	 * Holds the text of the last exception caught by EncryptField or DecryptField; it is static,
	 * so all instances share it and each constructor call overwrites it.
	 */
	public static String wError=null;
	/**
	 * Options read by every method; it is static, so the latest two-argument construction replaces
	 * them for all instances, and it is null until such a construction runs.
	 */
	public static KSOptions kOpts=null;

	//default constructor
	public KSCrypto() {}

	//constructor
	public KSCrypto(KSOptions kOpts, String wError) {
	    KSCrypto.kOpts=kOpts;
	    KSCrypto.wError=wError;
	}

    //get random IV data filling the given array
    public IvParameterSpec getIVData(String ivdata, byte[] compararray, String wprovider) throws Exception {
    	
    	//return value
    	IvParameterSpec rval=null;

    	//variable objects
    	SecureRandom prng=null;
    	
		//only get IV data if the ivdata string is not null
    	if (!ivdata.equals("null")) {
    		// Picks the generator by provider name: IBMSecureRandom from the IBM provider when
    		// wprovider matches that provider, otherwise the platform's SHA1PRNG.
    		if (wprovider.equals(kOpts.getibmProviderName())) {
		    	prng = SecureRandom.getInstance("IBMSecureRandom", kOpts.getibmProviderName());
    		}
    		else {
    			prng = SecureRandom.getInstance("SHA1PRNG");
    		}
	    	// Overwrites the caller's array in place, so the length of that array becomes the IV
	    	// length.
	    	prng.nextBytes(compararray);
		    rval=new IvParameterSpec(compararray);
    	}
	
		// Null when ivdata is the literal text "null"; a null ivdata reference throws
		// NullPointerException instead.
		return rval;
	}

    //get AES key object
    public SecretKey getKey(String wkshowkeydata, String salt, String wprovider, String aesalgset, String wkshsmwrappedkey) throws Exception {
    	
    	//return value
    	SecretKey rval=null;

		//get key object if the wkshowkeydata string is not null
    	if (!wkshowkeydata.equals("null")) {
    		// With the IBM provider, wkshowkeydata is passed as a key label through
    		// KeyLabelKeySpec, not as key bytes. With other providers, the key is derived from a
    		// password when the hsm key-wrap option is "off" and otherwise decoded from the hex
    		// wrapped key.
    		if (wprovider.equals(kOpts.getibmProviderName())) {
	    		SecretKeyFactory cmKeySpec=SecretKeyFactory.getInstance(aesalgset, kOpts.getibmProviderName());
				rval=cmKeySpec.generateSecret(new KeyLabelKeySpec(wkshowkeydata));
    		}
    		else {
    			if (kOpts.getkshsmkeywrap().equals("off")) {
    				// set the key size by setting the 4th parameter of PBEKeySpec
    				SecretKeyFactory factory=SecretKeyFactory.getInstance(aesalgset, wprovider);
    				// Derives 128 bits (16 bytes) from the password wkshowkeydata, using the
    				// hex-decoded salt and 65536 iterations of the aesalgset
    				// algorithm; a different key size needs a different fourth argument.
    				KeySpec spec1=new PBEKeySpec(wkshowkeydata.toCharArray(), hexStringToByteArray(salt), 65536, 128);
    				SecretKey tmp=factory.generateSecret(spec1);
    				rval=new SecretKeySpec(tmp.getEncoded(), kOpts.getkskeytype());
    			}
    			else {
    				// With key wrap on and no wrapped key supplied, rval stays null and the method
    				// returns null.
    				if (wkshsmwrappedkey!=null) {
		    			rval = new SecretKeySpec(hexStringToByteArray(wkshsmwrappedkey), kOpts.getkskeytype());
    				}
    			}
    		}
    	}
		
		return rval;
    }

    //convert the hex string to binary
    public byte[] hexStringToByteArray(String s) {
    	
        int len = s.length();
        
        if (len==0) {
            return new byte[0];
        }
        
    	//variable objects
        byte[] data=null;
        int smax=0;
        // An odd length is read as if it had a leading zero: the first character alone fills byte
        // 0, and pairs start at index 1. Example "abc": len 3 gives 2 bytes, data[0]=0x0a, then
        // i=1 writes data[1]=0xbc.
        if ((len % 2) != 0) {
            data = new byte[len / 2 + 1];
            data[0] = (byte) Character.digit(s.charAt(0), 16);
            smax=1;
        }
        else {
            data = new byte[len / 2];
            smax=0;
        }
        
        for (int i = smax; i < len; i += 2) {
            // (i + 1) / 2 maps each pair start to its byte index in both layouts: for even
            // lengths, i=0,2 give 0,1; for odd lengths, i=1,3 give 1,2.
            data[(i + 1) / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    //encrypt code
    public byte[] EncryptField(byte[] bytes, SecretKey aeskey, IvParameterSpec iv, String wprovider) throws Exception {
    	
    	byte[] encrypted=null;
    	
		// Any failure in getting, initialising or running the cipher is caught here: the message
		// goes to wError, the stack trace to standard error, and the method returns null, so
		// callers must test the result.
		try {
        	// create the cipher
	        Cipher ci_AES = Cipher.getInstance(kOpts.getksciphersetting(), wprovider);  
	        ci_AES.init(Cipher.ENCRYPT_MODE, aeskey, iv);
	      	// do the encryption
	      	encrypted = ci_AES.doFinal(bytes);	
		}
		catch(Exception e) {
			wError=e.toString();
			e.printStackTrace();
		}

		return encrypted;
	}

    //decrypt code
    public byte[] DecryptField(byte[] bytes, SecretKey aeskey, IvParameterSpec iv, String wprovider) throws Exception {
    	
    	byte[] decrypted=null;
    	
		try {
        	// create the cipher
	        Cipher ci_AES = Cipher.getInstance(kOpts.getksciphersetting(), wprovider);  
	        ci_AES.init(Cipher.DECRYPT_MODE, aeskey, iv);
	        
	      	// do the decryption
	      	decrypted = ci_AES.doFinal(bytes);	
		}
		catch(Exception e) {
			wError=e.toString();
			e.printStackTrace();
		}

		return decrypted;
	}

    //display key data and save in bw
    public void ShowKeyData(String wkshowkeydata, SecretKey aeskey, BufferedWriter bw) throws Exception {
    	
		// The key is printed as hex only when its format is "raw", where getEncoded yields the key
		// bytes; for any other format only the format name is written.
		String fmt=aeskey.getFormat();
		
		//show key data console and log file
		if (kOpts.getksshowdata().toLowerCase().equals("on")) {
			if (!wkshowkeydata.equals("null")) {
				if (fmt.toLowerCase().equals("raw")) {
					System.err.println("\"aeskey\" : \""+TTLVUtil.toHexString(aeskey.getEncoded())+"\",\n");
					bw.write("\"aeskey\" : \""+TTLVUtil.toHexString(aeskey.getEncoded())+"\",\n");
				}
				else {
					System.err.println("\"aeskey\" : \""+fmt+"\",\n");
					bw.write("\"aeskey\" : \""+fmt+"\",\n");
				}
			}
		}
    }
    
    //display key data
    public void ShowKeyData(String wkshowkeydata, SecretKey aeskey) throws Exception {
    	
		// Makes the same checks and writes the same line as the writer overload, but only to
		// standard error.
		String fmt=aeskey.getFormat();
		
		//show key data on console
		if (kOpts.getksshowdata().toLowerCase().equals("on")) {
			if (!wkshowkeydata.equals("null")) {
				if (fmt.toLowerCase().equals("raw")) {
					System.err.println("\"aeskey\" : \""+TTLVUtil.toHexString(aeskey.getEncoded())+"\",\n");
				}
				else {
					System.err.println("\"aeskey\" : \""+fmt+"\",\n");
				}
			}
		}
    }
    
    //display JSON buffer data
    public void ShowBufferData(StringBuffer jBuffer) throws Exception {
		if (kOpts.getksshowdata().toLowerCase().equals("on")) {
			System.out.print(jBuffer.toString());
		}
    }
    
    //encrypt, decrypt, and save encrypted and decrypted data in the log file
    public void ShowDecryptedData(String wkshowkeydata, byte[] array, SecretKey aeskey, IvParameterSpec iv, BufferedWriter bw, String algset, String wprovider) throws Exception {
    	
    	//variable objects
    	byte[] encrypted=null;
    	byte[] decrypted=null;

		//decrypt data and write to log file
		if (kOpts.getksshowdata().toLowerCase().equals("on")) {
			// Runs a round trip in which each step depends on the one before: the input is printed
			// and encrypted, the ciphertext is printed and decrypted, then the result is printed.
			// The lines are tagged O, E and D followed by algset. A null array, or a null returned
			// from a failed step, prevents every later line.
			if (!wkshowkeydata.equals("null")) {
				//show original data
				if (array!=null) {
					System.err.println("\"O"+algset+"\" : \""+TTLVUtil.toHexString(array)+"\",\n");
					bw.write("\"O"+algset+"\" : \""+TTLVUtil.toHexString(array)+"\",\n");
					//get encrypted data
					encrypted=EncryptField(array, aeskey, iv, wprovider);
				}
				//show encrypted data
				if (encrypted!=null) {
					System.err.println("\"E"+algset+"\" : \""+TTLVUtil.toHexString(EncryptField(array, aeskey, iv, wprovider))+"\",\n");
					bw.write("\"E"+algset+"\" : \""+TTLVUtil.toHexString(EncryptField(array, aeskey, iv, wprovider))+"\",\n");
					//get decrypted data
					decrypted=DecryptField(encrypted, aeskey, iv, wprovider);
				}
				//show decrypted data
				if (decrypted!=null){
					System.err.println("\"D"+algset+"\" : \""+TTLVUtil.toHexString(decrypted)+"\",\n");
					bw.write("\"D"+algset+"\" : \""+TTLVUtil.toHexString(decrypted)+"\",\n");
				}
			}
		}
    }
    
    //encrypt, decrypt, and display encrypted and decrypted data
    public void ShowDecryptedData(String wkshowkeydata, byte[] array, SecretKey aeskey, IvParameterSpec iv, String algset, String wprovider) throws Exception {
    	
    	//variable objects
    	byte[] encrypted=null;
    	byte[] decrypted=null;

		//decrypt data and show on console
		if (kOpts.getksshowdata().toLowerCase().equals("on")) {
			if (!wkshowkeydata.equals("null")) {
				//show original data
				if (array!=null) {
					System.err.println("\"O"+algset+"\" : \""+TTLVUtil.toHexString(array)+"\",\n");
					//get encrypted data
					encrypted=EncryptField(array, aeskey, iv, wprovider);
				}
				//show encrypted data
				if (encrypted!=null) {
					System.err.println("\"E"+algset+"\" : \""+TTLVUtil.toHexString(EncryptField(array, aeskey, iv, wprovider))+"\",\n");
					//get decrypted data
					decrypted=DecryptField(encrypted, aeskey, iv, wprovider);
				}
				//show decrypted data
				if (decrypted!=null){
					System.err.println("\"D"+algset+"\" : \""+TTLVUtil.toHexString(decrypted)+"\",\n");
				}
			}
		}
    }
    
    // show all providers
    public void ShowProviders() {

    	// show provider information if ksshowmessages is set to "on"
    	if ((kOpts.getksshowmessages() != null) && (kOpts.getksshowmessages().toLowerCase().equals("on"))) {
    		
    		// iterate over the list of providers
    		for (Provider p : Security.getProviders()) {
    			// Runs only when the show-messages option is non-null and equals "on" in any
    			// letter case.
    			System.err.println(p.getInfo());
    		}
    		
    		// iterate over the list of cipher algorithms
    		for (Object key : Security.getAlgorithms("Cipher")) {
    			System.err.println(key);
    		}
    	}

    }
    
    // swap IBMJCE provider with IBMJCECCA
    public void SwapProviders() {
    	
    	// variable objects
    	String ibmjce=null;
    	String ibmhwcca=null;
    	// Positions count from 1, matching Security.insertProviderAt; 0 means the provider was not
    	// found, and only the first occurrence of each name is recorded.
    	int sr=1;
    	int pibmjce=0;
    	int pibmhwcca=0;
    	
    	ibmjce="IBMJCE";
    	ibmhwcca="IBMJCECCA";

    	//get provider positions
    	for (Provider p : Security.getProviders()) {
   			String x=p.getName();
   			if ( (x.equals(ibmjce) ) && (pibmjce==0) ) {
      				pibmjce=sr;
   			}
   			if ( (x.equals(ibmhwcca) ) && (pibmhwcca==0) ) {
      				pibmhwcca=sr;
   			}
   			sr++;
    	}

    	//move IBMJCECCA to the position of IBMJCE when it is listed before IBMJCE
		if ( (pibmjce > 0) && (pibmhwcca > 0) && (pibmhwcca < pibmjce)) {
			// Acts only when both providers are present and IBMJCECCA comes before IBMJCE.
			// Example: for the order A, IBMJCECCA, B, IBMJCE the positions are 2 and 4; removing
			// IBMJCECCA moves IBMJCE to 3, so inserting a new IBMJCECCA at 4 places it directly
			// after IBMJCE.
			Security.removeProvider(ibmhwcca);
			Security.insertProviderAt(new IBMJCECCA(), pibmjce);
	    }

	} 
}
