/*
 * Checks that text encrypted with the same DES key loads as ordinary properties, and that a key
 * too short for DES is rejected when the object is constructed.
 */
package es.zensavia.transport.util.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;

public class aTest {

    @Test
    public void loadDecryptsTheStream() throws Exception {
        final byte[] key = "k3y-8byt".getBytes(StandardCharsets.US_ASCII);
        final Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        // ISO-8859-1 matches the encoding Properties.load uses for byte streams, so the decrypted
        // bytes parse back to the same text.
        final byte[] encrypted = cipher.doFinal("on=true\noff=false\n".getBytes(StandardCharsets.ISO_8859_1));

        final a properties = new a(key);
        properties.load(new ByteArrayInputStream(encrypted));

        assertEquals("true", properties.getProperty("on"));
        assertEquals("false", properties.getProperty("off"));
        // Keys absent from the decrypted text give null.
        assertNull(properties.getProperty("absent"));
    }

    @Test
    public void shortKeyIsRefused() {
        // Seven bytes is one short of the eight DESKeySpec requires.
        assertThrows(InvalidKeyException.class, () -> new a(new byte[7]));
    }
}
