/*
 * Holds the avatar form's user name, password, image and past-association flag. The setters store
 * values raw, and the user name and password getters trim them on read, so " user1 " is returned
 * as "user1"; null stays null.
 */
package ec.europa.eu.smartmonitor.beans;

import android.graphics.Bitmap;

public class AvatarFormBean {
	private String avatarUserName;
	private boolean avatarAssociatePast;
	private String avatarPassword;
	private Bitmap avatarImage;
	
	public String getAvatarUserName() {
		return avatarUserName!=null?avatarUserName.trim():avatarUserName;
	}
	public void setAvatarUserName(String avatarUserName) {
		this.avatarUserName = avatarUserName;
	}
	public boolean isAvatarAssociatePast() {
		return avatarAssociatePast;
	}
	public void setAvatarAssociatePast(boolean avatarAssociatePast) {
		this.avatarAssociatePast = avatarAssociatePast;
	}
	public String getAvatarPassword() {
		return avatarPassword!=null?avatarPassword.trim():avatarPassword;
	}
	public void setAvatarPassword(String avatarPassword) {
		this.avatarPassword = avatarPassword;
	}
	public Bitmap getAvatarImage() {
		return avatarImage;
	}
	public void setAvatarImage(Bitmap avatarImage) {
		this.avatarImage = avatarImage;
	}
}
