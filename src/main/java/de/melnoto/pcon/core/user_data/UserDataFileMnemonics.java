/*
 * Shared keys and codes for transfer result maps: an abort entry carries one of the numeric
 * reasons below, and next carries the expected part number.
 */
package de.melnoto.pcon.core.user_data;

final class UserDataFileMnemonics {

    public static final String ABORT_MNEM = "abort";
    public static final int ABORT_ERROR = 1;
    public static final int ABORT_USER = 2;
    public static final int ABORT_CLOSED = 3;
    public static final int ABORT_UNEXPECTED_PART = 4;
    public static final int ABORT_DATA_DECODING_FAILED = 5;

    public static final String NEXT_PART_MNEM = "next";

    private UserDataFileMnemonics() {
    };
}
