/*
 * Fragment for the user account screen, which inflates the fragment_user layout and declares a
 * Facebook LoginButton field for view binding.
 */
package com.telrivik.skitracks.user;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.telrivik.skitracks.R;
import com.facebook.login.widget.LoginButton;

public class UserAccountFragment extends Fragment {
	
    /**
     * Holds the fully qualified name of this class, for example
     * com.telrivik.skitracks.user.UserAccountFragment.
     */
    public static final String className = UserAccountFragment.class.getName(); 
    
    // Facebook LoginButton
    @BindView(R.id.lb_u_authButton) LoginButton mLBAuth;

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

		// attachToRoot is false, so the container only supplies layout parameters and the fragment
		// manager adds the returned view itself.
		View v = inflater.inflate(R.layout.fragment_user, container, false);
		
		return v;
		
	}
}
