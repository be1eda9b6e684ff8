package jp.veltavia.sge;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SEPlayer {
	// The load thread adds entries while play and unload read them.
	private List<String> names = Collections.synchronizedList(new ArrayList<String>());
	private List<Integer> ids = Collections.synchronizedList(new ArrayList<Integer>());
	private SGE sge;
	private SoundPool player;
	private int maxStreams;
	private volatile int loadCount;

	public SEPlayer(SGE sge, int maxStreams) {
		this.sge = sge;
		this.maxStreams = maxStreams;
	}

	/**
	 * Build the same key that load stores: name plus ".ogg", prefixed with "sound/" unless under
	 * getFilePath(). The search runs backwards, so the latest duplicate wins. It returns an index
	 * into ids, not a SoundPool id, or -1.
	 */
	private int getPlayID(String name) {
		name += ".ogg";
		if (!name.startsWith(sge.getFilePath())) {
			name = "sound/" + name;
		}
		for (int i=names.size(); --i>=0; ) {
			if (names.get(i).equals(name)) return i;
		}
		return -1;
	}

	private void load(String name) {
		int id = 0;
		try {
			if (name.startsWith(sge.getFilePath())) {
				id = player.load(name, 1);
			}
			else {
				name = "sound/" + name;
				try (AssetFileDescriptor afd = sge.getContext().getAssets().openFd(name)) {
					id = player.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);
				}
			}
		}
		catch (Exception e) {}
		// A file that did not start loading (id 0) gets no load-complete callback, so it is
		// counted off here. It still takes its entry, so later indexes keep their list order.
		if (id == 0) synchronized (this) { --loadCount; }
		names.add(name);
		ids.add(id);
	}

	public boolean isLoaded() { return loadCount == 0; }

	public void load(final String[] names) {
		if (player == null) {
			// A load that fails to decode is counted off too, so loading ends.
			player = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
			player.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					synchronized (SEPlayer.this) { --loadCount; }
				}
			});
		}
		// Count up before the thread starts, so isLoaded() is false right away. The count is
		// changed from three threads, so each change holds the lock.
		synchronized (this) { loadCount += names.length; }
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i=0; i<names.length; ++i) {
					load(names[i] + ".ogg");
				}
			}
		}).start();
	}

	public void pause(int streamId) { player.pause(streamId); }

	public int play(int id, boolean isLoop, int priority, float volume) {
		// -1 loops forever and 0 plays once, at rate 1.
		int loop = isLoop ? -1 : 0;
		return player.play(ids.get(id), volume, volume, priority, loop, 1);
	}

	public int play(String name, boolean isLoop, int priority, float volume) {
		int id = getPlayID(name);
		return (id >= 0) ? play(id, isLoop, priority, volume) : id;
	}

	public void resume(int streamId) { player.resume(streamId); }

	public void setVolume(int streamId, float volume) { player.setVolume(streamId, volume, volume); }

	public void stop(int streamId) { player.stop(streamId); }

	public void unload(String name) {
		if (player == null) return;
		if (name == null) {
			for (int i=ids.size(); --i>=0; ) {
				int id = ids.get(i);
				player.unload(id);
			}
			player.release();
			player = null;
			ids.clear();
			names.clear();
		}
		else {
			int id = getPlayID(name);
			if (id >= 0) {
				waitLoaded();
				int sound = ids.get(id);
				player.unload(sound);
				// Blank the slot instead of removing it, so the indexes of other sounds stay
				// valid.
				ids.set(id, -1);
				names.set(id, "");
			}
		}
	}

	public void waitLoaded() {
        // Polls every 10 ms and ignores interrupts.
        while (loadCount > 0) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ie) {}
        }
	}
}
