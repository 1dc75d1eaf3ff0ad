/*
 * Encodes and decodes single ASN.1 DER tag-length-value elements held in byte arrays. For
 * decoding, asnDecode reads at the position in cnt[0], a one-element array used as a shared
 * cursor. readTagNumber and readLength move that cursor forward, a type-specific helper copies the
 * content, and asnDecode then skips past it. Object identifiers come back as dotted text bytes,
 * and other supported types come back as raw content. For encoding, asnEncode prefixes a one-byte
 * tag and a length from writeLength, whose array size dataLength must compute identically.
 * objectIdentifierEncode and bitStringEncode build content for asnEncode.
 */
package com.fendetra.uscrypto.asn1;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.StringTokenizer;

public class ASN1  {
	// ASN.1 universal tags
	public static final int BOOLEAN                 =0x01;
	public static final int INTEGER                 =0x02;
	public static final int BIT_STRING              =0x03;
	public static final int OCTET_STRING            =0x04;
	public static final int NULL                    =0x05;
	public static final int OBJECT_IDENTIFIER       =0x06;
	public static final int ENUMERATED              =0x0a;
	public static final int EXTERNAL                =0x08;
	public static final int SEQUENCE                =0x10;
	/**
	 * Same value as SEQUENCE, so the decoder cannot tell the two apart.
	 */
	public static final int SEQUENCE_OF             =0x10; 
	public static final int SET                     =0x11;
	public static final int SET_OF                  =0x11; 
	public static final int NUMERIC_STRING          =0x12;
	public static final int PRINTABLE_STRING        =0x13;
	public static final int T61_STRING              =0x14;
	public static final int VIDEOTEX_STRING         =0x15;
	public static final int IA5_STRING              =0x16;
	public static final int UTC_TIME                =0x17;
	public static final int GENERALIZED_TIME        =0x18;
	public static final int GRAPHIC_STRING          =0x19;
	public static final int VISIBLE_STRING          =0x1a;
	public static final int GENERAL_STRING          =0x1b;
	public static final int UNIVERSAL_STRING        =0x1c;
	public static final int BMP_STRING              =0x1e;
	public static final int UTF8_STRING             =0x0c;
	// ASN.1 tag class bit flags
	public static final int CONSTRUCTED             =0x20;
	public static final int APPLICATION             =0x40;
	public static final int TAGGED                  =0x80;
    
	public ASN1(){}
	
	public static byte[] asnDecode(byte[] input, int[] cnt) throws USCryptoException{
		byte[] retval = null;
		
		int	length 		= 0;
		int tagNo 		= 0;
		
		int sequence_len = 0;
		int tag			 = 0;
		
		try{
			// Bytes left from the tag onward; readLength rejects any long-form length at or beyond
			// this.
			sequence_len = input.length - cnt[0];
			
			tag = input[cnt[0]] & 0xff;
			// The cursor now sits past the tag byte, and readTagNumber continues from here.
			cnt[0]++;
			
			if (tag <= 0){
				/* invalid tag */
				if (tag == 0){
					throw new USCryptoException("unexpected end-of-contents marker");
				}
			}else{
				/* get tag number */
				tagNo = readTagNumber(input, tag, cnt);
				
				/* get length */
				length = readLength(input, sequence_len, cnt);
				
				/* check sequence or octet string */
				if(tagNo == ASN1.SEQUENCE) {
					/* sequence */
                	/* C T L V 유형 바이트 배열*/
					retval = integerDecode(input, length, cnt);	
                    // The sequence body is returned as undecoded bytes and skipped whole, so
                    // nested elements are not parsed.
                    cnt[0] += length;
                }else if(tagNo == ASN1.OBJECT_IDENTIFIER){
                	/* OID 유형 바이트 배열*/
                	ByteArrayInputStream tempstr = new ByteArrayInputStream(input, cnt[0], length);
                	// A stream over just the content bytes, so the OID decoder cannot read past
                	// this element.
                	retval = objectIdentifierDecode(tempstr, length);
                	cnt[0] += length;
                }else if(tagNo == ASN1.BIT_STRING){
                	/* BIT STRING 유형 바이트 배열*/
                	retval = bitStringDecode(input, length, cnt);
                	cnt[0] += length;
                }else if(tagNo == ASN1.INTEGER){
                	/* INTEGER 유형 바이트 배열*/
                	retval = integerDecode(input, length, cnt);	
                    // Each helper copies from cnt[0] without moving it; advancing by length leaves
                    // the cursor on the next element.
                    cnt[0] += length;
                }else if(tagNo == ASN1.OCTET_STRING) {
	                /* octet string - treat like a primitive */
                	/* OCTET STRING 유형 바이트 배열*/
					retval = octetStringDecode(input, length, cnt);	
                    cnt[0] += length;
                }else{
                	/* all other tags */
                	throw new USCryptoException("Invalid ASN.1 Tag.");
                }
			}
		}catch(ArrayIndexOutOfBoundsException ae){
			throw new USCryptoException("Asn Failed - ArrayIndexOutOfBoundsException");
		}catch(USCryptoException e){
			// Inner failures are rewrapped here, and their original messages are dropped.
			throw new USCryptoException("Asn Failed");
		}
		
		return retval;
	}
	
