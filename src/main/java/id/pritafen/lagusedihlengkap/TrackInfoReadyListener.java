/*
 * Receives the track info fetched for one AudioItem and fills the owner's info fields for dialog
 * 2. Title and description always come from the item, while artist, album and year come from the
 * TrackInfo. It also clears the pending task and item and resets trackInfoScrollY to 0.
 */
package id.pritafen.lagusedihlengkap;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio496887 owner;
    final AudioItem track;

    TrackInfoReadyListener(Audio496887 audio, AudioItem item) {
        this.owner = audio;
        this.track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields are assigned before showDialog(2)
        // so its onPrepareDialog displays the new values.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.infoTitle = this.track.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // This path never fills the shoutcast field.
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.track.description;
        this.owner.showingTrackInfo = true;
        this.owner.updateRepeatIndicator(this.owner.getRepeatMode());
        this.owner.showDialog(2);
    }
}
