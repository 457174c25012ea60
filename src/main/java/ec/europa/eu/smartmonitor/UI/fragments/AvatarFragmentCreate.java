/*
 * Account-creation form for an avatar: the create button validates the user name and password
 * lengths, then copies them, the associate-past checkbox and the listener's current bitmap into an
 * AvatarFormBean and hands the bean to the listener as a CreateOperation. A failed check shows a
 * warning dialog and stops before the listener is called. A TimeoutException from the listener is
 * shown as a network error toast.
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

public class AvatarFragmentCreate extends AvatarFragmentBase
{
    /**
     * One bean lives for the fragment's lifetime and is refilled on each click, so a field not
     * found in the layout keeps the value from an earlier click.
     */
    private AvatarFormBean bean = new AvatarFormBean();

    @Override
    public void initializeListenerForInstance(IAvatarFragmentStateListener listener) 
    {
        // do nothing for now
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {  
        View v = inflater.inflate(R.layout.fragment_avatar_create, container, false);

        initializeBaseView(v);

        Button btnLogin = (Button)v.findViewById(R.id.fragment_avatar_button_create);
        if (btnLogin!=null)
        {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {          
                    // Without a view nothing is read or validated, and the bean goes to the
                    // listener with whatever it already holds.
                    View view = getView();
                    
                    if (view!=null)
                    {
                        TextView avatarUserNameText = (TextView)getView().findViewById(R.id.fragment_avatar_username);
                        if (avatarUserNameText!=null)
                        {
                            String usr = avatarUserNameText.getText().toString();
                            // User names need at least 4 characters: "abc" (3) shows the warning
                            // and returns, "abcd" passes. The text is not trimmed, so spaces count
                            // toward the length.
                            if (usr.length() < 4)
                            {
                                new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.fragment_avatar_warning_title))
                                .setMessage(getString(R.string.fragment_avatar_message_user_length))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {   
                                    public void onClick(DialogInterface dialog, int which) { 
                                                                
                                }})
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                                return; // stop processing here
                            }
                            bean.setAvatarUserName(usr);                        
                        }

                        TextView avatarPasswordText = (TextView)getView().findViewById(R.id.fragment_avatar_password);
                        if (avatarPasswordText!=null)
                        {
                            String passwd = avatarPasswordText.getText().toString();
                            // Passwords need at least 8 characters; a 7-character entry shows the
                            // warning, and the user name already stored in the bean stays there
                            // for the next attempt.
                            if (passwd.length() < 8)
                            {
                                new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.fragment_avatar_warning_title))
                                .setMessage(getString(R.string.fragment_avatar_message_password_length))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {   
                                    public void onClick(DialogInterface dialog, int which) { 
                                                                
                                }})
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                                return; // stop processing here
                            }

                            bean.setAvatarPassword(passwd);
                        }

                        CheckBox associate = (CheckBox)view.findViewById(R.id.fragment_avatar_associate);
                        if (associate!=null)
                        {
                            bean.setAvatarAssociatePast(associate.isChecked());                        
                        }
                    }

                    if (listener!=null)
                    {
                        // The image comes from the listener rather than from imgAvatar, so it is
                        // whatever bitmap the listener holds at click time.
                        bean.setAvatarImage(listener.getAvatarBitmap());

                        try
                        {
                            // Only TimeoutException is handled here; it shows the neterror_auth
                            // message as a long toast and leaves the form as it is.
                            listener.stateChanged(IAvatarFragmentStateListener.Operation.CreateOperation, bean);
                        }
                        catch(TimeoutException ex)
                        {
                            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.fragment_avatar_message_neterror_auth), Toast.LENGTH_LONG)
                            .show();
                        }
                    }
                }
            });
        }

        return v;
    }


}
