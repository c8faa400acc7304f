package px.app.fennera.screen.record;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.ItemList;

/**
 * Patient record problem activity
 */
public final class PxPatientRecordProblemActivity extends BaseActivity {

    /** The date details */
    private TextView dateView=null;
    /** The staff details */
    private TextView staffView=null;
    /** The location details */
    private TextView locationView=null;
    /** The notes */
    private TextView notesView=null;
    /** The list of problems */
    private ItemList<RecordProblemEntry> problems=null;
    /** The list of items */
    private ListView listView=null;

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
    protected void onCreate(Bundle savedInstanceState){
        // Expects a RecordProblemEntry under the problem key. This activity writes that same key
        // when drilling down, so each level opens a new instance of itself.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_record_problems);
        enableHomeUp();

        //Get the data object
        RecordProblemEntry problem=getIntent().getParcelableExtra("px.app.fennera.problem");
        //Bind the problem
        bindProblem(problem);
        //Set the text
        notesView=findView(R.id.problem_notes);
        // Notes come from the entry's details, not from the header fields filled in by
        // bindProblem.
        String notes=problem.getDetails();
        notesView.setText(notes);
        //The list details
        problems=problem.getChildren();
        //The problems adapter
        ArrayAdapter<RecordProblemEntry> adapter=new PlaAdapter<>(this, R.layout.list_item_consultation_pla, problems);
        //Set the adapter
        listView=findView(R.id.consultation_pla_list);
        // The adapter shares the problems list, so click positions index it directly. The row
        // layout is shared with the consultation details screen.
        listView.setAdapter(adapter);

        //Bind item clicks
        bindItemClicks();
    }

    /**
     * Fills the header from the entry itself. The view ids are shared with the consultation
     * details layout.
     */
    private void bindProblem(RecordProblemEntry problem){
        //Get the views
        dateView=findView(R.id.consultation_date);
        staffView=findView(R.id.consultation_staff_member);
        locationView=findView(R.id.consultation_location);
        //Set the text
        String date=problem.getDate();
        String staff=problem.getClinician();
        String location=problem.getLocation();
        dateView.setText(date);
        staffView.setText(staff);
        locationView.setText(location);
    }

    /**
     * Set the item clicks
     */
    private void bindItemClicks(){
        final BaseActivity activity=this;
        //Set the item clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                //Get the problem and its children
                RecordProblemEntry problem=problems.get(position);
                // A null child list and an empty one are both treated as a leaf, so tapping a leaf
                // does nothing.
                ItemList<RecordProblemEntry> children=problem.getChildren();
                //Only open problems that have children
                if(!ItemList.isNullOrEmpty(children)){
                    //Set the extra
                    Intent intent=new Intent(activity, PxPatientRecordProblemActivity.class);
                    // Opens another instance of this screen for the child level.
                    intent.putExtra("px.app.fennera.problem", problem);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        //Inflate the menu; this adds items to the action bar
        getMenuInflater().inflate(R.menu.patient_record_problems, menu);
        // Returning true is what makes the inflated menu show.
        return true;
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
            // Finishing here closes only this level, so nested problem screens unwind one at a
            // time.
            case android.R.id.home:
                finish();
                return true;
            default:
                //The item was not handled
                return super.onOptionsItemSelected(item);
        }
    }

}
