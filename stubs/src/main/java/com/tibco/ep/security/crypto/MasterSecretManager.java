// Stand-in for the host runtime's class of the same name: only what the component calls. It
// decrypts with Jasypt, using the master secret of the system property "master.secret".
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityRuntimeException;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.properties.PropertyValueEncryptionUtils;

public final class MasterSecretManager {

    private static final String MASTER_SECRET_PROPERTY = "master.secret";

    private static final MasterSecretManager INSTANCE = new MasterSecretManager();

    private MasterSecretManager() {
    }

    public static MasterSecretManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a plain value unchanged and decrypts an encrypted one.
     */
    public String decryptIfNeeded(String value) {
        if (!SDCrypto.isEncrypted(value)) {
            return value;
        }
        String masterSecret = System.getProperty(MASTER_SECRET_PROPERTY);
        if (masterSecret == null) {
            throw new SecurityRuntimeException("no master secret: set the system property " + MASTER_SECRET_PROPERTY);
        }
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(masterSecret);
        try {
            return PropertyValueEncryptionUtils.decrypt(value, encryptor);
        } catch (EncryptionOperationNotPossibleException e) {
            throw new SecurityRuntimeException("the value cannot be decrypted with the master secret");
        }
    }
}
