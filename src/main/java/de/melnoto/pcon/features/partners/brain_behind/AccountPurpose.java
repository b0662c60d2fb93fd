/*
 * Maps the numeric purpose codes in account data to named constants and back.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;

/**
 * Application of account, assigned as bit indices by BB.
 */
enum AccountPurpose {

    ADD_PURCHASE(1),
    REDEEM_VOUCHER(2),
    BUY_VOUCHER(3);

    private int value;

    AccountPurpose(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan of the constants. A code with no constant, such as 0 or 4, throws
     * EnumIndexOutOfBoundsException.
     */
    public static AccountPurpose fromValue(int value) {
        for (AccountPurpose e: values()) {
            if (value == e.getValue()) {
                return e;
            }
        }

        throw new EnumIndexOutOfBoundsException(value, AccountPurpose.class);
    }

}
