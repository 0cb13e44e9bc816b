/*
 * Edits the three quick messages that ChatPosActivity offers. The current values, or the same
 * defaults that screen uses, are loaded from the "userSetting" preferences into three fields.
 * Saving writes them back under the keys msg1 to msg3 and closes the screen; the back button
 * closes without saving.
 */
package com.zentemex.family;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.zentemex.utils.Utils;

/**
 * 快速聊天编辑
 * 
 * 
 */
public class ChatPosEditorActivity extends BaseActivity {

	EditText msgEditText1;
	EditText msgEditText2;
	EditText msgEditText3;

	public SharedPreferences userSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The keyboard stays hidden on entry, even though the screen opens on text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);

		setContentView(R.layout.chat_pos_editor2);

		initHead();

		msgEditText1 = (EditText) findViewById(R.id.msgEditText1);
		msgEditText2 = (EditText) findViewById(R.id.msgEditText2);
		msgEditText3 = (EditText) findViewById(R.id.msgEditText3);

		String msg1 = userSetting.getString("msg1", "要晚点了,一会儿才到");
		String msg2 = userSetting.getString("msg2", "已经出发，正在路上");
		String msg3 = userSetting.getString("msg3", "去哪吃饭呢？");
		msgEditText1.setText(msg1);
		msgEditText2.setText(msg2);
		msgEditText3.setText(msg3);

		//保存事件
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores a rapid second tap, so the save and its toast do not run twice.
				if (!Utils.isFastDoubleClick()) {
					String msg1 = msgEditText1.getText().toString().trim();
					String msg2 = msgEditText2.getText().toString().trim();
					String msg3 = msgEditText3.getText().toString().trim();
					// Fields are checked in the order 1, 2, 3, and only the first empty one is
					// reported. Nothing is saved unless all three still hold text after trimming.
					if (Utils.isNULL(msg1)) {
						Utils.show(ChatPosEditorActivity.this, "请输入快捷消息1内容");
					}
					else{
						if (Utils.isNULL(msg2)) {
							Utils.show(ChatPosEditorActivity.this, "请输入快捷消息2内容");
						}
						else{
							if (Utils.isNULL(msg3)) {
								Utils.show(ChatPosEditorActivity.this, "请输入快捷消息3内容");
							}
							else {
								SharedPreferences.Editor e = ChatPosEditorActivity.this.userSetting.edit();
								e.putString("msg1", msg1);
								e.putString("msg2", msg2);
								e.putString("msg3", msg3);
								// commit writes all three keys together and synchronously, so
								// ChatPosActivity reads the new values the next time it is
								// created.
								e.commit();

								Utils.show(ChatPosEditorActivity.this, "编辑成功");
								finish();
							}
						}
					}
				}	
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("编辑快捷消息内容");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
