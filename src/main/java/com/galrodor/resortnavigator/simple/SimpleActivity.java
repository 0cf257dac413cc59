/*
 * Shows one list of Simple items read from the location database under a child key taken from the
 * intent. onCreate runs fixed steps in order: title, styling, choosing dbContext, getting the
 * reference, building the query, creating the list and showing an ad. Each step is a protected
 * method, and getQuery and the ad call depend on the dbContext that setDbContext chose. The
 * FirebaseUI adapter starts listening when the list is built and stops in onDestroy.
 */
package com.galrodor.resortnavigator.simple;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Simple;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class SimpleActivity extends AppCompatActivity {
    /**
     * The child key under the location reference. It stays null when setDbContext finds no key.
     */
    protected String dbContext;
    /**
     * Kept as a field so onDestroy can stop the listener that createList started.
     */
    private FirebaseRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_item);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        StyleUtils su = new StyleUtils(this);

        setTitle();
        su.setToolbarAndBackground(toolbar);
        // Must run before getQuery, which reads dbContext.
        setDbContext();
        DatabaseReference ref = getDBRef();
        Query query = getQuery(ref);
        createList(query);

        ResortNavigatorUtils.displayAd(null, dbContext, ref, this);
    }

    protected void setTitle() {
        GridMenuItem gridMenuItem;
        if(getIntent().getExtras() != null && getSupportActionBar() != null) {
            // A gridMenuItem extra takes priority over menuName. A gridMenuItem with no name
            // leaves the title as it was.
            if (getIntent().hasExtra("gridMenuItem")) {
                gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                if (gridMenuItem != null && gridMenuItem.getName() != null) {
                    getSupportActionBar().setTitle(gridMenuItem.getName());
                }
            }
            else if (getIntent().hasExtra("menuName")) {
                getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
            }
        }
    }

    protected void setDbContext() {
        GridMenuItem gridMenuItem;
        if(getIntent().getExtras() != null) {
            // The priority is the grid item's dbContext, then its id, then the menuId extra. A
            // gridMenuItem extra carrying neither value leaves dbContext null even when menuId is
            // present.
            if (getIntent().hasExtra("gridMenuItem")) {
                gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                if (gridMenuItem != null) {
                    if (gridMenuItem.getDbContext() != null) {
                        dbContext = gridMenuItem.getDbContext();
                    }
                    else if (gridMenuItem.getId() != null) {
                        dbContext = gridMenuItem.getId();
                    }
                }
            }
            else if (getIntent().hasExtra("menuId")) {
                dbContext = getIntent().getExtras().getString("menuId");
            }
        }

        if(dbContext == null) {
            // finish only asks the activity to close, so onCreate carries on and getQuery falls
            // back to the location reference itself.
            finish();
        }
    }

    protected DatabaseReference getDBRef() {
        return FirebaseUtils.getDatabaseLocationRef(this);
    }

    protected Query getQuery(DatabaseReference ref) {
        // For example, a dbContext of "spa" queries the child "spa", while null queries the whole
        // location node.
        return ((dbContext != null)) ? ref.child(dbContext) : ref;
    }

    protected void createList(Query query) {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = createAdapter(query);

        // FirebaseUI only fills the list after startListening; onDestroy stops it.
        adapter.startListening();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the startListening call in createList.
        adapter.stopListening();
    }

    /**
     * An overridable hook that can return a different adapter over the same query.
     */
    protected FirebaseRecyclerAdapter createAdapter(Query query) {
        FirebaseRecyclerOptions<Simple> options = new FirebaseRecyclerOptions.Builder<Simple>().setQuery(query, Simple.class).build();
        SimpleAdapter adapter = new SimpleAdapter(options);
        return adapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar up arrow behaves like back.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
