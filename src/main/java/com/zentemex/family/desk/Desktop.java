/*
 * Builds the side-menu view: a header with the signed-in user's name, usage count, VIP state and
 * avatar, and below it a grouped list of menu rows. The constructor fills the parallel lists
 * mNames and mIds from string-array resources. Group headers get id -1 and items get consecutive
 * function ids. DesktopAdapter renders from those lists. A click stores the position in mChooesId
 * and dispatches the function id through choose(), which opens an activity, calls back into
 * DesktopActivity, or notifies the change listener. show() must be called to fill the header and
 * refresh the "new" markers.
 */
package com.zentemex.family.desk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentemex.family.BindFamilyActivity;
import com.zentemex.family.HelpActivity;
import com.zentemex.family.MoreActivity;
import com.zentemex.family.R;
import com.zentemex.family.UserActivity;
import com.zentemex.map.DemoApplication;
import com.zentemex.po.MyUserPO;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 左侧菜单：上面是我的帐户信息，下面是功能列表
 */
public class Desktop {

	/** 选中的行在列表中的位置；0是第一个分组标题，即没有选中 */
	public static int mChooesId;

	// 功能编号：前六个见View_Util
	private static final int HELP = 6;
	private static final int MORE = 7;
	private static final int EXIT = 8;
	/**
	 * Indexed directly by function id in getView, so entry n must be the icon for id n. Its order
	 * must follow View_Util's first six ids, then HELP, MORE and EXIT.
	 */
	private static final int[] ICONS = { R.drawable.v5_0_1_desktop_list_newsfeed,
			R.drawable.v5_0_1_desktop_list_location, R.drawable.v5_0_1_desktop_list_chat,
			R.drawable.v5_0_1_desktop_list_page, R.drawable.v5_0_1_desktop_list_friends,
			R.drawable.v5_0_1_desktop_list_settings, R.drawable.v5_0_1_desktop_list_search,
			R.drawable.v5_0_1_desktop_list_apps_center, R.drawable.v5_0_1_desktop_list_log_out };

	private DemoApplication mApplication;
	private Context mContext;
	private DesktopActivity mActivity;
	private View mDesktop;
	private ImageView mAvatar;
	private TextView mName, mTimes, mVIPType, mVIPTime;
	private DesktopAdapter mAdapter;
	private onChangeViewListener mOnChangeViewListener;

	/** 每一行的文字和功能编号，分组标题的编号为-1 */
	private List<String> mNames = new ArrayList<String>();
	/**
	 * Always the same length as mNames. Index i in both lists describes list position i.
	 */
	private List<Integer> mIds = new ArrayList<Integer>();

	/**
	 * Shows the default avatar while loading, for an empty URI and on failure. RGB_565 uses half
	 * the memory per pixel of ARGB_8888.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar)
			.showImageForEmptyUri(R.drawable.avatar)
			.showImageOnFail(R.drawable.avatar)
			.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	public interface onChangeViewListener {
		public void onChangeView(int type);
	}

	public Desktop(DemoApplication application, Context context, DesktopActivity activity) {
		mApplication = application;
		mContext = context;
		mActivity = activity;
		mDesktop = LayoutInflater.from(context).inflate(R.layout.desktop, null);
		mAvatar = (ImageView) mDesktop.findViewById(R.id.desktop_top_avatar);
		mName = (TextView) mDesktop.findViewById(R.id.desktop_top_name);
		mTimes = (TextView) mDesktop.findViewById(R.id.userTimes_tv);
		mVIPType = (TextView) mDesktop.findViewById(R.id.VIPTypeTextView);
		mVIPTime = (TextView) mDesktop.findViewById(R.id.VIPTimeTextView);

		// The first group's items are numbered from View_Util.Information and the second group's
		// from HELP. With three action strings, they get ids 6, 7 and 8, so that array must be
		// ordered help, more, exit.
		String[] heads = context.getResources().getStringArray(R.array.desktop_list_head_strings);
		addRows(heads[0], R.array.desktop_list_item_favorite_strings, View_Util.Information);
		addRows(heads[1], R.array.desktop_list_item_action_strings, HELP);

		ListView listView = (ListView) mDesktop.findViewById(R.id.desktop_list);
		mAdapter = new DesktopAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored and the list redrawn before choose(), so the highlight
				// moves even when choose() opens another activity.
				mChooesId = position;
				mAdapter.notifyDataSetChanged();
				choose(mIds.get(position));
			}
		});
	}

	/** 加一个分组标题和它的各项，第一项的功能编号为firstId */
	private void addRows(String head, int arrayId, int firstId) {
		mNames.add(head);
		mIds.add(-1);
		String[] items = mContext.getResources().getStringArray(arrayId);
		for (int i = 0; i < items.length; i++) {
			mNames.add(items[i]);
			mIds.add(firstId + i);
		}
	}

