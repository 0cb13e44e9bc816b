/*
 * Shows the disclaimer layout with a simple header. The header hides the progress bar, sets the
 * title and makes the top-left image close the screen.
 */
package com.zentemex.family.desk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentemex.family.MyActivity;
import com.zentemex.family.R;

public class DisclaimerActivity extends MyActivity{

	protected TextView headTextView;
	protected Button rightTopButton;
	protected ImageView leftTopButton;
	protected ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer);
		initHead();
	}

	protected void initHead() {
		leftTopButton = (ImageView) findViewById(R.id.btn_leftTop);
		rightTopButton = (Button) findViewById(R.id.btn_rightTop);
		leftTopButton.setVisibility(View.GONE);
		headTextView = (TextView) findViewById(R.id.tv_head);
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		headTextView.setText("免责声明");
		// The top-left image is hidden first and then shown again, so it ends up visible and
		// serves as the back control, which calls finish().
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
