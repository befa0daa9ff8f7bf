package com.mivorio.dev455392.app967411;

/**
 * What a stream's status page or headers (or an asset's tags) say about it. The shared empty()
 * instance is compared by identity and means "no details".
 */
public class IcyMetadata {
    private static final IcyMetadata EMPTY = new IcyMetadata("");

    /** 1 online, 0 offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbps */
    public int bitrate;
    private final String streamName;

    IcyMetadata(String streamName) {
        this.streamName = streamName;
    }

    public static IcyMetadata empty() {
        return EMPTY;
    }

    /** Never null, "" when unknown. */
    public String getStreamName() {
        return streamName != null ? streamName : "";
    }
}
