/*
 * Shared base for avatar screens: it finds the avatar ImageView, shows the bitmap held by an
 * IAvatarFragmentStateListener or a default image, and on tap offers a choice between taking a
 * photo and picking one from the gallery. setListener and initializeBaseView may run in either
 * order, as each applies the listener's bitmap if the other has already run. Both intents are
 * started from the host activity with startActivityForResult, so their results go to the activity
 * under the request codes declared here.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import ec.europa.eu.smartmonitor.R;

public abstract class AvatarFragmentBase extends Fragment
{
    protected ImageView imgAvatar;
    protected IAvatarFragmentStateListener listener;
    
    /**
     * Request codes for startActivityForResult, returned with each result so it can be matched to
     * its request.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_CROP_ICON  = 3;
    public static final int IMAGE_PICKER_SELECT = 2;
    /**
     * Positions of the two entries in R.array.pickchoices; the array must list the camera option
     * first and the gallery option second.
     */
    public static final int CAMERA = 0;
    public static final int IMAGES = 1;

    /**
     * Stores the listener and lets the subclass react first; if the view already exists the
     * listener's bitmap is shown, while a null bitmap leaves the current image as it is.
     */
    public void setListener(IAvatarFragmentStateListener listener) {
        this.listener = listener;
        initializeListenerForInstance(listener);
        
        if (imgAvatar!=null && listener!=null)
        {
            Bitmap bitmap = listener.getAvatarBitmap();
            if (bitmap!=null)
            {
                imgAvatar.setImageBitmap(bitmap);
            }
        }
    }
    
    public abstract void initializeListenerForInstance(IAvatarFragmentStateListener listener);

    protected void initializeBaseView(View v)
    {
        imgAvatar = (ImageView)v.findViewById(R.id.fragment_avatar_image);
        if (imgAvatar!=null && listener!=null)
        {
            Bitmap bmp = listener.getAvatarBitmap();
            if (bmp != null)
            {
                imgAvatar.setImageBitmap(listener.getAvatarBitmap());
            }
            else
            {
                imgAvatar.setImageResource(R.drawable.avatar_background);
            }
        }
        if (imgAvatar!=null)
        {   
            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.fragment_avatar_image_pickchoice).setItems(R.array.pickchoices, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            dialog.dismiss();
                            
                            // resolveActivity returns null when no installed app can handle the
                            // intent, and then the choice silently does nothing.
                            if (which==CAMERA) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                }                               
                            }
                            else if (which==IMAGES) {
                                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                                    getActivity().startActivityForResult(i, IMAGE_PICKER_SELECT);
                                }
                           }
                        }
                    });
                    Dialog dlg = builder.create();
                    dlg.show();
                }
            });
        }
    }

    /**
     * The view must be created first, because imgAvatar is only set in initializeBaseView.
     */
    public void setImage(Bitmap image) {
        imgAvatar.setImageBitmap(image);
    }
}
