/*
 * Avatar data from the server: name, Base64 image text, links, stats and devices. getImage turns
 * the image text back into a Bitmap.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.List;

public class AvatarInfoResponse {
    public String username;
    /** Base64 PNG, as sent by AvatarUpdateRequest. */
    public String image;
    public List<AvatarLink> links;
    public List<AvatarStat> stats;
    public List<AvatarDevice> devices;

    /**
     * A missing or empty image gives null, and decodeByteArray also returns null when the bytes
     * are not an image.
     */
    public Bitmap getImage() {
        if (image == null || image.isEmpty()) return null;
        byte[] png = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
