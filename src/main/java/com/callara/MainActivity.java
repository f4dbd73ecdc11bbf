/*
 * Builds the start list from a string array of activity class names, keeping only classes whose
 * simple name has a matching title string resource. classNames and the titles are filled in step,
 * so a clicked list position indexes both.
 */
package com.callara;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the podcasts named in activity_000_classes by their titles and opens the one
 * chosen. It is also the parent that every podcast's Up goes to.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    private final List<String> classNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);

        List<String> titles = new ArrayList<String>();
        for (String className : getResources().getStringArray(R.array.activity_000_classes)) {
            // Example: "com.callara.Podcast38343" gives "Podcast38343", looked up as
            // "Podcast38343_activity_title".
            String name = className.substring(className.lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
            // getIdentifier returns 0 when the resource is absent; such a class is left out of the
            // list and cannot be opened from it.
            if (titleId != 0) {
                classNames.add(className);
                titles.add(getString(titleId));
            }
        }
        ListView list = (ListView) findViewById(R.id.podcast_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
