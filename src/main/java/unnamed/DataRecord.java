package unnamed;

import java.io.DataInputStream;

/**
 * One entry of a static table indexed by the record id read from the stream.
 */
public final class DataRecord {
    public short sizeH;
    public short offsetY;
    public short sizeW;
    public short minValueA;
    public short minValueB;
    public short weight;
    public String name;
    public String description;
    public String sound;
    public short maxValueA;
    public short maxValueB;
    public short offsetX;
    public String icon;
    public byte type;
    public static DataRecord[] records;

    static {
        records = new DataRecord[127];
    }

    /**
     * Short.MIN_VALUE marks the optional fields that the stream did not supply. maxValueA/B and
     * offsetY/sizeH stay 0 when absent.
     */
    public DataRecord() {
        this.type = -1;
        this.minValueA = Short.MIN_VALUE;
        this.minValueB = Short.MIN_VALUE;
        this.offsetX = Short.MIN_VALUE;
        this.sizeW = Short.MIN_VALUE;
    }




    /**
     * Format: a short count, then per record the id byte, kind byte, four UTF strings and four
     * optional groups, each led by a byte that must be 1 for the group to follow. The id must be
     * 0..126; negative bytes or a repeated id throw or overwrite. Any read error is rethrown
     * unchecked, leaving earlier records in place.
     */
    public static void load(DataInputStream stream) {
        short count = 0;
        try {
            count = stream.readShort();
            for (int index = 0; index < count; index++) {
                byte id = stream.readByte();
                byte kind = stream.readByte();
                DataRecord record = new DataRecord();
                DataRecord.records[id] = record;
                record.type = kind;
                record.name = stream.readUTF();

                record.description = stream.readUTF();
                record.icon = stream.readUTF();
                record.sound = stream.readUTF();
                if (stream.readByte() == 1) {
                    record.minValueA = stream.readShort();
                    // The byte between the minimum and maximum is read and discarded, so the
                    // stream stays aligned.
                    stream.readByte();
                    record.maxValueA = stream.readShort();
                }
                if (stream.readByte() == 1) {
                    record.minValueB = stream.readShort();
                    stream.readByte();
                    record.maxValueB = stream.readShort();
                }
                if (stream.readByte() == 1) {
                    record.offsetX = stream.readShort();
                    record.offsetY = stream.readShort();
                }
                if (stream.readByte() == 1) {
                    record.sizeW = stream.readShort();
                    record.sizeH = stream.readShort();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
