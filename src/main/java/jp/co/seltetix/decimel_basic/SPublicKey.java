/*
 * Holds an elliptic-curve public key as two 32-byte coordinate arrays, X and Y. The setters accept
 * only input that is exactly 32 bytes long, and they store their own copy, so the stored arrays
 * never alias the caller's. setKey builds this form from an ECPublicKey by normalising each
 * BigInteger coordinate to 32 bytes, and toString prints both coordinates in hex.
 */
package jp.co.seltetix.decimel_basic;

import java.security.interfaces.ECPublicKey;

class SPublicKey {
    private static final String TAG = "SPublicKey";
    private byte[] x;
    private byte[] y;

    SPublicKey(){}
    /**
     * The setter results are ignored here, so a coordinate that is not 32 bytes long leaves its
     * field null.
     */
    SPublicKey(byte[] valueX, byte[] valueY){
        setX(valueX);
        setY(valueY);
    }
    public void clear() {
        x = null;
        y = null;
    }
    /**
     * Null fields in the source are skipped, so the target keeps its own value for them.
     */
    public void copy(SPublicKey value) {
        if (value.x != null) {
            setX(value.x);
        }
        if (value.y != null) {
            setY(value.y);
        }
    }
    public byte[] getX(){
        return x;
    }
    /**
     * Any length other than 32 leaves the old x in place and returns false.
     */
    public boolean setX(byte[] value){
        boolean result;
        if (value.length == 32) {
            x = new byte[value.length];
            for (int i = 0; i < value.length; i++) {
                x[i] = value[i];
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    public byte[] getY(){
        return y;
    }
    public boolean setY(byte[] value){
        boolean result;
        if (value.length == 32) {
            y = new byte[value.length];
            for (int i = 0; i < value.length; i++) {
                y[i] = value[i];
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte coordinate gives 64 characters;
     * null gives an empty string.
     */
    private String bytesToString(byte[] data) {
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
        ret = "X:" + bytesToString(x) + ", Y:" + bytesToString(y);
        return ret;
    }

    // Takes the affine coordinates as 32-byte values; a 33-byte BigInteger form has a leading sign byte that is skipped,
    // and a shorter one is left-padded with zeros.
    public boolean setKey(ECPublicKey key) {
        boolean ret = true;

        byte[] tempX = key.getW().getAffineX().toByteArray();
        // A fresh zeroed 32-byte buffer is used for each coordinate; setX and setY copy it.
        byte[] work = new byte[32];
        if (tempX.length == 33) {
            System.arraycopy(tempX, 1, work, 0, work.length);
        } else if (tempX.length <= 32) {
            System.arraycopy(tempX, 0, work, work.length - tempX.length, tempX.length);
        } else {
            // More than 33 bytes cannot fit in 32 bytes, so the key is rejected before any field
            // changes.
            ret = false;
        }
        if (ret) {
            // X is stored before Y is checked, so a failure on Y leaves the new X next to the old
            // Y.
            setX(work);
            work = new byte[32];
            byte[] tempY = key.getW().getAffineY().toByteArray();
            if (tempY.length == 33) {
                System.arraycopy(tempY, 1, work, 0, work.length);
            } else if (tempY.length <= 32) {
                // Example: a 31-byte coordinate fills offsets 1 through 31, which leaves work[0]
                // as zero.
                System.arraycopy(tempY, 0, work, work.length - tempY.length, tempY.length);
            } else {
                ret = false;
            }
            if (ret) {
                setY(work);
            }
        }
        return ret;
    }
}
