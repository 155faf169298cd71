package de.fenmedor.methods.licence.util;

import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class CipherUtil {

    private static Logger logger = Logger.getLogger(CipherUtil.class.getPackage().getName());
    static int blockSize = 8;

    public static String decrypt(String pStrCipher, BigInteger pPublicKey, BigInteger pModulus) throws Exception{

        StringBuffer sb = new StringBuffer();
        String[] ciphers;
        ciphers = pStrCipher.split("\r\n ");
		logger.log(Level.FINE,"ciphers length before = "+ ciphers.length);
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
            byte[] decoded = Base64Coder.decode(ciphers[i].getBytes());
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
            if (pText == null) return pText;
            String result;
            if (pEncrypt) {
                BASE64Encoder encoder = new BASE64Encoder();
                result = encoder.encode(pText.getBytes());
            } else {
                BASE64Decoder decoder = new BASE64Decoder();
                result = new String(decoder.decodeBuffer(pText));
            }

            return result;
        } catch (Exception e) {
            System.out.println("Could not eazyCrypt");
            return pText;
        }
    }

}
