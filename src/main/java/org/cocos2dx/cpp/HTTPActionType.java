/*
 * Lists HTTP methods, each tied to a numeric code that getValue exposes.
 */
package org.cocos2dx.cpp;

public enum HTTPActionType {
    GET(1),
    POST(2),
    PUT(3),
    DELETE(4);

    private final int value;

    private HTTPActionType(int _value) {
        value = _value;
    }

    public int getValue() {
        return value;
    }
}
