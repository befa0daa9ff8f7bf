/*
 * Reads tags from an asset's file descriptor: read builds the result object, and onPostExecute
 * routes it to one of the two listener kinds. The constructor that was used decides both steps,
 * because trackInfoListener is non-null only after the TrackInfoListener constructor.
 */
package com.mivorio.dev455392.app967411;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags with MediaMetadataRetriever: for a MetadataListener an IcyMetadata (title
 * as the stream name, bitrate in kbps; no tags -> IcyMetadata.empty()), for a TrackInfoListener a
 * TrackInfo (null when the retriever fails). The descriptor is closed when done.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
    /**
     * Null for the MetadataListener constructor; when set, it selects the TrackInfo branch in read
     * and in onPostExecute.
     */
    private final TrackInfoListener trackInfoListener;

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
        trackInfoListener = null;
    }

    public AssetInfoTask(TrackInfoListener listener) {
        // onPostExecute never calls super for this variant, so the base's null listener is never
        // used.
        super(null);
        trackInfoListener = listener;
    }

    @Override
    Object read(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's own slice of the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            if (trackInfoListener != null)
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));

            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // A title with no bitrate still yields metadata; the empty object is returned only
            // when both are missing.
            if (title == null && bitrate == null)
                return IcyMetadata.empty();
            IcyMetadata metadata = new IcyMetadata(title);
            metadata.online = 1;
            if (bitrate != null)
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            return metadata;
        } finally {
            // Both steps run in finally, so they happen on every return and on exceptions.
            retriever.release();
            afd.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (trackInfoListener != null)
            trackInfoListener.onTrackInfo((TrackInfo) result);
        else
            super.onPostExecute(result);
    }
}
