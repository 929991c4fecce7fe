/*
 * Lists request body types, each with a numeric code, and maps them to MIME strings for the
 * Content-Type header.
 */
package org.cocos2dx.cpp;

public enum ContentType {
    APPLICATION_JSON(1),
    APPLICATION_URL_ENCODED(2),
    MULTIPART_FORM_DATA(3);

    private final int value;

    private ContentType(int _value) {
        value = _value;
    }

    public static String getHeaderKey() {
        return "Content-Type";
    }

    public int getValue() {
        return value;
    }

    public String headerName() {
        // Switches on the numeric code: MULTIPART_FORM_DATA holds 3 and yields
        // multipart/form-data, and an unmatched code falls back to application/json.
        switch (value) {
            case 1:
                return "application/json";
            case 2:
                return "application/x-www-form-urlencoded";
            case 3:
                return "multipart/form-data";

            default:
                return "application/json";
        }
    }
}
