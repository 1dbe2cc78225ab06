/*
 * Connects GLSurfaceView's render thread to native drawing: each callback passes the activity to a
 * native counterpart, and every frame also receives the current wall-clock time in milliseconds.
 * After each frame the activity's shouldExit is checked, and the activity is finished when it
 * returns true. On every surface change, the number and text font bitmaps are decoded, converted
 * to ARGB_8888 and passed to native code together with glyph metrics read from a raw text
 * resource.
 */
package st.martin.bantumi;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.opengl.GLSurfaceView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BantumiRenderer implements GLSurfaceView.Renderer {
	private BantumiActivity mActivity;

	public BantumiRenderer(BantumiActivity ba) {
		super();
		mActivity = ba;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		nativeOnDrawFrame(mActivity, System.currentTimeMillis());
		if(mActivity.shouldExit()) {
			mActivity.finish();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeOnSurfaceChanged(mActivity, width, height);
		// Fonts are rebuilt after the native surface change on every resize, not just once.
		createFonts();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeOnSurfaceCreated(mActivity);
	}
	
	public void createFonts() {
		createFont(false, R.drawable.numfont, R.raw.numfont);
		createFont(true, R.drawable.textfont, R.raw.textfont);
	}
	
	public void createFont(boolean text, int bitmapId, int infoId) {
		Options options = new Options();
		// inScaled is looked up reflectively so the code also runs where the field does not exist
		try {
			Field inScaled = options.getClass().getField("inScaled");
			inScaled.setBoolean(options, false);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
		Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), bitmapId, options);
		// Copying to ARGB_8888 fixes the size at four bytes per pixel, which the buffer size below
		// relies on; for example, 256x128 gives 131072 bytes.
		bitmap = bitmap.copy(Config.ARGB_8888, false);
		BufferedReader reader = new BufferedReader(new InputStreamReader(mActivity.getResources().openRawResource(infoId)));
		try {
			// The first line holds the first character code and the glyph count; for example, "32
			// 95" reserves 760 ints. Each later line adds eight numbers.
			String curLine = reader.readLine();
			String[] tokens = curLine.split(" ");
			int firstChar = Integer.parseInt(tokens[0]);
			int charCount = Integer.parseInt(tokens[1]);
			int[] info = new int[charCount * 8];
			int infoPos = 0;
			while((curLine = reader.readLine()) != null) {
				tokens = curLine.split(" ");
				for(int i = 0; i < 8; i++) {
					info[infoPos + i] = Integer.parseInt(tokens[i]);
				}
				infoPos+=8;
			}
			ByteBuffer pixels = ByteBuffer.allocate(bitmap.getWidth()*4*bitmap.getHeight());
			bitmap.copyPixelsToBuffer(pixels);
			// infoPos / 8 is the number of metric lines actually read, which can differ from
			// charCount.
			setFont(mActivity, text, pixels.array(), false, bitmap.getWidth(), bitmap.getHeight(), info, firstChar, charCount, infoPos / 8);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	private native void nativeOnSurfaceCreated(Object activity);
	private native void nativeOnSurfaceChanged(Object activity, int width, int height);
	private native void nativeOnDrawFrame(Object activity, long currentTime);
	private native void setFont(Object activity, boolean text, byte[] pixels, boolean has_alpha, int width, int height, int[] info, int firstchar, int charcount, int infoCount);
}
