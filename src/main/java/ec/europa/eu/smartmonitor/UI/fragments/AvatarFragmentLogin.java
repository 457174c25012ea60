/*
 * Collects the user name, the password and the associate-past flag from the login tab and sends
 * them to the listener as a LoginOperation. The input is checked in order, user name first, then
 * password. The first rule that fails shows a warning dialog and ends the click without contacting
 * the listener. When all checks pass, the values are written into the fragment's own
 * AvatarFormBean. A TimeoutException from the listener is reported with a long toast.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.util.concurrent.TimeoutException;

public class AvatarFragmentLogin extends AvatarFragmentBase {
	
	/**
	 * The bean is reused across taps, so a field whose widget is not found keeps the value from an
	 * earlier attempt.
	 */
	private AvatarFormBean bean = new AvatarFormBean();

	@Override
	public void initializeListenerForInstance(IAvatarFragmentStateListener listener) {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_avatar_login, container, false);
		
		this.initializeBaseView(v);
		
		Button btnLogin = (Button)v.findViewById(R.id.fragment_avatar_button_login);
		if(btnLogin != null){
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = getView();
					if(view != null){
						// getView() here returns the same root as the local variable view.
						TextView avatarUserNameText = (TextView)getView().findViewById(R.id.fragment_avatar_username);
						TextView avatarPasswordText = (TextView)getView().findViewById(R.id.fragment_avatar_password);
						if(avatarUserNameText != null){
							String usr = avatarUserNameText.getText().toString();
							// A name shorter than four characters is refused: "abc" (3) shows the
							// user-length warning, while "abcd" (4) passes.
							if(usr.length() < 4){
								new AlertDialog.Builder(getActivity())
							    .setTitle(getString(R.string.fragment_avatar_warning_title))
							    .setMessage(getString(R.string.fragment_avatar_message_user_length))
							    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							        // The OK button only dismisses the dialog.
							        public void onClick(DialogInterface dialog, int which) {
							        }
							     })
							    .setIcon(android.R.drawable.ic_dialog_alert)
							     .show();
								
								// Returning here means nothing reaches the listener and the bean
								// keeps its previous name.
								return;
							}
							bean.setAvatarUserName(usr);
						}
						if(avatarPasswordText != null){
							String passwd = avatarPasswordText.getText().toString();
							// Passwords need at least eight characters: "pass1234" (8) passes,
							// while "pass123" (7) shows the password-length warning.
							if(passwd.length() < 8){
								new AlertDialog.Builder(getActivity())
							    .setTitle(getString(R.string.fragment_avatar_warning_title))
							    .setMessage(getString(R.string.fragment_avatar_message_password_length))
							    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							        public void onClick(DialogInterface dialog, int which) {
							        }
							     })
							    .setIcon(android.R.drawable.ic_dialog_alert)
							     .show();
								
								return;
							}
							bean.setAvatarPassword(passwd);
						}

						CheckBox associate = (CheckBox)view.findViewById(R.id.fragment_avatar_associate);
						if(associate != null)
							bean.setAvatarAssociatePast(associate.isChecked());
					}
					// Also reached when the fragment has no view; in that case the bean is sent
					// unchanged.
					if(listener != null){
						try {
							listener.stateChanged(IAvatarFragmentStateListener.Operation.LoginOperation, bean);
						} catch (TimeoutException e) {
							Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_avatar_message_neterror_auth), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
		
		return v;
	}
}
