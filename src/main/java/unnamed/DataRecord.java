/*
 * Reads a table of records from a binary stream into the static records array, each record stored
 * at the byte id read from its entry. Each entry holds four UTF strings and up to four optional
 * reward blocks, each introduced by a flag byte. The constructor's defaults stay in place for any
 * block whose flag is not 1. load must run before records is read, and slots the stream never
 * names stay null.
 */
package unnamed;

import java.io.DataInputStream;

public final class DataRecord {
    public short rewardEquipmentCount;
    public short rewardItemCount;
    public short rewardEquipmentId;
    public short rewardTypeA;
    public short rewardTypeB;
    public short status;
    public String name;
    public String description;
    public String finishText;
    public short rewardAmountA;
    public short rewardAmountB;
    public short rewardItemId;
    public String acceptText;
    public byte type;
    /**
     * Indexed directly by the entry id, so ids 0 to 126 fit; an id of 127 or a negative byte id
     * throws ArrayIndexOutOfBoundsException, which load rethrows.
     */
    public static DataRecord[] records;

    static {
        records = new DataRecord[127];
    }

    /**
     * Short.MIN_VALUE marks the optional fields that the stream did not supply. rewardAmountA/B and
     * rewardItemCount/rewardEquipmentCount stay 0 when absent.
     */
    public DataRecord() {
        this.type = -1;
        this.rewardTypeA = Short.MIN_VALUE;
        this.rewardTypeB = Short.MIN_VALUE;
        this.rewardItemId = Short.MIN_VALUE;
        this.rewardEquipmentId = Short.MIN_VALUE;
    }




    public static void load(DataInputStream stream) {
        short count = 0;
        try {
            // A count of zero or below loads nothing; a later entry with the same id replaces the
            // earlier record.
            count = stream.readShort();
            for (int index = 0; index < count; index++) {
                byte id = stream.readByte();
                byte kind = stream.readByte();
                DataRecord record = new DataRecord();
                DataRecord.records[id] = record;
                record.type = kind;
                record.name = stream.readUTF();

                record.description = stream.readUTF();
                record.acceptText = stream.readUTF();
                record.finishText = stream.readUTF();
                // Each optional block is read only when its flag byte is exactly 1, and any other
                // value skips it. In the two typed blocks the byte between type and amount is read
                // and discarded so later reads stay aligned.
                if (stream.readByte() == 1) {
                    record.rewardTypeA = stream.readShort();
                    stream.readByte();
                    record.rewardAmountA = stream.readShort();
                }
                if (stream.readByte() == 1) {
                    record.rewardTypeB = stream.readShort();
                    stream.readByte();
                    record.rewardAmountB = stream.readShort();
                }
                if (stream.readByte() == 1) {
                    record.rewardItemId = stream.readShort();
                    record.rewardItemCount = stream.readShort();
                }
                if (stream.readByte() == 1) {
                    record.rewardEquipmentId = stream.readShort();
                    record.rewardEquipmentCount = stream.readShort();
                }
            }
        } catch (Throwable thrown) {
            // Any read failure, such as an EOFException from a stream that ends early, reaches the
            // caller unchanged, and records stored before the failure stay in the array.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
