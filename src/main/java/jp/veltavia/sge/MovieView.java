/*
 * Plays a video in a SurfaceView overlay added to the current view, using a MediaPlayer whose
 * errors and completion are reported to native code through JNI. show builds the view on the UI
 * thread from a helper thread, makes the calling thread poll until the surface reports its size,
 * then starts playback on the UI thread. hide releases the player and removes the overlay on the
 * UI thread. While the surface is destroyed, the playback position and playing state are saved.
 * When the surface is created again, playback resumes from that point.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.FileInputStream;

class MovieView {
	private static final int OnError = 0;
	private static final int OnComplete = 1;

	private SGE sge;
	private int nativeClassL;
	private int nativeClassH;
	private volatile MovieSurfaceView movieSurfaceView;

	public MovieView(SGE sge, long nativeClass) {
		this.sge = sge;
		
		// The 64-bit native handle is split into low and high 32-bit halves for JNI. For example,
		// 0x100000002 gives nativeClassL 2 and nativeClassH 1.
		nativeClassL = (int) nativeClass;
		nativeClassH = (int) (nativeClass >> 32);
	}

	public void hide() {
		sge.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				movieSurfaceView.dispose(sge);
				movieSurfaceView = null;
			}
        });
	}

	public void setVolume(float volume) {
		movieSurfaceView.setVolume(volume);
	}

	public void show(final String path, final boolean isFull, final float volume) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sge.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						movieSurfaceView = new MovieSurfaceView(sge, isFull, volume);
					}
                });
			}
        }).start();

		try {
			// isActive turns true once surfaceChanged has run, so play is not called before the
			// surface size used for scaling is known. The wait is checked every 100 ms.
			while (movieSurfaceView == null || !movieSurfaceView.isActive()) {
				Thread.sleep(100);
			}
		}
		catch (InterruptedException e) {
			Debug.printStackTrace(e);
		}

		sge.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				movieSurfaceView.play(path);
			}
        });
	}

	class MovieSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		LinearLayout layout;
		private Context context;
		private SGE sge;
		private MediaPlayer player;

		private int position;
		private volatile int isCreated;
		private boolean isPlaying;
		private float volume;
	    int surfaceWidth;
	    int surfaceHeight;
	    private String path;

        public MovieSurfaceView(final SGE sge, final boolean isFull, float volume) {
            super(sge.getContext());
            context = sge.getContext();
            this.sge = sge;
            this.volume = volume;

            setZOrderMediaOverlay(true);
            getHolder().addCallback(this);

            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER);
            layout.addView(this);
            sge.getCurrentView().addView(layout);

            player = new MediaPlayer();

            // 映像サイズが変更された時
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                	Debug.logI("MovieSurfaceView#onVideoSizeChanged width:" + width + " / height:" + height);
                	// A 1080x1920 surface with a 1920x1080 video gives ratio1 0.5625 and ratio2
                	// about 1.778.
                	float ratio1 = (float) surfaceWidth / width;
                	float ratio2 = (float) surfaceHeight / height;
                	float ratio;
                	// With isFull, the larger ratio fills the surface and overflows one side. In
                	// the example, 1.778 gives about 3413x1920. Otherwise the smaller ratio fits
                	// inside the surface, giving 1080x607.
                	if (isFull) {
                		ratio = ratio1 < ratio2 ? ratio2 : ratio1;
                	}
                	else {
                		ratio = ratio1 < ratio2 ? ratio1 : ratio2;
                	}
                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * ratio), (int) (height * ratio));
                	setLayoutParams(params);
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                	Debug.logI("MovieSurfaceView#onError what:" + what + " / extra:" + extra);
                	// Native code receives the handle halves followed by the event code.
                	int[] t = { nativeClassL, nativeClassH, OnError };
                	JNI.onListenerResult(t);
                	// Returning false makes MediaPlayer also call the completion listener, so
                	// native code gets OnError and then OnComplete.
                	return false;
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                	Debug.logI("MovieSurfaceView#onCompletion");
                	int[] t = { nativeClassL, nativeClassH, OnComplete };
                	JNI.onListenerResult(t);
                }
            });
        }

        private void play(final String path, int position) {
            try {
            	player.reset();
            	// A path without a scheme is local. Paths under the app's file path are opened as
            	// files, and all other local paths are read from assets.
            	if (path.indexOf("://") < 0) {
            		Debug.logI("MovieSurfaceView#play ローカル: " + path);
            		if (path.startsWith(sge.getFilePath())) {
	            		try (FileInputStream fileInputStream = new FileInputStream(path)) {
	                    	player.setDataSource(fileInputStream.getFD());
	            		}
            		}
            		else {
	            		try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
	            			// An asset may share one file with other data, so its start offset and
	            			// length must be passed along with the descriptor.
	            			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	            		}
            		}
            	}
            	else {
            		Debug.logI("MovieSurfaceView#play ネット: " + path);
            		player.setDataSource(path);
            	}
                player.prepare();
                // position is 0 for a new play and the saved point when the surface comes back.
                player.seekTo(position);
                player.setVolume(volume, volume);
                player.start();
            }
            catch (Exception e) {
            	Debug.printStackTrace(e);
            	// Any failure while opening, preparing or starting is reported to native code as
            	// an error.
            	int[] t = { nativeClassL, nativeClassH, OnError };
            	JNI.onListenerResult(t);
            }
        }

    	public void dispose(SGE sge) {
    		Debug.logI("MovieSurfaceView#dispose");
            if (player != null) {
            	// Only a playing player is stopped: one that failed to play is idle or in error,
            	// where stop throws. release ends any playback.
            	if (player.isPlaying()) player.stop();
                player.release();
                player = null;
			}
            sge.getCurrentView().removeView(layout);
    	}

    	public boolean isActive() {
    		return isCreated != 0;
    	}

    	@Override
    	public boolean onTouchEvent(MotionEvent event) { return Touch.onTouchEvent(event, sge); }

    	public void play(String path) {
    		this.path = path;
    		play(path, 0);
    	}

    	public void setVolume(float volume) {
    		Debug.logI("MovieSurfaceView#setVolume: " + volume);
    		this.volume = volume;
    		player.setVolume(volume, volume);
    	}

    	public void stop() {
    		Debug.logI("MovieSurfaceView#stop");
			player.stop();
    	}

    	@Override
    	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    		// Only the first size reported is stored, so later surface size changes do not alter
    		// the scaling done on a video size change.
    		if (isCreated == 0) {
    			Debug.logI("MovieSurfaceView#surfaceChanged: width=" + width + " / height=" + height);
    			surfaceWidth = width;
    			surfaceHeight = height;
    		}
    		isCreated = 1;
    	}

    	@Override
    	public void surfaceCreated(SurfaceHolder holder) {
    		Debug.logI("MovieSurfaceView#surfaceCreated");
    		player.setDisplay(holder);
			// A value of -1 means the surface was destroyed while a player existed. Playback
			// restarts from the saved position only if it was playing at that moment, reopening
			// the source through play.
			if (isCreated == -1 && isPlaying) {
				play(path, position);
			}
    	}

    	@Override
    	public void surfaceDestroyed(SurfaceHolder holder) {
    		Debug.logI("MovieSurfaceView#surfaceDestroyed");
    		if (player != null) {
    			// The position and playing state are saved before pausing, so surfaceCreated can
    			// resume from them.
    			position = player.getCurrentPosition();
    			isPlaying = player.isPlaying();
    			if (isPlaying) {
    				player.pause();
    			}
    			isCreated = -1;
    		}
    		else {
    			// Without a player the view has been disposed, so it goes back to inactive instead
    			// of being marked for resume.
    			isCreated = 0;
    		}
    	}
    }
}
