/*
 * Holds one typed registry value and checks at construction that the data matches the type code: 0
 * needs null, 1 byte[], 2 Integer, 3 Long, 4 and 5 String, 6 String[]. Any other code throws
 * IllegalArgumentException. offset and end bound a range over the data; the two-argument
 * constructor sets them to 0 and -1.
 */
package app.fileio;

public final class RegistryValue {

    int type;

    Object data;

    int offset;

    int end;

    public RegistryValue(final int type, final Object data, final int offset, final int end) {
        switch (type) {
        case 0:
            if (data == null)
                break;
            throw new IllegalArgumentException("Values with no type (IM_VALUE_TYPE_NONE) can't have any data!");
        case 1:
            if (data instanceof byte[])
                break;
            throw new IllegalArgumentException("Values data isn't an instance of byte[]!");
        case 2:
            if (data instanceof Integer)
                break;
            throw new IllegalArgumentException("Values data isn't an instance of Integer!");
        case 3:
            if (data instanceof Long)
                break;
            throw new IllegalArgumentException("Values data isn't an instance of Long!");
        case 4:
            if (data instanceof String)
                break;
            throw new IllegalArgumentException("Values data isn't an instance of String!");
        case 5:
            if (data instanceof String)
                break;
            throw new IllegalArgumentException("Values data isn't an instance of String (expand)!");
        case 6:
            if (!(data instanceof String[]))
                throw new IllegalArgumentException("Values data isn't an instance of String[]!");
            final String[] arr = (String[]) data;
            // A single null element becomes "" in the caller's own array, so a one-element array
            // never carries null; longer arrays are left unchanged.
            if (arr.length == 1 && arr[0] == null)
                arr[0] = "";
            break;
        default:
            throw new IllegalArgumentException("Unknown value data type!");
        }
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.end = end;
    }

    public RegistryValue(final int type, final Object data) {
        this(type, data, 0, -1);
    }

}
