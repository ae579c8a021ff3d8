/*
 * Hashes a sequence of byte arrays with a named digest algorithm, feeding them in argument order
 * and optionally after some key bytes; both methods register the Bouncy Castle provider first so
 * its algorithm names resolve.
 */
package nl.garlerio.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoToolsEx
{
    static public byte [] computeHash ( final String alg, byte [] ... data ) throws NoSuchAlgorithmException
    {
        Security.addProvider ( new BouncyCastleProvider() );
        MessageDigest digest = MessageDigest.getInstance ( alg );

        for ( int i = 0; i < data.length; ++ i )
            digest.update ( data [i] );

        return digest.digest();
    }

    static public byte [] computeKeyedHash ( final String alg, final byte [] key, byte [] ... data ) throws NoSuchAlgorithmException
    {
        Security.addProvider ( new BouncyCastleProvider() );
        MessageDigest digest = MessageDigest.getInstance ( alg );

        // The key is simply the first input, so the result equals computeHash with the key passed
        // as the leading array.
        digest.update ( key );

        for ( int i = 0; i < data.length; ++ i )
            digest.update ( data [i] );

        return digest.digest();
    }
}
