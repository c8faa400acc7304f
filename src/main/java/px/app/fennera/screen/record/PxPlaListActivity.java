package px.app.fennera.screen.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.ItemList;
import app.fennera.support.StringUtils;

/**
 * PLA Data list activity
 */
public final class PxPlaListActivity extends BaseActivity{

    /** The list view */
    private ListView listView=null;
    /** The list of PLAs */
    private ItemList<RecordEntry> plas=null;

    /**
     * Enable up
     */
    private void enableHomeUp(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * On create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pla_list);
        //Enable up
        enableHomeUp();

        //Get the plas
        Intent intent=getIntent();
        // The array extra must be present, and each element must be a RecordEntry or the cast
        // below fails.
        Parcelable[] entries=intent.getParcelableArrayExtra("px.app.fennera.plas");
        //The title
        String title=intent.getStringExtra("px.app.fennera.plas_title");
        //Add the plas
        plas=new ItemList<>();
        // Copied into one list that both the adapter and the click handler index, so positions
        // line up.
        for(int i=0;i<entries.length;i++){
            plas.add((RecordEntry)entries[i]);
        }
        //The adapter
        ArrayAdapter<RecordEntry> adapter=new RecordDateAdapter(this, R.layout.list_item_dated, plas);
        // Rows use the same dated layout as the consultation list.
        listView=findView(R.id.pla_list_view);
        listView.setAdapter(adapter);

        //Bind item clicks
        bindItemClicks();

        //Set the title
        String listTitle=(StringUtils.isNullOrEmpty(title) ? plas.first().getPluralTypeName() : title);
        // With no title extra, the first entry's plural type name is used, so the list must then be
        // non-empty. A title "X" with 3 entries gives "X (3)".
        listTitle+=" ("+plas.size()+")";
        setTitle(listTitle);

    }

    /**
     * Binds the item clicks
     */
    private void bindItemClicks(){
        final BaseActivity activity=this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Get the basic object details
                RecordEntry plaObject=plas.get(position);
                //Create the intent and open the activity
                Intent intent= RecordEntry.createIntent(activity, plaObject);
                // RecordEntry.createIntent chooses the target screen for the entry.
                startActivity(intent);
            }
        });
    }

    /**
     * Home button pressed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        //Get the id
        int id=item.getItemId();
        //Switch on the id
        switch(id){
            // Up just finishes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                //The item was not handled
                return super.onOptionsItemSelected(item);
        }
    }
}
