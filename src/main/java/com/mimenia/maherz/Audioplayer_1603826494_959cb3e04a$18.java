package com.mimenia.maherz;

/**
 * Runnable that shows dialog 2 for an item without track info. It closes dialog 3, clears artist,
 * album, genre and comment, and takes the title and URL from the item.
 */
final class Audioplayer_1603826494_959cb3e04a$18
    implements Runnable
{

    Audioplayer_1603826494_959cb3e04a$18(Audioplayer_1603826494_959cb3e04a audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1603826494_959cb3e04a.access$5300(this$0);
        // Unlike the listener in $17, access$5500 is called here before the track fields are set
        // rather than after.
        Audioplayer_1603826494_959cb3e04a.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audioplayer_1603826494_959cb3e04a.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1603826494_959cb3e04a this$0;
    final AudioItem val$item;

}
