/*
 * Completes at once with the shared empty StreamInfo, which listeners recognise by reference as no
 * status; params is ignored.
 */
package id.pritafen.lagusedihlengkap;

/**
 * The info dialog shows a remote track's own title and description, so there is nothing to fetch:
 * the result is the shared empty StreamInfo.
 */
public final class UrlInfoTask extends TrackInfoTask<String> {

    UrlInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        return StreamInfo.empty();
    }
}
