/*
 * Shows the stored favorites in a draggable list and lets the user open, edit, delete or reorder
 * them. onResume reads the favorites into a new FavoritesListAdapter each time the screen shows.
 * The edit button flips a shared editing flag on the adapter and the list, and drops reorder only
 * the adapter. saveEditorialChangesToDB writes the new order back when editing ends or the screen
 * is paused. Deletion goes through a confirm dialog and the onDelete handler, which updates
 * adapter and store together, and tapping a row starts a travel plan search with request code 7
 * whose positive result reopens MainActivity.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.localappdb.Favorite;
import com.velrilia.ticketappframework.services.localappdb.FavoritesInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.rejseplanen.RejseplanenInterface;

import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.adapteritems.FavoritesListItem;
import dk.velrilia.projects.midttrafik.adapters.FavoritesListAdapter;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.ui.DragListener;
import dk.velrilia.projects.midttrafik.ui.DropListener;
import dk.velrilia.projects.midttrafik.ui.HeaderController;
import dk.velrilia.projects.midttrafik.ui.TabController;
import dk.velrilia.projects.midttrafik.views.DraggableListView;

import java.util.ArrayList;

public class FavoritesListActivity extends BaseListActivity {

    /**
     * Fixed values sent as originCoordX and originCoordY for every favorite opened in
     * onListItemClick, whatever the favorite holds.
     */
    private static final int myLocCoordX = 12573411;
    private static final int myLocCoordY = 55710849;
    private ViewGroup header;
    /**
     * Replaced by a new instance on every non-empty onResume and every save, and null until the
     * first non-empty list, which is why each handler checks it before use.
     */
    private FavoritesListAdapter adapter;
    private mTicketInterface mTicket;
    private FavoritesInterface favorites;
    private RejseplanenInterface rejseplanen;
    /**
     * The layout listeners show exactly one of footerContinueBtn and continueBtn: continueBtn when
     * the rows leave room in the list, footerContinueBtn otherwise.
     */
    private Button footerContinueBtn;
    private Button continueBtn;
    private ViewGroup footer;
    private TextView titleView;
    private Button editBtn;

    private HeaderController headerCon;
    private TabController naviTabBar;

    private TextView noItemsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_list_view);

        noItemsText = (TextView) findViewById(R.id.noItemsText);

        headerCon = (HeaderController) findViewById(R.id.favorites_list_header);
        headerCon.setTitle("Favoritter");
        headerCon.setRightButton("Rediger", onRightNavBtnPressed);

        naviTabBar = (TabController) findViewById(R.id.navi_tab_view);
        mTicket = ((MobilbilletterApplication) getApplication()).mTicket;

        DraggableListView lv = (DraggableListView) getListView();

        LayoutInflater inflater = getLayoutInflater();

        header = (ViewGroup) inflater.inflate(R.layout.favorites_list_header, lv, false);
        // isSelectable false keeps the header from being clicked as a list item; the footer below
        // is added the same way.
        lv.addHeaderView(header, null, false);

        footer = (ViewGroup) inflater.inflate(R.layout.favorites_list_footer, lv, false);
        lv.addFooterView(footer, null, false);

        favorites = ((MobilbilletterApplication) getApplication()).favorites;
        rejseplanen = ((MobilbilletterApplication) getApplication()).rejseplanen;

        footerContinueBtn = (Button) findViewById(R.id.button_continue_1);
        continueBtn = (Button) findViewById(R.id.button_continue_2);

        lv.setDropListener(mDropListener);
        lv.setDragListener(mDragListener);
        // Dragging starts off; only onRightNavBtnPressed turns it on, together with
        // adapter.editing.
        lv.setEditable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 7 is the travel plan search from onListItemClick. RESULT_OK is -1 and
        // RESULT_CANCELED 0, so only positive custom codes count, and the code itself becomes the
        // "zones" extra: a result of 3 opens MainActivity with zones=3. CLEAR_TOP with SINGLE_TOP
        // brings an existing MainActivity forward and closes the activities above it instead of
        // stacking a new one.
        if (requestCode == 7 && resultCode > 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("zones", resultCode);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<Favorite> displayList = new ArrayList<Favorite>();

        // The label and the list's dragging are reset here because a new adapter is built below.
        headerCon.setRightButton("Rediger", onRightNavBtnPressed);
        ((DraggableListView) getListView()).setEditable(false);

        // getFavorites fills the passed list; a false return is treated as a read error and shows
        // the empty text plus an alert.
        if (favorites.getFavorites(displayList)) {

            // With no favorites the adapter field is not replaced, so it keeps whatever adapter an
            // earlier visit built.
            if (displayList.size() <= 0) {
                noItemsText.setVisibility(View.VISIBLE);
                getListView().setVisibility(View.INVISIBLE);
            } else {
                noItemsText.setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);

                adapter = new FavoritesListAdapter(this, displayList, onDeleteClicked);
                setListAdapter(adapter);


                // Runs after the next layout pass, when row heights are known. getChildCount
                // covers only the rows currently laid out, header and footer included, so their
                // sum stays below the list's height only when everything fits: rows of 120, 80 and
                // 80 pixels in a 400 pixel list sum to 280 and show continueBtn.
                getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        float childHeights = 0;
                        for (int i = 0; i < getListView().getChildCount(); i++) {
                            childHeights += getListView().getChildAt(i).getHeight();
                        }

                        Log.d(getClass().getSimpleName(), "childHeights: " + childHeights + " < getListView().getHeight(): " + getListView().getHeight());
                        if (childHeights < getListView().getHeight()) {
                            continueBtn.setVisibility(View.VISIBLE);
                            footerContinueBtn.setVisibility(View.GONE);
                        } else {
                            footerContinueBtn.setVisibility(View.VISIBLE);
                            continueBtn.setVisibility(View.GONE);
                        }
                        // Removing itself limits the check to one pass per adapter instead of
                        // rerunning on every later layout.
                        getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        } else {
            noItemsText.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.INVISIBLE);
            ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Der opstod en fejl under hentning af favoritter", this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume leaves edit mode, so a new order is stored when the screen is left while editing.
        if (adapter != null && adapter.editing) {
            saveEditorialChangesToDB();
        }
    }

    View.OnClickListener onRightNavBtnPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(getClass().getSimpleName(), "onRightNavBtnPressed");

            Button editingBtn = (Button) v;

            // No adapter exists while there are no favorites to edit
            if (adapter == null) {
                return;
            }

            // adapter.editing is the one flag for the mode: the list's drag flag and the button
            // label follow it here, and onPause reads it to decide whether to save.
            adapter.editing = !adapter.editing;
            adapter.forceReload();

            DraggableListView lv = (DraggableListView) getListView();
            lv.setEditable(adapter.editing);

            if (adapter.editing) {
                editingBtn.setText("OK");
            } else {
                editingBtn.setText("Rediger");

                // Leaving edit mode, here or by leaving the screen, is the only point where a new
                // order reaches the store.
                saveEditorialChangesToDB();
            }
        }
    };

    /**
     * Writes the adapter's current order to the store. Stored favorites whose id is still in the
     * adapter are deleted, then every adapter item is saved again with its position as sort index,
     * so an adapter order [B, A] gives B index 0 and A index 1. Stored favorites no longer in the
     * adapter are not touched here, since onDelete has already removed them.
     */
    private void saveEditorialChangesToDB() {
        if (adapter != null) {
            ArrayList<Favorite> originalDisplayList = new ArrayList<Favorite>();
            // Copied into a new list, which the save loop walks and the rebuilt adapter below
            // receives.
            ArrayList<Favorite> displayList = new ArrayList<Favorite>(adapter.getItems());

            if (favorites.getFavorites(originalDisplayList)) {
                for (Favorite orgFav : originalDisplayList) {
                    boolean isStillHere = false;
                    for (Favorite fav : displayList) {
                        if (orgFav.getFavId() == fav.getFavId()) {
                            isStillHere = true;
                            break;
                        }
                    }

                    // Remove favorites still in the list from the db; they are saved again below in their new order
                    if (isStillHere) {
                        // Each failure shows its own alert and the loop goes on; nothing already
                        // deleted or saved is undone.
                        if (!favorites.deleteFavorite(orgFav)) {
                            ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Der opstod en fejl under lagring af favoritter", this);
                        }
                    }
                }

                for (int i = 0; i < displayList.size(); i++) {
                    Favorite fav = displayList.get(i);
                    // The list position becomes the stored sort index, 0 for the top row.
                    fav.setSortOrderIdx(i);
                    if (!favorites.saveFavorite(fav)) {
                        ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Der opstod en fejl under lagring af favoritter", this);
                    }
                }

            } else {
                // When the stored list can't be read nothing is deleted or saved, yet the adapter
                // below is still rebuilt from the edited order.
                ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Der opstod en fejl under lagring af favoritter", this);
            }

            if (displayList.size() <= 0) {
                noItemsText.setVisibility(View.VISIBLE);
                getListView().setVisibility(View.INVISIBLE);
            } else {
                noItemsText.setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);

                adapter = new FavoritesListAdapter(this, displayList, onDeleteClicked);
                setListAdapter(adapter);

                getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        float childHeights = 0;
                        for (int i = 0; i < getListView().getChildCount(); i++) {
                            childHeights += getListView().getChildAt(i).getHeight();
                        }

                        Log.d(getClass().getSimpleName(), "childHeights: " + childHeights + " < getListView().getHeight(): " + getListView().getHeight());
                        if (childHeights < getListView().getHeight()) {
                            continueBtn.setVisibility(View.VISIBLE);
                            footerContinueBtn.setVisibility(View.GONE);
                        } else {
                            footerContinueBtn.setVisibility(View.VISIBLE);
                            continueBtn.setVisibility(View.GONE);
                        }
                        getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        }
    }

    /**
     * Moves a dropped row in the adapter only; the store sees the new order when
     * saveEditorialChangesToDB runs.
     */
    private DropListener mDropListener =
            new DropListener() {
        public void onDrop(int from, int to) {
            if (adapter != null) {
                adapter.rearrangeItemInList(from, to);
            }
        }
    };

    private DragListener mDragListener =
            new DragListener() {

        public void onDrag(int x, int y, ListView listView) {
        }

        // The row is hidden for the length of a drag and shown again in onStopDrag; onDrag does
        // nothing.
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
        }

        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener onDeleteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(getClass().getSimpleName(), "onDeleteClicked");

            // The favorite comes from the tag of the clicked view and is final so the Yes callback
            // can use it.
            final Favorite deleteFav = (Favorite) v.getTag();

            final AlertDialog dialog = new AlertDialog.Builder(FavoritesListActivity.this)
                    .setTitle("Slet favorit")
                    .setMessage(FavoritesListActivity.this.getString(R.string.fav_delete_message))
                    .setNegativeButton("Nej", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // clicked No
                        }
                    })
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // clicked Yes
                            if (onDelete != null) {
                                // dispatchMessage runs handleMessage at once on this thread,
                                // unlike sendMessage, which would queue it.
                                Message msg = onDelete.obtainMessage();
                                msg.obj = deleteFav;
                                onDelete.dispatchMessage(msg);
                            }
                        }
                    })
                    .create();
            dialog.setOwnerActivity(FavoritesListActivity.this);
            dialog.show();
        }
    };

    /**
     * Removes the favorite from the adapter first and then from the store; the store deletion
     * happens even when no adapter exists.
     */
    final Handler onDelete = new Handler() {
        public void handleMessage(Message m) {
            Favorite deleteFav = (Favorite) m.obj;

            if (adapter != null) {
                adapter.deleteItem(deleteFav);
            }

            favorites.deleteFavorite(deleteFav);
        }
    };

    /**
     * Passes the favorite to NewFavoriteListActivity through the application's transferFav field,
     * not through the intent, and marks the screen editable with the extra 1. A view without a
     * favorite tag does nothing.
     */
    public void onEditClicked(View v) {
        Log.d(getClass().getSimpleName(), "onEditClicked");

        Favorite fav = (Favorite) v.getTag();
        if (fav != null) {
            ((MobilbilletterApplication) getApplication()).transferFav = fav;

            Intent intent = new Intent(this, NewFavoriteListActivity.class);
            intent.putExtra("editable", 1);
            startActivity(intent);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Log.d(getClass().getSimpleName(), "onListItemClick: " + position);

        // Header and footer are not FavoritesListItem views, so only data rows start a search.
        if (v instanceof FavoritesListItem) {
            FavoritesListItem cell = (FavoritesListItem) v;
            Favorite fav = cell.getItem();

            if (fav == null) {
                ErrorHandler.launchFancyAlertWithoutErrorCode("Fejl", "Der opstod en fejl under brugen af denne favorit", this);
            } else {
                Intent intent = new Intent(this, TravelplanListActivity.class);
                // A favorite with a destination id is sent as destId; otherwise its longitude and
                // latitude go as destCoordX and destCoordY. Both cases carry the name and the
                // fixed origin values.
                if(fav.getDestinationId() != null) {
                    intent.putExtra("originCoordX", myLocCoordX);
                    intent.putExtra("originCoordY", myLocCoordY);
                    intent.putExtra("destId", fav.getDestinationId());
                    intent.putExtra("destName", fav.getName());
                } else {
                    intent.putExtra("originCoordX", myLocCoordX);
                    intent.putExtra("originCoordY", myLocCoordY);
                    intent.putExtra("destCoordX", fav.getLongitude());
                    intent.putExtra("destCoordY", fav.getLatitude());
                    intent.putExtra("destName", fav.getName());
                }
                startActivityForResult(intent, 7);
            }
        }
    }

    /**
     * Opens the new favorite screen without the "editable" extra that onEditClicked adds.
     */
    public void onButtonClicked(View v) {
        Intent intent = new Intent(this, NewFavoriteListActivity.class);
        startActivity(intent);
    }

}
