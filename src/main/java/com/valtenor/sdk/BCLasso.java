package com.valtenor.sdk;

import java.util.List;

/**
 * BCLasso is an entity representing offer transaction.
 */
public class BCLasso
{
    private static final String TAG = "BCLasso";

    /**
     * Default radius for lasso redemption.
     */
    private static final double DEFAULT_REDEMPTION_RADIUS = 0.25;

    /**
     * Custom Value key of redemption radius for lasso redemption.
     */
    public static final String BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY = "LassoRedemptionRadius";

    /**
     * "00" is the response code of an approved lasso transaction.
     */
    public static final String BCK_LASSO_RESPONSE_CODE_APPROVED            = "00";

    /**
     * alpha data type for lasso redemption.
     */
    public static final byte LASSO_DATA_TYPE_ALPHA = (byte)0x01;


    /**
     * Represents possible offer transaction types.
     */
	public static final String  BCK_OFFER_TRANSACTION_TYPE_CODE_KEY = "Code";
    public static final String  BCK_OFFER_TRANSACTION_TYPE_DISCOUNT_KEY = "Discount";
    public static final String  BCK_OFFER_TRANSACTION_TYPE_VALUE_KEY = "Value";

    /**
     * Represents the type of received offer transaction.
     */
    public enum LassoTransactionType {
        /**
         * An unknown type of transaction.
         */
        LASSO_TRANSACTION_TYPE_UNKNOWN(0),
        /**
         * A transaction type that represents value certificates.
         */
        LASSO_TRANSACTION_TYPE_VALUE(1),
        /**
         * A transaction type that represents discount certificates.
         */
        LASSO_TRANSACTION_TYPE_DISCOUNT(2),
        /**
         * A transaction type that represents code certificates.
         */
        LASSO_TRANSACTION_TYPE_CODE(3);

        private int mValue = 0;

        /**
         * The identifier is passed explicitly rather than taken from ordinal(), so reordering the
         * constants does not change getValue().
         */
        LassoTransactionType(int value) {
            mValue = value;
        }

        /**
         * Gets the identifier associated with received lasso transaction value.
         *
         * @return value
         */
        public int getValue() {
            return mValue;
        }
    }

    /**
     * The operation to be performed.
     */
    public enum LassoFunctionType {
        /**
         * Redeems the specified offer.
         */
        LASSO_FUNCTION_TYPE_REDEEM(1),
        /**
         * Queries the validity of the supplied offer.
         */
        LASSO_FUNCTION_TYPE_QUERY(2),
        /**
         * Delivers a message.
         */
        LASSO_FUNCTION_TYPE_MESSAGE(3);

        private int mValue = 0;

        LassoFunctionType(int value) {
            mValue = value;
        }

        /**
         * Gets the operation associated with received lasso transaction value.
         *
         * @return value
         */
        public int getValue() {
            return mValue;
        }

        /**
         * Gets byte value
         * @return byte value
         */
        public byte getByteValue() {return (byte)mValue;}
    }

    /**
     * Represents the value type of received lasso transaction data.
     */
    public enum LassoValueType {
        /**
         * A value type representing the device identifier.
         */
        LASSO_VALUE_TYPE_DEVICE_ID(0x20, "DeviceId"),
        /**
         * A value type representing the transaction data.
         */
        LASSO_VALUE_TYPE_TRANSACTION(0x21, "Transaction"),
        /**
         * A value type representing the amount of money.
         */
        LASSO_VALUE_TYPE_AMOUNT(0x22, "Amount"),
        /**
         * A value type representing the code certificate of an offer.
         */
        LASSO_VALUE_TYPE_CODE(0x23, "Code"),
        /**
         * A value type representing the identifier of an offer.
         */
        LASSO_VALUE_TYPE_OFFER_ID(0x24, "OfferId"),
        /**
         * A value type representing the local time of the device.
         */
        LASSO_VALUE_TYPE_DEVICE_TIME(0x25, "DeviceTime"),
        /**
         * A value type representing the reference identifier of an offer.
         */
        LASSO_VALUE_TYPE_REFERENCE_ID(0x26, "ReferenceId"),
        /**
         * A value type representing the auxiliary data.
         */
        LASSO_VALUE_TYPE_AUX_DATA(0x27, "AuxData"),
        /**
         * A value type representing the unique identifier to the account holder.
         */
        LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID(0x28, "AccountHolderUID"),
        /**
         * A value type representing the digest.
         */
        LASSO_VALUE_TYPE_DIGEST(0x29, "Digest"),
        /**
         * A value type representing the response code of an evaluated offer.
         */
        LASSO_VALUE_TYPE_RESPONSE_CODE(0x2A, "ResponseCode"),
        /**
         * A value type representing message data.
         */
        LASSO_VALUE_TYPE_MESSAGE(0x2B, "Message"),
        /**
         * A value type representing message function type.
         */
        LASSO_VALUE_TYPE_FUNCTION(0x04, "Function"),
        /**
         * A value type representing the sequence.
         */
        LASSO_VALUE_TYPE_SEQUENCE(0x2C, "Sequence");

