package app.parcel;

import androidx.collection.ArrayMap;

/**
 * A field-tagged view over a parcel, with the method maps its views share.
 */
public abstract class BaseParcel {
    public final ArrayMap readMethods;
    public final ArrayMap writeMethods;
    public final ArrayMap parcelizers;

    public BaseParcel(ArrayMap readMethods, ArrayMap writeMethods, ArrayMap parcelizers) {
        this.readMethods = readMethods;
        this.writeMethods = writeMethods;
        this.parcelizers = parcelizers;
    }

    public abstract BaseParcel createSubParcel();

    /** True when the field with this id is found, leaving the parcel at its value. */
    public abstract boolean readField(int fieldId);

    /** Starts the field with this id; its value is written next. */
    public abstract void setOutputField(int fieldId);

    /** Ends the field being written by back-filling its size. */
    public abstract void closeField();
}
