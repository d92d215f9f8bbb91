package priralio.common;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the passwords configured with agent.use.encryption = on: AES-128 (ECB, PKCS#5
 * padding) with the key below, Base64 text in. The README shows how to make such a value.
 */
public class AgentEncrypt 
{
	static final byte[]	KEY	= "priralio-agent-k".getBytes();

	/** The decrypted text, or the text as given when it can't be decrypted. */
	public String getDecryptedString (String enc_string) 
	{
		try 
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(enc_string.trim())), "UTF-8");
		} 
		catch (Exception e) 
		{
			return enc_string;
		}
	}
}
