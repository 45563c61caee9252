package ru.zaltevio.mykey.sdk.v1;

/**
 * Источник ключей, которому нужен NFC
 */
public interface KeysSourceNFCRequirable {
}
