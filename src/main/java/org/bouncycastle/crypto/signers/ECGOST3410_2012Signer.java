/*
 * Produces and checks elliptic-curve signatures where s = (k·H + d·r) mod n, with H being the
 * message bytes read as an unsigned little-endian integer. init must run first: it stores a
 * private key and a random source for signing, or a public key for verifying. generateSignature
 * and verifySignature cast the stored key to the matching kind.
 */
package org.bouncycastle.crypto.signers;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.DSAExt;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public class ECGOST3410_2012Signer
    implements DSAExt
{
    /**
     * Holds a private key after init for signing and a public key otherwise.
     */
    ECKeyParameters key;
    SecureRandom random;

    /**
     * Subclasses can override this to supply another base-point multiplier.
     */
    protected ECMultiplier createBasePointMultiplier()
    {
        return new FixedPointCombMultiplier();
    }

    public BigInteger[] generateSignature(byte[] message)
    {
        // The bytes are reversed so the last byte is most significant; {0x01, 0x02} gives 0x0201 =
        // 513, and signum 1 keeps H non-negative.
        BigInteger H = new BigInteger(1, Arrays.reverse(message));

        ECDomainParameters ec = key.getParameters();
        BigInteger n = ec.getN();
        BigInteger d = ((ECPrivateKeyParameters)key).getD();

        ECMultiplier basePointMultiplier = createBasePointMultiplier();

        BigInteger k, r, s;
        // The loop draws a fresh k whenever k, r or s comes out zero.
        for (;;)
        {
            k = BigIntegers.createRandomBigInteger(n.bitLength(), random);

            if (k.equals(ECConstants.ZERO))
            {
                continue;
            }

            ECPoint p = basePointMultiplier.multiply(ec.getG(), k).normalize();

            // r is the affine x-coordinate of k·G reduced mod n.
            r = p.getAffineXCoord().toBigInteger().mod(n);
            if (r.equals(ECConstants.ZERO))
            {
                continue;
            }

            s = (k.multiply(H)).add(d.multiply(r)).mod(n);
            if (s.equals(ECConstants.ZERO))
            {
                continue;
            }

            break;
        }

        return new BigInteger[]{ r, s };
    }

    public BigInteger getOrder()
    {
        return key.getParameters().getN();
    }

    public void init(
        boolean             forSigning,
        CipherParameters    parameters)
    {
        if (forSigning)
        {
            if (parameters instanceof ParametersWithRandom)
            {
                ParametersWithRandom rParam = (ParametersWithRandom)parameters;

                this.random = rParam.getRandom();
                parameters = rParam.getParameters();
            }
            else
            {
                this.random = CryptoServicesRegistrar.getSecureRandom();
            }

            // A parameter that is not a private key fails this cast.
            this.key = (ECPrivateKeyParameters)parameters;
        }
        else
        {
            this.key = (ECPublicKeyParameters)parameters;
        }

        CryptoServicesRegistrar.checkConstraints(Utils.getDefaultProperties("ECGOST3410_2012", key, forSigning));
    }

    public boolean verifySignature(
        byte[]      message,
        BigInteger  r,
        BigInteger  s)
    {
        BigInteger H = new BigInteger(1, Arrays.reverse(message));

        BigInteger n = key.getParameters().getN();

        // r and s in the range [1,n-1]
        if (r.compareTo(ECConstants.ONE) < 0 || r.compareTo(n) >= 0 || s.compareTo(ECConstants.ONE) < 0 || s.compareTo(n) >= 0)
        {
            return false;
        }

        // v is the inverse of H mod n, which the odd-modulus routine needs n to be odd to compute.
        BigInteger v = BigIntegers.modOddInverseVar(n, H);

        BigInteger z1 = s.multiply(v).mod(n);
        // z2 is -r·v mod n, so z1·G + z2·Q = v·(s - r·d)·G = v·k·H·G = k·G, whose x-coordinate
        // equals r for a genuine signature.
        BigInteger z2 = (n.subtract(r)).multiply(v).mod(n);

        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(key.getParameters().getG(), z1, ((ECPublicKeyParameters)key).getQ(), z2)
            .normalize();

        // components must be bogus.
        if (p.isInfinity())
        {
            return false;
        }

        BigInteger R = p.getAffineXCoord().toBigInteger().mod(n);

        return R.equals(r);
    }
}
