package ru.zaltevio.mykey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.util.List;

import ru.zaltevio.mykey.sdk.v1.User;

/**
 * Коллбэк выполучения списка пользователей
 */
public interface UsersCallback extends ErrorHandler {

    /**
     * Получен список пользователей
     * @param users список пользователей, не null
     */
    void success(@NonNull List<User> users);
}
