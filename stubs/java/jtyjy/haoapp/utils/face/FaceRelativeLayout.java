// Replacement for the emoji helper's FaceRelativeLayout, written from the app's callers: the chat
// input bar (layout custom_facerelativelayout). btn_face shows or hides the emoji panel
// ll_facechoose, a grid (vp_contains) of the faces FaceConversionUtil read plus a delete key; a
// tap on a face inserts its [tag] as an image span into et_sendmessage at the cursor, the delete
// key removes the tag or character before the cursor. btn_send is left to the activity.
package jtyjy.haoapp.utils.face;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentemex.family.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaceRelativeLayout extends RelativeLayout {

	private View mPanel;
	private GridView mGrid;
	private EditText mEdit;
	/** The panel's faces (tag -> drawable id); the delete key follows the last one. */
	private final List<Map.Entry<String, Integer>> mFaces = new ArrayList<Map.Entry<String, Integer>>();
	private Map<String, Integer> mFaceMap;

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPanel = findViewById(R.id.ll_facechoose);
		mGrid = (GridView) findViewById(R.id.vp_contains);
		mEdit = (EditText) findViewById(R.id.et_sendmessage);
		findViewById(R.id.btn_face).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowFase()) {
					hideFace();
				} else {
					showFace();
				}
			}
		});
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < mFaces.size()) {
					insertFace(mFaces.get(position));
				} else {
					deleteBeforeCursor();
				}
			}
		});
	}

	public boolean isShowFase() {
		return mPanel.getVisibility() == VISIBLE;
	}

	public void hideFace() {
		mPanel.setVisibility(GONE);
	}

	private void showFace() {
		if (mFaceMap == null) {
			mFaceMap = FaceConversionUtil.getInstace().getFaces(getContext());
			mFaces.addAll(mFaceMap.entrySet());
			mGrid.setAdapter(new FaceAdapter());
		}
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
		mPanel.setVisibility(VISIBLE);
	}

	private int cursor() {
		int sel = mEdit.getSelectionStart();
		return sel < 0 ? mEdit.length() : sel;
	}

	private void insertFace(Map.Entry<String, Integer> face) {
		mEdit.getText().insert(cursor(), FaceConversionUtil.getInstace()
				.addFace(getContext(), face.getValue(), face.getKey()));
	}

	private void deleteBeforeCursor() {
		Editable text = mEdit.getText();
		int end = cursor();
		if (end == 0)
			return;
		int start = end - 1;
		if (text.charAt(start) == ']') {
			int open = text.toString().lastIndexOf('[', start);
			if (open >= 0 && mFaceMap.containsKey(text.subSequence(open, end).toString()))
				start = open;
		}
		text.delete(start, end);
	}

	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFaces.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < mFaces.size() ? mFaces.get(position).getKey() : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(getContext());
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						(int) (40 * getResources().getDisplayMetrics().density)));
			}
			image.setImageResource(position < mFaces.size() ? mFaces.get(position).getValue()
					: R.drawable.face_del_icon);
			return image;
		}
	}
}
