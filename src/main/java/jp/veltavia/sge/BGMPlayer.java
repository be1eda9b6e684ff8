package jp.veltavia.sge;

/**
 * Background music player bound to one SGE. SGE.createBGMPlayer is its only caller.
 */
public class BGMPlayer {
	private SGE sge;

	public BGMPlayer(SGE sge) {
		this.sge = sge;
	}
}
