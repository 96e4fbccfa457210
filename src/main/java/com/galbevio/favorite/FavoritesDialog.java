/*
 * Lists the saved favorites through FavoriteAdapter, which handles picking, renaming and deleting
 * and sets this activity's result. The stored JSON is decoded by Gson into an ArrayList of
 * ACLocation, or an empty list when nothing is stored. The activity passes itself as the adapter's
 * context, and the adapter's click handlers rely on that.
 */
package com.galbevio.favorite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.galbevio.location.ACLocation;
import com.galbevio.pub.R;
import com.galbevio.util.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavoritesDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites);


        String json = PreferencesUtils.getFavorites(this);

        List<ACLocation> items;
        if (json == null) {
            items = new ArrayList<ACLocation>();
        } else {
            Type type = new TypeToken<ArrayList<ACLocation>>() {
            }.getType();
            items = new Gson().fromJson(json, type);
        }

        ListView listview = (ListView) findViewById(R.id.favorite_list);
        listview.setAdapter(new FavoriteAdapter(FavoritesDialog.this, R.layout.favorite_item, items, this));

    }


}
