/*
 * Track info listener that closes dialog 3, fills the player's track fields from the item and the
 * received TrackInfo, and then opens dialog 2. A null TrackInfo leaves artist, album and genre
 * empty.
 */
package com.mimenia.maherz;

final class Audioplayer_1603826494_959cb3e04a$17
 implements TrackInfoListener
{

    Audioplayer_1603826494_959cb3e04a$17(Audioplayer_1603826494_959cb3e04a audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1603826494_959cb3e04a.access$5300(this$0);
        // Title and URL always come from the item and not from TrackInfo, so they are set even
        // when no info arrives.
        this$0.trackTitle = val$item.title;
        if (trackInfo != null)
        {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackGenre = trackInfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        // The comment is cleared on both paths, so a value from an earlier track never stays.
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audioplayer_1603826494_959cb3e04a.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1603826494_959cb3e04a.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1603826494_959cb3e04a this$0;
    final AudioItem val$item;

}
