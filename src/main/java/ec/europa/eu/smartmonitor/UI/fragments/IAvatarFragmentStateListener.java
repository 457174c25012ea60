/*
 * Declares the callbacks an avatar fragment uses to fetch the current avatar and its bitmap and to
 * report a login, logout, create, update or refresh.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.graphics.Bitmap;

import ec.europa.eu.smartmonitor.beans.AvatarFormBean;
import ec.europa.eu.smartmonitor.utils.Avatar;

import java.util.concurrent.TimeoutException;

public interface IAvatarFragmentStateListener {

    public static enum Operation {
        LoginOperation,
        LogoutOperation,
        CreateOperation,
        UpdateOperation,
        RefreshOperation
    }

    public Avatar getAvatar();
    public Bitmap getAvatarBitmap();
    /**
     * Declared to throw TimeoutException, so callers must handle it.
     */
    public void stateChanged(Operation type, AvatarFormBean avatarFormBean) throws TimeoutException;

}
