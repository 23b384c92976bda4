/*
 * Lets a user edit a profile stored on Parse, loaded by the objectId passed to newInstance: it
 * fills the form, lets the user pick a new photo, and writes everything back on the menu's OK
 * action. Loading runs findUser, then ParseUserQueryCallback, then userSuccess, which fills the
 * views and embeds a HopListFragment of favorite bars. Saving runs save, then saveFile. With a new
 * photo, CompressTask shrinks and uploads it and UserFileSaveCallback attaches it; saveUser then
 * prunes favorites and saves, and UserSaveCallback ends in allDone. Every failure ends in
 * fatalError, which clears mSaveInProgress so the OK action works again. The chosen photo lives in
 * mUserImageFile and survives recreation through the "IMAGE_KEY" bundle entry.
 */
package com.norvavio.barking.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.adapter.PhotoPickerAdapter;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.view.CheckableLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own listener for the photo area click, the three interest toggles and the
 * photo-source dialog.
 */
public class ProfileEditFragment extends Fragment implements View.OnClickListener,
	CheckableLinearLayout.OnCheckedChangeListener, DialogInterface.OnClickListener
{
	/**
	 * Compared with the clicked position `which` in the dialog's onClick to pick the photo source.
	 */
	private static final short GALLERY = 1;
	private static final short CAMERA = 0;

	/**
	 * JPEG quality on the 0 to 100 scale passed to Bitmap.compress.
	 */
	private static final int IMAGE_QUALITY = 80;
	/**
	 * Pixel bound applied to both sides of the uploaded bitmap.
	 */
	private static final int IMAGE_MAX_SIZE = 640;

	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results.
	 */
	private static final short REQUEST_CAMERA = 98;
	private static final short REQUEST_GALLERY = 89;

	private ProgressBar mProgressView;
	private LinearLayout mImageContainer;

	private CheckableLinearLayout mManToggle;
	private CheckableLinearLayout mGirlToggle;
	private CheckableLinearLayout mBothSelector;
	private LinearLayout mContentView;
	/**
	 * Stays null until the query succeeds.
	 */
	private ParseUser mEditedUser;
	private ImageView mUserImage;
	private TextView mUserName;
	private EditText mUserStatus;
	private EditText mUserFavoriteDrink;
	private SwitchCompat mUserProfileVisibility;

	/**
	 * Photo waiting to be uploaded on save; null means the stored picture is kept unchanged.
	 */
	private File mUserImageFile;
	/** The photo chosen before the camera opened, kept if the camera is cancelled. */
	private File mPreviousImageFile;
	private FrameLayout mHopList;
	/**
	 * Set when a save starts and cleared only by fatalError; on success the activity finishes
	 * instead, so it never needs resetting.
	 */
	private boolean mSaveInProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A retained instance keeps mEditedUser and mUserImageFile across configuration changes
		// without reloading them.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
		if (view != null)
		{
			mImageContainer = (LinearLayout) view.findViewById(R.id.linearLayout_imageContainer);
			mUserImage = (ImageView) view.findViewById(R.id.imageView_userImage);
			mUserName = (TextView) view.findViewById(R.id.editText_userName);
			mUserStatus = (EditText) view.findViewById(R.id.editText_userStatus);
			mUserFavoriteDrink = (EditText) view.findViewById(R.id.editText_userFavoriteDrink);
			mUserProfileVisibility = (SwitchCompat) view.findViewById(R.id.switch_friendsVisibility);
			mManToggle = (CheckableLinearLayout) view.findViewById(R.id.linearLayout_menSelector);
			mGirlToggle = (CheckableLinearLayout) view.findViewById(R.id.linearLayout_girlSelector);
			mBothSelector = (CheckableLinearLayout) view.findViewById(R.id.linearLayout_bothSelector);
			mProgressView = (ProgressBar) view.findViewById(R.id.progressBar_loadView);
			mContentView = (LinearLayout) view.findViewById(R.id.linarLayout_content);
			mHopList = (FrameLayout) view.findViewById(R.id.fragment_hopList);

			// Sends one tracking hit each time the view is created.
			GeneralUtil.sendTrack(getActivity(), R.string.tr_edit_profile);
		}
		return view;
	}

	/**
	 * The form is hidden while a query or save runs, so it can't be edited mid-operation.
	 */
	private void showLoad()
	{
		mProgressView.setVisibility(View.VISIBLE);
		mContentView.setVisibility(View.GONE);
	}

	private void endLoad()
	{
		mProgressView.setVisibility(View.GONE);
		mContentView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the path is stored; the image file itself stays on disk.
		if (mUserImageFile != null) outState.putString("IMAGE_KEY", mUserImageFile.getAbsolutePath());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Requires arguments set by newInstance, since the "objectId" key is read unconditionally.
		findUser(getArguments().getString("objectId"));
		mImageContainer.setOnClickListener(this);
		mManToggle.setOnCheckedChangeListener(this);
		mGirlToggle.setOnCheckedChangeListener(this);
		mBothSelector.setOnCheckedChangeListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("IMAGE_KEY"))
		{
			mUserImageFile = new File(savedInstanceState.getString("IMAGE_KEY"));
			// File.length() is 0 for a missing or empty file, for example one the camera never
			// wrote, so such a path is dropped and the stored picture shows instead.
			if (mUserImageFile.length() <= 0) mUserImageFile = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.user_edit_ok_menu, menu);
	}

	private void findUser(String objectId)
	{
		showLoad();
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		// A cached copy of the user is used when present; the network is queried only on a cache
		// miss.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

		query.getInBackground(objectId, new ParseUserQueryCallback());
	}

	private void userSuccess(ParseUser user)
	{
		mEditedUser = user;
		// A photo already picked before recreation takes precedence over the stored image.
		if (mUserImageFile != null)
		{
			setImageByFile(mUserImageFile);
		}
		else
		{
			ImageLoader.getInstance().displayImage(User.getUserImage(user), mUserImage,
				GeneralUtil.defaultDisplayImageOptions);
		}

		mUserName.setText(user.getString("name"));
		mUserProfileVisibility.setChecked(user.getBoolean("privacyOn"));
		mUserStatus.setText(user.getString("statusMessage"));

		String userInterest = user.getString("interestedIn");
		if ("male".equals(userInterest))
		{
			mManToggle.setChecked(true);
		}
		else if ("female".equals(userInterest))
		{
			mGirlToggle.setChecked(true);
		}
		else if ("both".equals(userInterest))
		{
			mBothSelector.setChecked(true);
		}
		else
		{
			// With no known interest, the default is the opposite gender: "male" users get the
			// girl toggle, anyone else, including users with no gender, gets the man toggle.
			String gender = user.getString("gender");
			if ("male".equals(gender))
			{
				mGirlToggle.setChecked(true);
			}
			else
			{
				mManToggle.setChecked(true);
			}
		}
		mUserFavoriteDrink.setText(user.getString("favoriteDrink"));
		endLoad();
		// The callback can arrive after the fragment is detached, when there is no fragment
		// manager.
		if (getFragmentManager() != null)
		{
			// The "HopListFragment" tag is how saveUser finds this fragment again.
			HopListFragment mFavoritesListFragment = HopListFragment.newInstance(user, true, true, false, true);
			getFragmentManager().beginTransaction()
					.replace(mHopList.getId(), mFavoritesListFragment, "HopListFragment").commit();
		}
	}

	private void save()
	{
		// The user failed to load, so there is nothing to save: the save fails.
		if (mEditedUser == null)
		{
			fatalError();
			return;
		}
		showLoad();
		mEditedUser.put("privacyOn", mUserProfileVisibility.isChecked());
		mEditedUser.put("interestedIn", getInterest());
		mEditedUser.put("statusMessage", mUserStatus.getText() != null ? mUserStatus.getText().toString() : "");
		// The drink is stored upper-cased, so "ipa" is saved as "IPA"; a null text becomes an
		// empty string.
		mEditedUser.put("favoriteDrink",
			mUserFavoriteDrink.getText() != null ? mUserFavoriteDrink.getText().toString().toUpperCase() : "");
		// Saving continues asynchronously from here; endLoad or allDone runs from the callbacks.
		saveFile(mEditedUser, mUserImageFile);
	}

	private String getInterest()
	{
		// With neither the girl nor the both toggle checked, the value is "male"; onCheckedChange
		// keeps exactly one toggle checked.
		String interest = "male";
		if (mGirlToggle.isChecked())
		{
			interest = "female";
		}
		else if (mBothSelector.isChecked())
		{
			interest = "both";
		}
		return interest;
	}

	private void saveFile(ParseUser user, File image)
	{
		try
		{
			if (image != null)
			{
				// The task ignores execute's parameters and uses the image and user passed to its
				// constructor.
				new CompressTask(image, user).execute();
			}
			else
			{
				saveUser(user);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fatalError();
		}
	}

	private void saveUser(ParseUser user)
	{
		// Removes the bars the user unchecked in the favorites list from the "favorites" relation.
		HopListFragment fragment = (HopListFragment) getFragmentManager().findFragmentByTag("HopListFragment");
		if (!fragment.isEmpty())
		{
			Map<String, Boolean> adapterFavorites = fragment.getFavorites();
			if (!adapterFavorites.isEmpty())
			{
				ParseRelation<ParseBar> favorites = user.getRelation("favorites");
				Set<Map.Entry<String, Boolean>> set = adapterFavorites.entrySet();
				for (Map.Entry<String, Boolean> entry : set)
				{
					// Only entries mapped to false remove a bar; entries mapped to true leave the
					// relation unchanged. Each key is a bar objectId, so createWithoutData builds
					// a pointer holding only that id.
					if (!entry.getValue().booleanValue())
					{
						ParseBar bar = ParseObject.createWithoutData(ParseBar.class, entry.getKey());
						favorites.remove(bar);
					}
				}
			}
		}

		mEditedUser = user;
		// The user is saved with both the field changes from save and the relation removals.
		user.saveInBackground(new UserSaveCallback());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.item_okPerfil:
				// A second tap while saving only shows a toast, so two saves never run at once.
				if (!mSaveInProgress)
				{
					mSaveInProgress = true;
					save();
				}
				else
				{
					Toast.makeText(getActivity(), R.string.sending_save, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	/**
	 * The only way shown to supply the "objectId" argument that onViewCreated reads.
	 */
	public static ProfileEditFragment newInstance(String objectId)
	{
		Bundle args = new Bundle();
		args.putString("objectId", objectId);
		ProfileEditFragment fragment = new ProfileEditFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onClick(View v)
	{
		// Only mImageContainer registers this listener, so any click here opens the photo picker.
		pickPhoto();
	}

	/**
	 * Exceptions thrown while filling the form are printed and swallowed, with no toast; query
	 * errors go to fatalError.
	 */
	private class ParseUserQueryCallback implements GetCallback<ParseUser>
	{
		@Override
		public void done(ParseUser user, ParseException e)
		{
			if (e == null)
			{
				try
				{
					userSuccess(user);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				e.printStackTrace();
				fatalError();
			}
		}
	}

	/**
	 * Holds the user and the uploaded file because Parse calls done later. On success it stores
	 * the file under "profilePicture" and then saves the user.
	 */
	private class UserFileSaveCallback implements SaveCallback
	{
		private ParseUser mUser;
		private ParseFile mImage;

		public UserFileSaveCallback(ParseUser user, ParseFile image)
		{
			mImage = image;
			mUser = user;
		}

		@Override
		public void done(ParseException e)
		{
			if (e == null)
			{
				mUser.put("profilePicture", mImage);
				saveUser(mUser);
			}
			else
			{
				DebugUtil.log(e);
				fatalError();
			}
		}
	}

	/**
	 * On success, fetch() blocks until the current user is reloaded from the server, so the cached
	 * current user reflects the save before the screen closes.
	 */
	private class UserSaveCallback implements SaveCallback
	{
		@Override
		public void done(ParseException e)
		{
			if (e == null)
			{
				try
				{
					ParseUser.getCurrentUser().fetch();
					allDone();
				}
				catch (ParseException e1)
				{
					e1.printStackTrace();
					fatalError();
				}
			}
			else
			{
				e.printStackTrace();
				fatalError();
			}
		}
	}

	private void fatalError()
	{
		// fatalError serves load failures and save failures alike, so the form is shown again
		// either way.
		endLoad();
		// A load or save can fail after the user has left the screen.
		if (getActivity() != null)
			Toast.makeText(getActivity(), R.string.fail_save_data, Toast.LENGTH_LONG).show();
		mSaveInProgress = false;
	}

	private void allDone()
	{
		// Skipped when the activity is gone or already closing; the screen closes on success, so
		// mSaveInProgress is not cleared.
		if (getActivity() != null && !getActivity().isFinishing())
		{
			Toast.makeText(getActivity(), R.string.data_success_send, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	@Override
	public void onCheckedChange(CheckableLinearLayout view, boolean isChecked)
	{
		// The toggles act like radio buttons: all are cleared, then the touched one is checked, so
		// tapping the checked one leaves it checked and isChecked is ignored.
		mBothSelector.setChecked(false);
		mGirlToggle.setChecked(false);
		mManToggle.setChecked(false);
		view.setChecked(true);
	}

	private void shortToast(int phrase)
	{
		Toast.makeText(getActivity(), phrase, Toast.LENGTH_SHORT).show();
	}

	private void pickPhoto()
	{
		// Devices without a camera skip the dialog and go straight to the gallery.
		if (GeneralUtil.hasCamera(getActivity()))
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			PhotoPickerAdapter adapter = new PhotoPickerAdapter(getActivity());
			dialog.setAdapter(adapter, this);
			dialog.create().show();
		}
		else
		{
			pickFromGallery();
		}
	}

	private void pickFromGallery()
	{
		Intent intent = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		else
		{
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		intent.setType("image/*");
		// Asks for items stored on the device, because handleGalleryResult reads a filesystem path
		// from the DATA column.
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(intent, REQUEST_GALLERY);

	}

	private void pickFromCamera()
	{
		// The current choice is remembered before being overwritten, so a cancelled camera can
		// restore it.
		mPreviousImageFile = mUserImageFile;
		mUserImageFile = GeneralUtil.getImageFileDir();
		if (mUserImageFile != null)
		{
			Intent picture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full-size photo to this file, so the result
			// intent's data is not read.
			picture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mUserImageFile));
			startActivityForResult(picture, REQUEST_CAMERA);
		}
		else
		{
			shortToast(R.string.obtain_photo_fail);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_GALLERY:
					handleGalleryResult(data);
					break;

				case REQUEST_CAMERA:
					// Uses the path set before launching the camera; the retained instance and
					// IMAGE_KEY keep it across recreation.
					setImageByFile(mUserImageFile);
					break;

				default:
					break;
			}
		}
		else if (requestCode == REQUEST_CAMERA)
		{
			// The camera wrote nothing: the photo chosen before it stays.
			mUserImageFile = mPreviousImageFile;
		}
	}

	private void setImageByFile(File file)
	{
		if (file != null)
		{
			mUserImageFile = file;
			ImageLoader.getInstance().displayImage("file:///" + file.getAbsolutePath(), mUserImage,
				GeneralUtil.defaultDisplayImageOptions);
		}
		else
		{
			shortToast(R.string.obtain_photo_fail);
		}
	}

	/**
	 * Resolves the gallery's content Uri to a filesystem path by querying the MediaStore DATA
	 * column.
	 */
	private void handleGalleryResult(Intent data)
	{
		android.net.Uri selectedImage = data.getData();
		if (selectedImage != null)
		{
			String[] filePathColumn =
			{ MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				// A picture with no local file has no path; setImageByFile then tells the user.
				setImageByFile(picturePath == null ? null : new File(picturePath));
			}
			else
			{
				if (cursor != null) cursor.close();
				shortToast(R.string.obtain_photo_fail);
			}
		}
		else
		{
			shortToast(R.string.obtain_photo_fail);
		}
	}

	/**
	 * Runs decoding, EXIF rotation and JPEG encoding off the main thread. It then uploads the
	 * bytes as a ParseFile from onPostExecute.
	 */
	private class CompressTask extends AsyncTask<File, Void, byte[]>
	{
		private File image;
		private ParseUser user;

		private CompressTask(File image, ParseUser user)
		{
			this.user = user;
			this.image = image;
		}

		private Bitmap decodeFile(File f) throws IOException
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A full-resolution photo is decoded at the largest power-of-two reduction that keeps
			// its longer side at IMAGE_MAX_SIZE or more, so it never fills the memory.
			o.inJustDecodeBounds = true;
			FileInputStream bounds = new FileInputStream(f);
			BitmapFactory.decodeStream(bounds, null, o);
			bounds.close();
			o.inSampleSize = 1;
			while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= IMAGE_MAX_SIZE)
			{
				o.inSampleSize *= 2;
			}
			o.inJustDecodeBounds = false;
			FileInputStream fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			// The decoded image is scaled down only when a side exceeds 640. A 600x400 photo is
			// uploaded at its own size.
			if (b.getWidth() > IMAGE_MAX_SIZE || b.getHeight() > IMAGE_MAX_SIZE)
			{
				b = GeneralUtil.createScaledBitmap(b, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE, GeneralUtil.ScalingLogic.FIT);
			}

			return b;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected byte[] doInBackground(File... params)
		{
			byte[] bytes = null;
			try
			{
				Bitmap bmp = decodeFile(image);

				// The orientation is read from the original file because decoding into a Bitmap
				// drops EXIF data.
				ExifInterface exif = new ExifInterface(image.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				Matrix matrix = new Matrix();
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					matrix.postRotate(90);
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				{
					matrix.postRotate(180);
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				{
					matrix.postRotate(270);
				}
				// For an unrotated photo the identity matrix is used, so this yields a same-size
				// copy; for 90 or 270 degrees, width and height swap.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, bos);
				bytes = bos.toByteArray();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// An empty array signals failure to onPostExecute, which sends it to fatalError.
				bytes = new byte[0];
			}
			return bytes;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}

		@Override
		protected void onPostExecute(byte[] result)
		{
			if (result != null && result.length > 0)
			{
				// The uploaded file is named by the user's "facebookId" string.
				ParseFile file = new ParseFile(user.getString("facebookId"), result);
				file.saveInBackground(new UserFileSaveCallback(user, file));
			}
			else
			{
				fatalError();
			}
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Any position other than CAMERA or GALLERY does nothing.
		switch (which)
		{
			case CAMERA:
				pickFromCamera();
				break;

			case GALLERY:
				pickFromGallery();
				break;

			default:
				break;
		}
	}
}
