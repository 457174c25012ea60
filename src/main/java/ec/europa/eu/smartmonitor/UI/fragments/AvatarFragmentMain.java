/*
 * Runs the account screen for the app's avatar, which is held as a shared Avatar singleton: it
 * shows child fragments by login state, builds a 72x72 icon from a camera or gallery picture, and
 * runs create, login, logout, update and refresh calls through Functional. Child fragments report
 * user actions through stateChanged, which shows the progress dialog pd and first runs a token
 * check. Each operation's success callback then writes the Avatar fields, saves them, and posts a
 * pd dismissal and displayState onto the view. onActivityCreated must load currentAvatar before
 * displayState or any operation runs, because both read its fields.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.beans.AvatarFormBean;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.AvatarCheckUsernameResponse;
import ec.europa.eu.smartmonitor.rest.gson.AvatarInfoResponse;
import ec.europa.eu.smartmonitor.rest.gson.AvatarLogoutRequest;
import ec.europa.eu.smartmonitor.utils.Avatar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Main Fragment for Avatars include Header and Data/Setting as children 
 * Cfr xml: fragment_avatar.xml
 */
public class AvatarFragmentMain extends Fragment implements
		IAvatarFragmentStateListener {

	/**
	 * Log tag used by cropImageIntent and displayState.
	 */
	private static final String TAG = AvatarFragmentMain.class.getName();

	// Avatar
	private Avatar currentAvatar;
	/**
	 * Read once in onCreateView and sent with the create, login and update requests.
	 */
	private String deviceName;

	/**
	 * Replaced by a new instance on each logged-in display, and hidden when logged out if one has
	 * been created.
	 */
	AvatarFragmentData fragmentData;
	/**
	 * Created lazily the first time the logged-out state is shown, then reused on later logged-out
	 * displays.
	 */
	AvatarFragmentTabs fragmentTabs;
	/**
	 * Shown by stateChanged and dismissed by whichever callback ends the operation, or by onPause;
	 * it stays null until the first operation starts.
	 */
	ProgressDialog pd;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Set here so it is ready before any child fragment can trigger stateChanged.
		deviceName = TelephonyHelper.getPhoneName();

		// Inflate xml layout for this fragment
		View v = inflater.inflate(R.layout.fragment_avatar, container, false);
		pd = null;

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must be assigned before displayState, which reads isLoggedIn from it.
		currentAvatar = Avatar.getInstance(getActivity());

		displayState();
	}

	@Override
	public void onPause() {
		super.onPause();
		// pd is still null if no avatar operation has been started since the view was created.
		if (pd != null)
			pd.dismiss();
	}

	// Camera/Crop etc
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Image", "onActivityResult called");

		// The three codes form one chain: camera or gallery feeds cropImageIntent, whose external
		// crop activity comes back as REQUEST_CROP_ICON and sets the icon. Other codes and non-OK
		// results are ignored.
		switch (requestCode) {

		// --Take photo with Camera
		case AvatarFragmentBase.REQUEST_IMAGE_CAPTURE:
			if (resultCode == Activity.RESULT_OK) {
				// The camera result carries its bitmap in the "data" extra.
				Bitmap photoBitmap = (Bitmap) data.getExtras().get("data");
				this.cropImageIntent(photoBitmap);
			}
			break;

		// --Select photo from Gallery
		case AvatarFragmentBase.IMAGE_PICKER_SELECT:
			if (resultCode == Activity.RESULT_OK) {
				// The gallery returns a content URI, which is turned into a rotated bitmap from
				// the file it points to.
				Bitmap imageBitmap = getBitmapFromCameraData(data, getActivity());
				this.cropImageIntent(imageBitmap);
			}
			break;

		// --After crop
		case AvatarFragmentBase.REQUEST_CROP_ICON:
			if (resultCode == Activity.RESULT_OK) {
				Bitmap cropBitmap = (Bitmap) data.getExtras().get("data");
				currentAvatar.setAvatarIcon(cropBitmap);
			}
			break;
		}

	}

	private void cropImageIntent(Bitmap bitmap) {

		// The bitmap is written to the public image file first, because an external crop app reads
		// it through the file URI built below.
		Avatar.getInstance(getActivity()).savePublicImage(bitmap);

		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setType("image/*");

			// Lists installed activities that answer the crop action. An empty list sends the
			// bitmap to the in-app crop instead.
			List<ResolveInfo> list = getActivity().getPackageManager()
					.queryIntentActivities(intent, 0);
			if (list.size() == 0) {

				// No crop application available: crop manually
				this.currentAvatar.setAvatarIcon(cropImage(bitmap));

			} else {

				// This is the file written by savePublicImage above, so the crop app edits that
				// picture.
				File file = Avatar.getInstance(getActivity())
						.getPublicImageFile();

				Uri uri = Uri.fromFile(file);

				intent.setData(uri);

				// These extras ask for a 1:1 crop scaled to 72x72. With return-data set, the
				// result comes back in the "data" extra read in the REQUEST_CROP_ICON case.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 72);
				intent.putExtra("outputY", 72);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("return-data", true);

				final List<CropOption> cropOptions = new ArrayList<CropOption>();

				for (ResolveInfo res : list) {
					final CropOption co = new CropOption();

					co.Title = getActivity().getPackageManager()
							.getApplicationLabel(
									res.activityInfo.applicationInfo);
					co.Icon = getActivity().getPackageManager()
							.getApplicationIcon(
									res.activityInfo.applicationInfo);
					// Each option gets its own copy of the intent, so setComponent targets one
					// crop app without changing the shared intent.
					co.CropApplication = new Intent(intent);

					co.CropApplication
							.setComponent(new ComponentName(
									res.activityInfo.packageName,
									res.activityInfo.name));

					cropOptions.add(co);
				}

				CropOptionAdapter adapter = new CropOptionAdapter(
						getActivity(), cropOptions);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.fragment_avatar_crop_option_title);
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								// The request code must match the "After crop" case in
								// onActivityResult.
								getActivity()
										.startActivityForResult(
												cropOptions.get(item).CropApplication,
												AvatarFragmentBase.REQUEST_CROP_ICON);
							}
						});

				// Dismissing the chooser without a choice falls back to the in-app centre crop, so
				// the picture is still used.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						currentAvatar.setAvatarIcon(cropImage(bitmap));

					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}

		}

		catch (Exception e) {
			// Any failure is only written to the log and the user gets no message.
			Log.e(TAG, "processing capture", e);
		}

	}

	/**
	 * Takes the centred square of the short side and scales it to 72x72. For example, a 200x100
	 * bitmap gives scale 72/100 = 0.72 and side 100. The source square then starts at (50,0), and
	 * scaling it yields 72x72. Bitmaps one pixel wide or high, or smaller, are returned unchanged.
	 * The method also deletes the temporary image and sets the avatar icon itself. On failure it
	 * logs to Crashlytics and returns the input bitmap.
	 */
	private Bitmap cropImage(Bitmap bitmap) {
		Matrix matrix = new Matrix();

		int x = bitmap.getWidth();
		int y = bitmap.getHeight();

		// manual crop
		if (x > 1 && y > 1) {

			float scale;

			// Dividing 72 by the shorter side makes that side exactly 72 after scaling.
			if (x > y) {
				scale = 72f / y;
			} else {
				scale = 72f / x;
			}

			matrix.postScale(scale, scale);

			// The centred square of the short side, scaled to 72x72.
			int side = Math.min(x, y);
			Bitmap croppedBitmap;
			try {
				croppedBitmap = Bitmap.createBitmap(bitmap, (x - side) / 2, (y - side) / 2, side, side,
						matrix, true);

				// The temporary image is deleted only after createBitmap succeeds.
				Avatar.getInstance(getActivity()).deleteTemporaryImage();

				Avatar.getInstance(getActivity())
						.setAvatarIcon(croppedBitmap);

				// Only reached on success, so the caller gets the cropped bitmap; otherwise the
				// original is returned.
				bitmap = croppedBitmap;

			} catch (Exception ex) {
				Crashlytics.logException(new Exception(
						"Crashlytic Managed Error cropping image in Avatar", ex));
			}

		}

		return bitmap;
	}

	/**
	 * Looks up the file path of the picked image through the MediaStore DATA column. It then
	 * decodes the file and rotates it by its EXIF orientation, so the picture shows upright.
	 */
	public static Bitmap getBitmapFromCameraData(Intent data, Context context) {

		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		// Reads the first row only; the path is taken from that row.
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();

		try {
			ExifInterface exif = new ExifInterface(picturePath);
			Matrix matrix = new Matrix();

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotation tags change the matrix. Normal, undefined and mirrored
			// values keep the identity matrix, so the picture stays as decoded.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			}

			// The file is decoded at full size, and the rotated copy is made from it.
			Bitmap bmp = BitmapFactory.decodeFile(picturePath);
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
					matrix, true);
			// createBitmap returns bmp itself when the matrix changes nothing.
			if (rotated != bmp)
				bmp.recycle();
			return rotated;

		} catch (Exception e) {
			// EXIF or decoding errors are only printed. The bitmap is then decoded unrotated from
			// the path below.
			e.printStackTrace();
		}
		
		// Reached only after an exception above. The file is decoded a second time, without
		// rotation.
		return BitmapFactory.decodeFile(picturePath);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// STATE

	private void displayState() {
		// Logged in: the header gets a new detail fragment and the data area a new data fragment.
		// Logged out: the header gets the tabs fragment and any data fragment is hidden.
		FragmentTransaction fragTransaction = getChildFragmentManager()
				.beginTransaction();
		try {

			if (currentAvatar.isLoggedIn) {

				// The listener is this fragment, so actions in the detail header come back through
				// stateChanged.
				AvatarFragmentDetail fragmentDetail = new AvatarFragmentDetail();
				fragmentDetail.setListener(this);

				// Replace header with new details
				fragTransaction.replace(R.id.avatar_header, fragmentDetail);

				// Replace data with new data
				fragmentData = new AvatarFragmentData();
				fragTransaction.replace(R.id.avatar_data, fragmentData);

			} else {

				if (fragmentTabs == null) {
					fragmentTabs = new AvatarFragmentTabs();
					fragmentTabs.setListener(this);
				}

				fragTransaction.replace(R.id.avatar_header, fragmentTabs);

				// fragmentData is null if the user was never logged in while this fragment lived,
				// so there is nothing to hide.
				if(fragmentData != null)
					fragTransaction.hide(fragmentData);

			}

		} catch (Exception ex) {
			SmartDebugUtils.logError(TAG, "Error loading details "
					+ ex.getLocalizedMessage(), ex);

		} finally {
			try{
				// Committing in finally applies any replace already queued, even if a later step
				// threw. Commit errors are swallowed.
				fragTransaction.commit();
			}catch(Exception ex){
				
			}
		}

	}

	@Override
	public Bitmap getAvatarBitmap() {
		// Gives child fragments the avatar's current icon through the listener interface.
		return currentAvatar.getAvatarIcon(true);
	}

	@Override
	public Avatar getAvatar() {
		// Returns the singleton from Avatar.getInstance rather than the currentAvatar field.
		return Avatar.getInstance(getActivity());
	}

	@Override
	public void stateChanged(final Operation lastOperation, final AvatarFormBean avatarFormBean)
			throws TimeoutException {

		// Shows pd, then has Functional check the token, requesting a new one if needed. After
		// that check, the runnable picks the operation.
		final Functional f = Functional.Instance(getActivity());

		pd = ProgressDialog.show(getActivity(), "", "Please wait...");

		f.checkTokenValidityAndRequestWithBlockANewOneIfNeededAsync(
				new Runnable() {

					public void run() {
						try {

							switch (lastOperation) {

							case CreateOperation:
								create(avatarFormBean);
								break;

							case LoginOperation:
								login(avatarFormBean);
								break;

							case LogoutOperation:
								// Logout and refresh use the stored credentials, trimmed, and
								// ignore the form bean. Update passes the stored password as the
								// current one.
								logout(currentAvatar.avatarUserName.trim());
								break;

							case UpdateOperation:
								update(avatarFormBean,
										currentAvatar.avatarPassword);
								break;

							case RefreshOperation:
								refresh(currentAvatar.avatarUserName.trim(),
										currentAvatar.avatarPassword.trim());
								break;
							default:
								break;
							}

						} catch (Exception ex) {
							// An exception thrown while starting an operation dismisses pd here,
							// because no callback will run to do it.
							pd.dismiss();
							SmartDebugUtils.logError("AVATAR_OPRTATION",
									"error during avatar opration"
											+ ex.getMessage(), ex);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A token failure shows the creating network error, whatever the operation
						// was.
						pd.dismiss();
						showWarningOrError(
								getString(R.string.fragment_avatar_message_neterror_creating),
								true);
					}
				});

	}

	/**
	 * Runs in two steps: a username check, then AvatarUpdateAsync with a null current password to
	 * create the account. The avatar is marked logged in only when that second call returns a
	 * non-null response.
	 */
	private void create(AvatarFormBean avatarFormBean) {

		final Functional f = Functional.Instance(getActivity());

		f.AvatarCheckUserNameAsync(avatarFormBean.getAvatarUserName(),
				new Response.Listener<AvatarCheckUsernameResponse>() {

					@Override
					public void onResponse(final AvatarCheckUsernameResponse respo) {

						// Only an explicit invalid answer stops creation, showing the server's
						// message. A null response goes on to create the account.
						if (respo != null && respo.isUsernameValid() == false) {
							pd.dismiss();
							showWarningOrError(respo.message, true);
							return;
						}
						f.AvatarUpdateAsync(avatarFormBean.getAvatarUserName(),
								null, avatarFormBean.getAvatarPassword(), avatarFormBean
										.getAvatarImage(), avatarFormBean
										.isAvatarAssociatePast(), true, true, true, deviceName,
								new Response.Listener<AvatarInfoResponse>() {

									@Override
									public void onResponse(
											final AvatarInfoResponse respo) {
										if (respo != null) {

											// The fields are filled before save() so the new
											// account is what gets stored.
											currentAvatar.isLoggedIn = true;
											currentAvatar.avatarUserName = avatarFormBean
													.getAvatarUserName();
											currentAvatar.avatarPassword = avatarFormBean
													.getAvatarPassword();
											currentAvatar.avatarAssociatePast = avatarFormBean.isAvatarAssociatePast();
																	
											currentAvatar.setAvatarIcon(avatarFormBean
													.getAvatarImage());
											
											
											currentAvatar
													.loadAvatarInfo(respo);
											currentAvatar.save();

											Toast.makeText(
													getActivity().getApplicationContext(),
													getString(R.string.fragment_avatar_message_create_ok),
													Toast.LENGTH_LONG).show();

											// Posting to the view runs dismiss and displayState on
											// the UI thread. If the view is already gone, neither
											// runs.
											View v = getView();

											if (v != null) {
												v.post(new Runnable() {
													@Override
													public void run() {
														pd.dismiss();
														displayState();
													}
												});
											}
										} else {
											pd.dismiss();
											showWarningOrError(
													getString(R.string.fragment_avatar_message_neterror_creating),
													true);
										}

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(
											VolleyError error) {
										pd.dismiss();
										showWarningOrError(
												getString(R.string.fragment_avatar_message_neterror_creating),
												true);
									}
								});
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						pd.dismiss();
						
						// A 400 status from the username check is shown as "username already
						// used"; every other error is shown as a network error.
						if (error != null && error.networkResponse != null
								&& error.networkResponse.statusCode == 400) {
							showWarningOrError(
									getString(R.string.fragment_avatar_message_user_already_used),
								true);
						} else {
							showWarningOrError(
									getString(R.string.fragment_avatar_message_neterror_creating),
									true);
						}
						
					}
				});
		
	}

	/**
	 * Fetches fresh account info with the stored credentials. The username comes from the response
	 * and the stored password is left as is.
	 */
	private void refresh(String userName, String password) {

		final Functional f = Functional.Instance(getActivity());

		f.AvatarGetInfoAsync(userName, password, null, true, true,
				new Response.Listener<AvatarInfoResponse>() {

					@Override
					public void onResponse(final AvatarInfoResponse respo) {

						if (respo != null) {

							currentAvatar.isLoggedIn = true;
							currentAvatar.avatarUserName = respo.username;
							currentAvatar.loadAvatarInfo(respo);
							currentAvatar.save();

							Toast.makeText(
									getActivity().getApplicationContext(),
									getString(R.string.fragment_avatar_message_refreshing_ok),
									Toast.LENGTH_LONG).show();

							View v = getView();

							if (v != null) {
								v.post(new Runnable() {
									@Override
									public void run() {
										pd.dismiss();
										displayState();
									}
								});
							}
						} else {
							pd.dismiss();
							showWarningOrError(
									getString(R.string.fragment_avatar_message_neterror_refreshing),
									true);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						pd.dismiss();
						// A refresh failure shows the creating network error string, not the
						// refreshing one used for a null response.
						showWarningOrError(
							getString(R.string.fragment_avatar_message_neterror_creating),
							true);
						
					}
				});

	}

	/**
	 * The success and error callbacks both call localLogout, so the device is logged out locally
	 * even when the server call fails.
	 */
	private void logout(String userName) {
		final Functional f = Functional.Instance(getActivity());

		f.AvatarLogoutAsync(userName,
				new Response.Listener<AvatarLogoutRequest>() {
					@Override
					public void onResponse(
							final AvatarLogoutRequest response) {
											
						localLogout();

						Toast.makeText(
							getActivity().getApplicationContext(),
							getString(R.string.fragment_avatar_message_logout_ok),
							Toast.LENGTH_LONG).show();
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
					
						localLogout();
						
						showWarningOrError(
							getString(R.string.fragment_avatar_message_neterror_auth),
							true);
					}
				});

	}

	/**
	 * Resets the avatar to logged out with empty credentials and no icon, then posts the pd
	 * dismissal and displayState. pd must have been shown by stateChanged before this runs.
	 */
	private void localLogout() {
		
		// The cleared values are set before delete and save are called.
		currentAvatar.isLoggedIn = false;
		currentAvatar.avatarUserName = "";
		currentAvatar.avatarPassword = "";
		currentAvatar.avatarAssociatePast = false;
		currentAvatar.setAvatarIcon(null);
		currentAvatar.delete();
		currentAvatar.save();

		View v = getView();

		if (v != null) {
			v.post(new Runnable() {
				@Override
				public void run() {
					pd.dismiss();
					displayState();
				}
			});
		}
		
	}

	/**
	 * On success, the stored credentials and associate flag come from the form and the rest from
	 * the server response.
	 */
	private void login(final AvatarFormBean avatarFormBean) {
		final Functional f = Functional.Instance(getActivity());

		f.AvatarLoginAsync(avatarFormBean.getAvatarUserName(), avatarFormBean.getAvatarPassword(), null,
				avatarFormBean.isAvatarAssociatePast(), true, true, deviceName, new Response.Listener<AvatarInfoResponse>() {
					
					@Override
					public void onResponse(final AvatarInfoResponse avatarInfoResponse) {
						
						currentAvatar.isLoggedIn = true;
						currentAvatar.avatarUserName = avatarFormBean.getAvatarUserName();
						currentAvatar.avatarPassword = avatarFormBean.getAvatarPassword();
						currentAvatar.avatarAssociatePast = avatarFormBean.isAvatarAssociatePast();						
						currentAvatar.loadAvatarInfo(avatarInfoResponse);
						currentAvatar.save();

						Toast.makeText(
								getActivity().getApplicationContext(),
								getString(R.string.fragment_avatar_message_login_ok),
								Toast.LENGTH_LONG).show();

						View v = getView();

						if (v != null) {
							v.post(new Runnable() {
								@Override
								public void run() {
									pd.dismiss();
									displayState();
								}
							});
						}
					}

				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						
						pd.dismiss();
						
						// A 400 status means the login was rejected and shows the login_ko
						// message; any other error shows the auth network error.
						if(volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 400){
							
							showWarningOrError(
								getString(R.string.fragment_avatar_message_login_ko),
								true);
							
						}else{
							
							showWarningOrError(
								getString(R.string.fragment_avatar_message_neterror_auth),
								true);
							
						}
						
					}
				});

	}

	/**
	 * The picture sent is the icon already stored on the avatar, while the success path stores the
	 * form's image. For example, a form password "abc" sends null and keeps currentPassword, while
	 * "abcdefgh" is sent and then stored.
	 */
	private void update(final AvatarFormBean avatarFormBean, final String currentPassword) {

		final Functional f = Functional.Instance(getActivity());

		// If the new password is not valid it will not change and null
		// will be sent
		String newPassword = null;
		
		// Only a password of at least 8 characters is sent as the new one, as in the create form.
		if(avatarFormBean.getAvatarPassword() != null && avatarFormBean.getAvatarPassword().length() >= 8)
			newPassword = avatarFormBean.getAvatarPassword();
		
		f.AvatarUpdateAsync(
				avatarFormBean.getAvatarUserName(), 
				currentPassword,
				newPassword, 
				Avatar.getInstance(getActivity()).getAvatarIcon(true),
				avatarFormBean.isAvatarAssociatePast(),
				true, true, true, deviceName,
				new Response.Listener<AvatarInfoResponse>() {

					@Override
					public void onResponse(
							final AvatarInfoResponse respo) {

						if (respo != null) {

							currentAvatar.isLoggedIn = true;
							currentAvatar.avatarUserName = avatarFormBean.getAvatarUserName();
							
							// This repeats the length rule used for newPassword, so the stored
							// password matches what the server was sent.
							if (avatarFormBean.getAvatarPassword() != null && avatarFormBean.getAvatarPassword().length() >= 8)
								currentAvatar.avatarPassword = avatarFormBean.getAvatarPassword();
							else
								currentAvatar.avatarPassword = currentPassword;						
													
							currentAvatar.avatarAssociatePast = avatarFormBean.isAvatarAssociatePast();
							currentAvatar.setAvatarIcon(avatarFormBean.getAvatarImage());
							currentAvatar.loadAvatarInfo(respo);
							
							currentAvatar.save();

							Toast.makeText(
									getActivity().getApplicationContext(),
									getString(R.string.fragment_avatar_message_update_ok),
									Toast.LENGTH_LONG).show();

							View v = getView();

							if (v != null) {
								v.post(new Runnable() {
									@Override
									public void run() {
										pd.dismiss();
										displayState();
									}
								});
							}
						} else {
							pd.dismiss();
							showWarningOrError(
									getString(R.string.fragment_avatar_message_neterror_updating),
									true);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pd.dismiss();
						showWarningOrError(
								getString(R.string.fragment_avatar_message_neterror_updating),
								true);
					}
				});

	}

	/**
	 * isError picks the title string and the icon. Every call in this class passes true, so the
	 * error style is the one shown.
	 */
	private void showWarningOrError(String message, boolean isError) {

		int id_title = isError ? R.string.fragment_avatar_error_title
				: R.string.fragment_avatar_warning_title;
		int id_icon = isError ? android.R.drawable.ic_dialog_alert
				: android.R.drawable.ic_dialog_info;

		new AlertDialog.Builder(getActivity()).setTitle(getString(id_title))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(id_icon).show();

	}

	/**
	 * One row of the crop-app chooser: the intent aimed at one app, plus that app's icon and
	 * label.
	 */
	class CropOption {
		Intent CropApplication;
		Drawable Icon;
		CharSequence Title;
	}

	/**
	 * Fills the chooser dialog's rows from the CropOption list. Recycled row views are reused and
	 * only an empty slot inflates a new one.
	 */
	@SuppressLint("InflateParams")
	class CropOptionAdapter extends ArrayAdapter<CropOption> {

		private List<CropOption> items;
		private Context context;

		CropOptionAdapter(Context ctx, List<CropOption> items) {
			super(ctx, R.layout.crop_options_item, items);
			this.items = items;
			this.context = ctx;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, which is the warning the SuppressLint annotation on
				// this class silences.
				convertView = inflater.inflate(R.layout.crop_options_item, null);
			}

			CropOption item = items.get(position);
			if (item != null) {
				((ImageView) convertView.findViewById(
						R.id.crop_application_icon)).setImageDrawable(item.Icon);
				((TextView) convertView.findViewById(
						R.id.crop_application_title)).setText(item.Title);
			} else {
				convertView = null;
			}

			return convertView;
		}
	}

}
