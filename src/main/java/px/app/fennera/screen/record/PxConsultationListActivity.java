package px.app.fennera.screen.record;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.AppContext;
import app.fennera.support.ItemList;
import app.fennera.support.ResponseData;

/**
 * Consultations list activity
 */
public final class PxConsultationListActivity extends BaseActivity {

    /** The list view */
    private ListView listView=null;
    /** The list of consultations */
    private ItemList<ResponseData> consultations=null;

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
        setContentView(R.layout.activity_consultations_list);
        enableHomeUp();

        //Get the consultations
        consultations=AppContext.getInstance().getRecordResponse().getChildren();
        //The adapter
        ArrayAdapter<ResponseData> adapter=new ConsultationAdapter(this, R.layout.list_item_dated, consultations);
        // The adapter holds the same list as consultations, so a clicked position indexes this
        // list directly.
        listView=findView(R.id.consultation_list_view);
        listView.setAdapter(adapter);
        //Set the activity title
        String title=getString(R.string.consultation_list_activity_title);
        // The count is appended straight after the title with no space. For example, 12
        // consultations adds "(12)".
        title+="("+consultations.size()+")";
        setTitle(title);

        //Bind item clicks
        bindItemClicks();
    }

    /**
     * Binds the item clicks
     */
    private void bindItemClicks(){
        // Kept for the Intent, because inside the anonymous listener "this" is the listener.
        final BaseActivity activity=this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Get the basic object details
                final ResponseData record=consultations.get(position);
                //Create the intent and open the activity
                Intent intent=new Intent(activity, PxConsultationActivity.class);
                // This key must match the one PxConsultationActivity reads.
                intent.putExtra("px.app.fennera.consultation", record);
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
