package pl.pw.edek.interf;

import pl.pw.edek.resources.ResourceBundles;

/**
 * Lists the outcomes of an ECU response. Most constants carry the one-byte negative response code
 * they stand for, while the first four carry none and cover cases that have no code. forCode maps
 * a received code back to a constant, and descriptions are looked up in the OBD status bundle by
 * constant name.
 */
public enum ResponseStatus {

    RESPONSE_OK,
    ERROR_GENERAL,
    ERROR_UNKNOWN_NEGATIVE_RESPONSE,
    ERROR_UNKNOWN_RESPONSE_ID,
    ERROR_ECU_GENERAL_REJECT(0x10),
    ERROR_ECU_SERVICE_NOT_SUPPORTED(0x11),
    ERROR_ECU_SUBFUNCTION_NOT_SUPPORTED__INVALID_FORMAT(0x12),
    ERROR_ECU_BUSY_REPEAT_REQUEST(0x21),
    ERROR_ECU_CONDITIONS_NOT_CORRECT_OR_REQUEST_SEQUENCE_ERROR(0x22),
    ERROR_ECU_ROUTINE_NOT_COMPLETE(0x023),
    ERROR_ECU_REQUEST_OUT_OF_RANGE(0x031),
    ERROR_ECU_SECURITY_ACCESS_DENIED__SECURITY_ACCESS_REQUESTED(0x33),
    ERROR_ECU_EXCEED_NUMBER_OF_ATTEMPTS(0x36),
    ERROR_ECU_REQUIRED_TIME_DELAY_NOT_EXPIRED(0x037),
    ERROR_ECU_DOWNLOAD_NOT_ACCEPTED(0x040),
    ERROR_ECU_IMPROPER_DOWNLOAD_TYPE(0x041),
    ERROR_ECU_CANNOT_DOWNLOAD_TO_SPECIFIED_ADDRESS(0x042),
    ERROR_ECU_CANNOT_DOWNLOAD_NUMBER_OF_BYTES_REQUESTED(0x043),
    ERROR_ECU_UPLOAD_NOT_ACCEPTED(0x050),
    ERROR_ECU_IMPROPER_UPLOAD_TYPE(0x051),
    ERROR_ECU_CANNOT_UPLOAD_FROM_SPECIFIED_ADDRESS(0x052),
    ERROR_ECU_CANNOT_UPLOAD_NUMBER_OF_BYTES_REQUESTED(0x053),
    ERROR_ECU_TRANSFER_SUSPENDED(0x071),
    ERROR_ECU_TRANSFER_ABORTED(0x072),
    ERROR_ECU_ILLEGAL_ADDRESS_IN_BLOCK_TRANSFER(0x074),
    ERROR_ECU_ILLEGAL_BYTE_COUNT_IN_BLOCK_TRANSFER(0x075),
    ERROR_ECU_ILLEGAL_BLOCK_TRANSFER_TYPE(0x076),
    ERROR_ECU_BLOCKTRANSFER_DATA_CHECKSUM_ERROR(0x077),
    ERROR_ECU_REQUEST_CORRECTLY_RECEIVED__RESPONSE_PENDING(0x078),
    ERROR_ECU_INCORRECT_BYTE_COUNT_DURING_BLOCK_TRANSFER(0x079),
    ERROR_ECU_SERVICE_NOT_SUPPORTED_IN_ACTIVE_DIAGNOSTIC_MODE(0x080);

    /**
     * A boxed Byte, so null can mark the constants that have no code.
     */
    private Byte code;
    private static final ResourceBundles BUNDLE = ResourceBundles.OBD_STATUSES;

    private ResponseStatus() {
    }

    /**
     * The int is narrowed to a byte, so 0x080 is stored as -128 and still matches forCode((byte)
     * 0x80).
     */
    private ResponseStatus(int code) {
        this.code = (byte) code;
    }

    /**
     * Only valid for constants declared with a code. For the four without one, unboxing the null
     * field throws NullPointerException.
     */
    public byte getCode() {
        return this.code;
    }

    /**
     * The bundle key is the constant name, so renaming a constant needs a matching bundle entry.
     */
    public String getDesctiption() {
        return BUNDLE.getString(name());
    }

    /**
     * Scans the constants in declaration order and skips those without a code. For example,
     * forCode((byte) 0x22) returns ERROR_ECU_CONDITIONS_NOT_CORRECT_OR_REQUEST_SEQUENCE_ERROR.
     */
    public static ResponseStatus forCode(byte code) {

        for (ResponseStatus status : values()) {
            if (status.code != null && status.code == code) {
                return status;
            }
        }
        // Any code not in the list, including 0, falls back to the unknown negative response
        // constant.
        return ERROR_UNKNOWN_NEGATIVE_RESPONSE;

    }

}
