package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

/**
 * Field-tagged view over a Parcel. Each field is laid out as [size, id, payload], and size counts
 * from the size int itself, so a reader can jump straight to the next field.
 * A writer, and a sub-parcel's writer, calls closeField() after its last field.
 */
public final class ParcelWriter extends BaseParcel {
    public final SparseIntArray offsets;
    public int pendingPosition;
    public int lastKey;
    public final Parcel parcel;
    public final int start;
    public final int end;
    public int position;
    public final String prefix;

    public ParcelWriter(Parcel parcel) {
        // Covers the parcel from its current position to its data size, with no prefix and empty
        // method maps.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(0), new ArrayMap(0), new ArrayMap(0));
    }

    @Override
    public final ParcelWriter createSubParcel() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int current = this.position;
        // The child view starts at the current data position. It ends at this view's end if no
        // field has been read yet, otherwise at the start of the next field. Its prefix is two
        // spaces deeper.
        return new ParcelWriter(parcel, dataPosition, current == this.start ? this.end : current, this.prefix + "  ", this.readMethods, this.writeMethods, this.parcelizers);
    }

    @Override
    public final boolean readField(int index) {
        // Each field starts with a [size, id] header; skip ahead until the requested id is reached.
        while (true) {
            boolean found = false;
            if (this.position < this.end) {
                int key = this.lastKey;
                if (key != index) {
                    // Ids are compared as decimal strings, so 10 sorts before 9. Once the last id
                    // read sorts after index, the field counts as absent.
                    if (String.valueOf(key).compareTo(String.valueOf(index)) > 0) {
                        return false;
                    }
                    int next = this.position;
                    Parcel parcel = this.parcel;
                    // Reads the next header and moves position past the whole field, so the next
                    // pass lands on the following header.
                    parcel.setDataPosition(next);
                    int size = parcel.readInt();
                    this.lastKey = parcel.readInt();
                    this.position += size;
                } else {
                    return true;
                }
            } else {
                // At the end of the range, this is true only if the last header read had the
                // requested id.
                if (this.lastKey == index) {
                    found = true;
                }
                return found;
            }
        }
    }

    @Override
    public final void closeField() {
        // A pending value of -1 means no field is open, so there is nothing to back-fill.
        int previous = this.pendingPosition;
        SparseIntArray sparseIntArray = this.offsets;
        Parcel parcel = this.parcel;
        if (previous >= 0) {
            // Back-fill the size of the previous field now that it is complete.
            int fieldStart = sparseIntArray.get(previous);
            // Example: a field started at 100 and the next starts at 140, so 40 is written at 100.
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(fieldStart);
            parcel.writeInt(dataPosition - fieldStart);
            parcel.setDataPosition(dataPosition);
        }
    }

    @Override
    public final void setOutputField(int fieldId) {
        SparseIntArray sparseIntArray = this.offsets;
        Parcel parcel = this.parcel;
        closeField();
        this.pendingPosition = fieldId;
        // The size slot is written as 0 here and back-filled when the field is closed.
        sparseIntArray.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    public ParcelWriter(Parcel parcel, int start, int end, String prefix, ArrayMap readMethods, ArrayMap writeMethods, ArrayMap parcelizers) {
        super(readMethods, writeMethods, parcelizers);
        this.offsets = new SparseIntArray();
        // -1 means no field is pending and no header has been read yet.
        this.pendingPosition = -1;
        this.lastKey = -1;
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }
}
