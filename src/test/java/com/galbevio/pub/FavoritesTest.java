package com.galbevio.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galbevio.favorite.FavoritesDialog;
import com.galbevio.location.ACLocation;
import com.galbevio.util.PreferencesUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestBase {

    private static final ACLocation HOME = new ACLocation("Home", BASE_URL + "/public/map.elb?home", 48.2, 16.37);
    private static final ACLocation WORK = new ACLocation("Work", BASE_URL + "/public/map.elb?work", 48.11, 16.57);

    private ShadowActivity.IntentForResult opened;
    private FavoritesDialog favorites;

    @Before
    public void launchWithTwoFavorites() {
        PreferencesUtils.storeFavorites(context(), new Gson().toJson(Arrays.asList(HOME, WORK)));
        launch();
    }

    /** The favorites button, and the row of the list at this position. */
    private View row(int position) {
        click(main, R.id.favorites);
        opened = shadowOf(main).getNextStartedActivityForResult();
        favorites = Robolectric.buildActivity(FavoritesDialog.class, opened.intent).setup().get();
        ListView list = favorites.findViewById(R.id.favorite_list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void pickingAFavoriteCallsACabThere() {
        View work = row(1);
        assertEquals("Work", ((TextView) work.findViewById(R.id.title)).getText().toString());
        assertEquals("48.11 16.57", ((TextView) work.findViewById(R.id.lvsubtitle)).getText().toString());
        work.findViewById(R.id.rlitem).performClick();
        assertTrue(favorites.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(favorites).getResultCode(), shadowOf(favorites).getResultIntent());

        ShadowActivity.IntentForResult callCab = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CallCabActivity.class.getName(), callCab.intent.getComponent().getClassName());
        ACLocation place = (ACLocation) callCab.intent.getSerializableExtra("location");
        assertEquals("Work", place.getLabel());
        assertEquals(WORK.getUrl(), place.getUrl());
    }

    @Test
    public void aFavoriteIsRenamedAndDeleted() {
        View home = row(0);
        home.findViewById(R.id.edit_button).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Mum's");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mum's", ((TextView) home.findViewById(R.id.title)).getText().toString());
        assertTrue(PreferencesUtils.getFavorites(main).contains("\"label\":\"Mum\\u0027s\""));

        row(1).findViewById(R.id.delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(favorites.isFinishing());
        assertFalse(PreferencesUtils.getFavorites(main).contains("Work"));

        row(0).findViewById(R.id.delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferencesUtils.hasFavorites(main));
    }
}
