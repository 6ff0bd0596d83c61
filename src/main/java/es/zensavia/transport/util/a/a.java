/*
 * Reads properties from a DES-encrypted stream with a fixed key. The constructor prepares one
 * decrypting cipher, and each load passes the input through that cipher before the standard
 * properties parser reads it.
 */
package es.zensavia.transport.util.a;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

// Properties read from a DES-encrypted stream.
public class a extends Properties {

    /**
     * Transient because Properties is serializable and a Cipher should not be written along with
     * the entries.
     */
    private final transient Cipher cipher;

    public a(final byte[] key)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException {
        this.cipher = Cipher.getInstance("DES");
        // DESKeySpec uses the first 8 key bytes and throws InvalidKeyException for shorter keys.
        this.cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
    }

    @Override
    public synchronized void load(final InputStream in) throws IOException {
        // Decryption happens lazily as the parser pulls bytes.
        super.load(new CipherInputStream(in, this.cipher));
    }
}
