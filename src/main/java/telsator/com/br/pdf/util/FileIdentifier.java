/*
 * Turns a path into an identifier: its MD5 hash in hex, or the path with spaces removed and
 * slashes turned into dashes if MD5 is unavailable.
 */
package telsator.com.br.pdf.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileIdentifier {

	public static String generate(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(path.getBytes());
            // Leading zero digits are dropped, so the result can be shorter than 32 characters.
            return (new BigInteger(1, digest.digest())).toString(16);
        } catch (NoSuchAlgorithmException e) {
            return path.replace(" ", "").replace("/", "-");
        }
	}
}
