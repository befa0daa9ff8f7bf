package com.mivorio.dev455392.app967411;

/**
 * Result of a MetadataTask, on the main thread. The tasks don't know the item: they pass null.
 */
public interface MetadataListener {
    void onResult(AudioItem item, IcyMetadata metadata);

    void onError(AudioItem item, String message);
}
