/*
 * Shows a screen whose single text view is filled, once at creation, with the open-source license
 * text that Google Play services returns for this context.
 */
package com.telrivik.skitracks.about;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LegalNoticesActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legal_notices_activity_layout);
		TextView textView = (TextView) findViewById(R.id.legal_text_view);
		textView.setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));
	}	
}
