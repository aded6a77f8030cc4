/*
 * Shows the text passed in the "message" extra, indented by two tabs; its back button opens
 * DaohangActivity and closes this screen.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class PushActivity extends Activity {
	private String message;
	private TextView tv_message;
	private ImageButton btn_back;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push);
		message = this.getIntent().getStringExtra("message");
		tv_message = (TextView)findViewById(R.id.message);
		// A missing extra gives null, which concatenation renders as the text "null".
		tv_message.setText("\t\t"+message);
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Back opens a new DaohangActivity instead of returning to whatever screen was
				// below this one.
				Intent intent = new Intent(PushActivity.this,DaohangActivity.class);
				PushActivity.this.startActivity(intent);
				PushActivity.this.finish();
			}
		});
		
	}

}
