/*
 * Builds its whole view in code from the argument bundle and starts playback at once, then leaves
 * closing to the host activity. The host must implement FragmentCallback, and arguments must be
 * set before the view is made, or getArguments() returns null and onCreateView fails.
 */
package jp.synotia.sdk;

import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays video_url with its title above and notice below. Completing playback closes it with a
 * result carrying video_id and uid; close() closes it with none.
 */
public class VideoFragment extends Fragment implements MediaPlayer.OnCompletionListener {

    public Fragment fragment() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        title.setText(args.getString("title"));
        VideoView videoView = new VideoView(getActivity());
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(Uri.parse(args.getString("video_url")));
        TextView notice = new TextView(getActivity());
        notice.setText(args.getString("notice"));
        layout.addView(title);
        // A height of 0 with weight 1 gives the video all the vertical space the two text views
        // leave.
        layout.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(notice);
        videoView.start();
        return layout;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Intent result = new Intent();
        // The IDs are read again from the arguments at completion, so the host gets them back in
        // the result intent.
        result.putExtra("video_id", getArguments().getString("video_id"));
        result.putExtra("uid", getArguments().getString("uid"));
        ((FragmentCallback) getActivity()).requestCloseFragment(this, result);
    }

    /**
     * Passing null tells the host there is no result to return.
     */
    public void close() {
        ((FragmentCallback) getActivity()).requestCloseFragment(this, null);
    }
}
