/*
 * Shows a table of support contacts in a list. Creating the view starts a background task, and
 * when the task reports back through onTaskCompleted its result is read as a jsoup Document. The
 * table rows are turned into Contact objects and bound to the list. The header row supplies four
 * column titles, which go to the adapter with the rows.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetSupportContactTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.models.Contact;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SupportFragment extends FragmentBase implements AsyncTaskComplete{

	private Settings _settings = null;
	private TrackProApplication _app;
	private BaseActivity _base;
	private RelativeLayout _btnBackPage;	
	private LinearLayout _layoutSupport;	
	private MyArrayAdapterContact _adapter = null;
	private ListView _lvContact = null;
	private ArrayList<Contact> _contacts;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.support_fragment, container, false);
		_base = (BaseActivity) getActivity();
		_app = (TrackProApplication) getActivity().getApplication();
		_settings = _app.Settings;
		_lvContact = (ListView) view.findViewById(R.id.contact_listview);
		_btnBackPage = (RelativeLayout) view.findViewById(R.id.btn_back_page);
		// This view is looked up in the activity, not the inflated fragment view, so it must
		// already exist in the activity's layout.
		_layoutSupport = (LinearLayout) getActivity().findViewById(R.id.layout_support);
		_btnBackPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				_layoutSupport.setVisibility(View.GONE);				
			}
		});
		// The list is created before the task starts so onTaskCompleted has a list to fill.
		_contacts = new ArrayList<Contact>();
		try {
			new GetSupportContactTask(_app, this).execute(new String[] {});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onTaskCompleted(Object result) {
		
			// The cast assumes the task's result is a Document, and the first row must hold at
			// least four th cells, or the get calls below throw.
			Document doc = (Document) result;
			Log.d("DOC",doc.toString());
			Elements elms = doc.getElementsByTag("tr");
			// The first row holds the column headers
			String areaTitle =  elms.get(0).getElementsByTag("th").get(0).text();
			Log.d("title1",elms.get(0).getElementsByTag("th").get(0).text()+"--");
			String phoneTitle =  elms.get(0).getElementsByTag("th").get(1).text();
			String hotlineTitle =  elms.get(0).getElementsByTag("th").get(2).text();
			String techSupporterTitle =  elms.get(0).getElementsByTag("th").get(3).text();
			// Starts at 1 to skip the header row. A row with fewer than four td cells throws
			// inside the try, is logged and skipped; for example, a row with three cells adds no
			// contact.
			for (int i = 1; i < elms.size(); i++) {
				Contact contact = new Contact();				
				try {
					contact.Area = elms.get(i).getElementsByTag("td").get(0).text();					
					Log.d("Area",contact.Area);
					contact.Phone = elms.get(i).getElementsByTag("td").get(1).text();
					contact.Hotline = elms.get(i).getElementsByTag("td").get(2).text();
					contact.TechSupporter = elms.get(i).getElementsByTag("td").get(3).text();
					Log.d("TechSupporter",contact.TechSupporter);
					_contacts.add(contact);
				} catch (Exception e) {
					Log.e("Support", e.getMessage());
				}				
				
			}
			
			Log.d("Area",_contacts.size()+"---");
			// A new adapter is built from the filled list and titles each time the task completes.
			_adapter = new MyArrayAdapterContact(getActivity(),
					R.layout.custom_item_contact_layout,
					_contacts, areaTitle,phoneTitle,hotlineTitle,techSupporterTitle);
			_lvContact.setAdapter(_adapter);
			
			_adapter.notifyDataSetChanged();
	
	}
}
