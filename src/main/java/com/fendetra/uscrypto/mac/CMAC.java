/*
 * Computes a block-cipher CMAC over a message fed in pieces. init encrypts a zero block and
 * derives two subkeys from it. update chains whole blocks through the cipher, but once it has
 * encrypted anything it keeps the last 1 to blockSize bytes in buf. doFinal pads that block or
 * keeps it whole, XORs in the chain value and a subkey, encrypts it, and returns the first macSize
 * bytes. init must run before update, reset or doFinal, because buf is allocated only there.
 */
package com.fendetra.uscrypto.mac;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.KeyParameter;
import com.fendetra.uscrypto.symm.BlockCipher;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.lang.reflect.Constructor;

public class CMAC implements Mac {
	private byte[] mac = null;		// mac
	private byte[] buf = null;		// 입력된 보안메시지 저장.
	/**
	 * Count of pending bytes in buf, from 0 to blockSize; a full buf is held until more input
	 * arrives or doFinal runs.
	 */
	private int bufOff = 0;
	private BlockCipher  engineCipher = null;
	private int blockSize = 0;
	private int macSize = 0;
	/**
	 * Subkeys set by init: baK1 is derived from L and is used for a full last block, while baK2 is
	 * derived from baK1 and is used for a padded one.
	 */
	private byte[] baK1 = null;
	private byte[] baK2 = null;
	/**
	 * Set once update has encrypted a block, which tells doFinal to XOR the chain value into the
	 * last block.
	 */
	private boolean bUseIV = false;
	
	
	protected CMAC(String sAlgo, int macSizeInBits) throws USCryptoException
	{
		if ( macSizeInBits % 8 != 0 ) {
			// throw exception.
			throw new USCryptoException("MAC size must be multiple of 8");
		}
		
		this.engineCipher = createCipherByName(sAlgo);
		this.blockSize = this.engineCipher.getBlockSize();
		
		// initialize
		this.mac = new byte[blockSize];
		this.bufOff = 0;
		
		// For example, 64 bits gives macSize 8, while 60 bits was rejected above.
		macSize = macSizeInBits / 8;
	}
	
	protected CMAC(BlockCipher cipher, int macSizeInBits) throws USCryptoException
	{
		if ( macSizeInBits % 8 != 0 ) {
			// throw exception.	
			throw new USCryptoException("MAC size must be multiple of 8");
		}
		
		this.engineCipher = cipher;
		this.blockSize = this.engineCipher.getBlockSize();
		
		// initialize
		this.mac = new byte[blockSize];
		this.bufOff = 0;
		
		macSize = macSizeInBits / 8;
	}
	
	// Cipher 엔진 생성
	private BlockCipher createCipherByName(String sAlgoName) throws USCryptoException
	{
		Class<?> cls = null;
		BlockCipher cipher = null;
		
		try {
			// For example, "abc" loads com.fendetra.uscrypto.symm.ABC; any failure to find, build
			// or cast the class becomes a USCryptoException.
			cls = Class.forName("com.fendetra.uscrypto.symm." + sAlgoName.toUpperCase(java.util.Locale.ROOT));
			Constructor<?> construct = cls.getDeclaredConstructor(); 
			construct.setAccessible(true);
			cipher = (BlockCipher) construct.newInstance();
		} catch (Exception e) {
			throw new USCryptoException("\n error createCipherByName :::: "  + e);
		}
		
		return cipher;
	}

	@Override
	public void init(byte[] key) throws USCryptoException 
	{
		if(key == null || key.length == 0 || key.length < 0)
			throw new USCryptoException("Key is empty.");
			

		byte[] baL = new byte[blockSize];
		
		engineCipher.init(true, new KeyParameter(key));

		this.buf = new byte[this.blockSize];
		this.engineCipher.calcBlock(this.buf, 0, baL, 0); // L = E(K, 0^n) 
		this.reset();	// a new message starts a new chain
				
		this.baK1 = genSubkey(baL);
		this.baK2 = genSubkey(this.baK1);
	}


