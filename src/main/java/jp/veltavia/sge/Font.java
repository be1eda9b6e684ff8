/*
 * Renders each code point of a string into its own 8-bit alpha cell, px high and 2 × px wide, and
 * packs the cells one after another into a byte buffer. It sends that buffer through
 * JNI.onListenerResult with a header of sizes, advance widths and character offsets. Paint,
 * bitmap, px and baseline persist between calls, so they are rebuilt only when px changes.
 */
package jp.veltavia.sge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Font {
	// メンバ
	private SGE sge;
	private Canvas canvas;
	private Paint paint;
	private Bitmap bitmap;

	private int px;
	private int baseline;

	private int nativeClassL, nativeClassH;

	// コンストラクタ
	public Font(SGE sge, long nativeClass)
	{
		this.sge = sge;
		this.nativeClassL = (int)nativeClass;
		this.nativeClassH = (int)(nativeClass >> 32);
	}

	// 文字画像を作成してネイティブ側に渡す
	private void make_(String chars, int px)
	{
		// 初回処理
		if( canvas == null){
			canvas = new Canvas();

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setARGB(255, 0, 0, 0);
		}

		// ピクセルが変化したら情報を変更する
		final int columnButeCount = px * 2;
		if( px != this.px ){
			// ビットマップを作成する
			this.px = px;
			float textSize = px - 1;
			Paint.FontMetrics fm;
			// Shrinks the text size from px - 1 in steps of 0.1 until the rounded-up line height
			// falls below px - 1; baseline is then the rounded-up ascent.
			do{
				paint.setTextSize(textSize);
				fm = paint.getFontMetrics();
				textSize -= 0.1f;
			}while( (int)Math.ceil(fm.descent - fm.ascent) >= px - 1 );
			baseline = (int)Math.ceil(-fm.ascent);

			// 現在あるビットマップをクリアしてから、ビットマップを作り直す
			if( bitmap != null ){
				bitmap.recycle();
			}
			bitmap = Bitmap.createBitmap(columnButeCount, px, Bitmap.Config.ALPHA_8);
			canvas.setBitmap(bitmap);
		}

		// UTF -32の配列にする
		int[] unicodes = toCodePointArray(chars);
		final int maxCount = unicodes.length;

		// バイト連続配列を生成（ゼロクリア）
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(columnButeCount * px * maxCount);

		// ビットマップを作成する
		int[] advances = new int[maxCount];
		for( int i=0 ; i<maxCount ; i++ ){
			String s = new String(unicodes, i, 1);
			int advance = (int)Math.ceil(paint.measureText(s)) + 1;  // 進める幅
			// An oversized glyph keeps advance 0 and a zero-filled cell. Moving the position by
			// one cell keeps later cells aligned, since copyPixelsToBuffer advances the position
			// by the bytes it writes.
			if( advance > columnButeCount ){
				Debug.logE("width over !: " + advance + "/" + columnButeCount);
				((Buffer)byteBuffer).position(byteBuffer.position() + columnButeCount * px);  // このセルは空のまま飛ばす
				continue;
			}

			// 1文字書き込み
			advances[i] = advance;
			bitmap.eraseColor(Color.TRANSPARENT);
			canvas.drawText(s, 0.0f, baseline, paint);

			// バッファに出力
			bitmap.copyPixelsToBuffer(byteBuffer);
		}

		// データを作成
		int[] ints = new int[7 + maxCount + maxCount];
		// The header holds the handle halves, row bytes, height, count, baseline and array offset,
		// then the advances, then the UTF-16 index just past each character; for "ab" it has 7 + 2
		// + 2 = 11 ints, ending in 1 and 2.
		ints[0] = nativeClassL;
		ints[1] = nativeClassH;
		ints[2] = columnButeCount;
		ints[3] = px;
		ints[4] = maxCount;
		ints[5] = baseline;
		{
			int charIndex = 0;
			for( int i=0 ; i<maxCount ; i++ ){
				ints[7 + i] = advances[i];
				charIndex = chars.offsetByCodePoints(charIndex, 1);
				ints[7 + maxCount + i] = charIndex;
			}
		}
		if( byteBuffer.hasArray() ){
			ints[6] = byteBuffer.arrayOffset();
			JNI.onListenerResult(ints, byteBuffer.array());
		}
		else{
			ints[6] = 0;
			byte[] bytes = new byte[byteBuffer.capacity()];
			((Buffer)byteBuffer).rewind();  // 読み出す前にバッファの位置を0に戻す
			byteBuffer.get(bytes);
			JNI.onListenerResult(ints, bytes);
		}
	}
	private int[] toCodePointArray(String chars)
	{
		int charsLen = chars.length();
		int[] result = new int[chars.codePointCount(0, charsLen)];
		int i = 0;
		int charIndex = 0;
		while( charIndex < charsLen ){
			result[i++] = chars.codePointAt(charIndex);
			charIndex = chars.offsetByCodePoints(charIndex, 1);
		}
		return result;
	}

	// 作成
	public void make(final String chars, final int px)
	{
		sge.runOnUiThreadWait(new Runnable(){
			public void run()
			{
				make_(chars, px);
			}
		});
	}
}
