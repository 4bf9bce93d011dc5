/*
 * Drives the support action bar of MainActivity. The constructor enables the up button and the
 * custom view, setMenu inflates the base menu and stores it, and update swaps the menu resource to
 * match the page reported by the PageManager. menuItemClick handles taps on the refresh,
 * favourite, next-module, auto-scroll, log-clear and log-send items, reading and writing Settings
 * and the shared EDT manager. A refresh puts a spinning action view on the tapped item, kept in
 * updateItem until updateDone removes it; the error path calls updateDone itself, while the
 * success path calls retry on the EDT manager.
 */
package com.garravia.edt;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garravia.edt.data.Request;
import com.garravia.edt.exception.EDTException;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;

/**
 * Manages the action bar
 * @see ActionBar
 */
public class ActionBarManager {

    /**
     * An instance of this class' name, used for logging
     */
    private static final String TAG = ActionBarManager.class.getSimpleName();
    /**
     * A reference to the {@link com.garravia.edt.MainActivity}
     */
    private final MainActivity activity;
    /**
     * A reference to the action bar's {@link Menu} object
     */
    private Menu menu;
    /**
     * A reference to the update {@link MenuItem}
     */
    private MenuItem updateItem = null;

    /**
     * Constructor
     * @param activity The {@link com.garravia.edt.MainActivity}
     */
    public ActionBarManager(MainActivity activity) {
        this.activity = activity;

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The custom view must be shown because setTitle writes into a title view found inside it.
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * Set the Menu
     * @param menu An {@link Menu} object
     */
    public void setMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.main_menu, menu);
        // The menu is stored before update is called, because update does nothing while menu is
        // null.
        this.menu = menu;

