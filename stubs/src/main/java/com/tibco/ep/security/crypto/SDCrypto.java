// Stand-in for the host runtime's class of the same name: only what the component calls. A value
// is encrypted when it has Jasypt's ENC(...) form.
package com.tibco.ep.security.crypto;

import org.jasypt.properties.PropertyValueEncryptionUtils;

public final class SDCrypto {

    private SDCrypto() {
    }

    public static boolean isEncrypted(String value) {
        return PropertyValueEncryptionUtils.isEncryptedValue(value);
    }
}
