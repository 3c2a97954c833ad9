package com.telrivik.skitracks.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.telrivik.skitracks.R;
import com.facebook.widget.LoginButton;

/**
 * Fragment showing the Facebook login button for the user account screen.
 */
public class UserAccountFragment extends Fragment {
	
    public static final String className = UserAccountFragment.class.getName(); 
    
    // Facebook LoginButton
    @InjectView(R.id.lb_u_authButton) LoginButton mLBAuth;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// No inject call is made here, so mLBAuth stays unbound unless injection happens
		// elsewhere.
		View v = inflater.inflate(R.layout.fragment_user, container, false);
		
		return v;
		
	}
}