	private static byte[] octetStringDecode(byte[] s, int length, int[] cnt) throws USCryptoException {
		
		byte[] bytes = null;
		
		try{
			// A length of -1 (indefinite form) makes this allocation throw, which ends up as the
			// wrapped failure below.
			bytes = new byte[length];
			
			USCryptoUtil.USArrayCopy(s, cnt[0], bytes, 0, length);
			
			return bytes;
		}catch(Exception e){
			throw new USCryptoException("octetStringDecode Failed");
		}
	}
	private static byte[] objectIdentifierDecode(InputStream s, int length) throws USCryptoException {
		
		byte[] bytes = null;
		boolean first = true;
		StringBuffer objId = new StringBuffer();
		long value = 0;
		BigInteger bigValue = null;
		int b;
		
		try{
			bytes = toByteArray(s, length);
			
			// Each arc is base-128, most significant group first, with bit 8 set on every byte
			// except the last.
			for (int i = 0; i != bytes.length; i++){
				b = bytes[i] & 0xff;
				
	            // switch to BigInteger before the long value can overflow
	            if (value < 0x80000000000000L)
	            {
	                // Switching at 2^55 keeps value * 128 + 127 inside a long.
	                value = value * 128 + (b & 0x7f);
	                if ((b & 0x80) == 0)             // end of number reached
	                {
	                    if (first)
	                    {
	                        // The first encoded number holds two arcs: 40*first+second, with
	                        // anything at 80 or above treated as first arc 2. For example, 2A 86
	                        // 48 gives 42, so "1.2", then (6<<7)+0x48 = 840, so "1.2.840".
	                        switch ((int)value / 40)
	                        {
	                        case 0:
	                            objId.append('0');
	                            break;
	                        case 1:
	                        	objId.append('1');
	                            value -= 40;
	                            break;
	                        default:
	                        	objId.append('2');
	                            value -= 80;
	                        }
	                        first = false;
	                    }

	                    objId.append('.');
	                    objId.append(value);
	                    value = 0;
	                }
	            }
	            else
	            {
	                if (bigValue == null)
	                {
	                    bigValue = BigInteger.valueOf(value);
	                }
	                // From here the arc is built in BigInteger, 7 bits per byte, and reset once
	                // its final byte is seen.
	                bigValue = bigValue.shiftLeft(7);
	                bigValue = bigValue.or(BigInteger.valueOf(b & 0x7f));
	                if ((b & 0x80) == 0)
	                {
	                    objId.append('.');
	                    objId.append(bigValue);
	                    bigValue = null;
	                    value = 0;
	                }
	            }
			}
			
			// The text holds only digits and dots, so the default charset yields ASCII bytes.
			return objId.toString().getBytes();
		}catch(USCryptoException e){
			throw new USCryptoException("objectIdentifierDecode Failed");
		}
	}
	private static byte[] bitStringDecode(byte[] s, int length, int[] cnt) throws USCryptoException {
		
		byte[] bytes = null;
		byte[] data = null;
		
		try{
			bytes = new byte[length];
			
			USCryptoUtil.USArrayCopy(s, cnt[0], bytes, 0, length);
			
			/* check bit string */
	        if (bytes.length < 1){
	            // The leading byte is the unused-bit count, so empty content cannot be valid; this
	            // is caught below and rewrapped.
	            throw new IllegalArgumentException("truncated BIT STRING detected");
	        }
	        
	        // The unused-bit count is dropped and is not applied to the last byte.
	        data = new byte[bytes.length - 1];
			
	        if (data.length != 0){
	        	USCryptoUtil.USArrayCopy(bytes, 1, data, 0, bytes.length - 1);
	        }
			
	        USCryptoFree.memory_free(bytes);
			
			return data;
		}catch(Exception e){
			USCryptoFree.memory_free(bytes);
			throw new USCryptoException("bitStringDecode Failed");
		}
	}
	private static byte[] integerDecode(byte[] s, int length, int[] cnt) throws USCryptoException {
		
		byte[] bytes = null;
		
		try{
			bytes = new byte[length];
			
			// The content octets are returned as encoded, in two's complement, including any
			// leading 0x00 sign byte.
			USCryptoUtil.USArrayCopy(s, cnt[0], bytes, 0, length);
			
			return bytes;
		}catch(Exception e){
			throw new USCryptoException("intergerDecode Failed");
		}
	}
	
