package ru.zaltevio.mykey.sdk.v1;

/**
 * Пользователь сервиса
 */
public final class User {
}
