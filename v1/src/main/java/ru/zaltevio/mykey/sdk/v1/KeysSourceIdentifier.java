/*
 * Kinds of key source; rutokenNFC is its only constant.
 */
package ru.zaltevio.mykey.sdk.v1;

public enum KeysSourceIdentifier {
    rutokenNFC
}
