package com.rensanor.ldapsync;

import java.io.UnsupportedEncodingException;

/**
 * A class for performing Base64 encoding and decoding.
 */

public final class Base64 {
    private static final byte[] alphabet;
    // Maps an ASCII byte back to its 6-bit value, or -1 for an invalid character.
    private static final byte[] decodeTable;

    static {
	// alphabet
	try {
	    alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
		.getBytes("US-ASCII");
	} catch(UnsupportedEncodingException e) {
	    throw new RuntimeException("panic: US-ASCII isn't a supported character set");
	}

	// decode table
	decodeTable = new byte[256];

	// initialise table to -1, signifying an invalid character
	for(int i = 0; i < 256; i++)
	    decodeTable[i] = -1;

	// fill valid cells with their corresponding value
	for(int i = 0; i < alphabet.length; i++)
	    decodeTable[ alphabet[i] ] = (byte)i;

    }
    private Base64() {}


    /**
     * Encode data into Base64 form.
     * @param data Data to be encoded.
     * @return Base64 encoding of data.
     */
    public static byte[] encode(byte[] data) {
	// Each 3-byte group, including a final partial one, yields 4 characters: 4 bytes give 8
	// characters, and empty input gives an empty array.
	byte[] encoded = new byte[ 4 * ( (data.length + 2) / 3) ];
	int dataIdx = 0, encodedIdx = 0;
	for(; dataIdx < data.length; dataIdx += 3) {
	    // One or two remaining bytes form the final group and get '=' padding; three or more take
	    // the default branch.
	    switch( data.length - dataIdx ) {
	    case 1: {
		// take the first byte and mask out bits 0xfc and 0x03
		byte b1 = data[dataIdx];
		// Bytes are signed, so >>> sign-extends a negative byte; the 0x3f mask keeps only the top
		// six data bits.
		encoded[encodedIdx++] = alphabet[ (b1 >>> 2) & 0x3f ]; // 0xfc
		encoded[encodedIdx++] = alphabet[ (b1 << 4) & 0x30 ]; // 0x03
		encoded[encodedIdx++] = '=';
		encoded[encodedIdx++] = '=';
	    }
	    break;
	    case 2: {
		byte b1 = data[dataIdx];
		byte b2 = data[dataIdx+1];
		encoded[encodedIdx++] = alphabet[ (b1 >>> 2) & 0x3f ]; // 0xfc
		encoded[encodedIdx++] = alphabet[ (b1 << 4) & 0x30 | // 0x03
						  (b2 >>> 4) & 0xf ]; // 0xf0
		encoded[encodedIdx++] = alphabet[ (b2 << 2) & 0x3c ]; // 0x0f
		encoded[encodedIdx++] = '=';
	    }
	    break;
	    default: {
		byte b1 = data[dataIdx];
		byte b2 = data[dataIdx+1];
		byte b3 = data[dataIdx+2];
		encoded[encodedIdx++] = alphabet[ (b1 >>> 2) & 0x3f ];     // 0xfc
		encoded[encodedIdx++] = alphabet[ (b1 << 4) & 0x30 | // 0x03
						  (b2 >>> 4) & 0xf ]; // 0xf0
		encoded[encodedIdx++] = alphabet[ (b2 << 2) & 0x3c | // 0x0f
						  (b3 >>> 6) & 0x3 ]; // 0xc0
		encoded[encodedIdx++] = alphabet[ b3 & 0x3f ]; // 0x3f
	    }
	    }
	}
	return encoded;
    }

    /**
     * Decode Base64 data into data.
     * @param base64Data Base64 data to be decoded.
     * @return Data which Base64 data represents.
     */
    public static byte[] decode(byte[] base64Data) {
	int l = base64Data.length;

	// trim padding from the end
	while( l >  0 && base64Data[l-1] == '=' ) l--;

	// Padding has been trimmed, so the length counts only data characters: "QQ==" leaves 2, giving
	// 1 byte, and "QUI=" leaves 3, giving 2 bytes.
	byte[] data = new byte[ (l * 3) / 4 ];

	int base64Idx = 0;
	int dataIdx = 0;
	for(; l > 0; l -= 4) {
	    byte d1 = decodeTable[ base64Data[ base64Idx++ ] ];
	    byte d2 = decodeTable[ base64Data[ base64Idx++ ] ];
	    data[ dataIdx++ ] = (byte)( (d1 << 2) | ((d2 & 0x30) >>> 4) );
	    // The group has a third character, so it carries a second byte.
	    if( l > 2 ) {
		byte d3 = decodeTable[ base64Data[ base64Idx++ ] ];
		data[ dataIdx++ ] = (byte)( ((d2 & 0xf) << 4) | ((d3 & 0x3c) >> 2) );
		if( l > 3 ) {
		    byte d4 = decodeTable[ base64Data[ base64Idx++ ] ];
		    data[ dataIdx++ ] = (byte)( ((d3 & 0x3) << 6) | d4 );
		}
	    }
	}
	return data;
    }
} // Base64
