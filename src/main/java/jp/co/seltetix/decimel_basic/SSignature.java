/*
 * Holds a signature as two 32-byte integers, r and s, each kept as a private copy that is set only
 * from input exactly 32 bytes long. setDER fills both values from a DER SEQUENCE. It reads each
 * INTEGER's length byte, skips a leading sign byte or right-aligns a shorter value, and then
 * passes the 32-byte result to the setter. toString prints both values in hex.
 */
package jp.co.seltetix.decimel_basic;

class SSignature {
    private static final String TAG = "SSignature";
    private byte[] r, s;
    SSignature(){}
    SSignature(byte[] valueR, byte[] valueS){
        setR(valueR);
        setS(valueS);
    }
    public void clear() {
        r = null;
        s = null;
    }
    public void copy(SSignature value) {
        setR(value.r);
        setS(value.s);
    }
    public byte[] getR(){
        return r;
    }
    /**
     * Only a 32-byte value replaces r; any other length leaves r unchanged and returns false.
     */
    public boolean setR(byte[] value){
        boolean result;
        if (value.length == 32) {
            r = new byte[value.length];
            for (int i = 0; i < value.length; i++) {
                r[i] = value[i];
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    public byte[] getS(){
        return s;
    }
    public boolean setS(byte[] value){
        boolean result;
        if (value.length == 32) {
            s = new byte[value.length];
            for (int i = 0; i < value.length; i++) {
                s[i] = value[i];
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    String bytesToString(byte[] data) {
        String ret = "";
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                ret += String.format("%02x", data[i]);
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        String ret;
        ret = "R:" + bytesToString(r) + ", S:" + bytesToString(s);
        return ret;
    }

    // Parses a DER SEQUENCE of two INTEGERs into 32-byte r and s,
    // dropping a leading zero byte or left-padding shorter values with zeros.
    public boolean setDER(byte[] value) {
        boolean ret = false;
        int value_bytes;

        byte[] work = new byte[32];
        // Only the SEQUENCE tag 0x30 at index 0 is checked; the length byte at index 1 is not
        // read, and parsing starts at index 2.
        if (value.length > 4 && value[0] == 0x30) {
            for (int i = 0; i < 32; i++) {
                work[i] = 0;
            }
            int value_offset = 0;
            int j = 2;
            if (value[j] == 0x02) {
                // Example: the bytes 02 21 00 followed by 32 content bytes take the second branch,
                // which gives value_bytes 32 and moves j from 2 to 5.
                if (value[3] == 32 && value[4] != 0x00) {
                    value_bytes = value[3];
                    j += 2;
                } else if (value[3] == 33 && value[4] == 0x00) {
                    value_bytes = value[3] - 1;
                    j += 3;
                } else {
                    value_bytes = value[3];
                    // Example: a 31-byte integer gets value_offset 1, so work[0] stays zero as
                    // padding.
                    value_offset = 32 - value_bytes;
                    j += 2;
                }
                // This rejects negative lengths, lengths above 32 and values that run past the end
                // of the input, any of which would make arraycopy throw.
                if (!isValidInteger(value, j, value_bytes)) {
                    return false;
                }
                if (j > 0) {
                    System.arraycopy(value, j, work, value_offset, value_bytes);
                    setR(work);
                    // j now points at the second INTEGER's tag; after a 33-byte r field that is
                    // index 37.
                    j += value_bytes;
                }
            }
            // work is zeroed again so that leftover r bytes cannot show through the padding of a
            // shorter s.
            for (int i = 0; i < 32; i++) {
                work[i] = 0;
            }
            value_offset = 0;
            // The j + 2 bound keeps the reads of the tag, the length byte and the first content
            // byte inside the array.
            if (j + 2 < value.length && value[j] == 0x02) {
                if (value[j + 1] == 32 && value[j + 2] != 0x00) {
                    value_bytes = value[j + 1];
                    j += 2;
                } else if (value[j + 1] == 33 && value[j + 2] == 0x00) {
                    value_bytes = value[j + 1] - 1;
                    j += 3;
                } else {
                    value_bytes = value[j + 1];
                    value_offset = 32 - value_bytes;
                    j += 2;
                }
                if (!isValidInteger(value, j, value_bytes)) {
                    return false;
                }
                if (j > 0) {
                    System.arraycopy(value, j, work, value_offset, value_bytes);
                    setS(work);
                }
                // True is returned only after the s INTEGER has been parsed. If the first tag is
                // not 0x02, r stays unset and the second INTEGER is looked for at index 2.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * The length comes from a signed byte, so the lower bound also catches length bytes of 0x80
     * and above.
     */
    private static boolean isValidInteger(byte[] value, int start, int length) {
        return length >= 0 && length <= 32 && start + length <= value.length;
    }
}
