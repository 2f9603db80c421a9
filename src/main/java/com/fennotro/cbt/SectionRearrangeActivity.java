/*
 * Lets the user edit the order and repeat counts of song sections, held as a JSONArray of objects
 * with count, Name, StartTime and EndTime. The list comes from the player screen stored in the
 * static activity field, cast to PlayTabletActivity on tablets and PlayActivity otherwise. When
 * the player has no list yet, one is built from Global's section list with count 1 each. Reset,
 * drag, delete, duplicate and each count step all edit arrSection in place, then hand it back
 * through saveRearrangeSection, updateSectionRearrange and resetRearrangedSection. A drag moves
 * rows only on screen until the drop, when the data is moved once.
 */
package com.fennotro.cbt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class SectionRearrangeActivity extends AppCompatActivity {
    private SectionAdapter adapterRecycle;
    /**
     * Must hold the player screen before this activity starts, because onCreate and every handler
     * cast it according to Global's isDeviceTablet flag.
     */
    public static Activity activity;
    /**
     * Working list that the adapter draws from; an index in it is the row position on screen.
     */
    public JSONArray arrSection;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    ListView listView;
    /**
     * dragFrom keeps the start row of the current drag and dragTo its latest target; -1 means no
     * drag is in progress.
     */
    int dragFrom = -1;
    int dragTo = -1;
    /**
     * Only shows or hides each row's drag handle; it does not switch dragging on or off.
     */
    boolean isEdit=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_rearrange);
        // setNavigationBarColor exists from API 21 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().setNavigationBarColor(ContextCompat.getColor(SectionRearrangeActivity.this, R.color.colorBlack));
        }
        if(Global.getInstance().isDeviceTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The player may have no saved order and give null, which the null check further down
        // turns into the default list.
        if(Global.getInstance().isDeviceTablet) {
          arrSection = ((PlayTabletActivity) activity).getRearrangedSection();
        }else{
            arrSection= ((PlayActivity) activity).getRearrangedSection();
        }

        Button butReset=findViewById(R.id.buttonReset);
        Button btnEdit=findViewById(R.id.buttonedit);
        Button butDone=findViewById(R.id.buttonDone);

        butReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the default list from Global's sections with count 1 each, dropping
                // every edit; e.g. three global sections give three rows, each with count 1.
                arrSection = new JSONArray();
                for (int j = 0; j < Global.getInstance().arrSection.size(); j++) {
                    Map<String, String> d = (Map) Global.getInstance().arrSection.get(j);
                    JSONObject jsonSection = new JSONObject();
                    try {
                        jsonSection.put("count", 1);
                        jsonSection.put("Name", d.get("Name"));
                        jsonSection.put("EndTime", d.get("EndTime"));
                        jsonSection.put("StartTime", d.get("StartTime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    arrSection.put(jsonSection);
                }
                if(Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                }else{
                    ((PlayActivity) activity).saveRearrangeSection(arrSection);
                }

                // arrSection now refers to a new array, and the adapter reads that field on each
                // bind, so a full refresh shows the reset list.
                adapterRecycle.notifyDataSetChanged();
                if(Global.getInstance().isDeviceTablet) {
                    ((PlayTabletActivity) activity).updateSectionRearrange();
                    ((PlayTabletActivity) activity).resetRearrangedSection();
                }else{
                    ((PlayActivity) activity).updateSectionRearrange();
                    ((PlayActivity) activity).resetRearrangedSection();
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Flips edit mode; the full rebind then shows or hides every row's drag handle, and
               // the label switches between Done and Edit.
               isEdit=!isEdit;
                if(isEdit){
                    btnEdit.setText("Done");
                }else{
                    btnEdit.setText("Edit");
                }
                adapterRecycle.notifyDataSetChanged();
            }
        });

        butDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen and saves nothing more, since each edit was already handed to
                // the player as it was made.
                SectionRearrangeActivity.this.finish();
            }
        });

        // No saved order: build the same default list that Reset builds, mark
        // Player.isSectionRearranged, and give the list to the player at once.
        if (arrSection == null) {
            arrSection = new JSONArray();
            for (int j = 0; j < Global.getInstance().arrSection.size(); j++) {
                Map<String, String> d = (Map) Global.getInstance().arrSection.get(j);
                JSONObject jsonSection = new JSONObject();
                try {
                    jsonSection.put("count", 1);
                    jsonSection.put("Name", d.get("Name"));
                    jsonSection.put("EndTime", d.get("EndTime"));
                    jsonSection.put("StartTime", d.get("StartTime"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arrSection.put(jsonSection);
            }

            Player.isSectionRearranged = true;

            if(Global.getInstance().isDeviceTablet) {
                ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
            }else{
                ((PlayActivity) activity).saveRearrangeSection(arrSection);
            }
            if(Global.getInstance().isDeviceTablet) {
                ((PlayTabletActivity) activity).updateSectionRearrange();
                ((PlayTabletActivity) activity).resetRearrangedSection();
            }else{
                ((PlayActivity) activity).updateSectionRearrange();
                ((PlayActivity) activity).resetRearrangedSection();
            }
        }

        // A vertical LinearLayoutManager lays the sections out as one list, top to bottom.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapterRecycle = new SectionAdapter();
        recyclerView.setAdapter(adapterRecycle);

        // The directions passed here are superseded by getMovementFlags below, which allows
        // dragging in all four directions and no swiping.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder target) {
               return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Called for each row the dragged item passes, and moves only the rows on screen.
                // dragFrom is taken on the first call only and dragTo on every call, so dragging
                // row 1 past rows 2 and 3 gives (1,2) then (2,3) and ends with dragFrom 1, dragTo
                // 3.
                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                if (dragFrom == -1) {
                    dragFrom =  fromPos;
                }
                dragTo = toPos;
                adapterRecycle.notifyItemMoved(fromPos, toPos);
                return true;// true if moved, false otherwise
            }

            // Applies a finished drag to the data: removes the entry at from, then inserts it at
            // to in the shortened array. With [A,B,C,D], from 1 to 3 gives [A,C,D] then [A,C,D,B],
            // and from 3 to 1 gives [A,B,C] then [A,D,B,C], which matches the rows on screen.
            private void reallyMoved(int from, int to) {
                try {
                    JSONObject f = arrSection.getJSONObject(from);
                    // JSONArray.remove exists from API 19 on, so on older devices a drop leaves
                    // arrSection as it was.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        arrSection.remove(from);
                        addToPos(to,f,arrSection);
                        // The player screen (PlayTabletActivity is one too) saves and follows the new order.
                        ((PlayActivity) activity).saveRearrangeSection(arrSection);
                        ((PlayActivity) activity).updateSectionRearrange();
                        ((PlayActivity) activity).resetRearrangedSection();
                        // Rebinds the rows, whose buttons hold the positions they were bound at.
                        adapterRecycle.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Runs when the dragged row is let go; a drag with no onMove, or one that ends on
                // its start row, changes no data.
                super.clearView(recyclerView, viewHolder);

                if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                    reallyMoved(dragFrom, dragTo);
                }
                // Clearing both markers lets the next drag record its own start row.
                dragTo = -1;
                dragFrom = -1;
            }

            // Left empty: swiping is turned off below and the movement flags give no swipe
            // directions.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press on any row starts a drag, whether edit mode is on or not.
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }
        };

        // Attaching links the callback above to the list's touch events; without it no row can be
        // dragged.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }


    Runnable runnable;

    // Inserts sec at pos, shifting the following entries one place to the right
    public  void addToPos( int pos, JSONObject sec,JSONArray arr) throws JSONException {
        // Starts at arr.length(), one past the end, so the first put grows the array by one. Each
        // step copies the element left of i into i, going from the end so nothing is overwritten
        // before it is copied. E.g. [A,B,C] with pos 1: index 3 gets C, index 2 gets B, then index
        // 1 gets sec, giving [A,sec,B,C]. When pos equals the length, the loop does nothing and
        // sec is appended.
        for (int i=arr.length(); i>pos; i--) {
            arr.put(i,arr.get(i-1));
        }
        arr.put(pos, sec);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {

        private SectionAdapter() {}

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView adds the row view to the list
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_rearrange_layout, parent, false);
            return new SectionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SectionViewHolder holder, final int position) {
            // The listeners set below capture this position, so each change ends in a full rebind
            // that gives every row fresh positions.
            JSONObject json = arrSection == null ? null : arrSection.optJSONObject(position);
            try {
                holder.textView.setText(json.getString("Name"));
                holder.textViewCount.setText(json.getString("count"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(isEdit) {
                holder.imgDrag.setVisibility(View.VISIBLE);
            }else{
                holder.imgDrag.setVisibility(View.GONE);
            }

            holder.buttonDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks first. Only the Delete button removes the entry at the bound position
                    // and hands the shorter list to the player; cancel just closes the dialog.
                    new AlertDialog.Builder(SectionRearrangeActivity.this)
                            .setTitle("Delete")
                            .setMessage("Do you want to Delete?")
                            .setIcon(android.R.drawable.ic_menu_delete)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // JSONArray.remove needs API 19, so on older devices the
                                    // dialog closes and nothing is removed.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        arrSection.remove(position);
                                        notifyDataSetChanged();
                                        if(Global.getInstance().isDeviceTablet) {
                                            ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                                            ((PlayTabletActivity) activity).updateSectionRearrange();
                                            ((PlayTabletActivity) activity).resetRearrangedSection();
                                        }else{
                                            ((PlayActivity) activity).saveRearrangeSection(arrSection);
                                            ((PlayActivity) activity).updateSectionRearrange();
                                            ((PlayActivity) activity).resetRearrangedSection();
                                        }
                                    }
                                    dialog.dismiss();
                                }})
                            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();

                }
            });

            holder.buttonDup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject currentSection=null;
                    try {
                        currentSection = arrSection.getJSONObject(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Copies the four fields into a new object rather than reusing currentSection,
                    // so a later count change on one row leaves its twin alone. The copy keeps the
                    // original's count and goes right after it, e.g. duplicating A in [A,B] gives
                    // [A,A,B].
                    JSONObject jsonSection = new JSONObject();
                    try {
                        jsonSection.put("count", currentSection.get("count"));
                        jsonSection.put("Name", currentSection.get("Name"));
                        jsonSection.put("EndTime", currentSection.get("EndTime"));
                        jsonSection.put("StartTime", currentSection.get("StartTime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        addToPos(position+1,jsonSection,arrSection);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(Global.getInstance().isDeviceTablet) {
                        ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                    }else{
                        ((PlayActivity) activity).saveRearrangeSection(arrSection);
                    }

                    adapterRecycle.notifyDataSetChanged();
                    if(Global.getInstance().isDeviceTablet) {
                        ((PlayTabletActivity) activity).updateSectionRearrange();
                        ((PlayTabletActivity) activity).resetRearrangedSection();
                    }else{
                        ((PlayActivity) activity).updateSectionRearrange();
                        ((PlayActivity) activity).resetRearrangedSection();
                    }
                }
            });

            holder.buttonMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject currentSection = arrSection.getJSONObject(position);
                        int count = currentSection.getInt("count");
                        // A count of 1 is never lowered to 0. The minus button offers deletion
                        // instead and returns at once, so no decrement happens, whatever the user
                        // then answers.
                        if(count==1){
                            new AlertDialog.Builder(SectionRearrangeActivity.this)
                                    .setTitle("Delete")
                                    .setMessage("Do you want to Delete?")
                                    .setIcon(android.R.drawable.ic_menu_delete)
                                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                arrSection.remove(position);
                                                notifyDataSetChanged();
                                                if(Global.getInstance().isDeviceTablet) {
                                                    ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                                                    ((PlayTabletActivity) activity).updateSectionRearrange();
                                                    ((PlayTabletActivity) activity).resetRearrangedSection();
                                                }else{
                                                    ((PlayActivity) activity).saveRearrangeSection(arrSection);
                                                    ((PlayActivity) activity).updateSectionRearrange();
                                                    ((PlayActivity) activity).resetRearrangedSection();
                                                }
                                            }
                                            dialog.dismiss();
                                        }})
                                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();

                            return;
                        }
                        // E.g. a count of 3 becomes 2, written into the same object that
                        // arrSection holds, so the list already has the new count when it is
                        // saved.
                        count = count-1;
                        currentSection.put("count",count);

                        if(Global.getInstance().isDeviceTablet) {
                            ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                            ((PlayTabletActivity) activity).updateSectionRearrange();
                            ((PlayTabletActivity) activity).resetRearrangedSection();
                        }else{
                            ((PlayActivity) activity).saveRearrangeSection(arrSection);
                            ((PlayActivity) activity).updateSectionRearrange();
                            ((PlayActivity) activity).resetRearrangedSection();
                        }

                        adapterRecycle.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.buttonPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject currentSection = arrSection.getJSONObject(position);
                        int count = currentSection.getInt("count");
                        // No upper limit: each press adds one, e.g. 2 becomes 3, and the change is
                        // saved and pushed the same way as a decrement.
                        count = count+1;
                        currentSection.put("count",count);

                        if(Global.getInstance().isDeviceTablet) {
                            ((PlayTabletActivity) activity).saveRearrangeSection(arrSection);
                            ((PlayTabletActivity) activity).updateSectionRearrange();
                            ((PlayTabletActivity) activity).resetRearrangedSection();
                        }else{
                            ((PlayActivity) activity).saveRearrangeSection(arrSection);
                            ((PlayActivity) activity).updateSectionRearrange();
                            ((PlayActivity) activity).resetRearrangedSection();
                        }
                        adapterRecycle.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A missing list counts as empty, so the list shows no rows instead of failing.
            return arrSection == null ? 0 : arrSection.length();
        }

        public class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected TextView textView;
            protected Button buttonDel;
            protected Button buttonDup,buttonPlus,buttonMinus;
            protected TextView textViewCount;
            protected ImageView imgDrag;

            /**
             * Looks up the row's label, count text, drag handle and four buttons once, so each
             * bind only sets text, visibility and listeners.
             */
            public SectionViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                textView = (TextView) itemView.findViewById(R.id.label);
                buttonDel = (Button)itemView.findViewById(R.id.buttonDel);
                buttonDup = (Button)itemView.findViewById(R.id.buttonDuplicate);
                buttonPlus = (Button)itemView.findViewById(R.id.buttonplus);
                buttonMinus = (Button)itemView.findViewById(R.id.buttonminus);
                textViewCount = (TextView)itemView.findViewById(R.id.textViewSectionCount);
                imgDrag=(ImageView)itemView.findViewById(R.id.imageView8);
            }

            @Override
            public void onClick(View v) {
                getAdapterPosition();
            }
        }
    }
}
