/*
 * Metadata listener bound to one player and one AudioItem. It passes fetched metadata with that
 * item to the player through access$3300 and stores the status messages for two codes in the
 * player's statusMessage.
 */
package com.mimenia.maherz;

final class Audioplayer_1603826494_959cb3e04a$16
 implements MetadataFetcher.Listener
{

    Audioplayer_1603826494_959cb3e04a$16(Audioplayer_1603826494_959cb3e04a audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(Metadata metadata)
    {
        Audioplayer_1603826494_959cb3e04a.access$3300(this$0, val$item, metadata);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1)
        {
            this$0.statusMessage = message;
        }
    }

    final Audioplayer_1603826494_959cb3e04a this$0;
    final AudioItem val$item;

}
