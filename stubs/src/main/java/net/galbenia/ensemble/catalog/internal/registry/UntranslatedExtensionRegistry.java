/*
 * Stand-in for the platform's registry whose elements keep their %keys, to be translated per
 * request: the framework's registry, run with eclipse.registry.MultiLanguage=true.
 */
package net.galbenia.ensemble.catalog.internal.registry;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public final class UntranslatedExtensionRegistry {

    public static IExtensionRegistry getInstance() {
        return RegistryFactory.getRegistry();
    }
}
