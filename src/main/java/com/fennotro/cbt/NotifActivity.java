/*
 * Shows the names of the sections in Global.arrSection as a list. onCreate copies each section
 * map's Name into listValues, in section order, and binds them through an ArrayAdapter to the
 * listText view of row_layout. Tapping a row reads the name at that position back from the list.
 */
package com.fennotro.cbt;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotifActivity extends ListActivity {

    private List<String> listValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        listValues = new ArrayList<String>();
        for (int i = 0; i < Global.getInstance().arrSection.size(); i++) {
            Map dicSectionData = Global.getInstance().arrSection.get(i);
            // The cast expects Name to hold a String; any other type throws ClassCastException.
            String strName = (String) dicSectionData.get("Name");
            listValues.add(strName);
        }
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(
                this,
                R.layout.row_layout,
                R.id.listText,
                listValues
        );
        setListAdapter(stringArrayAdapter);

    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String strSelectedItem = (String) getListView().getItemAtPosition(position);

    }
}
