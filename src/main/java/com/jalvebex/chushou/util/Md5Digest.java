/*
 * Computes MD5 hashes of strings. create builds an instance that holds the input and a charset,
 * UTF-8 unless another is named. computeDigest encodes the input and hashes it, and toString
 * renders the 128-bit result as 32 lowercase hex digits.
 */
package com.jalvebex.chushou.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Digest
{
    private MessageDigest digest;
    private String input;
	private Charset charset = Charset.forName("UTF-8");


    private Md5Digest(String input){
        try
        {
            setDigest(MessageDigest.getInstance("MD5"));
            setInput(input);
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
    }

	private MessageDigest getDigest()
    {
        return digest;
    }

    public byte[] computeDigest()
    {
        byte[] in = null;
        try
        {
            in = getInput().getBytes(charset.name());
        } catch (UnsupportedEncodingException e)
        {
            Logger.info("MD5Digest", e.getMessage());
        }

        return getDigest().digest(in);
    }

    /**
     * Only the first encoding name is used, and Charset.forName throws for an unknown or
     * unsupported name.
     */
    public static Md5Digest create(String input, String... encoding){
        Md5Digest md5 = new Md5Digest(input);
        if (encoding.length > 0) {
        	md5.setCharset(Charset.forName(encoding[0]));
        }
        return md5;
    }

    public String getInput()
    {
        return input;
    }

    public void setInput(String input)
    {
        this.input = input;
    }

    private void setDigest(MessageDigest digest)
    {
        this.digest = digest;
    }

    @Override
    public String toString(){
        byte[] chars = computeDigest();
        // Signum 1 treats the digest bytes as an unsigned number. toString(16) drops leading
        // zeros, so a digest whose first byte is 0x0a gives 31 digits, and the loop pads it to 32.
        BigInteger bigInt = new BigInteger(1, chars);
        String hash = bigInt.toString(16);

        while (hash.length() < 32) {
            hash = "0" + hash;
        }
        return hash;
    }

    @Override
    public boolean equals(Object anObject)
    {
        // Compares this hash's hex string with the argument, so only a String equal to that hex
        // text counts as equal.
        return toString().equals(anObject);
    }
    
    public void setCharset(Charset charset)
	{
		this.charset = charset;
	}

    /**
     * Uses the default UTF-8 charset.
     */
    public static String md5Of(String value)
    {
        return create(value).toString();
    }
}
