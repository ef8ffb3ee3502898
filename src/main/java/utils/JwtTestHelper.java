/*
 * Generates a fresh 2048-bit RSA key pair on each call and writes two PEM files. The first holds
 * the private key followed by the public key; the second holds the public key alone.
 */
package utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Writes RSA key pairs as PEM files for token signing (private and public key) and verification (public key).
 */
public class JwtTestHelper {

  public static void writeKeys(Path keyPairPem, Path publicKeyPem) throws IOException {
    KeyPair keyPair;
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      keyPair = generator.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must support RSA key generation, so this checked exception is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    }
    String publicPem = pem("PUBLIC KEY", keyPair.getPublic().getEncoded());
    // getEncoded gives PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the public
    // key, matching the "PRIVATE KEY" and "PUBLIC KEY" labels.
    Files.write(keyPairPem, (pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()) + publicPem).getBytes());
    Files.write(publicKeyPem, publicPem.getBytes());
  }

  private static String pem(String type, byte[] der) {
    // The MIME encoder breaks the Base64 into 64-character lines separated by '\n' and adds no
    // final separator, hence the "\n" before the END line.
    return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
        + "\n-----END " + type + "-----\n";
  }
}
