/*
 * Shows saved favorite locations in a list and lets the user pick, rename or delete each one. Each
 * row shows the label with the latitude and longitude; tapping a row hands that location back to
 * the hosting FavoritesDialog as its result. Rename and delete both reload the whole favorites
 * list from preferences as Gson JSON, change it and write it back, so the stored JSON stays the
 * source of truth while adapter items are only patched for display. The adapter's context must be
 * a FavoritesDialog, because the click handlers cast it to one.
 */
package com.galbevio.favorite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.galbevio.location.ACLocation;
import com.galbevio.pub.R;
import com.galbevio.util.DisableDoubleClickListener;
import com.galbevio.util.PreferencesUtils;
import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends ArrayAdapter<ACLocation> {

    public FavoriteAdapter(Context context, int textViewResourceId, List<ACLocation> objects, FavoritesDialog dialog) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ACLocation favorite = getItem(position);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;

        // A recycled row is reused as is, and every text and listener below is set again for the
        // current item, so nothing from an earlier item stays on it.
        if (view == null) {
            // The row is inflated without a parent, so it is not attached here; the ListView
            // attaches the returned view.
            view = inflater.inflate(R.layout.favorite_item, null);
        }

        final AQuery aq = new AQuery(view);

        aq.id(R.id.title).text(favorite.getLabel());
        // The coordinates are joined by one space, so latitude 45.5 and longitude 9.2 show as
        // "45.5 9.2".
        aq.id(R.id.lvsubtitle).text(favorite.getLat() + " " + favorite.getLng());

        aq.id(R.id.rlitem).clicked(new DisableDoubleClickListener() {

            @Override
            public void clicked(View v) {
                // This cast holds only while the adapter was built with a FavoritesDialog as its
                // context, as FavoritesDialog.onCreate does.
                FavoritesDialog activity = (FavoritesDialog) FavoriteAdapter.this.getContext();
                Intent i = new Intent();
                i.putExtra("favorite", favorite);

                // Result code 100 carries the chosen location under the "favorite" key back to
                // whoever started the dialog.
                activity.setResult(100, i);
                activity.finish();
            }
        });
        aq.id(R.id.edit_button).clicked(new DisableDoubleClickListener() {

            @Override
            public void clicked(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(FavoriteAdapter.this.getContext());

                final EditText edittext = new EditText(FavoriteAdapter.this.getContext());
                edittext.setText(favorite.getLabel());

                alert.setTitle(R.string.edit_location);
                alert.setMessage(R.string.new_name);

                alert.setView(edittext);

                alert.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                // The stored list is read again rather than taken from the
                                // adapter, so the saved JSON is what gets edited; with nothing
                                // stored, it starts as an empty list.
                                String json = PreferencesUtils.getFavorites(FavoriteAdapter.this.getContext());
                                List<ACLocation> favoriteItems;
                                if (json != null) {

                                    // An anonymous TypeToken subclass keeps the generic
                                    // ArrayList<ACLocation> type that erasure would drop, so Gson
                                    // builds ACLocation objects rather than maps.
                                    Type type = new TypeToken<ArrayList<ACLocation>>() {
                                    }.getType();
                                    favoriteItems = new Gson().fromJson(json, type);

                                } else {
                                    favoriteItems = new ArrayList<ACLocation>();
                                }

                                for (int x = 0; x < favoriteItems.size(); x++) {
                                    // Entries match by ACLocation.equals; the first match is
                                    // renamed and the loop stops, so only one of any duplicates
                                    // changes.
                                    if (favoriteItems.get(x).equals(favorite)) {
                                        // favorite is the adapter's own item, so changing it also
                                        // updates the row shown.
                                        favorite.setLabel(edittext.getText().toString());
                                        favoriteItems.set(x, favorite);
                                        aq.id(R.id.title).text(favorite.getLabel());
                                        break;
                                    }
                                }


                                // The list is written back even when no entry matched; an empty
                                // list is stored as "[]" here.
                                PreferencesUtils.storeFavorites(FavoriteAdapter.this.getContext(), new Gson().toJson(favoriteItems));

                            }
                        });

                // Cancel leaves both the adapter item and the preferences untouched.
                alert.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Canceled.
                            }
                        });

                alert.show();
            }
        });
        aq.id(R.id.delete_button).clicked(new DisableDoubleClickListener() {

            @Override
            public void clicked(View v) {

                new AlertDialog.Builder(FavoriteAdapter.this.getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete)
                        .setMessage(FavoriteAdapter.this.getContext().getString(R.string.really_delete) + " " + favorite.getLabel())
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // This has the same cast precondition as the row click.
                                FavoritesDialog activity = (FavoritesDialog) FavoriteAdapter.this.getContext();

                                String json = PreferencesUtils.getFavorites(activity);
                                List<ACLocation> favoriteItems;
                                if (json != null) {
                                    Type type = new TypeToken<ArrayList<ACLocation>>() {
                                    }.getType();
                                    favoriteItems = new Gson().fromJson(json, type);
                                } else {
                                    favoriteItems = new ArrayList<ACLocation>();
                                }

                                // remove compares with ACLocation.equals and drops only the first
                                // match; the list is unchanged if nothing matches.
                                favoriteItems.remove(favorite);
                                // An emptied list clears the stored key instead of saving "[]", so
                                // FavoritesDialog later reads null and starts from an empty list.
                                if (favoriteItems.isEmpty()) {
                                    PreferencesUtils.removeFavorites(activity);
                                } else {
                                    PreferencesUtils.storeFavorites(activity, new Gson().toJson(favoriteItems));
                                }

                                // The dialog finishes without setting a result, so no location is
                                // returned; the adapter's items are not changed, and the next open
                                // rebuilds them from preferences.
                                activity.finish();
                            }

                        }).setNegativeButton(R.string.no, null).show();
            }
        });


        return view;

    }
}
