package px.app.fennera.screen.record;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import px.app.fennera.R;
import px.app.fennera.screen.BaseActivity;

import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.ResponseData;
import app.fennera.support.TranslationUtils;

/**
 * Consultation details activity
 */
public final class PxConsultationActivity extends BaseActivity {

    /** Date/time format */
    public static final String DATE_PATTERN=buildDatePattern();

    /**
     * Gets the date/time pattern
     */
    private static String buildDatePattern(){
        // The pattern is worked out once, when the class loads, and kept for the life of the
        // process. English locales get a fixed pattern, so 2:30 in the afternoon shows as
        // "2:30PM". The consultation list uses the same pattern, so both screens format dates
        // alike.
        if(TranslationUtils.isEnglishLocale()){
            return "dd MMM yyyy h:mmaa";
        }else{
            // Other locales take their pattern from FuzzyDate's DATETIME format.
            return FuzzyDate.getPattern(FuzzyDate.DATETIME).toPattern();
        }
    }

    /** The date details */
    private TextView dateView=null;
    /** The staff details */
    private TextView staffView=null;
    /** The location details */
    private TextView locationView=null;
    /** The list of plan/intervention/advice */
    private ListView listView=null;
    /** The list of items */
    private ItemList<RecordEntry> items=null;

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
        // Expects a ResponseData extra under the same key that PxConsultationListActivity writes.
        // The two keys must stay equal.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation_details);
        enableHomeUp();

        //Get the consultation
        ResponseData consultation=getIntent().getParcelableExtra("px.app.fennera.consultation");
        //Get the views
        dateView=findView(R.id.consultation_date);
        staffView=findView(R.id.consultation_staff_member);
        locationView=findView(R.id.consultation_location);
        //Set the text
        String date=consultation.getFormattedDate("Dt", DATE_PATTERN);
        // "By" and "At" are read as display text. ConsultationAdapter reads "Dt" and "By" the same
        // way for the list rows.
        String staff=consultation.getString("By");
        String location=consultation.getString("At");
        dateView.setText(date);
        staffView.setText(staff);
        locationView.setText(location);
        //The list details
        ArrayList<ResponseData> plas=consultation.getChildren();
        // Rebuilt on every create from the children of the passed consultation. Each child is
        // wrapped together with its parent. No children gives an empty list.
        items=new ItemList<>();
        //Constructs the list of objects
        for(int i=0;i<plas.size();i++){
            //The object
            RecordEntry entry=RecordEntry.create(consultation, plas.get(i));
            //Add
            items.add(entry);
        }
        //The plan/intervention/advice adapter
        ArrayAdapter<RecordEntry> adapter=new PlaAdapter<>(this, R.layout.list_item_consultation_pla, items);
        // This row layout is shared with PxPatientRecordProblemActivity. PlaAdapter looks up its
        // view ids inside it.
        listView=findView(R.id.consultation_pla_list);
        listView.setAdapter(adapter);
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
            // Up just finishes this screen, so the user returns to whatever screen launched it.
            case android.R.id.home:
                finish();
                return true;
            default:
                //The item was not handled
                return super.onOptionsItemSelected(item);
        }
    }
}
