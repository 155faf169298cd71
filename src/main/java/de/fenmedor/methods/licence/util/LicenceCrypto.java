/*
 * Static helpers for licence cryptography: decrypting a Base64 licence code block by block with
 * modular exponentiation, MIME Base64 conversion of text, hex-encoded message digests, and jasypt
 * password-based text encryption. decryptCiphers splits the code into blocks, decodes each to a
 * positive integer, raises it to the exponent modulo the modulus through modPow, and joins the
 * results. digest renders its hash through toHex.
 */
package de.fenmedor.methods.licence.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jasypt.util.text.BasicTextEncryptor;


/**
 * LicenceCrypto, contains all needed methods for licence validation
*/
public class LicenceCrypto
{
    private static Logger logger=Logger.getLogger(LicenceCrypto.class.getPackage().getName()); 
    static int keySize = 8;
//  splits the ciphers into blocks and decrypts each block with the given exponent and modulus
    public static String decryptCiphers (String ciphers, BigInteger mExponent, BigInteger mModulus) throws Exception
    {
       int i;      
       StringBuffer sb = new StringBuffer();  
       String[] sArray = null;
   
       // A MIME-wrapped code has its blocks separated by CRLF plus a space. Fewer than two pieces
       // means that layout was not used, so the fallback below splits on the padding instead.
       sArray = ciphers.split("\r\n ");
       logger.log(Level.FINE, "ciphers length before = "+sArray.length);
       if (sArray.length<2)
       {
         // StringTokenizer treats each '=' as a delimiter and skips empty tokens. For example,
         // "AAAA==BBBB==\r\n" yields AAAA, BBBB and a CRLF token, so the array gets 2 slots, the
         // blank third token ends the loop, and the stripped padding is appended again.
         StringTokenizer stk = new StringTokenizer(ciphers, "==");
         i=0;
         sArray = new String[stk.countTokens() - 1];  // do not count the last element!
         while (stk.hasMoreTokens()) 
         {   
           String token=stk.nextToken();
           if ("".equals(token.trim()))  break;
           sArray[i]= (token.trim()+"=="); 
           i++;
         }
       }
       logger.log(Level.FINE, "ciphers length after = "+sArray.length);
       
// m = c^d * (mod) n or m = c^d mod n
// where c is the cipher coded string e.g. Licence Code
       BigInteger numb;
       BigInteger p;
       for ( i=0; i < sArray.length ; i++ ) 
       {
         // The MIME decoder ignores line breaks. Signum 1 reads the bytes as an unsigned
         // magnitude, so a set high bit cannot make the cipher value negative.
         byte[] cipherByte = java.util.Base64.getMimeDecoder().decode(sArray[i].getBytes());
         numb = new BigInteger(1, cipherByte);

         p = modPow(numb, mExponent, mModulus);
         sb.append(new String(p.toByteArray()));        
       }
       return sb.toString(); 
    }
    
//  returns ( (a^k) mod mod ) of BigIntegers
    private static BigInteger modPow(BigInteger a, BigInteger k, 
       BigInteger mod) {
          
    return a.modPow(k, mod);    
    }
    
    /**
     * Returns null for null input, and returns the input unchanged if conversion throws, e.g. on
     * malformed Base64. Both directions use the platform default charset.
     */
    public static String base64Convert(String s, boolean encode) {
	  java.util.Base64.Encoder encoder = null;
	  java.util.Base64.Decoder decoder = null;
	  try {
		  if (s == null)
			  return s;
		  if (encode)
		  {
			  encoder = java.util.Base64.getMimeEncoder();
			  return encoder.encodeToString(s.getBytes());
		  }
		  else
		  {
			  decoder = java.util.Base64.getMimeDecoder();
			  return new String (decoder.decode(s));   
		  }
	  }
	  catch (Exception e) {
      System.out.println("Could not eazyCrypt");
		  return s;
	  }
	    
	}

    private static String toHex(byte[] digest) {

      StringBuffer hexBuffer = new StringBuffer();
      int mask = 15; // 00001111
      int shift = 4; // xxxx0000

      for (int i = 0; i < digest.length; i++) {
        int digit;
        int j = 0;
        // The byte is sign-extended, but the mask after the shift keeps only its high nibble. The
        // loop body runs twice, high nibble then low, so 0xAF becomes "af".
        digit = (digest[i] >>> shift) & mask;

        do { // j=0 and j=1
          if ((0 <= digit) && (digit <= 9)) {
            hexBuffer.append((char) ('0' + digit));
          }
          // 0x0A = 10
          else {
            hexBuffer.append((char) ('a' + (digit - 0x0A)));
          }
          digit = digest[i] & mask;
        } while (j++ < 1);
      }

      return hexBuffer.toString();
      
    }
    public static String digest(String s, String algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException {
 
      MessageDigest messageDigest = MessageDigest.getInstance(algorithm);      
      byte[] digest = new byte[32];
      messageDigest.update(s.getBytes("UTF-8"), 0, s.length());
      digest = messageDigest.digest();      
      return toHex(digest);
      
    }
    
    public static String encrypt(String s, String password) {
      // password is used as encrypting String
      BasicTextEncryptor encryptor = new BasicTextEncryptor();
      encryptor.setPassword(password);      
      return encryptor.encrypt(s);
    }
    public static String decryptWithPassword(String s, String password) {
      // password is used as encrypting String
      BasicTextEncryptor encryptor = new BasicTextEncryptor();
      encryptor.setPassword(password);      
      return encryptor.decrypt(s);
    }
       
}