	/* ASN.1 serializing */
	public static byte[] asnEncode(int tag, byte[] data) throws USCryptoException{
		byte[] retval = null;
		
		byte[] Data_len = null;
		
		try{
			// Only the low 8 bits of tag are kept, so only single-byte tags can be produced.
			final byte tag_Data = (byte)tag;

			/* 구한 길이를 바이트배열로 변환*/
			Data_len = writeLength(data.length);
			
			/* 전체 바이트 배열 초기화 */
			retval = new byte[1+Data_len.length+data.length];

			/* 태그 배열 채움 */
			retval[0] = tag_Data;
			
			/* 길이 배열 채움 */
			USCryptoUtil.USArrayCopy(Data_len, 0, retval, 1, Data_len.length);
			
			/* 실제 데이터 배열 채움 */
			USCryptoUtil.USArrayCopy(data, 0,retval,1+Data_len.length,data.length);

		}finally{
			// Runs even when writeLength or a copy throws; a null data array fails on data.length
			// before anything is built.
			USCryptoFree.memory_free(Data_len);
		}
		return retval;
	}
	/* ASN.1 BIT STRING serializing & parsing */
	public byte[] bitStringEncode( byte unUsedbit, byte[] inputdata) throws USCryptoException{
		byte[] bytes = null;
		byte[] retval = null;
		
		try{
			bytes = new byte[inputdata.length + 1];
			// For example, unUsedbit 0 with input {AB} becomes the content 00 AB and then 03 02 00
			// AB.
			bytes[0] = unUsedbit;
			USCryptoUtil.USArrayCopy(inputdata, 0, bytes, 1, inputdata.length);
			
			retval = asnEncode(ASN1.BIT_STRING, bytes);
		}finally{
			USCryptoFree.memory_free(bytes);
		}
		
		return retval;
	}
	/* ASN.1 OID serializing & parsing */
	public static byte[] objectIdentifierEncode(String input) throws USCryptoException{
		try{
			ByteArrayOutputStream encode_data = new ByteArrayOutputStream();
			
			StringTokenizer token = new StringTokenizer(input, ".");
			
			// The first two arcs merge into one number, 40*a+b, so "1.2.840" starts with 42 (2A).
			// A single-arc input throws here and is rewrapped below.
			writeField(encode_data, ((Integer.parseInt(token.nextToken()) * 40) + Integer.parseInt(token.nextToken())));
			
			while(token.countTokens() != 0){
				String token_data = token.nextToken();
				// Up to 17 digits always fits a long; longer arcs go through BigInteger.
				if(token_data.length() < 18){
					writeField(encode_data, Long.parseLong(token_data));
				}else{
					writeField(encode_data, new BigInteger(token_data));
				}
			}
			
			return asnEncode(ASN1.OBJECT_IDENTIFIER, encode_data.toByteArray());
			
		}catch(Exception e){
			// Any parse or tokenizer failure is reported with code 1 and the underlying message.
			throw new USCryptoException(1, e.getMessage());
		}
	}
	
