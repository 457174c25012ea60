/*
 * Shows the avatar's picture and name in a drawer header and reports taps on them to an
 * IAvatarDrawerListener. The fragment registers itself with the Avatar singleton when its view is
 * created. Both onResume and the onAvatarChanged callback then run loadAvatarInfo again, so the
 * header follows every avatar change. The picture, the name and the "more" icon all lead to the
 * same onAvatarClick call.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.utils.Avatar;

public class AvatarFragmentDrawer extends Fragment implements Avatar.IAvatarObserver{

	TextView avatarName;
	ImageView imgAvatar;
	ImageView imgMore;
	
	IAvatarDrawerListener listener;
	
	public void setListener(IAvatarDrawerListener listener){
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_avatar_drawer, container, false);
		
		// This registration is what makes onAvatarChanged fire.
		Avatar.getInstance(getActivity()).register(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadAvatarInfo();
	}

	@Override
	public void onActivityCreated(Bundle bundle){
		super.onActivityCreated(bundle);
	}

	
	/**
	 * Looks the widgets up again on each call, so it always works on the current view; it does
	 * nothing before a view exists.
	 */
	private void loadAvatarInfo(){
		View v = getView();
		if(v != null){
			imgAvatar = (ImageView)v.findViewById(R.id.fragment_avatar_image);
			if(imgAvatar != null){
				Bitmap bmp = Avatar.getInstance(getActivity()).getAvatarIcon(true);
				// When the avatar has no icon, the default avatar background drawable is shown
				// instead.
				if(bmp != null)
					imgAvatar.setImageBitmap(bmp);
				else
					imgAvatar.setImageResource(R.drawable.avatar_background);
				
				// The hasOnClickListeners check means repeated refreshes keep the first handler
				// instead of setting a new one each time.
				if(!imgAvatar.hasOnClickListeners()){
					imgAvatar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Taps are ignored until setListener has been called.
							if(listener != null)
								listener.onAvatarClick();
						}
					});
				}
			}
			avatarName = (TextView)v.findViewById(R.id.fragment_avatar_name);
			if(avatarName != null){
				// A user name that is null or empty is displayed as "Anonymous".
				if(Avatar.getInstance(getActivity()).avatarUserName != null && !Avatar.getInstance(getActivity()).avatarUserName.isEmpty())
					avatarName.setText(Avatar.getInstance(getActivity()).avatarUserName);
				else
					avatarName.setText("Anonymous");
				
				if(!avatarName.hasOnClickListeners()){
					avatarName.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(listener != null)
								listener.onAvatarClick();
						}
					});
				}
			}
			imgMore = (ImageView)v.findViewById(R.id.fragment_avatar_img_more);
			if(imgMore != null){
				if(!imgMore.hasOnClickListeners()){
					imgMore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(listener != null)
								listener.onAvatarClick();
						}
					});
				}
			}
		}
	}
	
	
	/*
	 * Handler to know when the avatar gets updated 
	 */
	@Override
	public void onAvatarChanged(Avatar avatar) {
		loadAvatarInfo();
	}
	
	public interface IAvatarDrawerListener {
		
		public void onAvatarClick();
		
	}

}
