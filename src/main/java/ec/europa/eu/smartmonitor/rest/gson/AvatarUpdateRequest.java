/*
 * Holds every field of an avatar change as public data. setImage is the only logic, and it fills
 * image from a Bitmap.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/** Creates (currentpassword null) or updates an avatar; image is a Base64 PNG. */
public class AvatarUpdateRequest {
    public String username, currentpassword, newpassword, devicename, image;
    public boolean withanonymous, linktodevice, onlyactive, onlylastdeviceinfo;

    public void setImage(Bitmap bitmap) {
        // A null bitmap clears image, so no picture is sent.
        if (bitmap == null) {
            image = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 on one line, with no newlines inside the JSON string.
        image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
