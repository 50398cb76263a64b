/*
 * Shows one photo full screen with its author, place and date, and lets the user share it or
 * delete their own. Arguments are read in onCreate for the menu state and in onCreateView for the
 * image and labels, and the view is built once and reused. Deletion asks for confirmation, runs
 * the server call off the UI thread and hands the result to returnDeleted, which reports to the
 * target fragment and leaves the screen. deleteOnServer and returnDeleted are static and take the
 * type, so they also serve tracks.
 */
package com.syrivan.skitudelibrary.Images;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;

import org.json.JSONObject;

import java.io.File;

/**
 * A photo full screen with its author, place and date. It is shown at once from the "IMAGE"
 * bitmap when given, else (or when "shouldLoadImageFromUrl") loaded from "imageUrl", "imagePath"
 * or "thumb". Uploaded photos can be shared, and the user's own deleted; a deletion is reported
 * to the target fragment as "Result"/"type".
 */
public class FullScreenFragment extends SkitudeFragment {

    private static final String DELETE_URL = "https://data.timeline-service.example/timeline/deleteActivity.php";

    private View view;
    private String shareUrl;
    /**
     * Server id of the photo; getInt gives 0 when "id" is absent.
     */
    private int id;
    private boolean isOwn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        shareUrl = args.getString("shareUrl", "");
        id = args.getInt("id");
        String username = args.getString("username", "");
        // An empty "username" argument never counts as own, even when no user is stored, because
        // both sides default to the empty string and would otherwise match.
        isOwn = !username.isEmpty() && username.equals(SharedPreferencesHelper.getInstance(context).getString("username", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            Bundle args = getArguments();
            view = inflater.inflate(R.layout.full_screen_image, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.fullscreen_image);
            // A passed bitmap is shown at once; with "shouldLoadImageFromUrl" set, a Glide load
            // from the sources below may then replace it.
            Bitmap bitmap = args.getParcelable("IMAGE");
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            }
            if (bitmap == null || args.getBoolean("shouldLoadImageFromUrl", false)) {
                String imageUrl = args.getString("imageUrl");
                String imagePath = args.getString("imagePath");
                // Sources are tried in order: a non-empty URL, then a local file that exists, then
                // the thumbnail. With none of these, the image stays empty or keeps the bitmap.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Glide.with(activity).load(imageUrl).into(image);
                } else if (imagePath != null && new File(imagePath).exists()) {
                    Glide.with(activity).load(new File(imagePath)).into(image);
                } else if (args.getString("thumb") != null) {
                    Glide.with(activity).load(args.getString("thumb")).into(image);
                }
            }
            ((TextView) view.findViewById(R.id.fullscreen_username)).setText(args.getString("username", ""));
            ((TextView) view.findViewById(R.id.fullscreen_location)).setText(args.getString("location", ""));
            ((TextView) view.findViewById(R.id.fullscreen_date)).setText(args.getString("date", ""));
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.track_options, menu);
        // The track menu is reused, so every item not meant for photos is hidden here.
        menu.findItem(R.id.menuPrivacy).setVisible(false);
        menu.findItem(R.id.menuEdit).setVisible(false);
        menu.findItem(R.id.menuFacebook).setVisible(false);
        menu.findItem(R.id.menuTwitter).setVisible(false);
        menu.findItem(R.id.menuMail).setVisible(false);
        menu.findItem(R.id.menuExport).setVisible(false);
        // Delete needs both ownership and a share URL, so with an empty shareUrl neither action
        // shows.
        menu.findItem(R.id.action_share).setVisible(!shareUrl.isEmpty());
        menu.findItem(R.id.menuDelete).setVisible(isOwn && !shareUrl.isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareUrl);
            startActivity(Intent.createChooser(share, item.getTitle()));
            return true;
        } else if (item.getItemId() == R.id.menuDelete) {
            // Nothing is deleted until the user confirms; cancel only closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.LAB_DELETE_PHOTO)
                    .setPositiveButton(R.string.LAB_YES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deletePhoto();
                        }
                    })
                    .setNegativeButton(R.string.FFSU_ALERTBUTCANCEL, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deletePhoto() {
        // The blocking server call runs in doInBackground, and onPostExecute is back on the UI
        // thread for the toast or navigation.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return deleteOnServer(context, String.valueOf(id), "photo");
            }

            @Override
            protected void onPostExecute(Boolean deleted) {
                returnDeleted(FullScreenFragment.this, deleted, "photo");
            }
        }.execute();
    }

    /**
     * Deletes the user's own photo or track on the server (type "photo" or "track").
     */
    public static boolean deleteOnServer(Context context, String id, String type) {
        // Credentials come from stored preferences and are sent as empty strings when none are
        // stored.
        ContentValues params = new ContentValues();
        params.put("username", SharedPreferencesHelper.getInstance(context).getString("username", ""));
        params.put("sessionid", SharedPreferencesHelper.getInstance(context).getString("sessionid", ""));
        params.put("id", id);
        params.put("type", type);
        JSONObject response = HTTPFunctions.makePostUrlRequestJsonObject(DELETE_URL, params, context);
        // Only a JSON reply whose result is "success" counts as deleted; no reply or any other
        // result gives false.
        return response != null && "success".equals(response.optString("result"));
    }

    /**
     * After a deletion, tells the screen that opened the detail (it removes the row) and closes the detail; a failure
     * shows the error.
     */
    public static void returnDeleted(SkitudeFragment detail, boolean deleted, String type) {
        // The task may finish after the user has left; a detached fragment gets no result, no
        // toast and no back-stack pop.
        if (!detail.isAdded()) {
            return;
        }
        if (deleted) {
            if (detail.getTargetFragment() != null) {
                // The result goes straight to the target's onActivityResult with the request code
                // set on this fragment, tagged with the type so one receiver can tell photos from
                // tracks.
                detail.getTargetFragment().onActivityResult(detail.getTargetRequestCode(), Activity.RESULT_OK,
                        new Intent().putExtra("Result", "OK").putExtra("type", type));
            }
            detail.popBackStack();
        } else {
            Toast.makeText(detail.getActivity(), R.string.ALERT_ERR, Toast.LENGTH_SHORT).show();
        }
    }
}