	/** 执行菜单项的功能 */
	private void choose(int id) {
		// An id with no case does nothing. MAIN_MAP also does nothing until a listener has been
		// set.
		switch (id) {
		case View_Util.Information:
			mActivity.startActivity(new Intent(mActivity, MessageSystemActivity.class));
			break;
		case View_Util.MAIN_MAP:
			if (mOnChangeViewListener != null) {
				mOnChangeViewListener.onChangeView(View_Util.MAIN_MAP);
			}
			break;
		case View_Util.Message:
			mActivity.startActivity(new Intent(mActivity, MyMessageListActivity.class));
			break;
		case View_Util.MY_USER:
			mActivity.startActivity(new Intent(mActivity, UserActivity.class));
			break;
		case View_Util.ADD_FAMILY:
			mActivity.startActivity(new Intent(mActivity, BindFamilyActivity.class));
			break;
		case View_Util.SETTING:
			mActivity.startSettingApkIntent();
			break;
		case HELP:
			mActivity.startActivity(new Intent(mActivity, HelpActivity.class));
			break;
		case MORE:
			mActivity.startActivity(new Intent(mActivity, MoreActivity.class));
			break;
		case EXIT:
			mActivity.outDialog();
			break;
		}
	}

	public View getView() {
		return mDesktop;
	}

	public void setOnChangeViewListener(onChangeViewListener listener) {
		mOnChangeViewListener = listener;
	}

	/**
	 * 根据用户信息显示菜单头部，并刷新选中行和new标记
	 */
	public void show() {
		// If there is no user, the header keeps its previous text, but the list is still refreshed
		// so the "new" markers update.
		MyUserPO myUserPO = mApplication.getMyUser(mContext);
		if (myUserPO != null) {
			mName.setText(myUserPO.getShowName());
			mTimes.setText(myUserPO.timesNum + "");
			boolean v = mApplication.isVIP(mContext);
			mVIPType.setText(v ? "VIP" : "普通用户");
			mVIPTime.setText(v ? Utils.UTCTimeToString(myUserPO.powerTime, "yyyy-MM-dd HH:mm") : "");
			// When photoUrl is empty, no load is started and the avatar view keeps what it already
			// showed.
			if (!Utils.isNULL(myUserPO.photoUrl)) {
				imageLoader.displayImage(myUserPO.photoUrl, mAvatar, options);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/** 该功能有没有未读的新内容 */
	private boolean hasNew(int id) {
		// A feature is "new" when the version last read, stored in preferences, is below the
		// version the server last sent, held in a CacheManager static. Example: read 3 and server
		// 5 shows the marker. Both default to 0, so nothing shows until the server sends a
		// version.
		if (id == View_Util.Information) {
			return CacheManager.getReadSystemMessageVer(mContext) < CacheManager.systemMessageVer;
		}
		if (id == HELP) {
			return CacheManager.getReadHelpMessageVer(mContext) < CacheManager.helpMessageVer;
		}
		return false;
	}

	private class DesktopAdapter extends BaseAdapter {

		public int getCount() {
			return mNames.size();
		}

		public String getItem(int position) {
			return mNames.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mIds.get(position) < 0 ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Group header rows are disabled, so they take no clicks and choose() never receives
			// -1.
			return mIds.get(position) >= 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			int id = mIds.get(position);
			if (id < 0) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.desktop_list_group, parent, false);
				}
				((TextView) convertView.findViewById(R.id.desktop_list_group_name))
						.setText(getItem(position));
				return convertView;
			}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.desktop_list_child, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.desktop_list_child_icon))
					.setImageResource(ICONS[id]);
			((TextView) convertView.findViewById(R.id.desktop_list_child_name))
					.setText(getItem(position));
			convertView.findViewById(R.id.hasNewImageView).setVisibility(
					hasNew(id) ? View.VISIBLE : View.GONE);
			// The background is set on every bind because a recycled view keeps the previous row's
			// background.
			convertView.setBackgroundResource(position == mChooesId
					? R.drawable.desktop_list_item_pressed : R.drawable.desktop_list_item);
			return convertView;
		}
	}
}
