/*
 * Shows a search screen for one project. onCreate reads the project id and an optional starting
 * query from the launching intent, and reads the project's two search style ids from Realm. It
 * then builds a white RelativeLayout with a SearchView on top and, beneath it, a result collection
 * with an "empty" info view stacked over the same area. Each change of query text calls
 * reloadData, which searches content items through TWXContentRepository, fills the collection, and
 * sets the empty view's visibility and message. contentItemClicked looks up a chosen result's
 * collection and project ids before navigating to it. Back and the home button both finish the
 * activity.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.info.TWXInfoView;
import com.allalin.twixlreader.views.search.TWXSearchCollectionView;

import io.realm.Realm;

import java.util.ArrayList;

public class TWXSearchActivity extends AppCompatActivity {

    /**
     * Project id from the intent; scopes both the style lookup and every search.
     */
    private String mProjectId;
    private Activity mContext;

    private TWXSearchCollectionView collectionView;
    private TWXInfoView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the projectId
        mProjectId = getIntent().getStringExtra("projectId");
        mContext = this;

        // A missing query becomes "" so the equals checks below never meet null; "" means start
        // with focus and keyboard and load nothing.
        String search = getIntent().getStringExtra("search");
        if (search == null){
            search = "";
        }

        // Load the style id
        String searchCellStyleId;
        String searchCollectionStyleId;
        // The style ids are copied into local strings before the Realm is closed, because the
        // project object cannot be read after its Realm closes.
        Realm realm = Realm.getDefaultInstance();
        {
            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
            searchCellStyleId = project.getSearchCellStyleId();
            searchCollectionStyleId = project.getSearchCollectionStyleId();
        }
        TWXContentRepository.closeRealm(realm);

        // RelativeLayout. The layout that will contain everything
        RelativeLayout rl = new RelativeLayout(this);
        {
            rl.setBackgroundColor(Color.WHITE);
        }

        // Set title and color of the activity
        setBarTitle("Search");
        configureWithProjectId(mProjectId, true);

        // Create the search view
        RelativeLayout.LayoutParams lParamsSearchView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SearchView searchView = new SearchView(this);
        {
            searchView.setQuery(search, false);
            searchView.setFocusable(false);
            searchView.setIconified(false);
            searchView.clearFocus();

            // Set the search listener and get the query text when changed
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling; results
                    // already follow each keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Runs on every edit, including clearing the field, which shows the search
                    // hint again.
                    reloadData(newText);
                    return false;
                }
            });

            // Position searchView and set id
            searchView.setId(R.id.my_search_view);

            // Focus the searchView only if we dont have a search parameter
            if (search.equals("")) {
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
            }
        }
        rl.addView(searchView, lParamsSearchView);

        if (search.equals("")){
            TWXActivityKit.showKeyboard(this);
        }

        // The collectionView
        RelativeLayout.LayoutParams lParamsCollectionView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        {
            collectionView = new TWXSearchCollectionView(this);
            collectionView.configureWithCollection(searchCellStyleId, searchCollectionStyleId, this);
            // The collection and the empty view share the same area under the search view; the
            // empty view is added later, so it draws on top of the collection.
            lParamsCollectionView.addRule(RelativeLayout.BELOW, R.id.my_search_view);
        }
        rl.addView(collectionView, lParamsCollectionView);

        // The emptyView
        RelativeLayout.LayoutParams lParamsEmptyView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        {
            lParamsEmptyView.addRule(RelativeLayout.BELOW, R.id.my_search_view);
            // Starts invisible, and the message set here is replaced by reloadData on the first
            // query change.
            emptyView = new TWXInfoView(this, "");
            emptyView.configureWithMessage("Nothing found");
            emptyView.setVisibility(View.INVISIBLE);
        }
        rl.addView(emptyView, lParamsEmptyView);

        // Set the containing rl
        setContentView(rl);

        // Runs only after setContentView, when both fields used by reloadData are set.
        if (!search.equals("")){
            reloadData(search);
        }
    }

    /**
     * Reload the collection with data from the given parameter
     *
     * @param newSearchText the text to search for
     */
    private void reloadData(String newSearchText){
        // Stays null for empty text; a search with no hits is also folded to null. One null check
        // therefore decides the empty view. Example: "" leaves the previous results in the
        // collection under the visible "search" hint; "abc" with zero hits shows "nothing found";
        // "abc" with hits reloads the collection and hides the empty view.
        ArrayList<TWXContentItemPojo> contentItems = null;
        if (newSearchText.length() > 0) {
            Realm realm = Realm.getDefaultInstance();
            contentItems = TWXRealmPojoAdapter.getPojoArrayFromContentItems(
                    TWXContentRepository.searchContentItems(newSearchText, mProjectId, this, realm), 200);
            TWXContentRepository.closeRealm(realm);

            if (contentItems.size() == 0) {
                contentItems = null;
            } else {
                collectionView.loadCollection(contentItems);
            }
        }

        // The collection itself is never cleared; it is only covered by the empty view.
        if (contentItems == null){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }

        // Set the message for emptyView
        if (newSearchText.length() == 0) {
            emptyView.configureWithMessage(getResources().getString(R.string.contentitems_search));
        } else {
            emptyView.configureWithMessage(getResources().getString(R.string.contentitems_nothing_found));
        }
    }

    /**
     * Navigate to article view on clicked cell
     *
     * @param contentItem (ContentItemPojo)
     */
    public void contentItemClicked(TWXContentItemPojo contentItem) {
        // Any failure in the lookup or in navigation is logged and the click is dropped.
        try {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem _contentItem = TWXContentRepository.contentItemById(contentItem.getId(), this, realm);
            // Both ids are read before the Realm is closed, because the item cannot be used
            // afterwards.
            String collectionId = _contentItem.getCollectionId();
            String projectId = _contentItem.getProjectId();
            TWXContentRepository.closeRealm(realm);

            TWXNavigator.navigateToContentItem(contentItem.getId(), collectionId, projectId, 0, this.mContext);
        } catch (Exception ex) {
            TWXLogger.error(ex);
        }
    }

    private void dismiss() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super.
        dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false even after handling home.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    // View configurator

    private void configureWithProjectId(String projectId, boolean showBackButton) {
        // An empty id is passed on as null, the same as a missing one.
        if (TextUtils.isEmpty(projectId)) {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, null, showBackButton);
        } else {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, projectId, showBackButton);
        }
    }

    private void setBarTitle(CharSequence title) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), title);
    }

    private void setBarTitle(@StringRes int resId) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), resId);
    }
}