        private int mValue = 0;

        private String mKey = null;

        LassoValueType(int value, String key) {
            // The byte code is stored explicitly because declaration order does not follow it. For
            // example, FUNCTION is 0x04 but is declared after MESSAGE at 0x2B, so ordinal() must
            // not stand in for getByteValue().
            mValue = value;
            mKey = key;
        }

        /**
         * Gets byte value of lasso transaction data value type.
         *
         * @return byte value of lasso transaction data value type
         */
        public byte getByteValue() {
            // Every code here lies between 0x04 and 0x2C, so the narrowing cast keeps the value
            // unchanged. For example, 0x2A becomes 42.
            return (byte)mValue;
        }

        /**
         * Gets name of lasso transaction data value type.
         *
         * @return name of lasso transaction data value type
         */
        public String getName() {
            // Each name equals the matching BCK_LASSO_VALUE_TYPE_*_KEY constant, such as
            // "ResponseCode". Both must change together to stay in step.
            return mKey;
        }

    }

    /**
     * Custom Value key for Lasso Shared Secret Key.
     */
    public static final String BCK_LASSO_VALUE_TYPE_SHARED_SECRET_KEY  = "SharedSecretKey";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_DEVICE_ID.
     */
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY      = "DeviceId";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_TRANSACTION.
     */
    public static final String BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY   = "Transaction";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_AMOUNT.
     */
    public static final String BCK_LASSO_VALUE_TYPE_AMOUNT_KEY         = "Amount";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_CODE.
     */
    public static final String BCK_LASSO_VALUE_TYPE_CODE_KEY           = "Code";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_OFFER_ID.
     */
    public static final String BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY       = "OfferId";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_DEVICE_TIME.
     */
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY    = "DeviceTime";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_REFERENCE_ID.
     */
    public static final String BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY   = "ReferenceId";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_AUX_DATA.
     */
    public static final String BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY        = "AuxData";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID.
     */
    public static final String BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY    = "AccountHolderUID";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_DIGEST.
     */
    public static final String BCK_LASSO_VALUE_TYPE_DIGEST_KEY         = "Digest";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_RESPONSE_CODE.
     */
    public static final String BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY  = "ResponseCode";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_MESSAGE.
     */
    public static final String BCK_LASSO_VALUE_TYPE_MESSAGE_KEY        = "Message";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_FUNCTION.
     */
    public static final String BCK_LASSO_VALUE_TYPE_FUNCTION_KEY        = "Function";

    /**
     * Custom Value key for LASSO_VALUE_TYPE_SEQUENCE.
     */
    public static final String BCK_LASSO_VALUE_TYPE_SEQUENCE_KEY        = "Sequence";


    private BCBeaconInternal mBeacon = null;

    private Double mRedemptionRadius = null;

    public BCLasso(BCBeacon beacon) {
        // A BCBeacon that is not a BCBeaconInternal throws ClassCastException here. A null beacon
        // passes through and yields the default radius.
        mBeacon = (BCBeaconInternal)beacon;
        // This overridable method runs during construction, so a subclass override executes before
        // that subclass's own field initializers.
        setupPropertiesFromCustomValues();
    }

    /**
     * Gets this beacon related with this lasso transaction
     * @return the beacon related with this lasso transaction
     */
    public BCBeacon getBeacon() {
        return mBeacon;
    }

    /**
     * Gets redemption radius
     * @return redemption radius
     */
    public double getRadius() {
        // A subclass override of setupPropertiesFromCustomValues may leave the field null. This
        // fallback keeps the unboxing on return from throwing.
        if (mRedemptionRadius == null) {
            mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;
        }

        return mRedemptionRadius;
    }

    /**
     * Loads redemption radius from the beacon's custom values.
     */
    protected void setupPropertiesFromCustomValues() {
        // The default is assigned first, so a null beacon, a missing key or an unparseable value
        // all leave the radius at 0.25.
        mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;

        if (mBeacon == null) {
            return;
        }

        // The loop needs a non-null array; iterating over null throws NullPointerException.
        BCCustomValue[] valueList = mBeacon.getCustomValues();
        for(BCCustomValue value : valueList) {
            if (BCLasso.BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY.equals(value.getKey())) {
                try {
                    // Double.valueOf ignores leading and trailing whitespace and accepts forms
                    // such as "1e-1" or "NaN". There is no range check, so negative or NaN radii
                    // are kept as given. A null value raises NullPointerException, which this
                    // catch does not handle.
                    mRedemptionRadius = Double.valueOf(value.getValue());
                } catch (NumberFormatException exception) {
                    // On a parse failure, mRedemptionRadius keeps the default assigned before the
                    // loop.
                    BCLog.Log.d(TAG, "custom value %s is not a valid Double value, use 0.1 by default.", BCLasso.BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY);
                }
                // Only the first custom value with the radius key is read. Any later duplicates
                // are ignored, even when the first one fails to parse and the radius stays at the
                // default.
                break;
            }
        }
    }
}
