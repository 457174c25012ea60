/*
 * Shows the details of the logged-in avatar and turns three button taps into operations for the
 * listener. onResume gets the current Avatar from the listener and copies its name and icon into
 * the form widgets and into the shared AvatarFormBean. The buttons then pass that same bean to
 * listener.stateChanged with LogoutOperation, UpdateOperation or RefreshOperation. Because one
 * bean lasts as long as the fragment, values set at resume, such as the trimmed user name, travel
 * with every later operation. A TimeoutException from any operation becomes a long toast with the
 * network authentication error text.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.beans.AvatarFormBean;
import ec.europa.eu.smartmonitor.utils.Avatar;

import java.util.concurrent.TimeoutException;

public class AvatarFragmentDetail extends AvatarFragmentBase {

	/**
	 * Holds the form state shared by all three button handlers and by fillFormWithAvatarInfo; it
	 * is never recreated, so values persist between taps.
	 */
	AvatarFormBean bean = new AvatarFormBean();
	
	@Override
	public void initializeListenerForInstance(IAvatarFragmentStateListener listener) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_avatar_detail, container, false);
		
		this.initializeBaseView(v);
		
		Button btnLogout = (Button)v.findViewById(R.id.fragment_avatar_button_logout);
		// Each button is optional in the layout; a button that is not found simply gets no
		// handler.
		if(btnLogout != null){
			btnLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						try {
							listener.stateChanged(IAvatarFragmentStateListener.Operation.LogoutOperation, bean);
						} catch (TimeoutException e) {
							Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_avatar_message_neterror_auth), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
		
		Button btnUpdate = (Button)v.findViewById(R.id.fragment_avatar_button_update);
		if(btnUpdate != null){
			btnUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the form only while the fragment still has a view; otherwise the bean
					// keeps its earlier values and is still sent.
					View view = getView();
					if(view != null){
						TextView avatarPasswordText = (TextView)view.findViewById(R.id.fragment_avatar_password);
						if(avatarPasswordText != null)
							bean.setAvatarPassword(avatarPasswordText.getText().toString());

						CheckBox associate = (CheckBox)view.findViewById(R.id.fragment_avatar_associate);
						if(associate != null)
							bean.setAvatarAssociatePast(associate.isChecked());
					}
					if(listener != null){
						// Replaces the icon stored at resume with the bitmap the listener holds
						// now, so a newly chosen picture is what gets sent.
						bean.setAvatarImage(listener.getAvatarBitmap());
						try {
							listener.stateChanged(IAvatarFragmentStateListener.Operation.UpdateOperation, bean);
						} catch (TimeoutException e) {
							Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_avatar_message_neterror_auth), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
		
		Button btnRefresh = (Button)v.findViewById(R.id.fragment_avatar_button_refresh);
		if(btnRefresh != null){
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						try {
							listener.stateChanged(IAvatarFragmentStateListener.Operation.RefreshOperation, bean);
						} catch (TimeoutException e) {
							Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_avatar_message_neterror_auth), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
		
		return v;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// listener is used here without a check, so it must be set before the fragment resumes,
		// and getAvatar must return an avatar whose user name is not null.
		fillFormWithAvatarInfo(listener.getAvatar());
	}
	
	public void fillFormWithAvatarInfo(Avatar avatar) {
		
		// Trims the name before storing it, so " demo " is kept and shown as "demo".
		bean.setAvatarUserName(avatar.avatarUserName.trim());
		bean.setAvatarImage(avatar.getAvatarIcon(true));
		
		View v = getView();
		if(v != null){
			TextView userName = (TextView)v.findViewById(R.id.fragment_avatar_username);
			if(userName != null)
				userName.setText(avatar.avatarUserName.trim());

			CheckBox associate = (CheckBox)v.findViewById(R.id.fragment_avatar_associate);
			if(associate != null){
				// The checkbox label follows its state, switching between the "yes" and "no"
				// display strings.
				if(avatar.avatarAssociatePast){
					associate.setChecked(true);
					associate.setText(getString(R.string.fragment_avatar_associate_previous_display_yes));
				}else {
					associate.setChecked(false);
					associate.setText(getString(R.string.fragment_avatar_associate_previous_display_no));
				}
			}
			// When the image widget is null, only the bean and the text fields are refreshed.
			if(imgAvatar != null){
				imgAvatar.setImageBitmap(avatar.getAvatarIcon(true));
			}
		}
	}
}
