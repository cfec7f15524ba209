/*
 * Adapts SecurityProvider.populate to PrivilegedAction so the provider's constructor can fill its
 * entries under AccessController.doPrivileged; run always returns null.
 */
package com.quarira.transkey.crypto;

import java.security.PrivilegedAction;

class ProviderRegistrar implements PrivilegedAction<Void> {

    final SecurityProvider provider;

    public ProviderRegistrar(SecurityProvider provider) {
        this.provider = provider;
    }

    @Override
    public Void run() {
        SecurityProvider.populate(this.provider);
        return null;
    }
}
