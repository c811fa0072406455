/*
 * Guesses the text encoding of a buffered stream from its first four bytes, by matching Unicode
 * byte order marks or, without one, a zero second byte. It then leaves the stream just past any
 * mark it found, so the caller's first read starts at the text.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class EncodingDetector {

	private final static String logname = "EncodingDetector"; //$NON-NLS-1$
	private final static int BUFFER_SIZE = 4;
	
    public static String detect(BufferedInputStream fileUnicode) {
    	String encoding = "ASCII"; //$NON-NLS-1$
		int bomLength = 0;
		byte abuf[] = { (byte)0xDE, (byte)0xAD, (byte)0xBE, (byte)0xAF };
		
		try {
			// Marking before the read lets reset() in the finally block return to where the stream
			// stood on entry; the limit covers the four bytes read.
			fileUnicode.mark(BUFFER_SIZE);
			fileUnicode.read(abuf, 0, BUFFER_SIZE);
		} catch (IOException e) {
			DebugLogger.D3 (logname, "EncodingDetector can not read 4bytes from InputStream");
		}
		
		try {
			switch(abuf[0]) {
			case (byte)0xFF:
				if(abuf[1] == (byte)0xFE) {
					if((abuf[2] == (byte)0x00) && (abuf[3] == (byte)0x00)) {
						encoding = "UTF-32LE"; //$NON-NLS-1$
						bomLength = 4;
					} else {
						encoding = "UTF-16LE"; //$NON-NLS-1$
						bomLength = 2;
					}
				}
				break;
			case (byte)0x00:
				// Only 00 00 FE FF counts as a UTF-32 big-endian mark; any other leading zero byte
				// is guessed as big-endian UTF-16 without a mark, which the check below can still
				// override.
				if((abuf[1] == 0x00) && (abuf[2] == (byte)0xFE) && (abuf[3] == (byte)0xFF)) {
					encoding  = "UTF-32BE"; //$NON-NLS-1$
					bomLength = 4;
				} else {
					encoding = "UTF-16BE"; //$NON-NLS-1$
				}
			break;
			case (byte)0xEF:
				if((abuf[1] == (byte)0xBB) && (abuf[2] == (byte)0xBF)) {
					encoding = "UTF-8"; //$NON-NLS-1$
					bomLength = 3;
				}
				break;
			case (byte)0xFE:
				if(abuf[1] == (byte)0xFF) {
					encoding = "UTF-16BE"; //$NON-NLS-1$
					bomLength = 2;
				}
				break;
			}
			// without a byte order mark a zero second byte is taken as UTF-16LE
			if (bomLength == 0 && abuf[1] == 0x00) {
				encoding = "UTF-16LE"; //$NON-NLS-1$
			}
		} catch (Exception e) {
			DebugLogger.D1 (logname, "EncodingDetector: ", new IOException(e.getLocalizedMessage())); //$NON-NLS-1$
		} finally {
			// rewind and skip the byte order mark, if any
			try {
				if (fileUnicode.markSupported()) {
					fileUnicode.reset();
					// Consumes the mark bytes one at a time, for example three for the UTF-8 mark
					// EF BB BF, so they never reach the text reader.
					for (int i = bomLength; i > 0; i--) {
						fileUnicode.read();
					}
				} else {
					DebugLogger.D3(logname, "EncodingDetector  InputStream does not support reset()"); //$NON-NLS-1$
				}
			} catch (Exception e) {
				DebugLogger.D1 (logname, "EncodingDetector: ", new IOException(e.getLocalizedMessage())); //$NON-NLS-1$
			}
		}
		return encoding;
	}

}
