/*
 * Performs one HTTP request on a new thread and streams the response to native code through
 * JNI.onListenerResult. Every callback is tagged with the native object's 64-bit handle, split
 * into two ints. request_ sends headers and an optional body, then collects the response headers
 * into resHeaders. It reports one progress callback per chunk read and then a done callback with
 * the status code, or an error callback with the exception text. resHeaders is cleared when the
 * request ends, so getResponseHeaderFields returns them only while the callbacks run.
 */
package jp.veltavia.sge;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpConnection {
	private final static int OnError=0;
	private final static int OnDone=1;
	private final static int OnProgress=2;
	private int nativeClassL, nativeClassH;
	private String[] resHeaders;
	public HttpConnection(long nativeClass){
		// Low 32 bits, then high 32 bits: a handle of 0x0000000100000002 gives L=2 and H=1.
		nativeClassL=(int)(nativeClass);
		nativeClassH=(int)(nativeClass>>32);
	}
	private void request_(String request_url, String req_method, String[] reqHeaders, byte[] postData, boolean urlfollow, int timeout_msec) {
		HttpURLConnection con=null;
		try {
			URL url = new URL(request_url);
			con = (HttpURLConnection) url.openConnection();

			con.setRequestMethod(req_method);
			con.setInstanceFollowRedirects(urlfollow);
			con.setConnectTimeout(timeout_msec);
			con.setReadTimeout(timeout_msec);
			// Flat name/value pairs, so the length must be even: {"Accept","text/plain"} sets one
			// header.
			for (int i=0; i<reqHeaders.length; i+=2)
				con.setRequestProperty(reqHeaders[i], reqHeaders[i + 1]);

			if (postData!=null) {//POST
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream(); // 出力ストリームを取得
				os.write(postData); // リクエストボディの書き込み
				os.flush();
				os.close();
			}
			Debug.logI("HttpConnection: " + con.getRequestMethod()+" "+request_url);
			con.connect();

			int code = con.getResponseCode();
			Debug.logI("ResponseCode: " + code + " - " + con.getResponseMessage());

			Map<String, List<String>> fields = con.getHeaderFields();
			// Two slots per header name; several values for one name are joined by newlines.
			// HttpURLConnection puts the status line under a null key.
			resHeaders = new String[fields.size() * 2];
			int i = 0;
			for (String key : fields.keySet()) {
				StringBuilder buffer = new StringBuilder();
				for (String value : fields.get(key)) {
					if (buffer.length() > 0)
						buffer.append("\n");
					buffer.append(value);
				}
				resHeaders[i++] = key;
				resHeaders[i++] = buffer.toString();
			}

			int t = (code / 100);
			InputStream is;
			// For 4xx and 5xx the body comes from the error stream.
			if (t == 4 || t == 5) {//エラー系
				is = con.getErrorStream();
			} else {//その他
				is = con.getInputStream();
			}
			// An error reply without a body has no error stream.
			if (is == null) is = new ByteArrayInputStream(new byte[0]);
			BufferedInputStream bis = new BufferedInputStream(is, 4096);
			byte[] byteData = new byte[4096];
			int proMax = con.getContentLength();
			if (proMax < 0)
				Debug.logI("コンテンツのサイズが取得出来ない為、進行度は 0 になります。");
			int size, proSize=0;
			while ((size = bis.read(byteData)) != -1) { //最終は -1 を返す
				proSize +=size;
				// The fourth value is the percent read, or 0 when the length is unknown: with 1000
				// bytes total and 250 read it is 25. The fifth is the total length, or the chunk
				// size when unknown; the sixth is the chunk size. Only the first size bytes of
				// byteData hold data.
				JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnProgress, proMax<0?0:(int)(proSize/(float)proMax*100),proMax<0?size:proMax, size}, byteData);
			}
			bis.close();
			is.close();
			JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnDone, code});

		} catch (IOException e) {
			Debug.printStackTrace(e);

			JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnError}, e.toString());
		}finally{
			if (con != null)
				con.disconnect();
		}
		// Cleared after done or error, so headers read later return null.
		resHeaders = null;
	}
	public String[] getResponseHeaderFields(){return resHeaders;}
	public void request(final String request_url, final String req_method, final String[] reqHeaders, final byte[] postData, final boolean urlfollow, final int timeout_msec){
		new Thread(new Runnable() {@Override public void run() {request_(request_url, req_method, reqHeaders, postData, urlfollow, timeout_msec);}}).start();
	}
}
