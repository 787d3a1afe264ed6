/*
 * Reads the engine's typed wire format on top of DataInputStream, so all numbers are big-endian.
 * readSupportedObject reads a one-byte type code, maps it through ArgumentTypes and decodes the
 * value that follows into an AndroidGoObject. Strings are a short length followed by raw bytes,
 * decoded as UTF-8 or US-ASCII.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class AndroidGoInputStream extends DataInputStream {
    public AndroidGoInputStream(InputStream in) {
        super(in);
    }

    public String readUtf8() throws IOException {
        String result;
        int length = readShort();
        byte[] bytes;
        bytes = new byte[length];
        readFully(bytes, 0, length);
        // The bytes are consumed before decoding, so a decoding failure returns "" while the
        // stream stays aligned on the next value.
        try {
            result = new String(bytes, 0, length, "UTF-8");
        } catch (Exception e) {
            result = "";
            Application.D3(getClass().toString(), "readUtf8, cant decode string to UTF-8");
        }
        return result;
    }
    
    public String readCString() throws IOException {
        String result;
        int length = readShort();
        byte[] bytes;
        bytes = new byte[length];
        readFully(bytes, 0, length);
        try {
            result = new String(bytes, 0, length, "US-ASCII");
        } catch (Exception e) {
            result = "";
            Application.D3(getClass().toString(), "readCString, cant decode string to US-ASCII");
        }
        return result;
    }
    
    public AndroidGoObject readSupportedObject() throws IOException {
        AndroidGoObject result = new AndroidGoObject();
        // readByte is signed, so a code byte of 0x80 or above becomes negative and maps to
        // TYP_UNKNOWN.
        int type = readByte();
        result.type = AndroidGo.ArgumentTypes.getTypeByCode(type); 
        
        switch (result.type) {
            case TYP_INT:
                result.value = readInt();
            break;
            case TYP_QWORD:
                result.value = readLong();
            break;
            case TYP_DOUBLE:
                // A double travels as the eight bytes of its IEEE 754 bit pattern.
                result.value = Double.longBitsToDouble(readLong());
            break;
            case TYP_BOOL:
                result.value = readBoolean();
            break;
            case TYP_CSTRING:
                result.value = readCString();
            break;
            case TYP_WSTRING:
                result.value = readUtf8();
            break;
            case TYP_GCOOR:
                result.value = new GCoor(this);
            break;
            case TYP_TIMETYPE:
                result.value = new TimeType(readInt());
            break;
            // Four bytes: the year as a short, then the month and the day as one byte each.
            case TYP_DATETYPE: {
                short year = readShort();
                byte month = readByte();
                byte day = readByte();
                result.value = new DateType(year, month, day);
            }
            break;
            case TYP_BUFFER: {
                int bufferLength = readInt();
                int totalBytesRead = 0;
                byte[] bytes = new byte[bufferLength];
                // read may return fewer bytes than asked, so it loops until the four-byte length
                // is met; a -1 before then throws, and a length of zero yields an empty array.
                if (bufferLength > 0) {
                    int bytesRead;
                    do {
                        bytesRead = read(bytes, totalBytesRead, bufferLength - totalBytesRead);
                        totalBytesRead += bytesRead;
                    } while (totalBytesRead != bufferLength && bytesRead != -1);
                    if (bytesRead == -1)
                    {
                        throw new IOException("Error while reading BUFFER type. End of stream reached prematurely.");
                    }
                }
                result.value = bytes;
            }
            break;
            case TYP_UNKNOWN:
                throw new IOException(String.format("WARNING: Type (%d) is not mapped !!!!\n", type));
            // Reached by enum types that have no case here, such as TYP_DATETIMETYPE and
            // TYP_TIMESPAN.
            default:
                throw new IOException(String.format("WARNING: Type (%s) is left out of enum !!!!\n", result.type.toString()));
        }
        
        return result;
    }
}
