/*
 * Checks that ECGOST3410_2012Signer signs and verifies on the named 256-bit curve. Before each
 * test a fresh key pair and a random 32-byte digest are created. sign uses the private key and
 * verify uses the public key, each through its own signer instance. The second test expects
 * rejection for a digest with one bit flipped, for r equal to zero, and for s shifted by the group
 * order n.
 */
package org.bouncycastle.crypto.signers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.junit.Before;
import org.junit.Test;

public class ECGOST3410_2012SignerTest {
    private final SecureRandom random = new SecureRandom();
    private final byte[] digest = new byte[32];
    private AsymmetricCipherKeyPair keys;
    private BigInteger n;

    @Before
    public void generateKeys() {
        X9ECParameters curve = ECGOST3410NamedCurves.getByNameX9("Tc26-Gost-3410-12-256-paramSetA");
        // Copies the curve, generator, order and cofactor into the domain parameters the key
        // generator needs.
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, random));
        keys = generator.generateKeyPair();
        // Kept so the tests can check the signer's reported order and build an out-of-range s.
        n = curve.getN();
        random.nextBytes(digest);
    }

    private BigInteger[] sign(byte[] message) {
        ECGOST3410_2012Signer signer = new ECGOST3410_2012Signer();
        signer.init(true, new ParametersWithRandom(keys.getPrivate(), random));
        // The signer's order must equal the curve order n that the range test relies on.
        assertEquals(n, signer.getOrder());
        return signer.generateSignature(message);
    }

    private boolean verify(byte[] message, BigInteger r, BigInteger s) {
        ECGOST3410_2012Signer verifier = new ECGOST3410_2012Signer();
        verifier.init(false, keys.getPublic());
        return verifier.verifySignature(message, r, s);
    }

    @Test
    public void signedDigestVerifiesWithThePublicKey() {
        BigInteger[] rs = sign(digest);
        assertTrue(verify(digest, rs[0], rs[1]));
    }

    @Test
    public void verificationRejectsChangedDigestAndOutOfRangeValues() {
        BigInteger[] rs = sign(digest);
        BigInteger r = rs[0], s = rs[1];
        byte[] changed = digest.clone();
        // Flips the lowest bit of the first byte, the smallest possible change to the digest.
        changed[0] ^= 1;
        assertFalse(verify(changed, r, s));
        assertFalse(verify(digest, BigInteger.ZERO, s));
        // s + n is congruent to s modulo n, so this rejection shows that verification checks s < n
        // instead of reducing s first.
        assertFalse(verify(digest, r, s.add(n)));
    }
}
