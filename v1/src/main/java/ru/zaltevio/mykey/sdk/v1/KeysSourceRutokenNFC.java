/*
 * Models a Rutoken NFC card as a keys source. It keeps the PIN given at construction and a PUK
 * that starts as null and may be set later, and it reports a fixed identifier and media-name
 * filter. A static helper asks the native library for every key container and keeps only those on
 * a card.
 */
package ru.zaltevio.mykey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.zaltevio.mykey.sdk.v1.core.NativeLibraryWrapper;

public final class KeysSourceRutokenNFC implements
        KeysSource,
        KeysSourcePinAccessible,
        KeysSourcePukInitializable,
        KeysSourceMediaQuerable,
        KeysSourceNFCRequirable {
    private final String pin;
    private String puk;

    public KeysSourceRutokenNFC(@NonNull String pin) {
        this.pin = pin;
        puk = null;
    }

    public static ArrayList<String> listCardContainers() {
        Logger.verbose("KeysSourceRutokenNFC", "listCardContainers()");

        // One-element array used as an out-parameter: listKeys writes its status code into
        // result[0].
        final int[] result = new int[1];
        final String[] containers = NativeLibraryWrapper.listKeys(null, 0x50, result);

        Logger.debug("KeysSourceRutokenNFC", "result listKeys is " + result[0]);
        // Only status 0x103 goes on; any other status returns null instead of an empty list, so
        // callers must check for null.
        switch (result[0]) {
            case 0x103:
                break;
            default:
                return null;
        }

        Logger.debug("KeysSourceRutokenNFC", "All containers size is " + containers.length);
        final ArrayList<String> cardContainers = new ArrayList<>();
        for (final String container : containers) {
            // Keeps names that begin with SCARD followed by a backslash and drops any other
            // prefix. If no name matches, the result is an empty list, not null.
            if (container.startsWith("SCARD\\")) {
                cardContainers.add(container);
            }
        }
        Logger.debug("KeysSourceRutokenNFC", "Card containers size is " + cardContainers.size());
        return cardContainers;
    }

    @Override
    @NonNull
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.rutokenNFC;
    }

    @NonNull
    @Override
    public String getPin() {
        return pin;
    }

    @Override
    public void setPuk(@NonNull String puk) {
        this.puk = puk;
    }

    @Nullable
    @Override
    public String getPuk() {
        return puk;
    }

    @NonNull
    @Override
    public String getMediaFilter() {
        // A regular expression that matches media names beginning with rutoken_fkc, followed by
        // anything.
        return "(rutoken_fkc).*";
    }

}
