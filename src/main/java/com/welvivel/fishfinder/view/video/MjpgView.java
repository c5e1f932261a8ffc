package com.welvivel.fishfinder.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.welvivel.fishfinder.tools.SharePreference;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 视频. Shows the boat camera's MJPEG stream (multipart/x-mixed-replace over HTTP, address in the
 * video_url setting). A worker thread reads the parts and decodes each JPEG; onDraw scales the
 * latest frame to the size given to start(). stop() ends the thread and closes the connection.
 */
public class MjpgView extends View {
	private final static String TAG = "MjpgView";
	private int nWidth, nHeight;
	private volatile boolean bRun = false;
	private Thread mThread;
	private HttpURLConnection mConn;
	private final Object mLock = new Object();
	private volatile Bitmap mBitmap;
	private Rect mDstRect = new Rect();

	public MjpgView(Context context) {
		super(context);
	}

	public void start(int w, int h) {
		nWidth = w;
		nHeight = h;
		bRun = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// reconnect while shown: the camera may come up later or drop the stream
				while (bRun) {
					try {
						readStream();
					} catch (IOException e) {
						if (bRun)
							Log.i(TAG, "stream: " + e);
					}
					closeConn();
					if (bRun) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}
		}, "MjpgView");
		mThread.setDaemon(true);
		mThread.start();
	}

	public void stop() {
		bRun = false;
		closeConn();
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}

	private void closeConn() {
		synchronized (mLock) {
			if (mConn != null) {
				mConn.disconnect();
				mConn = null;
			}
		}
	}

	private void readStream() throws IOException {
		String sUrl = SharePreference.getOb().getStringConfig(SharePreference.VIDEO_URL_KEY,
				SharePreference.VIDEO_URL_DEFAULT);
		HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		synchronized (mLock) {
			if (!bRun)
				return;
			mConn = conn;
		}
		InputStream in = new BufferedInputStream(conn.getInputStream());
		try {
			// multipart/x-mixed-replace: each part starts with a "--boundary" line
			boolean bHeader = false;
			int nLen = -1;
			while (bRun) {
				String line = readLine(in);
				if (line == null)
					break;
				if (line.startsWith("--")) {
					bHeader = true;
					nLen = -1;
				} else if (bHeader && line.length() == 0) {
					// end of the part's headers: its JPEG follows
					bHeader = false;
					onFrame(readJpeg(in, nLen));
				} else if (bHeader && line.toLowerCase().startsWith("content-length:")) {
					nLen = Integer.parseInt(line.substring(15).trim());
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * One line without its CR LF, or null at the end of the stream. Long binary runs are cut off.
	 */
	private String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n')
				return sb.toString();
			if (c != '\r' && sb.length() < 1024)
				sb.append((char) c);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * nLen bytes when the part gave its Content-Length, else the bytes from SOI (FF D8) to EOI (FF D9).
	 */
	private byte[] readJpeg(InputStream in, int nLen) throws IOException {
		if (nLen > 0) {
			byte[] buf = new byte[nLen];
			int n = 0;
			while (n < nLen) {
				int r = in.read(buf, n, nLen - n);
				if (r < 0)
					throw new IOException("stream ended");
				n += r;
			}
			return buf;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int prev = -1, c;
		while ((c = in.read()) != -1) {
			if (out.size() == 0) {
				if (prev == 0xFF && c == 0xD8) {
					out.write(0xFF);
					out.write(0xD8);
				}
			} else {
				out.write(c);
				if (prev == 0xFF && c == 0xD9)
					return out.toByteArray();
			}
			prev = c;
		}
		throw new IOException("stream ended");
	}

	private void onFrame(byte[] data) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp != null && bRun) {
			mBitmap = bmp;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// before layout the caller may have passed 0: use the view's own size then
		int w = nWidth > 0 ? nWidth : getWidth();
		int h = nHeight > 0 ? nHeight : getHeight();
		canvas.drawColor(Color.BLACK);
		Bitmap bmp = mBitmap;
		if (bmp != null) {
			mDstRect.set(0, 0, w, h);
			canvas.drawBitmap(bmp, null, mDstRect, null);
		}
	}
}
