package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * This class can guess encoding of input stream based on first bytes in stream
 */
public final class EncodingDetector {
    private static final String logname = "EncodingDetector";

    private static final int BUFFER_SIZE = 4; // This class needs 4-byte sequence to guess encoding

    /**
     * Guesses the encoding from the byte order mark:
     *
     * EF BB BF	UTF-8
     * FE FF	UTF-16BE
     * FF FE	UTF-16LE
     * 00 00 FE FF	UTF-32BE
     * FF FE 00 00	UTF-32LE
     *
     * Without a byte order mark, a zero second byte means UTF-16LE. If the stream
     * supports reset(), it is left positioned just after the byte order mark.
     *
     * @param inputStream
     * @return the name of the detected encoding
     */

    public static String detect(BufferedInputStream inputStream) {
        // This is returned when no rule below matches or the read fails.
        String encoding = "ASCII";
        // Number of byte order mark bytes to skip after the reset
        int counter = 0;
        // A short or failed read leaves these bytes in the unfilled slots. None of them is zero or
        // the first byte of a byte order mark, so they fall through to ASCII.
        byte[] buffer = new byte[] { (byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xaf };

        try {
            // A mark limit of 4 covers the bytes read next, so the later reset() stays valid.
            inputStream.mark( BUFFER_SIZE);
            // The count returned is not checked, so fewer than 4 bytes may actually be filled.
            inputStream.read( buffer, 0, BUFFER_SIZE);
        } catch ( IOException ex) {
            Application.D3( logname, "EncodingDetector can not read " + BUFFER_SIZE + "bytes from InputStream");
        }
        try {
            // Java bytes are signed: -1 is 0xFF, -2 is 0xFE, -17 is 0xEF, -69 is 0xBB and -65 is
            // 0xBF.
            switch ( buffer[0]) {
            case 0:
                if ( buffer[1] == 0 && buffer[2] == -2 && buffer[3] == -1) {
                    encoding = "UTF-32BE";
                    counter = 4;
                } else {
                    // A leading zero without the UTF-32BE mark is taken as UTF-16BE with no mark
                    // bytes to skip.
                    encoding = "UTF-16BE";
                    counter = 0;
                }
                break;

            case -1:
                if ( buffer[1] == -2) {
                    // FF FE 00 00 is tested inside the FF FE case so that UTF-32LE is not taken
                    // for UTF-16LE.
                    if ( buffer[2] == 0 && buffer[3] == 0) {
                        encoding = "UTF-32LE";
                        counter = 4;
                    } else {
                        encoding = "UTF-16LE";
                        counter = 2;
                    }
                } else {
                    encoding = "ASCII";
                    counter = 0;
                }
                break;

            case -2:
                if ( buffer[1] == -1) {
                    encoding = "UTF-16BE";
                    counter = 2;
                } else {
                    encoding = "ASCII";
                    counter = 0;
                }
                break;

            case -17:
                if ( buffer[1] == -69 && buffer[2] == -65) {
                    encoding = "UTF-8";
                    counter = 3;
                } else {
                    encoding = "ASCII";
                    counter = 0;
                }
                break;

            default:
                encoding = "ASCII";
                counter = 0;
            }

            // Only applies when no byte order mark was found
            if ( counter == 0 && buffer[1] == 0) {
                // This also overrides the UTF-16BE guess, e.g. 00 00 41 00 ends up as UTF-16LE.
                encoding = "UTF-16LE";
            }
        } catch ( Exception ex) {
            Application.D1( logname, "EncodingDetector: ", new IOException( ex.getLocalizedMessage()));
        } finally {
            try {
                if ( inputStream.markSupported()) {
                    // Returns to the mark, then reads and discards the byte order mark bytes, so
                    // the caller starts at the text.
                    inputStream.reset();
                    while ( counter-- > 0) {
                        inputStream.read();
                    }
                } else {
                    // Without reset the stream stays past the bytes already read, up to 4.
                    Application.D3( logname, "EncodingDetector  InputStream does not support reset()");
                }
            } catch ( Exception ex) {
                Application.D1( logname, "EncodingDetector: ", new IOException(ex.getLocalizedMessage()));
            }
        }
        return encoding;
    }
}
