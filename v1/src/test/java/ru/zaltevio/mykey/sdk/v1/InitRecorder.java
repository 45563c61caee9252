package ru.zaltevio.mykey.sdk.v1;

import ru.zaltevio.mykey.sdk.v1.utils.Error;
import ru.zaltevio.mykey.sdk.v1.utils.InitCallback;

/** Records what MyKey.init hands its callback, as a host app would see it. */
class InitRecorder implements InitCallback {
    MyKey instance;
    Error error;
    boolean customizationReady;

    @Override
    public void success(MyKey myKey) {
        instance = myKey;
    }

    @Override
    public void error(Error error) {
        this.error = error;
    }

    @Override
    public void onCustomizationReady() {
        customizationReady = true;
    }
}
