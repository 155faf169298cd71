/*
 * Decrypts text made of Base64 blocks, each an RSA-style ciphertext, by modular exponentiation
 * with a given exponent and modulus, and converts plain strings to and from MIME Base64. decrypt
 * first splits the input into blocks, then decodes and exponentiates each one, appending the
 * resulting strings in input order.
 */
package de.fenmedor.methods.licence.util;

import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;


public class CipherUtil {

    private static Logger logger = Logger.getLogger(CipherUtil.class.getPackage().getName());
    static int blockSize = 8;

    public static String decrypt(String pStrCipher, BigInteger pPublicKey, BigInteger pModulus) throws Exception{

        StringBuffer sb = new StringBuffer();
        String[] ciphers;
        ciphers = pStrCipher.split("\r\n ");
		logger.log(Level.FINE,"ciphers length before = "+ ciphers.length);
        // StringTokenizer treats each '=' in "==" as its own delimiter, so each token is rebuilt
        // with a "==" suffix, and a blank token ends the loop.
        if (ciphers.length < 2) {//no line-separated blocks: split on the base64 padding instead
			int i=0;
			StringTokenizer st = new StringTokenizer(pStrCipher, "==");

			ciphers = new String[st.countTokens()-1];
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if ("".equals(token.trim()))
					break;
				ciphers[i] = token.trim()+"==";
                i++;
			}
        }
		logger.log(Level.FINE,"ciphers length after = "+ ciphers.length);


        for (int i = 0; i < ciphers.length; i++) {
            byte[] decoded = java.util.Base64.getMimeDecoder().decode(ciphers[i].getBytes());
            // new BigInteger(1, ...) reads the bytes as unsigned, so a leading 1 bit cannot make
            // the base negative.
            String plainString = new String(modPow(new BigInteger(1, decoded), pPublicKey, pModulus).toByteArray());
			sb.append(plainString);
        }

        return sb.toString();


    }

    private static BigInteger modPow(BigInteger base, BigInteger exponent, BigInteger modulus){
        return base.modPow(exponent, modulus);
    }


    public static String convertBase64(String pText, boolean pEncrypt) {
        try {
            // Null passes straight through; any failure prints a message and returns the input
            // unchanged.
            if (pText == null) return pText;
            String result;
            if (pEncrypt) {
                java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder();
                result = encoder.encodeToString(pText.getBytes());
            } else {
                java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
                result = new String(decoder.decode(pText));
            }

            return result;
        } catch (Exception e) {
            System.out.println("Could not eazyCrypt");
            return pText;
        }
    }

}