	private static void writeField(OutputStream out, long fieldValue) throws IOException{
		byte[] result = null;
		// Nine 7-bit groups cover the 63 value bits of a long.
		result = new byte[9];     // 9 bytes for signed long

        int     pos = 8;
        
        // The lowest group goes last and has no continuation bit; higher groups are placed in
        // front of it with 0x80 set.
        result[pos] = (byte)((int)fieldValue & 0x7f);
        
        while (fieldValue >= (1L << 7)){
            fieldValue >>= 7;
            // For 840: the last byte is 0x48, then 840>>7 = 6 becomes 0x86 in front, which writes
            // 86 48.
            result[--pos] = (byte)((int)fieldValue & 0x7f | 0x80);
        }
        
        out.write(result, pos, 9 - pos);
	}
	private static void writeField(OutputStream out, BigInteger fieldValue) throws IOException{
		BigInteger tmpValue = null;
		byte[] tmp;
		// Number of 7-bit groups, rounded up; zero has bitLength 0 and is written as one 0x00
		// byte.
		int byteCount = (fieldValue.bitLength() + 6) / 7;
        if (byteCount == 0)
        {
            out.write((byte)0);
        }
        else
        {
            tmpValue = fieldValue;
            tmp = new byte[byteCount];
            for (int i = byteCount - 1; i >= 0; i--){
            	// The cast to byte keeps only the low 8 bits, and the 0x80 continuation flag is
            	// set on every byte at first.
            	tmp[i] = (byte)(tmpValue.intValue() | 0x80);
            	tmpValue = tmpValue.shiftRight(7);
            }
            // The flag is cleared on the final byte only, which marks the end of the arc.
            tmp[byteCount - 1] &= 0x7f;
            out.write(tmp);
        }
	}
	
	private static int readTagNumber(byte[] s, int tag, int[] cnt) throws USCryptoException {
		int b = 0;
		int tagNo = 0;
		
		// Low 5 bits hold the tag number, and 0x1F means it continues in the following bytes.
		tagNo = tag & 0x1f;
		
		/*
	         * with tagged object tag number is bottom 5 bits, or stored at the start of the content
		 */
		if (tagNo == 0x1f)
		{
			tagNo = 0;
			
			b = s[cnt[0]] & 0xff;
			cnt[0]++;
			
			// X.690-0207 8.1.2.4.2
			// "c) bits 7 to 1 of the first subsequent octet shall not all be zero."
			if ((b & 0x7f) == 0)
			{
				// A first continuation byte with all value bits zero would be a non-minimal
				// encoding.
				throw new USCryptoException("corrupted stream - invalid high tag number found");
			}
			
			while ((b >= 0) && ((b & 0x80) != 0))
			{
				tagNo |= (b & 0x7f);
				// The shift happens before the next byte is read, and the final byte is ORed in
				// after the loop. For example, 1F 81 05 gives (1<<7)|5 = 133.
				tagNo <<= 7;
				b = s[cnt[0]] & 0xff;
				cnt[0]++;
			}
			
			if (b < 0)
			{
				throw new USCryptoException("EOF found inside tag value.");
			}
			
			tagNo |= (b & 0x7f);
		}
		return tagNo;
	}
	/**
	   * read the length
	   * @param s
	   * @param limit
	   * @param cnt
	   * @return int
	   * @throws USCryptoException
	   */
	private static int readLength(byte[] s, int limit, int[] cnt) throws USCryptoException {
		int		size = 0;
		int		next = 0;
		int		length = 0;
		
		length = s[cnt[0]] & 0xff;
		cnt[0]++;
		
		if (length < 0){
			/* oops are we at end of the stream */
			throw new USCryptoException("EOF found when length expected");
		}

		// The indefinite form is reported as -1 rather than an error, so callers receive a
		// negative length.
		if (length == 0x80){
			/*
			 * indefinite-length never allowed in DER
			 */
			return -1;
		}

		if (length > 127){
			// In long form, the low 7 bits give how many big-endian length bytes follow, and at
			// most 4 are accepted. For example, 82 01 F4 is 500.
			size = length & 0x7f;
			
			/*
			 * verify length does not exceed Integer valued 
			 */
			if (size > 4){
				throw new USCryptoException("DER length more than 4 bytes: " + size);
			}
			
			length = 0;
			for (int i = 0; i < size; i++){
				next = s[cnt[0]] & 0xff;
				cnt[0]++;
				
				if (next < 0){
					throw new USCryptoException("EOF found reading length");
				}
				
				length = (length << 8) + next;
			}
			
			if (length < 0){
				// Four length bytes with the top bit set overflow the int and come out negative.
				throw new USCryptoException("corrupted stream - negative length found");
			}
			
			// This bound applies only to long-form lengths; short-form values up to 127 are
			// returned unchecked.
			if (length >= limit){
				throw new USCryptoException("corrupted stream - out of bounds length found");
			}
		}

		return length;
	}
	
