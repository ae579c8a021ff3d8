package nl.garlerio.Utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoTools
{
    static public SecureRandom s_secure_random = new SecureRandom();

    // Get an array with numberofbytes of random bytes using the SecureRandom class
    static public byte[] getRandomBytes(int numberofbytes)
    {
        byte[] rand_data = new byte[numberofbytes];
        s_secure_random.nextBytes(rand_data);
        return rand_data;
    }

    /**
     * The inputs are hashed in order as one concatenated stream. An algorithm the JCA providers
     * lack is passed to CryptoToolsEx.computeHash instead.
     */
    static public byte[] computeHash(String hashtype, byte[]...inputdata) throws NoSuchAlgorithmException
    {
		byte[] hashbytes;
		try
        {
            MessageDigest md = MessageDigest.getInstance(hashtype);
			for (int i = 0; i < inputdata.length; i++)
				md.update(inputdata[i]);
			hashbytes = md.digest();
        }
        catch(NoSuchAlgorithmException e)
        {
			hashbytes = CryptoToolsEx.computeHash(hashtype, inputdata); // Check if we are dealing with a self made hash method
        }
        return hashbytes;
    }

	static public byte[] computeHash(String hashtype, String inputstring)  throws NoSuchAlgorithmException
	{
		byte [][] b = { Conversion.getBytes(inputstring) };
		return computeHash(hashtype, b);
	}

	static public String computeHashString(String hashtype, byte[]...inputdata) throws NoSuchAlgorithmException
	{
		byte[] hashbytes = computeHash(hashtype, inputdata);
		return Conversion.toHexString(hashbytes);
	}

	static public String computeHashString(String hashtype, String inputstring) throws NoSuchAlgorithmException
	{
		byte [][] b = { Conversion.getBytes(inputstring) };
		return computeHashString(hashtype, b);
	}

	static public byte[] computeHashFromFile(String hashtype, String filepath) throws NoSuchAlgorithmException, IOException
	{
		byte[] filebytes = FileTools.loadFromFile(filepath);
		byte[][] b = { filebytes };
		return computeHash(hashtype, b);
	}

	static public String computeHashStringFromFile(String hashtype, String filepath) throws NoSuchAlgorithmException, IOException
	{
		byte[] filebytes = FileTools.loadFromFile(filepath);
		byte[][] b = { filebytes };
		return computeHashString(hashtype, b);
	}

    /**
     * Hashes password followed by each input in order, as one stream.
     */
    static public byte[] computeKeyedHash(String hashtype, byte[] password, byte[]...inputdata) throws NoSuchAlgorithmException
    {
		MessageDigest md;
        try
        {
            md = MessageDigest.getInstance(hashtype);
        }
        catch (NoSuchAlgorithmException e)
        {
            return CryptoToolsEx.computeKeyedHash(hashtype, password, inputdata); // This was not a java implemented hash, maybe it is one in CryptoToolsEx
        }
        /* cal hash */
		md.update(password);
		for (int i = 0; i < inputdata.length; i++)
			md.update(inputdata[i]);

		return md.digest();
    }

	/**
	 * Standard HMAC: hash(K^opad || hash(K^ipad || data)). Keys longer than blocksize are hashed
	 * first. Shorter keys are zero-padded in effect, because only their own bytes are XORed into
	 * the pads. blocksize must be the hash's block size in bytes, not its output size.
	 */
	static public byte[] computeHmacFromHash(String hash, int blocksize, byte[] key, byte[]...inputdata) throws NoSuchAlgorithmException
	{
		/* step 1: init */
		byte[] ipad = new byte[blocksize];
		byte[] opad = new byte[blocksize];
		Arrays.fill(ipad, (byte) 0x36);
		Arrays.fill(opad, (byte) 0x5c);

		// Step 2: copy the key
		byte[] newkey = key.clone();

		/* step 3: hash if key > block size */
		if (newkey.length>blocksize)
			newkey = computeHash(hash, newkey);

		/* step 4: xor with ipad and opad */
		for (int i=0; i<newkey.length; i++)
		{
			ipad[i] ^= newkey[i];
			opad[i] ^= newkey[i];
		}
		/* step 5: hash inner*/
		byte[] inner = computeKeyedHash(hash, ipad, inputdata);

		/* step 6: hash outer */
		byte [][] b =  {inner};
		return computeKeyedHash(hash, opad, b);
	}

	/**
	 * Block sizes are the SHA-3 rates in bytes, (1600 - 2 * output bits) / 8. For SHA3-256 that is
	 * (1600 - 512) / 8 = 136.
	 */
	static public byte[] ComputeHmacSha3(String hashvariant, SecretKey secretkey, byte[]...data) throws NoSuchAlgorithmException
	{
		byte[] rawkey = secretkey.getEncoded();
		int blocksize;
		switch (hashvariant)
        {
			case "SHA3-224":
				blocksize = 144;
				break;
			case "SHA3-256":
				blocksize = 136;
				break;
			case "SHA3-384":
				blocksize = 104;
				break;
			case "SHA3-512":
				blocksize = 72;
				break;
			default:
				throw new NoSuchAlgorithmException("Unknown SHA3 variant [" + hashvariant + "]");
        }
        return computeHmacFromHash(hashvariant, blocksize, rawkey, data);
	}


    static public byte[] computeHmac(String hashAlgorithm, SecretKey secretKey, byte[]... p_params) throws NoSuchAlgorithmException, InvalidKeyException
    {
		byte[] macbytes;
		// Names starting with "HmacSHA3-" use the HMAC built above; substring(4) turns
		// "HmacSHA3-256" into "SHA3-256". All other names, HmacSHA384 too, go to the JCA Mac.
		if (!hashAlgorithm.startsWith("HmacSHA3-"))
		{
        	Mac mac = Mac.getInstance(hashAlgorithm);
        	mac.init(secretKey);
			for (int i = 0; i < p_params.length; i++)
				 mac.update(p_params[i]);
			macbytes = mac.doFinal();
		}
		else
		{
			macbytes = ComputeHmacSha3(hashAlgorithm.substring(4), secretKey, p_params);
		}
		return macbytes;
    }


    static public byte[] computeHmac(String hashAlgorithm, byte[] p_key, byte[]... p_params) throws NoSuchAlgorithmException, InvalidKeyException
    {
        // The algorithm name also serves as the key algorithm of the SecretKeySpec. SecretKeySpec
        // rejects an empty key array.
        return computeHmac(hashAlgorithm, new SecretKeySpec(p_key, hashAlgorithm), p_params);
    }


    /**
     * Uses a fresh random 12-byte nonce on every call. GCM appends a 16-byte tag, so the output is
     * nonce || ciphertext || tag, 28 bytes longer than the input. p_key must be 16, 24 or 32
     * bytes.
     */
    static public byte[] encryptAesGcm(byte[] p_key, byte[] p_plain_text) throws Exception
    {
        // Initialize the nonce
        byte[] nonce = getRandomBytes(12);

        // Generate a crypto key from the key byte array
        SecretKeySpec key = new SecretKeySpec(p_key, "AES");

        // Initialize the cipher with GCM mode and the IV (nonce)
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);

        // Encrypt the bytes
        byte[] cipher_text = cipher.doFinal(p_plain_text);

        // Return the nonce with the cipher text
        return Conversion.concatByteArrays(nonce, cipher_text);
    }


    /**
     * The object is turned into XML, compressed, then encrypted; decryptObject undoes these steps
     * in reverse order.
     */
    static public <T> byte[] encryptObject(byte[] p_key, T p_object) throws Exception
    {
        String xml = XmlTools.getXmlFromObject(p_object);
        byte[] bytes = CompressionTools.getCompressedBytes(xml);
        return encryptAesGcm(p_key, bytes);
    }


    static public <T> String encryptObjectToBase64String(byte[] p_key, T p_object) throws Exception
    {
        String xml = XmlTools.getXmlFromObject(p_object);
        byte[] bytes = CompressionTools.getCompressedBytes(xml);
        return Conversion.base64EncodeBytesToString(encryptAesGcm(p_key, bytes));
    }


    /**
     * Expects the layout encryptAesGcm produces. doFinal checks the tag and throws
     * AEADBadTagException if the key, nonce or data do not match.
     */
    static public byte[] decryptAesGcm(byte[] p_key, byte[] p_cipher_text) throws Exception
    {
        // Make sure the cipher text array has at least 12 bytes, the first 12 bytes are the IV (nonce)
        if (p_cipher_text.length < 12)
            throw new Exception("Encrypted bytes does not contain a valid IV");

        // Extract the IV and the cipher text from the p_cipher_text byte array
        byte[] nonce = Conversion.subByteArray(p_cipher_text, 0, 12);

        // Generate a crypto key from the key byte array
        SecretKeySpec key = new SecretKeySpec(p_key, "AES");

        // Initialize the cipher with GCM mode and the IV (nonce)
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        // Decrypt the cipher text
        return cipher.doFinal(Conversion.subByteArray(p_cipher_text, 12));
    }


    static public <T> T decryptObject(byte[] p_key, byte[] p_cipher_text, T return_object) throws Exception
    {
        String xml = CompressionTools.getDecompressedString(decryptAesGcm(p_key, p_cipher_text));
        return XmlTools.getObjectFromXml(return_object, xml);
    }


    static public <T> T decryptObjectFromBase64String(byte[] p_key, String p_cipher_text, T return_object) throws Exception
    {
        String xml = CompressionTools.getDecompressedString(decryptAesGcm(p_key, Conversion.base64Decode(p_cipher_text)));
        return XmlTools.getObjectFromXml(return_object, xml);
    }
}
