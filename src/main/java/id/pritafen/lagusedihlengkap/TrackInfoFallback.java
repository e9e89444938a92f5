package id.pritafen.lagusedihlengkap;

/**
 * Shows the same dialog as TrackInfoReadyListener with no track info: only title and description
 * are filled. Here the repeat indicator is updated before the fields change.
 */
final class TrackInfoFallback implements Runnable {
    final Audio496887 owner;
    final AudioItem track;

    TrackInfoFallback(Audio496887 audio, AudioItem item) {
        this.owner = audio;
        this.track = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.updateRepeatIndicator(this.owner.getRepeatMode());
        this.owner.infoTitle = this.track.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.track.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
