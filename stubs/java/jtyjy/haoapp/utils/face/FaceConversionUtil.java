// Replacement for the emoji helper's FaceConversionUtil, written from the app's callers: reads the
// emoji list from the asset file "emoji" (UTF-8 lines "<drawableName>,[<tag>]", e.g. "p001,[微笑]")
// into an ordered tag -> drawable map, and turns the [tag] codes in a text into image spans.
// getFileText runs on a worker thread at start; every reader loads the list on demand if that has
// not finished yet (all access is synchronized).
package jtyjy.haoapp.utils.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceConversionUtil {

	private static final Pattern TAG = Pattern.compile("\\[[^\\]]+\\]");
	private static FaceConversionUtil sInstance;
	/** tag -> drawable id in the order of the emoji file; null until the file was read. */
	private Map<String, Integer> mFaces;

	public static synchronized FaceConversionUtil getInstace() {
		if (sInstance == null)
			sInstance = new FaceConversionUtil();
		return sInstance;
	}

	public synchronized void getFileText(Context context) {
		if (mFaces != null)
			return;
		Map<String, Integer> faces = new LinkedHashMap<String, Integer>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				context.getAssets().open("emoji"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				int comma = line.indexOf(',');
				if (comma < 0)
					continue;
				int id = context.getResources().getIdentifier(line.substring(0, comma).trim(),
						"drawable", context.getPackageName());
				if (id != 0)
					faces.put(line.substring(comma + 1).trim(), id);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFaces = faces;
	}

	/** The emoji list for the panel (tag -> drawable id), read now if getFileText has not run. */
	synchronized Map<String, Integer> getFaces(Context context) {
		getFileText(context);
		return mFaces;
	}

	public SpannableString getExpressionString(Context context, String text) {
		SpannableString s = new SpannableString(text == null ? "" : text);
		Map<String, Integer> faces = getFaces(context);
		Matcher m = TAG.matcher(s);
		while (m.find()) {
			Integer id = faces.get(m.group());
			if (id != null)
				setImage(context, s, id, m.start(), m.end());
		}
		return s;
	}

	public SpannableString addFace(Context context, int imgId, String spannableString) {
		SpannableString s = new SpannableString(spannableString);
		setImage(context, s, imgId, 0, s.length());
		return s;
	}

	private static void setImage(Context context, SpannableString s, int id, int start, int end) {
		Drawable d = context.getDrawable(id);
		int size = (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
		d.setBounds(0, 0, size, size);
		s.setSpan(new ImageSpan(d), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
