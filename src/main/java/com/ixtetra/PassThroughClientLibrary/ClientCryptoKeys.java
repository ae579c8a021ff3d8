package com.ixtetra.PassThroughClientLibrary;

import com.ixtetra.PassThroughDoipLibrary.DoipException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.KeyValueString;
import nl.garlerio.Utils.LogOutput;

/**
 * Holds four fixed-size byte fields. Reading and writing both use the order k_Jc (20), k_Pc (20),
 * iv_aes (16), iv_hmac (20), 76 bytes in all.
 */
public class ClientCryptoKeys implements Serializable
{
    private static final long serialVersionUID = 6021047358279788902L;

    /**
     * One generator is shared by every instance.
     */
    public final static SecureRandom secure_random = new SecureRandom ( );

    private byte [ ] m_k_Jc     = new byte [ 20 ];
    private byte [ ] m_k_Pc     = new byte [ 20 ];
    private byte [ ] m_iv_aes   = new byte [ 16 ];
    private byte [ ] m_iv_hmac  = new byte [ 20 ];


    public ClientCryptoKeys ( )
    {
        secure_random . nextBytes(m_k_Jc);
        secure_random . nextBytes(m_k_Pc);
        secure_random . nextBytes(m_iv_aes);
        secure_random . nextBytes(m_iv_hmac);
    }


    public ClientCryptoKeys ( DataInputStream data_input_stream ) throws Exception
    {
        try
        {
            int length = m_k_Jc.length
                    + m_k_Pc.length
                    + m_iv_aes.length
                    + m_iv_hmac.length;

            // Exactly 76 bytes must be available. For the byte-array constructor that means the
            // array length, so shorter or longer input is rejected.
            if ( data_input_stream . available ( ) != length )
            {
                throw new Exception ( "Invalid message size, should be exactly [" + length + "] bytes long containing the client crypto keys" );
            }

            data_input_stream . read(m_k_Jc);
            data_input_stream . read(m_k_Pc);
            data_input_stream . read(m_iv_aes);
            data_input_stream . read(m_iv_hmac);
        }
        catch ( IOException e)
        {
            throw new Exception ( e );
        }
    }


    /**
     * Input longer than a field makes arraycopy throw. Shorter input leaves the rest of that field
     * unchanged.
     */
    public ClientCryptoKeys(byte [] k_Jc, byte [] k_Pc, byte [] iv_aes, byte [] iv_hmac) throws ClientMessageException
    {
        System.arraycopy(k_Jc    , 0 , m_k_Jc    , 0 , k_Jc    . length);
        System.arraycopy(k_Pc    , 0 , m_k_Pc    , 0 , k_Pc    . length);
        System.arraycopy(iv_aes  , 0 , m_iv_aes  , 0 , iv_aes . length);
        System.arraycopy(iv_hmac , 0 , m_iv_hmac , 0 , iv_hmac. length);
    }


    public ClientCryptoKeys ( byte [ ] data ) throws Exception
    {
        this ( new DataInputStream ( new ByteArrayInputStream ( data ) ) );
    }


    /**
     * The hex string must decode to exactly 76 bytes, which is 152 hex digits.
     */
    public ClientCryptoKeys ( String hex ) throws Exception
    {
        this ( Conversion . fromHexString ( hex ) );
    }

    public ClientCryptoKeys ( String k_Jc_s, String k_Pc_s, String iv_aes_s, String iv_hmac_s ) throws ClientMessageException
    {
        this ( Conversion . fromHexString ( k_Jc_s ), Conversion . fromHexString ( k_Pc_s ), Conversion . fromHexString ( iv_aes_s ),  Conversion . fromHexString ( iv_hmac_s ) );
    }

    /**
     * If a write fails, the error is logged and whatever was written so far is returned.
     */
    public byte [ ] getBytes ( )
    {
        ByteArrayOutputStream byte_array_output_stream = new ByteArrayOutputStream ( );


        try
        {
            DataOutputStream data_output_stream = new DataOutputStream ( byte_array_output_stream );

            data_output_stream.write ( m_k_Jc      );
            data_output_stream.write ( m_k_Pc      );
            data_output_stream.write ( m_iv_aes    );
            data_output_stream.write ( m_iv_hmac   );
        }
        catch ( Exception e )
        {
            LogOutput . errorln ( "Could not convert " + this . getClass ( ) . getName ( ) + " to byte array" , e );
        }
        return ( byte_array_output_stream . toByteArray ( ) );
    }


    /**
     * The getters return the internal arrays themselves, so changes made by callers alter this
     * object.
     */
    public byte [ ] getClientJiraffeKey ( )
    {
        return ( m_k_Jc );
    }

    public byte [ ] getClientPassthroughKey ( )
    {
        return ( m_k_Pc );
    }

    public byte [ ] getClientInitialisationVectorAES ( )
    {
        return ( m_iv_aes );
    }

    public byte [ ] getClientInitialisationVectorHMAC ( )
    {
        return ( m_iv_hmac );
    }

    /**
     * This returns a ClientMessage parsed from the decoded bytes, not a ClientCryptoKeys.
     */
    public static ClientMessage fromHexString ( String hex_string ) throws ClientMessageException , DoipException
    {
        return ClientMessage.fromBytes ( Conversion . fromHexString ( hex_string ) );
    }


    /**
     * Every field is masked, so neither this text nor toLog shows key material.
     */
    public String toString ( )
    {
        KeyValueString key_value_string = new KeyValueString ( );

        key_value_string . append ( "k_Jc" , "********" );
        key_value_string . append ( "k_Pc" , "********" );
        key_value_string . append ( "iv_aes" , "********" );
        key_value_string . append ( "iv_hmac" , "********" );

        return ( key_value_string . toString ( ) );
    }

    public void toLog ( )
    {
        LogOutput . println ( toString ( ) );
    }
}
