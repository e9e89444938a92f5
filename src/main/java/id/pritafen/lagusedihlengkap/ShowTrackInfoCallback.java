/*
 * Bridges a stream-info load to its owner. On success it passes the track and its StreamInfo to
 * showTrackInfo. On codes -3 or -1 it stores the reason text in lastBadHtml, and it ignores every
 * other code.
 */
package id.pritafen.lagusedihlengkap;

final class ShowTrackInfoCallback implements StreamInfoTask.LoadCallback {
    final Audio496887 owner;
    final AudioItem track;

    ShowTrackInfoCallback(Audio496887 audio, AudioItem item) {
        this.owner = audio;
        this.track = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.track, streamInfo);
    }

    @Override
    public final void onLoadError(String reason, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = reason;
        }
    }
}
