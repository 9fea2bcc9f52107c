/*
 * Abstract base that joins PaymentHandlerAdapter with the GiftHandler interface and adds no
 * behaviour; the four-argument constructor passes its collaborators straight to the superclass.
 */
package com.selnoto.host;

import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;

public abstract class GiftHandlerAdapter extends PaymentHandlerAdapter implements GiftHandler {

    public GiftHandlerAdapter() {
    }
    
    public GiftHandlerAdapter(FileReplicator fileReplicator, com.selnoto.net.Security.TrustedHostNames trustedHostNames, 
        com.selnoto.net.Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
    }
    
}