	/**
	 * Zero and indefinite (-1) lengths are rejected, so an empty OID fails. A short stream also
	 * fails rather than returning partial bytes.
	 */
	private static byte[] toByteArray(InputStream s, int len) throws USCryptoException {
		byte[] bytes = null;
		
		int tmp_len = len;
		
        if (len <= 0){
            throw new USCryptoException("DEF found when length expected ");
        }
        
        bytes = new byte[len];
		
		try {
			// Subtracting the bytes actually read leaves the shortfall, which must be zero.
			tmp_len = tmp_len - (read_Byte(s, bytes, 0, bytes.length));
			
			if(tmp_len != 0){
				throw new USCryptoException("DEF found when length expected");
			}
		} catch (IOException e) {
			throw new USCryptoException("DEF found when length expected");
		}
		
		return bytes;
	}
	/**
	   * read the len
	   * @param inStr
	   * @param buf
	   * @param off
	   * @param len
	   * @return int
	   * @throws IOException
	   */
	private static int read_Byte(InputStream inStr, byte[] buf, int off, int len)
			throws IOException{
		int     totalRead = 0;
		int     numRead = 0;

		while (totalRead < len){
			// A single read may return fewer bytes than asked for, so the loop keeps reading until
			// len is reached or end of stream.
			numRead = inStr.read(buf, off + totalRead, len - totalRead);
			
			if (numRead < 0){
				// At end of stream, the count read so far is returned instead of -1.
				break;
			}
			
			totalRead += numRead;
		}
		
		return totalRead;
	}
	/**
	   * Write length value
	   * @param length
	   * @return byte value
	   */
	private static byte[] writeLength(int length){
		int     cnt = 0;
		int     size = 0;
        int		val = 0;
        
		// Must agree with the sizing below, or the writes overrun the array.
		final int Data_len = dataLength(length);
		
	    byte[] retval = new byte[Data_len];

		if (length > 127){
			size = 1;
			val = length;

			// Counts the bytes needed for the value; 300 shifts to 1 and then 0, so size is 2.
			while( (val >>>= 8) != 0){
				size++;
			}
			
			/* bit 8 is set */
			retval[cnt] = (byte)(size | 0x80);
			cnt++;
			
			for(int i = (size - 1) * 8; i >= 0; i -= 8){
				retval[cnt] = (byte)(length >> i);
				cnt++;
			}
		}else{
			// Short form: values 0..127 fit in a single byte.
			retval[cnt] = (byte)length;
		}
		return retval;
	}
	
	private static int dataLength(int length){
		int     cnt = 0;
		int     size = 0;
        int		val = 0;
		
		// Repeats writeLength's counting without writing anything: 1 byte for the short form,
		// otherwise 1 + size.
		if (length > 127){
			size = 1;
			val = length;

			while( (val >>>= 8) != 0){
				size++;
			}
			
			/* length-of-length octet */
			cnt++;
			
			for(int i = (size - 1) * 8; i >= 0; i -= 8){
				cnt++;
			}
		}else{
			cnt++;
		}
		
		return cnt;
	}
}
