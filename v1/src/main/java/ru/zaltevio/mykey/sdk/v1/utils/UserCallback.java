package ru.zaltevio.mykey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.mykey.sdk.v1.User;

/**
 * Коллбэк выполучения пользователя
 */
public interface UserCallback extends ErrorHandler {

    /**
     * Получен объект пользователя
     * @param user объект пользователя, не null
     */
    void success(@NonNull User user);
}