        update();
    }

    /**
     * Update the action bar's items if needed
     * TODO Don't update unnecessary items
     */
    public void update() {
        // Calls that arrive before setMenu has run are ignored, since menu is still null then.
        if (menu != null) {
            int pageID = activity.getPageManager().getCurrentPage();

            // Each branch clears the menu before inflating, so items from the previous page's
            // resource do not pile up next to the new ones.
            if (pageID == PageManager.HOME_PAGE) {
                menu.clear();
                activity.getMenuInflater().inflate(R.menu.home_menu, menu);

                // The star's icon, title and short title show whether the current group is saved;
                // menuItemClick sets the same three attributes when toggling, so the two places
                // must stay in step.
                if (Settings.isFavorite(GarraVia.getEDTManager().getGroup())) {
                    menu.findItem(R.id.menu_favorite).setIcon(R.drawable.ic_star_on);
                    menu.findItem(R.id.menu_favorite).setTitle(R.string.delete_favorite);
                    menu.findItem(R.id.menu_favorite).setTitleCondensed(activity.getString(R.string.delete_favorite_short));
                } else {
                    menu.findItem(R.id.menu_favorite).setIcon(R.drawable.ic_star_off);
                    menu.findItem(R.id.menu_favorite).setTitle(R.string.add_favorite);
                    menu.findItem(R.id.menu_favorite).setTitleCondensed(activity.getString(R.string.add_favorite_short));
                }
            } else if (activity.getPageManager().isEDTPage(pageID)) {
                menu.clear();
                activity.getMenuInflater().inflate(R.menu.edt_menu, menu);
            } else if (pageID == PageManager.DEBUG_PAGE) {
                menu.clear();
                activity.getMenuInflater().inflate(R.menu.debug_menu, menu);

                // Only the "on" state is set here; when auto-scroll is off, the icon and titles
                // come from the debug_menu resource as inflated.
                if (Settings.isAutoScroll()) {
                    menu.findItem(R.id.menu_scroll).setIcon(R.drawable.ic_debug_arrow_on);
                    menu.findItem(R.id.menu_scroll).setTitle("Désactiver le défilement automatique");
                    menu.findItem(R.id.menu_scroll).setTitleCondensed("Défilement OFF");
                }
            } else {
                // Any other page falls back to main_menu, the same resource setMenu inflates.
                menu.clear();
                activity.getMenuInflater().inflate(R.menu.main_menu, menu);
            }
        }
    }

    /**
     * Handle a menu item click
     * @param item The concerned item
     * @return A boolean indicating whether the item was handled
     */
    public boolean menuItemClick(MenuItem item) {
        // Stays false for any id not matched below, so the caller can let other handlers process
        // the item.
        boolean success = false;
        int id = item.getItemId();

        if (id == R.id.menu_update) {
            if (Util.isConnected()) {
                // The inflated ImageView replaces the item's action view, and its rotation repeats
                // without end until updateDone clears it.
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ImageView iv = (ImageView) inflater.inflate(R.layout.update_button, null);

                Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.update_animation);
                rotation.setRepeatCount(Animation.INFINITE);

                iv.startAnimation(rotation);

                // Kept so that updateDone can find the spinning view; a second tap before
                // completion overwrites it with the same item.
                updateItem = item;

                MenuItemCompat.setActionView(item, iv);

                Toast.makeText(activity, "Actualisation...", Toast.LENGTH_SHORT).show();

                // Pages are cleared before the download starts.
                GarraVia.getEDTManager().clearPages();

                // new Handler() is created on the calling thread and uses that thread's looper.
                GarraVia.getData().update(GarraVia.getEDTManager().getGroup(), new Handler(), new Request.UpdateListener() {
                    @Override
                    public void onUpdateDone() {
                        // updateDone is not called here, so the spinner stays until
                        // updateDone(true) is called elsewhere.
                        GarraVia.getEDTManager().retry();
                    }

                    @Override
                    public void onUpdateError(Exception e) {
                        String msg = "Erreur d'actualisation\n" + EDTException.getExceptionMessage(e);

                        Util.showMessageDialog(activity, "Erreur", msg);
                        // Shows the error dialog first, then stops the spinner and shows the
                        // failure toast.
                        updateDone(false);
                    }
                });
            } else {
                // Without a connection, the item still counts as handled but no spinner is set.
                Util.showMessageDialog(activity, "Pas de connexion internet", "Vous devez être connecté à Internet pour actualiser les données. Veuillez réessayer ultérieurement");
            }

            // The item counts as handled whether or not a connection was available.
            success = true;
        } else if (id == R.id.menu_favorite) {
            // activity.isFavorite decides the direction, and the tapped item itself is updated
            // rather than re-inflating the menu.
            if (!activity.isFavorite()) {
                Settings.addFavorite(GarraVia.getEDTManager().getGroup(), GarraVia.getEDTManager().getGroupName());
                activity.getMenu().addFavorite();

                item.setIcon(R.drawable.ic_star_on);
                item.setTitle(R.string.delete_favorite);
                item.setTitleCondensed(activity.getString(R.string.delete_favorite_short));

                Toast.makeText(activity, "Favori ajouté !", Toast.LENGTH_SHORT).show();
            } else {
                Settings.removeFavorite(GarraVia.getEDTManager().getGroup());
                activity.getMenu().removeFavorite();

                item.setIcon(R.drawable.ic_star_off);
                item.setTitle(R.string.add_favorite);
                item.setTitleCondensed(activity.getString(R.string.add_favorite_short));

                Toast.makeText(activity, "Favori supprimé !", Toast.LENGTH_SHORT).show();
            }

            success = true;
        } else if (id == R.id.menu_next_module) {
            GarraVia.getEDTManager().goToCurrentModule();
            success = true;
        } else if (id == R.id.menu_scroll) {
            // Toggles the stored flag and updates the scroll item through menu.findItem; the icon
            // and titles show the action the next tap will take.
            if (Settings.isAutoScroll()) {
                Settings.setAutoScroll(false);
                Toast.makeText(activity, "Défilement OFF !", Toast.LENGTH_SHORT).show();

                menu.findItem(R.id.menu_scroll).setIcon(R.drawable.ic_debug_arrow_off);
                menu.findItem(R.id.menu_scroll).setTitle("Activer le défilement automatique");
                menu.findItem(R.id.menu_scroll).setTitleCondensed("Défilement ON");
            } else {
                Settings.setAutoScroll(true);
                Toast.makeText(activity, "Défilement ON !", Toast.LENGTH_SHORT).show();

                menu.findItem(R.id.menu_scroll).setIcon(R.drawable.ic_debug_arrow_on);
                menu.findItem(R.id.menu_scroll).setTitle("Désactiver le défilement automatique");
                menu.findItem(R.id.menu_scroll).setTitleCondensed("Défilement OFF");
            }

            success = true;
        } else if (id == R.id.menu_clear) {
            Log.clear();
            Toast.makeText(activity, "Logs effacés !", Toast.LENGTH_SHORT).show();
            success = true;
        } else if (id == R.id.menu_send) {
            // The tester name is asked for only while it is empty. If the user validates an empty
            // input, the empty string is saved, so the dialog appears again on the next send.
            if (Settings.getTesterName().length() == 0) {
                final Dialog dialog = new Dialog(activity, R.style.dialog);
                dialog.setContentView(R.layout.input_dialog);
                // Not cancelable, so the only way out is the validate button, which always saves
                // the input and sends.
                dialog.setCancelable(false);

                ((TextView) dialog.findViewById(R.id.title)).setText("Nom de testeur");
                ((TextView) dialog.findViewById(R.id.message)).setText("Entrez votre nom de testeur");

                ((Button) dialog.findViewById(R.id.validate_button)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Settings.setTesterName(((EditText) dialog.findViewById(R.id.input)).getText().toString());
                        dialog.dismiss();
                        // The logs are sent only after the name has been stored.
                        Log.send(activity);
                    }
                });

                dialog.show();
            } else {
                Log.send(activity);
            }

            success = true;
        }

        return success;
    }

    /**
     * Called when the update is done
     */
    public void updateDone(boolean success) {
        // updateItem is null when no refresh is in progress, so calls without a pending refresh,
        // and repeated calls, do nothing.
        if (updateItem != null) {
            // The animation is stopped before the action view is removed, which restores the
            // item's normal icon.
            MenuItemCompat.getActionView(updateItem).clearAnimation();
            MenuItemCompat.setActionView(updateItem, null);

            if (success) {
                Toast.makeText(activity, "Données à jour !", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Échec !", Toast.LENGTH_SHORT).show();
            }

            // Reset so that a later call without a new refresh shows no toast.
            updateItem = null;
        }
    }

    /**
     * Set the title
     * @param title The title
     */
    public void setTitle(String title) {
        ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(title);
    }
}