	@Override
	public void update(byte[] in, int inOff, int len) throws USCryptoException
	{
		if(len < 0)
			throw new USCryptoException("Can't have a negative input length!");
		
		// 블럭사이즈 나머지값
		int gapLen = blockSize - bufOff;
		
		// Blocks are encrypted only when more bytes follow them, so the message's last block stays
		// in buf for doFinal; for example, a 20-byte first update with 16-byte blocks encrypts one
		// block and leaves bufOff at 4.
		if (len > gapLen)
		{
			USCryptoUtil.USArrayCopy(in, inOff, buf, this.bufOff, gapLen);
			for (int i = 0; i != blockSize; i++)
			{
				buf[i] ^= this.mac[i];	// the chain is all zeros before the first block
			}
			this.engineCipher.calcBlock(buf, 0, mac, 0);
			this.bufOff = 0;
			
			len -= gapLen;
			inOff += gapLen;
			
			byte[] temp = new byte[this.blockSize];
			// The test is strictly greater, so exactly one remaining block stays buffered; for
			// example, 32 bytes encrypts 16 and leaves 16 in buf, so doFinal uses baK1.
			while (len > this.blockSize)
			{
				System.arraycopy(in, inOff, temp, 0, this.blockSize);
				
				for (int i = 0; i != blockSize; i++)
				{
					temp[i] ^= this.mac[i];
				}
				
				engineCipher.calcBlock(temp, 0, mac, 0);
				
				len -= this.blockSize;
				inOff += this.blockSize;
			}
			
			bUseIV = true;
			
			USCryptoFree.memory_free(buf); // the processed block is wiped so the padding bytes are zero
		}
		
		USCryptoUtil.USArrayCopy(in, inOff, buf, this.bufOff, len);
		this.bufOff += len;
	}

	@Override
	public int getMacSize() 
	{
		return this.macSize;
	}

	@Override
	public void reset() 
	{
		for (int i = 0; i < this.buf.length; i++) 
		{
			this.buf[i] = 0;
		}

		this.bufOff = 0;
		this.mac = new byte[this.blockSize];	// the next message starts a new chain
		bUseIV = false;

		engineCipher.reset();
	}

	@Override
	public String getAlgorithmName() 
	{
		return "CMAC/"+ engineCipher.getAlgorithmName();
	}

	@Override
	public byte[] doFinal() throws USCryptoException
	{
		byte[] subkey = null;
		
		// check: 이전 블럭의 입력결과값(iv) 또는 길이가 블럭사이즈 보다 작을때, 0x80을 붙여서 처리한다.
		if ( this.bufOff == this.blockSize )
		{
			// A full last block is used without padding.
			subkey = this.baK1;
		}
		else
		{
			this.buf[this.bufOff] = (byte)0x80; //break: 0x80을 붙여 처리
			// Bytes after the 0x80 are already zero from reset or the wipe in update; for example,
			// bufOff 4 pads index 4, and an empty message pads index 0.
			subkey = this.baK2;
		}
		
		if ( bUseIV ) // iv: check
		{
			// 이전 input값(out) xor 현재 input값(in). 이 값이 iv역할을 한다.
			for (int i = 0; i < this.mac.length; i++)
			{
				this.buf[i] ^= this.mac[i];
			}
		}
		
		for (int i = 0; i < this.mac.length; i++)
		{
			this.buf[i] ^= subkey[i];
		}
		
		this.engineCipher.calcBlock(this.buf, 0, this.mac, 0);
		
		byte[] out = new byte[this.macSize];
		
		System.arraycopy(this.mac, 0, out, 0, this.macSize);
		
		// Runs after the tag is copied out; it clears the chain and the buffer for the next
		// message and keeps the subkeys.
		this.reset();
		
		return out;
	}
	
	/**
	 * Shifts the whole block left by one bit, walking from the last byte to the first and carrying
	 * each byte's top bit into the byte before it; it returns the bit shifted out of byte 0, so
	 * {0x80, 0x01} becomes {0x00, 0x02} and returns 1.
	 */
	private int shiftLeft(byte[] block, byte[] output) 
	{
	    int i = block.length;
	    int bit = 0;
	    while (--i >= 0)
	    {
	        int b = block[i] & 0xff;
	        output[i] = (byte)((b << 1) | bit);
	        bit = (b >>> 7) & 1;
	    }
	    return bit;
	}
	
	/**
	 * Shifts the block left one bit and XORs 0x87 into the last byte when the bit shifted out was
	 * 1.
	 */
	private byte[] genSubkey(byte[] baParam)
	{
		byte[] baSubkey = new byte[baParam.length];
		
		int iMSB1 = shiftLeft(baParam, baSubkey);
		if(iMSB1 != 0) // if the shifted-out MSB was set
			baSubkey[baSubkey.length-1] ^= 0x87;

		return baSubkey;
	}
}
