package be.elmemex.amicimi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import util.log.Logger;

import java.util.Locale;

/**
 * Streams a tutorial video chosen by device language, behind a buffering dialog that stays up
 * until the player is prepared or fails.
 */
public class VideoViewActivity extends Activity {

	VideoView			videoView;
	String				videoUrl	= "https://videos.example/video/en_video.mp4";
	ProgressDialog		progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoview_main);

		videoView = (VideoView) findViewById(R.id.VideoView);

		progressDialog = new ProgressDialog(VideoViewActivity.this);
		progressDialog.setTitle(getString(R.string.txt_amicimi_video));
		progressDialog.setMessage(getString(R.string.txt_buffering));
		progressDialog.setIndeterminate(false);
		// Not cancelable, so it closes only through the dismiss call in onPrepared or onError.
		progressDialog.setCancelable(false);
		progressDialog.show();

		Logger.log("locale: " + Locale.getDefault().getLanguage());

		// getLanguage() yields the language part of the locale; anything not matched as Dutch or
		// French falls back to the English video.
		switch (Locale.getDefault().getLanguage()) {
			case "nl":
			case "be-NL":
			case "nl-NL":
				videoUrl = "https://videos.example/video/nl_video.mp4";
				break;
			case "fr":
			case "be-FR":
			case "fr-FR":
				videoUrl = "https://videos.example/video/fr_video.mp4";
				break;
			default:
				videoUrl = "https://videos.example/video/en_video.mp4";
				break;
		}

		try {
			// Create the MediaController
			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			// Parse the video URL
			Uri videoUri = Uri.parse(videoUrl);
			// Set the URI of the video to be played
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(videoUri);

		} catch (Exception e) {
			Logger.error("Error", e.getMessage());
			e.printStackTrace();
		}
		videoView.requestFocus();

		// Playback starts only once the stream is prepared, at the same moment the dialog goes
		// away.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// close the progress bar and play the video
				progressDialog.dismiss();
				videoView.start();
			}
		});
		// A stream that cannot be loaded never becomes prepared, so the dialog closes here and the
		// player shows its error.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				progressDialog.dismiss();
				return false;
			}
		});
	}
}
