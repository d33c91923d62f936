/*
 * Holds one 10-byte lock history record, decoded into its flags, opener type, sequence number,
 * registered index, key number and timestamp. The byte constructor does the decoding. The plain
 * constructor and setters let a record be built field by field, while getRawData returns the bytes
 * it came from, if any. getTimestampString turns the stored seconds into local date-time text.
 */
package jp.co.seltetix.decimel_basic;

import java.util.Calendar;
import java.util.Date;

class LogEntry {
    /**
     * Each constant's raw value is the 3-bit code read from bits 4-6 of a record's first byte,
     * with None also standing for any unknown code.
     */
    enum OpenerType {
        None(0x0),
        ByPinCode(0x1),
        BySmartKey(0x2),
        BySmartPhone(0x3),
        ByElectricKey(0x4);

        private final int raw_value;
        private OpenerType(int raw_value) {
            this.raw_value = raw_value;
        }
        public byte rawValue() {
            return (byte)raw_value;
        }
    }

    private boolean endFlag;
    private OpenerType openerType;
    private int sequenceNumber;
    private int registeredIndex;
    private long electricKeyNumber;
    private long timestamp;
    private byte[] rawData;


    /**
     * Blank record, with rawData left null so callers can tell it was not decoded from bytes.
     */
    LogEntry() {
        endFlag = false;
        openerType = OpenerType.None;
        sequenceNumber = 0;
        registeredIndex = 0;
        electricKeyNumber = 0;
        timestamp = 0;

        rawData = null;
    }

    /**
     * Every field after the flag and opener decoding reads indexes 0 to 9 whatever the length, so
     * an array shorter than 10 throws ArrayIndexOutOfBoundsException. An all-zero record keeps
     * endFlag false and skips the opener decoding.
     */
    LogEntry(byte[] log_bytes) {
        if (log_bytes.length == 10) {
            boolean hasNonZero = false;
            for (byte b : log_bytes) {
                if (b != 0) {
                    hasNonZero = true;
                    break;
                }
            }
            if (hasNonZero) {
                rawData = new byte[log_bytes.length];
                int i = 0;
                for (byte b : log_bytes) {
                    rawData[i++] = b;
                }
                // First byte: bit 7 is the end flag, bits 4-6 the opener type
                if ((log_bytes[0] & 0x80) != 0) {
                    endFlag = true;
                }

                // The shift keeps the byte's sign, but masking with 0x7 keeps only bits 4-6. For
                // example 0xA3 (-93) shifts to -6, and -6 & 7 is 2, giving BySmartKey. Bit 7 gives
                // endFlag true and the low nibble gives sequence 3.
                switch ((log_bytes[0] >> 4) & 0x7) {
                case 0x1:
                    openerType = OpenerType.ByPinCode;
                    break;
                case 0x2:
                    openerType = OpenerType.BySmartKey;
                    break;
                case 0x3:
                    openerType = OpenerType.BySmartPhone;
                    break;
                case 0x4:
                    openerType = OpenerType.ByElectricKey;
                    break;
                default:
                    openerType = OpenerType.None;
                    break;
                }
            }
        }

        // Low nibble of the first byte is the sequence number; the key number and timestamp are big-endian 32-bit values
        sequenceNumber = log_bytes[0] & 0xF;
        // Widened with its sign: a byte of 0xC8 gives -56, not 200.
        registeredIndex = log_bytes[1];
        // Each byte is masked with 0xFF and widened to long before shifting, so a top byte of 0x80
        // or more stays positive. For example bytes 00 00 01 2C give 300.
        electricKeyNumber = (((long) (log_bytes[2] & 0xFF)) << 24) + (((long) (log_bytes[3] & 0xFF)) << 16) + (((long) (log_bytes[4] & 0xFF)) << 8) + ((long) (log_bytes[5] & 0xFF));
        timestamp = (((long) (log_bytes[6] & 0xFF)) << 24) + (((long) (log_bytes[7] & 0xFF)) << 16) + (((long) (log_bytes[8] & 0xFF)) << 8) + ((long) (log_bytes[9] & 0xFF));

        // This keeps the caller's own array, so later writes to it show through getRawData.
        rawData = log_bytes;
    }

    /**
     * This overloads equals(Object) rather than overriding it, so collections do not use it.
     * endFlag, sequenceNumber and rawData are ignored, and a null argument throws
     * NullPointerException.
     */
    public boolean equals(LogEntry e) {
        if (openerType == e.openerType &&
            timestamp == e.timestamp &&
            registeredIndex == e.registeredIndex &&
            electricKeyNumber == e.electricKeyNumber) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getEndFlag() {
        return endFlag;
    }

    public void setEndFlag(boolean b) {
        endFlag = b;
    }

    OpenerType getOpenerType() {
        return openerType;
    }
    void setOpenerType(OpenerType openerType) {
        this.openerType = openerType;
    }
    /**
     * Expects the already shifted 3-bit code, not the whole first byte. For example 0xA3 would
     * fall to None.
     */
    void setOpenerType(byte openerType) {
        switch (openerType) {
        case 0x1:
            this.openerType = OpenerType.ByPinCode;
            break;
        case 0x2:
            this.openerType = OpenerType.BySmartKey;
            break;
        case 0x3:
            this.openerType = OpenerType.BySmartPhone;
            break;
        case 0x4:
            this.openerType = OpenerType.ByElectricKey;
            break;
        default:
            this.openerType = OpenerType.None;
            break;
        }
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }
    void setSequenceNumber(int n) {
        sequenceNumber = n;
    }

    int getRegisteredIndex() {
        return registeredIndex;
    }
    void setRegisteredIndex(int n) {
        registeredIndex = n;
    }

    long getElectricKeyNumber() {
        return electricKeyNumber;
    }
    void setElectricKeyNumber(long n) {
        electricKeyNumber = n;
    }

    long getTimestamp() {
        return timestamp;
    }
    String getTimestampString() {
        Calendar calendar = Calendar.getInstance();
        // The stored value counts seconds, so it is scaled to milliseconds. The fields are read in
        // the default time zone.
        calendar.setTime(new Date(timestamp * 1000));
        // Calendar.MONTH counts from 0, hence the +1.
        String ret = String.format("%04d/%02d/%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        return ret;
    }
    void setTimestamp(long n) {
        timestamp = n;
    }

    byte[] getRawData() {
        return rawData;
    }
    void setRawData(byte[] log_bytes) {
        rawData = log_bytes;
    }
}
