package ru.zaltevio.mykey.sdk.v1;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Documents of non-qualified operations.
 */
final class OperationsManagerNonQual {
    private OperationsManagerNonQual() {
    }

    /**
     * The cached file's name and its expiry, the number of ms since 1970 on its first line; the
     * expiry is null when the file can't be read or holds no number there.
     */
    static Pair<String, Long> getCachedFileInfo(File file) {
        Long expires;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            expires = Long.parseLong(String.valueOf(reader.readLine()).trim());
        } catch (IOException | NumberFormatException e) {
            expires = null;
        }
        return new Pair<>(file.getName(), expires);
    }
}
