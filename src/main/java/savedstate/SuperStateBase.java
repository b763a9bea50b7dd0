package savedstate;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableCreator;

public abstract class SuperStateBase implements Parcelable {
    public final Parcelable superState;

    public static final EmptySuperState EMPTY = new EmptySuperState();
    public static final Parcelable.Creator<SuperStateBase> CREATOR = new ParcelableCreator(3);

    /**
     * Constructor used to make the EMPTY singleton
     */
    public SuperStateBase() {
        superState = null;
    }

    /**
     * Constructs a state with a reference to the parent's state.
     * (superState == EMPTY will cause this state to be recorded as null instead.)
     *
     * @param superState The state for the parent view
     */
    public SuperStateBase(Parcelable superState) {
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        // EMPTY is stored as null, so the parcel records no parent state.
        this.superState = superState != EMPTY ? superState : null;
    }

    /**
     * Constructor used to read from a parcel. Reads the state of the superclass.
     *
     * @param source The parcel to read from
     */
    public SuperStateBase(Parcel source, ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        // Mirrors the constructor above: a null read back becomes EMPTY, so superState is never
        // null after unparcelling.
        this.superState = superState != null ? superState : EMPTY;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes null when this state was built from EMPTY.
        dest.writeParcelable(superState, flags);
    }
}
